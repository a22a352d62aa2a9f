/*
 * Shows import progress in a Swing ProgressMonitor popup scaled 0 to 100; isCanceled reports
 * whether the user cancelled that popup.
 */
package hec.nsi.model;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * A simple progress publisher that uses a ProgressMonitor popup
 * 
 */
public class SimpleProgressPublisher implements ProgressPublisher {

    ProgressMonitor mProgressMonitor;
    
    public SimpleProgressPublisher(JFrame parent){
        mProgressMonitor = new ProgressMonitor(parent, "Import Progress...", "", 0, 100);
        // Zero delays make the popup appear on the first update instead of waiting to estimate the
        // remaining time.
        mProgressMonitor.setMillisToDecideToPopup(0);
        mProgressMonitor.setMillisToPopup(0);
    }
            
    @Override
    public void setProgress(int progress, String message) {
        mProgressMonitor.setProgress(progress);
        // A null message keeps the note already shown.
        if(message != null){
            mProgressMonitor.setNote(message);
        }
    }

    @Override
    public boolean isCanceled() {
        return (mProgressMonitor != null)?mProgressMonitor.isCanceled():false;
    }
    
}
