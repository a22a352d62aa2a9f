/*
 * Stand-in for the maker's own list model (rma.swing.list.RmaListModel), which no registry
 * serves: a combo box model with only what the panels call.
 */
package rma.swing.list;

import java.util.Collection;

import javax.swing.DefaultComboBoxModel;

public class RmaListModel<T> extends DefaultComboBoxModel<T> {

    public RmaListModel() {
    }

    /**
     * Nothing the callers do shows what the flag means, so it changes nothing here.
     */
    public RmaListModel(boolean flag) {
    }

    /**
     * Adds each item as addElement does, so the first item added to an empty model is selected.
     */
    @Override
    public void addAll(Collection<? extends T> items) {
        for (T item : items) {
            addElement(item);
        }
    }
}
