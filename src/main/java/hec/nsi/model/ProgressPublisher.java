package hec.nsi.model;

/**
 * Receives import progress updates; long-running work polls isCanceled to learn when to stop.
 */
public interface ProgressPublisher {

    /**
     * set the current progress as a integer between
     * 0 and 100
     * @param progress int
     * @param message A description of the current import step
     */
    public void setProgress(int progress, String message);
    
    /**
     * return true if the progress has been canceled
     * @return boolean
     */
    public boolean isCanceled();
            
}
