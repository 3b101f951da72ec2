package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A progress monitor that pops up a dialog with a progress bar and a
 * Cancel button when the operation takes a while.
 */
public class MDialogProgressMonitor implements MProgressMonitor {

    private ProgressMonitor monitor;

    /**
     * @param parent the component the dialog belongs to
     * @param title  the message shown in the dialog
     */
    public MDialogProgressMonitor(Component parent, String title) {
        monitor = new ProgressMonitor(parent, title, null, 0, 100);
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    /**
     * Sets the note and the range of the progress.
     * @param note the note shown under the message, or null
     */
    public void initProgressMonitor(Object note, int min, int max) {
        if (note != null) {
            monitor.setNote(note.toString());
        }
        monitor.setMinimum(min);
        monitor.setMaximum(max);
    }

    public void setMaximum(int max) {
        monitor.setMaximum(max);
    }

    public void setProgressValue(int value) {
        monitor.setProgress(value);
    }
}
