package beldetia.marvin.util;

/**
 * Follows the progress of a long operation and tells whether it was canceled.
 */
public interface MProgressMonitor {

    /** Returns whether the user asked to stop the operation. */
    boolean isCanceled();

    /**
     * Starts monitoring.
     * @param note a note shown with the progress, or null
     * @param min  the lowest progress value
     * @param max  the highest progress value
     */
    void initProgressMonitor(Object note, int min, int max);

    /** Sets the highest progress value. */
    void setMaximum(int max);

    /** Sets the current progress value. */
    void setProgressValue(int value);
}
