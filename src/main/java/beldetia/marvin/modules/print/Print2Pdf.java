/*
 * Writes the cell pages into a PDF file with iText, one A4 page of the PDF per page of cells. The
 * file is chosen in askSettings(), which runs at the end of initSettings(), so it is set before
 * doPrint() writes. Each page is painted by paintPaper() onto a Graphics2D that iText gives for
 * that page.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Writes the pages to a PDF file, one PDF page per page. */
public class Print2Pdf extends CellPages {

    /** The file written; asked for when null. */
    File file;

    void askSettings() throws CancelPrintException {
        if (file == null) {
            JFileChooser fc = new JFileChooser(panel.getLoadCwdFromUserSettings());
            fc.setFileFilter(new FileNameExtensionFilter("PDF", "pdf"));
            if (fc.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
                throw new CancelPrintException();
            }
            file = fc.getSelectedFile();
            // The check ignores case, so "out.PDF" is kept as it is and "out" becomes "out.pdf".
            if (!file.getName().toLowerCase().endsWith(".pdf")) {
                file = new File(file.getPath() + ".pdf");
            }
        }
    }

    public void doPrint() {
        Document d = new Document(new Rectangle(PAGE_WIDTH, PAGE_HEIGHT));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The writer must be bound to the document before open(), so the pages go to the
            // stream.
            PdfWriter w = PdfWriter.getInstance(d, out);
            d.open();
            for (int p = 0; p < pageCount(); p++) {
                d.newPage();
                // The graphics spans the whole page in points, matching the coordinates
                // paintPaper() uses.
                Graphics2D g = w.getDirectContent().createGraphics(PAGE_WIDTH, PAGE_HEIGHT);
                paintPaper(g, p);
                g.dispose();
            }
            d.close();
        } catch (Exception e) {
            panel.getErrorDisplay().error("Cannot write " + file, e);
        }
    }
}
