package beldetia.marvin.view.swing;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Plays the animated cells of a viewer: a movie shows its frames in turn,
 * any other molecule spins about the spin axis through its centre.
 */
public class MViewAnimator extends MarvinModule implements ActionListener {

    /** Milliseconds between two frames. */
    private static final int DELAY = 100;

    /** The spin of a cell without one: 10 degrees a frame about the vertical. */
    private static final double[] DEFAULT_SPIN = {Math.PI / 18, 0, 1, 0};

    private ViewPanel panel;
    private final Timer timer = new Timer(DELAY, this);
    /** The animated cells. */
    private final Vector<Integer> cells = new Vector<Integer>();
    /** Spins {angle in rad, axis x, y, z} by cell; -1 for every cell. */
    private HashMap<Integer, double[]> spins = new HashMap<Integer, double[]>();
    /** Frames played so far; with animSync every movie shows this frame. */
    private int tick;

    /**
     * Takes the panel, "init", "destroy", "animate N" (N &lt; 0 stops cell
     * -N-1), {cell, spin}, {cell, "quantSpin"}, {cell, "stopSpin"},
     * "cloneForSaving" + cell and, on a clone, "next".
     */
    public Object modfunc(Object arg) {
        if (arg instanceof ViewPanel) {
            panel = (ViewPanel) arg;
        } else if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            Integer cell = (Integer) a[0];
            if (a[1] == null || a[1] instanceof double[]) {
                spins.put(cell, (double[]) a[1]);
            } else if (a[1].equals("quantSpin")) {
                double[] s = getSpin(cell).clone();
                s[0] = Math.signum(s[0]) * 2 * Math.PI / turnLength(s);
                spins.put(cell, s);
            } else if (a[1].equals("stopSpin") && getMovie(cell) == null) {
                animate(cell, false);
            }
        } else if (arg.equals("init") || arg.equals("destroy")) {
            timer.stop();
            cells.clear();
            spins.clear();
        } else if (arg.equals("next")) {
            step(true);
        } else if (((String) arg).startsWith("animate ")) {
            int i = Integer.parseInt(((String) arg).substring(8));
            animate(i < 0 ? -i - 1 : i, i >= 0);
        } else if (((String) arg).startsWith("cloneForSaving")) {
            MViewAnimator c = new MViewAnimator();
            c.panel = panel;
            c.spins = spins;
            c.tick = -1;
            c.cells.add(Integer.valueOf(((String) arg).substring(14)));
            return c;
        }
        return null;
    }

    /**
     * Answers a cell (whether it is animated), "getAnimated" (the animated
     * cells, comma separated) and "spinAnimLength" + cell (frames in one
     * turn, or in the movie).
     */
    public Object getSomething(Object arg) {
        if (arg instanceof Integer) {
            return cells.contains(arg);
        } else if (arg.equals("getAnimated")) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : cells) {
                sb.append(sb.length() > 0 ? "," : "").append(i);
            }
            return sb.toString();
        }
        int cell = Integer.parseInt(((String) arg).substring(14));
        MMoleculeMovie m = getMovie(cell);
        return m != null ? m.getMoleculeCount() : turnLength(getSpin(cell));
    }

    /** One timer step of every animated cell. */
    public void actionPerformed(ActionEvent e) {
        step(panel.isAnimSync());
    }

    private void step(boolean sync) {
        tick++;
        for (Integer cell : cells.toArray(new Integer[0])) {
            ViewCanvas c = panel.getCanvas(cell);
            Object f = panel.getViewHandler().getFrame(cell);
            ViewCanvas w = f instanceof MViewFrame ? ((MViewFrame) f).getCanvas() : null;
            MMoleculeMovie m = getMovie(cell);
            int k = m == null ? 0
                    : (sync ? tick : m.getCurrentFrameIndex() + 1) % m.getMoleculeCount();
            for (ViewCanvas v : new ViewCanvas[] {c, w}) {
                if (v == null || v.getDocument() == null) {
                    continue;
                }
                if (m != null) {
                    v.setAnimIndex(k);
                    continue;
                }
                double[] s = getSpin(cell);
                CTransform3D t = new CTransform3D();
                t.setRotation(s[1], s[2], s[3], s[0]);
                DPoint3 p = new DPoint3();
                panel.getCenter(cell, p);
                v.getPainter().getRTransform().transform(p);
                t.setRotationCenter(p);
                v.transform(t);
                v.repaint();
            }
        }
    }

    /** Starts or stops a cell and tells its canvas. */
    private void animate(int cell, boolean on) {
        Integer i = cell;
        if (on == cells.contains(i)) {
            return;
        }
        if (on) {
            cells.add(i);
            timer.start();
        } else {
            cells.remove(i);
            if (cells.isEmpty()) {
                timer.stop();
            }
        }
        ViewCanvas c = panel.getCanvas(cell);
        if (c != null) {
            c.callback(on ? "startrot" : "stoprot", null);
        }
    }

    private double[] getSpin(int cell) {
        double[] s = spins.get(cell);
        s = s != null ? s : spins.get(-1);
        return s != null ? s : DEFAULT_SPIN;
    }

    /** The movie of a cell with several frames, or null. */
    private MMoleculeMovie getMovie(int cell) {
        MDocument d = panel.getDocument(cell);
        MMoleculeMovie m = d != null ? d.getMoleculeMovie() : null;
        return m != null && m.getMoleculeCount() > 1 ? m : null;
    }

    /** Frames in one turn of a spin; 1 if it does not turn. */
    private static int turnLength(double[] s) {
        return s[0] == 0 ? 1 : Math.max(1, (int) Math.round(2 * Math.PI / Math.abs(s[0])));
    }
}
