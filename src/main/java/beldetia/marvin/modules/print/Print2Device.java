/*
 * Prints the cell pages through the Java print service. askSettings, called from initSettings,
 * creates the job and shows the print dialog. doPrint then runs the job, which calls print with
 * page indexes until it gets NO_SUCH_PAGE.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/** Prints the pages on a printer chosen in the print dialog. */
public class Print2Device extends CellPages implements Printable {

    private PrinterJob job;

    void askSettings() throws CancelPrintException {
        job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // Cancelling the dialog throws CancelPrintException out of initSettings.
        if (!job.printDialog()) {
            throw new CancelPrintException();
        }
    }

    public void doPrint() {
        try {
            job.print();
        } catch (PrinterException e) {
            panel.getErrorDisplay().error("Cannot print", e);
        }
    }

    /** Paints a page in the printable area of the paper. */
    public int print(Graphics g, PageFormat pf, int page) {
        // With 5 cells in a 2 by 2 grid, pageCount is (5 + 3) / 4 = 2, so page 2 ends the job.
        if (page >= pageCount()) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D)g;
        // Moving the origin to the imageable area makes paintPage lay the grid inside the
        // printer's margins, not paintPaper's A4 margins.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        paintPage(g2, page, pf.getImageableWidth(), pf.getImageableHeight());
        return PAGE_EXISTS;
    }
}
