/*
 * Stand-in for MarvinSpace, the 3D molecule viewer: a grid of cells, each
 * showing one molecule drawn by the plain painter.
 */
package beldetia.marvin.space;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A grid of cells, one row and column until set; each molecule given goes
 * to the next empty cell.
 */
public class MSpaceViewer extends JPanel implements CallbackIface {
    private static final long serialVersionUID = 1L;

    private final MolPainterCommon common = new MolPainterCommon();
    private Cell[] cells;

    public MSpaceViewer() {
        common.setBackground(Color.black);
        common.setRendering("ballstick");
        setGrid(1, 1);
    }

    /**
     * "setLayout" with int[]{rows, cols} makes a new empty grid;
     * "addMoleculeToEmptyCell" with a Molecule answers an Exception when no
     * cell is empty.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("setLayout")) {
            int[] d = (int[]) arg;
            setGrid(d[0], d[1]);
        } else if (name.equals("addMoleculeToEmptyCell")) {
            for (Cell c : cells) {
                if (c.doc == null) {
                    c.doc = new MDocument((Molecule) arg);
                    c.repaint();
                    return null;
                }
            }
            return new Exception("No empty cell in MarvinSpace");
        }
        return null;
    }

    private void setGrid(int rows, int cols) {
        removeAll();
        setLayout(new GridLayout(rows, cols, 2, 2));
        cells = new Cell[rows * cols];
        for (int i = 0; i < cells.length; i++) {
            add(cells[i] = new Cell());
        }
        revalidate();
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.pack();
        }
    }

    /** A cell painting its molecule fitted to its size. */
    private class Cell extends JComponent {
        private static final long serialVersionUID = 1L;

        MDocument doc;
        final MolPainter painter = new MolPainter(common);

        Cell() {
            setPreferredSize(new Dimension(250, 250));
            painter.setCentralized(true);
        }

        protected void paintComponent(Graphics g) {
            Dimension d = getSize();
            g.setColor(Color.black);
            g.fillRect(0, 0, d.width, d.height);
            if (doc != null) {
                painter.setBoundsFor(doc);
                painter.setScreen(d);
                painter.setScale(painter.maxScale(d));
                painter.paintDocument((Graphics2D) g, doc, null);
            }
        }
    }
}
