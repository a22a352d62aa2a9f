package hec.nsi.model;

/**
 * a progress publisher that publishes progress fraction of the parent publisher
 * 
 */
public class SegmentProgressPublisher implements ProgressPublisher {
    
    private final double mMax;
    private final double mMin;
    private final ProgressPublisher mPublisher;
    
    /**
     * 
     * @param pp The parent progress publisher
     * @param min The lower bound of the parent progress range
     * @param max the upper bound of the parent progress range
     */
    public SegmentProgressPublisher(ProgressPublisher pp, int min, int max){
        mPublisher = pp;
        mMin = min;
        mMax = max;
    }

    /**
     * converts the input progress as a fraction of the upper and lower bounds
     * of the parent range
     * @param progress int
     * @param message String
     */
    @Override
    public void setProgress(int progress, String message) {
        // Maps 0-100 linearly onto the parent range and truncates toward zero. For example, with
        // min 20 and max 60, progress 50 publishes 40.
        int parentProgress = (int)(mMin + (mMax-mMin)*(progress/100.0));
        mPublisher.setProgress(parentProgress, message);
    }

    @Override
    public boolean isCanceled() {
        // Cancellation comes from the parent, so a cancel there is seen by every segment sharing
        // it.
        return mPublisher.isCanceled();
    }
    
}
