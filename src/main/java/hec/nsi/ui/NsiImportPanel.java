/*
 * Builds the form for setting up a structure inventory import. The user types an inventory name,
 * picks a study area shapefile from a combo box, and chooses one data source controller by radio
 * button. The combo box starts with the given default files and grows as files are picked through
 * the chooser button. The constructor must call initComponents before it adds one row per
 * controller, because the fields it uses are created there. Callers run saveData to validate the
 * input and save every controller, then read getSelectedController and
 * getSelectedStudyAreaShapefile.
 */
package hec.nsi.ui;

import hec.nsi.datasource.DataSourceController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

import rma.swing.list.RmaListModel;
import rma.util.RMAFilenameFilter;

public class NsiImportPanel extends javax.swing.JPanel {

    /**
     * Model for List of study area polygon files
     */
    RmaListModel<File> mStudyAreaListModel = new RmaListModel<File>();

    /**
     * Map of radio buttons and their associated data source input classes.
     */
    Map<JRadioButton, DataSourceController> mDataSourceMap = new HashMap<JRadioButton, DataSourceController>();
    /**
     * Creates new form NsiImportPanel
     *
     * @param controllers a List of data source classes that can be used for
     * generating an NSI, can be an empty list, if it is then a data source
     * input method will need to be added manually or by changing the component
     * layout
     * @param defaultStudyAreaPolygons a list of polygon feature files that could
     * be used for defining the study area. Can be empty list if another method
     * is used
     */
    public NsiImportPanel(List<DataSourceController> controllers, List<File> defaultStudyAreaPolygons) {
        // Creates the combo box, container and text field used below; touching them earlier would
        // throw a NullPointerException.
        initComponents();

        // The list model backs the combo box, so files added here and later by the chooser button
        // both appear as choices.
        mStudyAreaListModel.addAll(defaultStudyAreaPolygons);
        mStudyAreaPolygonComboBox.setModel(mStudyAreaListModel);
        // Shows only each file's name instead of its full path.
        mStudyAreaPolygonComboBox.setRenderer(new ComboBoxRenderer());

        // Replaces the GroupLayout that initComponents installed, since the rows below are placed
        // with GridBagConstraints.
        mInputMethodContainer.setLayout(new GridBagLayout());
        // Grouping makes the radio buttons mutually exclusive, so getSelectedController finds at
        // most one selected.
        ButtonGroup bg = new ButtonGroup();
        int row = 0;
        for (DataSourceController dataSourceController : controllers){
            // The button has no text; the controller's own component in the next column serves as
            // its label.
            JRadioButton jrb = new JRadioButton("");
            jrb.setMargin(new Insets(0, 0, 0, 0));
            jrb.setSelected(false);
            bg.add(jrb);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(2, 5, 0, 0);
            // With exactly one controller its button starts selected; with two or more, none is
            // selected until the user picks one, and saveData refuses until then.
            if (controllers.size() == 1) {
                jrb.setSelected(true);
            }
            mInputMethodContainer.add(jrb, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = row;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            // Weight 1 with horizontal fill gives the controller's component all spare width,
            // while the button column keeps its preferred width.
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            mInputMethodContainer.add(dataSourceController.getComponent(), gbc);
            // Links the button to its controller so getSelectedController can look up the choice.
            mDataSourceMap.put(jrb, dataSourceController);
            row++;
        }
        // Adds a filler panel in the row after the last controller, spanning both columns with
        // weighty 1, so it takes the spare height and the rows stay at the top. With two
        // controllers in rows 0 and 1 the filler goes in row 2; with an empty list it is alone in
        // row 0.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        mInputMethodContainer.add(new JPanel(), gbc);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        mNameTextField = new javax.swing.JTextField();
        mInputMethodContainer = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        mStudyAreaPolygonComboBox = new javax.swing.JComboBox<>();
        mStudyAreaFileChooserButton = new javax.swing.JButton();

        jLabel1.setText("Structure Inventory Name: ");

        mInputMethodContainer.setBorder(javax.swing.BorderFactory.createTitledBorder("Input Method:"));

        // This layout only applies until the constructor replaces it with a GridBagLayout on the
        // same container.
        javax.swing.GroupLayout mInputMethodContainerLayout = new javax.swing.GroupLayout(mInputMethodContainer);
        mInputMethodContainer.setLayout(mInputMethodContainerLayout);
        mInputMethodContainerLayout.setHorizontalGroup(
            mInputMethodContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        mInputMethodContainerLayout.setVerticalGroup(
            mInputMethodContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 111, Short.MAX_VALUE)
        );

        jLabel2.setText("Study Area Polygon:");

        mStudyAreaFileChooserButton.setText("...");
        mStudyAreaFileChooserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mStudyAreaFileChooserButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Both labels share one column; the combo box can shrink to 0 or grow from 284 while the
        // chooser button keeps its size, and the input method container spans the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mStudyAreaPolygonComboBox, 0, 284, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mStudyAreaFileChooserButton))
                            .addComponent(mNameTextField)))
                    .addComponent(mInputMethodContainer, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows run name, then study area, then the input method container, which takes the
        // remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(mNameTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(mStudyAreaPolygonComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mStudyAreaFileChooserButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mInputMethodContainer, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a chooser limited to shapefiles; an empty result means the user cancelled, so the list
     * is left unchanged.
     */
    private void mStudyAreaFileChooserButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mStudyAreaFileChooserButtonActionPerformed
        RMAFilenameFilter filter = new RMAFilenameFilter("shp", "Shapefile (*.shp)");
        String result = openFileChooser(new FileFilter[]{filter});
        if (result != null && !result.isEmpty()) {
            File f = new File(result);
            // The new file is added and then selected, so saveData and
            // getSelectedStudyAreaShapefile see it at once.
            mStudyAreaListModel.addElement(f);
            mStudyAreaListModel.setSelectedItem(f);
        }
    }//GEN-LAST:event_mStudyAreaFileChooserButtonActionPerformed

