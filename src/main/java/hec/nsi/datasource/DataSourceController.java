/*
 * Pairs a Swing panel for choosing a data source with the DataProvider built from that choice.
 */
package hec.nsi.datasource;

import java.io.IOException;

import javax.swing.JComponent;

public interface DataSourceController {
    public JComponent getComponent();
    public void save() throws IOException;
    public DataProvider getDataProvider();
}
