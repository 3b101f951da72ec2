/*
 * Prints the cells of a 2 x 2 ViewPanel, loaded with labelled carbon chains, through Print2Pdf and
 * PrintPreview, and checks which labels land on which page. start builds the panel, waits for the
 * records and sets the labels on the event thread. init hands the panel to a CellPages printer and
 * applies a print mode. pdf prints to a file and extracts each page's text. The tests expect mode
 * 2 to print all cells, mode 1 the visible ones and mode 0 only the selected cell.
 */
package beldetia.marvin.modules.print;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.view.swing.Panels;
import beldetia.marvin.view.swing.ViewPanel;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Printing the cells of a ViewPanel to PDF and to the preview. */
class PrintTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Nine labelled carbon chains in a 2 x 2 view (none: an empty view). */
    private void start(int n) throws Exception {
        // Chain i has i + 2 carbons and the label m + i, so with at most nine chains every label
        // is one digit and indexOf cannot match a longer label.
        String[] chains = new String[n];
        for (int i = 0; i < n; i++) {
            chains[i] = "C".repeat(i + 2);
        }
        // An empty view gets no mol parameter at all.
        panel = n > 0 ? Panels.start(dir, "rows", "2", "cols", "2", "mol", sdf(dir, chains))
                      : Panels.start(dir, "rows", "2", "cols", "2");
        // Waits until all n records are counted and the last one is read; with n = 0 there is
        // nothing to wait for.
        waitFor(() -> n == 0 || panel.getMolCount() == n && panel.getDocument(n - 1) != null);
        onEdt(() -> {
            for (int i = 0; i < n; i++) {
                panel.setL(i, "m" + i);
            }
        });
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    /**
     * The content must be set before initSettings, which can throw CancelPrintException, as
     * nothingToPrint expects.
     */
    private <T extends CellPages> T init(T pc, int mode) throws Exception {
        onEdt(() -> {
            pc.setContent(panel);
            pc.initSettings(mode);
        });
        return pc;
    }

    /** Prints to a PDF and gives the text of its pages. */
    private String[] pdf(int mode) throws Exception {
        Print2Pdf p = new Print2Pdf();
        // The file is named after the mode, so each mode writes its own file.
        p.file = dir.resolve(mode + ".pdf").toFile();
        init(p, mode).doPrint();
        PdfReader r = new PdfReader(p.file.getPath());
        String[] pages = new String[r.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            // PDF page numbers start at 1, hence i + 1.
            pages[i] = new PdfTextExtractor(r).getTextFromPage(i + 1);
        }
        return pages;
    }

    /**
     * Checks that labels m<from> through m<to> appear in order and that the labels just outside
     * the range are absent; for example, (4, 7) requires m4 < m5 < m6 < m7 and no m3 or m8.
     */
    private static void assertOrder(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            assertTrue(text.indexOf("m" + i) < text.indexOf("m" + (i + 1)), text);
        }
        assertFalse(text.contains("m" + (from - 1)) || text.contains("m" + (to + 1)), text);
    }

    @Test
    void printAllToPdf() throws Exception {
        start(9);
        String[] pages = pdf(2);
        // Nine cells at four per 2 x 2 page give three pages: m0 to m3, m4 to m7, and m8 alone.
        assertEquals(3, pages.length);
        assertOrder(pages[0], 0, 3);
        assertOrder(pages[1], 4, 7);
        assertOrder(pages[2], 8, 8);
    }

    @Test
    void printVisibleAndCell() throws Exception {
        start(9);
        onEdt(() -> {
            panel.setSelectedCellIndex(0);
            // vkEnd is expected to select the last cell and scroll to the end; nine cells in two
            // columns form rows ending with [6, 7] and [8], so the two visible rows hold m6 to m8.
            panel.actionPerformed(new ActionEvent(panel, 0, "vkEnd"));
        });
        String[] visible = pdf(1);
        assertEquals(1, visible.length);
        assertOrder(visible[0], 6, 8);
        String[] cell = pdf(0);
        assertEquals(1, cell.length);
        assertOrder(cell[0], 8, 8);

        // The file is deleted first, so the exists check proves that a cancelled print with no
        // selected cell writes no file.
        onEdt(() -> panel.setSelectedCellIndex(-1));
        assertTrue(dir.resolve("0.pdf").toFile().delete());
        String err = stderr(() -> assertThrows(CancelPrintException.class, () -> pdf(0)));
        assertTrue(err.contains("No cell is selected"), err);
        assertFalse(dir.resolve("0.pdf").toFile().exists());
    }

    @Test
    void previewShowsTheSamePages() throws Exception {
        start(9);
        PrintPreview pv = init(new PrintPreview(), 2);
        // The empty askSettings override skips the settings dialog, so this printer only lays out
        // pages for cellsOn to compare.
        Print2Pdf pdf = init(new Print2Pdf() {
            void askSettings() {
            }
        }, 2);
        assertEquals(3, pv.pageCount());
        for (int p = 0; p < 3; p++) {
            assertArrayEquals(pdf.cellsOn(p), pv.cellsOn(p));
        }
        onEdt(() -> {
            // The preview pane's second component is a panel holding previous, page label and
            // next.
            JPanel south = (JPanel) ((JPanel) pv.pane()).getComponent(1);
            Component[] c = south.getComponents();
            AbstractButton prev = (AbstractButton) c[0], next = (AbstractButton) c[2];
            assertFalse(prev.isEnabled());
            next.doClick();
            next.doClick();
            // The page field counts from 0, while the label counts from 1.
            assertEquals(2, pv.page);
            assertFalse(next.isEnabled());
            assertEquals("Page 3 of 3", ((JLabel) c[1]).getText());
            prev.doClick();
            assertEquals(1, pv.page);
        });
    }

    @Test
    void nothingToPrint() throws Exception {
        start(0);
        // An empty view is expected to cancel already in init, before any page is laid out.
        String err = stderr(() -> assertThrows(CancelPrintException.class,
                                               () -> init(new PrintPreview(), 2)));
        assertTrue(err.contains("No molecule to print"), err);
    }
}
