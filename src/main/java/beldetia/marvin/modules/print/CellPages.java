package beldetia.marvin.modules.print;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * The cells of a view laid out on pages in the view's grid, each painted
 * by a molecule painter fitted to its place, with its label below it.
 */
abstract class CellPages implements PrintControl {

    /** A4 paper and its margin, in points. */
    static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 36;

    private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 10);

    ViewPanel panel;
    int rows, cols;
    /** The cell indexes in page order, -1 for an empty place. */
    int[] cells;
    private MDocument[] docs;
    private String[] labels;
    private CTransform3D[] transforms;
    private MolPainterCommon common = new MolPainterCommon();

    public void setContent(Component content) {
        panel = (ViewPanel)content;
    }

    /**
     * Takes the cells of the mode (2 all, 1 visible, 0 selected) and their
     * documents, then asks for the settings of the device.
     */
    public void initSettings(int mode) throws CancelPrintException {
        int count = panel.getMolCount();
        int sel = panel.getSelectedCellIndex();
        int n = mode == 2 ? count : mode == 1 ? panel.getCellCount() : 1;
        rows = mode == 0 ? 1 : panel.getVisibleRows();
        cols = mode == 0 ? 1 : panel.getCellCount() / rows;
        cells = new int[n];
        docs = new MDocument[n];
        labels = new String[n];
        transforms = new CTransform3D[n];
        int last = 0;
        for (int i = 0; i < n; i++) {
            int c = mode == 2 ? i : mode == 1 ? panel.getAbsoluteCellIndex(i) : sel;
            cells[i] = c >= 0 && c < count ? c : -1;
            if (cells[i] >= 0 && (docs[i] = panel.getDocument(c)) != null) {
                last = i + 1;
                labels[i] = panel.getL(c);
                MolPainter p = panel.getPainter(c);
                transforms[i] = p != null ? p.getRTransform() : null;
            }
        }
        if (last == 0) {
            panel.getErrorDisplay().warning("Print", mode == 0 && sel < 0 ?
                    "No cell is selected" : "No molecule to print");
            throw new CancelPrintException();
        }
        cells = Arrays.copyOf(cells, last);
        common.setDispopts(panel.painterCommon.getDispopts());
        common.setBaseFont(panel.painterCommon.getBaseFont());
        common.setBackground(Color.white);
        askSettings();
    }

    /** Asks the user for the settings of the device. */
    abstract void askSettings() throws CancelPrintException;

    int pageCount() {
        int k = rows * cols;
        return (cells.length + k - 1) / k;
    }

    /** The cell indexes on a page. */
    int[] cellsOn(int page) {
        int k = rows * cols;
        return Arrays.copyOfRange(cells, page * k, Math.min(page * k + k, cells.length));
    }

    /** Paints a page on A4 paper at (0, 0), in points. */
    void paintPaper(Graphics2D g, int page) {
        g.setColor(Color.white);
        g.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
        g.translate(MARGIN, MARGIN);
        paintPage(g, page, PAGE_WIDTH - 2 * MARGIN, PAGE_HEIGHT - 2 * MARGIN);
    }

    /** Paints the cells of a page in the rectangle (0, 0, w, h). */
    void paintPage(Graphics2D g, int page, double w, double h) {
        double cw = w / cols, ch = h / rows;
        int k = rows * cols;
        int n = cellsOn(page).length;
        for (int j = 0; j < n; j++) {
            int i = page * k + j;
            Graphics2D cg = (Graphics2D)g.create();
            cg.translate(j % cols * cw, j / cols * ch);
            Rectangle2D r = new Rectangle2D.Double(0, 0, cw, ch);
            cg.setColor(Color.lightGray);
            cg.draw(r);
            cg.clip(r);
            if (docs[i] != null) {
                cg.setFont(LABEL_FONT);
                FontMetrics fm = cg.getFontMetrics();
                int lh = labels[i] != null ? fm.getHeight() : 0;
                paintCell(cg, i, new Dimension((int)cw, (int)ch - lh));
                if (lh > 0) {
                    cg.setColor(Color.black);
                    cg.drawString(labels[i], (float)(cw - fm.stringWidth(labels[i])) / 2,
                                  (float)ch - fm.getDescent() - 2);
                }
            }
            cg.dispose();
        }
    }

    /** Paints the molecule of place i fitted to the size, turned as in its cell. */
    private void paintCell(Graphics2D g, int i, Dimension size) {
        MDocument doc = docs[i];
        common.setRendering(panel.getRendering(doc.getPrimaryMolecule().getDim()));
        MolPainter p = new MolPainter(common);
        if (transforms[i] != null) {
            p.setRTransform(transforms[i]);
        } else {
            p.setRTransformFromDocument(doc);
        }
        p.setAtomSize(panel.getUserSettings().getAtomSize());
        p.setCentralized(true);
        p.setBoundsFor(doc);
        p.setScreen(size);
        p.setScale(p.maxScale(size));
        p.paintDocument(g, doc, null);
    }
}