    /**
     * save the data stored in the panel, note that this will likely run other
     * methods within the panel to validate the input data
     *
     * @throws IOException if there is an error in the data that prevents it
     * from being saved, an exception will be thrown with an explanation as to
     * the cause
     */
    public void saveData() throws IOException {

        // Checks run in a fixed order: name, then controller, then shapefile. The first failure
        // throws, and nothing is saved unless all three pass.
        String name = mNameTextField.getText();
        // Only an empty name is refused, so a name of spaces alone such as "  " passes.
        if (name != null && !name.isEmpty()) {
            if (getSelectedController() == null) {
                throw new IOException("Invalid Input Method: "
                        + "\nYou must select a data source for National Structure Inventory data. ");
            }
            if (getSelectedStudyAreaShapefile() == null) {
                throw new IOException("Invalid Input Method: "
                        + "\nYou must select a study area shapefile. ");
            }
            // Every controller in the map is saved, not only the selected one, in HashMap order
            // rather than row order.
            Collection<DataSourceController> values = mDataSourceMap.values();
            Iterator<DataSourceController> iterator = values.iterator();
            while (iterator.hasNext()) {
                DataSourceController dataSourceController = iterator.next();
                dataSourceController.save();
            }

        } else {
            // Reached when the name field is empty.
            throw new IOException("Invalid Name.  "
                    + "\nName cannot be empty or null");
        }
    }

    /**
     * Scans the button map and returns the controller of the selected button. It returns null when
     * no button is selected or when the panel was built with no controllers.
     */
    public DataSourceController getSelectedController() {
        Set<JRadioButton> keySet = mDataSourceMap.keySet();
        Iterator<JRadioButton> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            JRadioButton jrb = iterator.next();
            if (jrb.isSelected()) {
                return mDataSourceMap.get(jrb);
            }
        }
        return null;
    }

    /**
     * Returns null when nothing is selected, such as with an empty default list and no file chosen
     * yet.
     */
    public File getSelectedStudyAreaShapefile() {
        return (File) mStudyAreaPolygonComboBox.getSelectedItem();
    }

    /**
     *
     * @param b enable or disable name field
     */
    public void setNationalStructureInventoryNameEnabled(boolean b) {
        mNameTextField.setEnabled(b);
    }

    /**
     * Set the National Structure Inventory Name in the text field, this is used
     * as the default name of the layer the inventory shapefile will be
     * associated with
     *
     * @param name
     */
    public void setNationalStructureInventoryName(String name) {
        // Overwrites whatever the user has typed.
        mNameTextField.setText(name);
    }

    public String getNationalStructureInventoryName() {
        return mNameTextField.getText();
    }

    public static void main(String[] args) {
        // With no controllers and no default files, the input method container holds only the
        // filler panel and the combo box is empty.
        NsiImportPanel panel = new NsiImportPanel(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
        JDialog dialog = new JDialog();
        dialog.setLayout(new BorderLayout());
        dialog.add(panel, BorderLayout.CENTER);
        dialog.setLocation(250, 250);
        // Sizes the dialog to the panel's preferred size before it is shown.
        dialog.pack();
        dialog.setVisible(true);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel mInputMethodContainer;
    private javax.swing.JTextField mNameTextField;
    private javax.swing.JButton mStudyAreaFileChooserButton;
    /**
     * Holds the File entries of mStudyAreaListModel; getSelectedStudyAreaShapefile casts its
     * selection back to File.
     */
    private javax.swing.JComboBox mStudyAreaPolygonComboBox;
    // End of variables declaration//GEN-END:variables

    private class ComboBoxRenderer extends DefaultListCellRenderer {

        public ComboBoxRenderer() {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (value instanceof File) {
                // Renders a File by its name alone, so /data/area/study.shp shows as study.shp.
                // Other values, including null when nothing is selected, use the default
                // rendering.
                return super.getListCellRendererComponent(list, ((File) value).getName(), index, isSelected, cellHasFocus);
            } else {
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        }
    }

    /**
     * opens the base file chooser method
     *
     * @param filters A list of javax.swing.filechooser.FileFilter used for
     * filtering on the file chooser
     * @return The absolute path of the file, or an empty string if the chooser
     * was cancelled or there was a problem selecting the file
     */
    private String openFileChooser(FileFilter[] filters) {
        // Remembers the last folder in user preferences under the key LastFileDirectory for this
        // package; on first use the empty default opens the chooser in its own default folder.
        Preferences node = Preferences.userNodeForPackage(getClass());
        String fileDirectory = node.get("LastFileDirectory", "");

        JFileChooser chooser = fileDirectory.isEmpty() ? new JFileChooser() : new JFileChooser(fileDirectory);
        for (int i = 0; i < filters.length; i++) {
            FileFilter fileFilter = filters[i];
            chooser.addChoosableFileFilter(fileFilter);
        }
        // Offers only the given filters with the first one preselected, so filters must hold at
        // least one element or filters[0] throws.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filters[0]);
        int status = chooser.showDialog(this, "Select");

        File selectedFile = null;

        if (status == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
            // Stores the chosen file's folder so the next chooser opens there.
            node.put("LastFileDirectory", selectedFile.getParentFile().getAbsolutePath());
        }
        // Returns an empty string when the dialog is cancelled or closed, which the button handler
        // treats as no choice.
        return (selectedFile != null) ? selectedFile.getAbsolutePath() : "";

    }
}
