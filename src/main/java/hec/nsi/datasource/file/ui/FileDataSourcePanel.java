/*
 * Lets the user pick a shapefile as a data source from a combo box of candidate files. The
 * constructor fills the shared list model with the default files. The "..." button opens a file
 * chooser limited to .shp that remembers its last directory. A FileChecker worker then validates
 * the chosen file off the event thread and, only if the check succeeds, adds the file to the model
 * and selects it. getFileDataSource returns whichever File is currently selected.
 */
package hec.nsi.datasource.file.ui;

import hec.nsi.NsiFileChecker;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import rma.swing.list.RmaListModel;
import rma.util.RMAFilenameFilter;

public class FileDataSourcePanel extends javax.swing.JPanel {

    /**
     * Backs the combo box and is also written by FileChecker.done, so it holds the constructor's
     * default files plus every chosen file that passed the check.
     */
    RmaListModel<File> mFileListModel = new RmaListModel(true);

    /**
     * Creates new form FileDataSourcePanel
     */
    public FileDataSourcePanel(List<File> defaultFiles) {

        // Must run first: it creates mFileComboBox, which the next lines give its model and
        // renderer.
        initComponents();

        mFileListModel.addAll(defaultFiles);
        mFileComboBox.setModel(mFileListModel);
        mFileComboBox.setRenderer(new ComboBoxRenderer());

    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always regenerated
     * by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        mFileComboBox = new javax.swing.JComboBox<>();
        jButton1 = new javax.swing.JButton();

        jLabel1.setText("User Defined: ");

        jButton1.setText("...");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mFileComboBox, 0, 256, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton1)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(mFileComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton1))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed

        RMAFilenameFilter filter = new RMAFilenameFilter("shp", "Shapefile (*.shp)");
        // openFileChooser returns an empty string on cancel, so the empty check is what skips
        // validation when nothing was chosen.
        String result = openFileChooser(new FileFilter[]{filter});

        if (result != null && !result.isEmpty()) {
            // Validation runs on a SwingWorker so a slow NsiFileChecker does not freeze the UI;
            // the file reaches the list only after done sees the check succeed.
            FileChecker fc = new FileChecker(new File(result));
            fc.execute();
        }

    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Returns null when nothing is selected; the only items ever added are File objects, so the
     * cast holds.
     */
    public File getFileDataSource() {
        return (File) mFileComboBox.getSelectedItem();
    }

    private String openFileChooser(FileFilter[] filters) {
        // The last directory is kept under LastFileDirectory in the user preference node for this
        // class's package, so it survives restarts; an empty value means the chooser opens in its
        // platform default directory.
        Preferences node = Preferences.userNodeForPackage(this.getClass());
        String fileDirectory = node.get("LastFileDirectory", "");

        JFileChooser chooser = null;

        if (fileDirectory.isEmpty()) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(fileDirectory);
        }

        for (int i = 0; i < filters.length; i++) {
            FileFilter fileFilter = filters[i];
            chooser.addChoosableFileFilter(fileFilter);
        }

        // Hiding the accept-all filter and making filters[0] current restricts choices to the
        // given types; filters must hold at least one element or filters[0] fails.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filters[0]);

        int status = chooser.showDialog(this, "Select");

        File selectedFile = null;

        if (status == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
            // Only an approved selection updates the remembered directory, e.g. picking
            // /data/a/b.shp stores /data/a.
            node.put("LastFileDirectory", selectedFile.getParentFile().getAbsolutePath());
        }

        return ((selectedFile != null) ? selectedFile.getAbsolutePath() : "");
    }

    /**
     * Shows just the file name, e.g. /data/a/b.shp appears as b.shp; any non-File value, such as
     * null for an empty selection, falls through to the default rendering.
     */
    private class ComboBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof File) {
                return super.getListCellRendererComponent(list, ((File) value).getName(), index, isSelected, cellHasFocus);
            }

            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Checks one chosen file with NsiFileChecker off the event thread; checkFile reports failure
     * by throwing, and the returned String is never read.
     */
    public class FileChecker extends SwingWorker<String, Object> {

        private final File mSelectedFile;

        public FileChecker(File selectedFile) {
            mSelectedFile = selectedFile;
        }

        @Override
        protected String doInBackground() throws Exception {
            NsiFileChecker checker = new NsiFileChecker();
            checker.checkFile(mSelectedFile);

            return "Success";
        }

        @Override
        protected void done() {
            try {
                get();
                mFileListModel.addElement(mSelectedFile);
                mFileListModel.setSelectedItem(mSelectedFile);
            } catch (InterruptedException ex) {
                Logger.getLogger(FileDataSourcePanel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {

                Throwable cause = ex.getCause();

                // Shows the message of the exception thrown during the check; the file is not
                // added to the list.
                JOptionPane.showMessageDialog(null, cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JComboBox mFileComboBox;
    // End of variables declaration//GEN-END:variables
}
