/*
 * Lays out a panel holding one fixed label, kept at its preferred size in the top leading corner,
 * with no fields to read and no events to handle.
 */
package hec.nsi.datasource.web.ui;

/**
 * Shown beside the web data source's radio button. The provider takes no input from it: the
 * structures inside the study area's extent come from the NSI web service.
 */
public class NsiWebServicePanel extends javax.swing.JPanel {

    /**
     * Creates new form NsiWebServicePanel
     */
    public NsiWebServicePanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always regenerated
     * by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();

        jLabel1.setText("NSI Web Service: download the structures inside the study area");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The container gaps keep default margins, and the trailing gap may grow to
        // Short.MAX_VALUE, so widening the panel adds space after the label instead of stretching
        // it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The vertical group works the same way from top to bottom, so extra height collects below
        // the label.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
}
