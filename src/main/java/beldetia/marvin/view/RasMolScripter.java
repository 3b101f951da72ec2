/*
 * Runs a RasMol-style script on a cell's painter, set up in steps through modfunc: a Vector gives
 * the script lines, an Integer gives the cell and a CallbackIface gives the panel. A later call
 * with the painter runs each trimmed line in order. Rotate, translate and zoom change the
 * painter's transform directly, while load, zap, refresh and centring go to the panel as "rasmol_"
 * callbacks carrying the cell. The first failing line stops the run and is returned; otherwise the
 * panel is asked to repaint.
 */
package beldetia.marvin.view;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs the RasMol script of a cell on its painter. Commands: load FILE, zap,
 * rotate x|y|z DEGREES, translate x|y DISTANCE, zoom PERCENT,
 * centre|center [ATOMNO], refresh, and # comments.
 */
public class RasMolScripter extends MarvinModule {

    private Vector script;
    private Integer cell;
    private CallbackIface panel;

    /**
     * Takes the script lines, the cell index, the panel, then the painter,
     * on which the script runs.
     * @return the Throwable of the failing line, or null
     */
    public Object modfunc(Object arg) {
        if (arg instanceof Vector) {
            script = (Vector) arg;
        } else if (arg instanceof Integer) {
            cell = (Integer) arg;
        } else if (arg instanceof CallbackIface) {
            panel = (CallbackIface) arg;
        } else {
            // The script, cell and panel must already be set, because this branch reads all three.
            for (int i = 0; i < script.size(); i++) {
                String line = ((String) script.get(i)).trim();
                try {
                    run(line, (MolPainter) arg);
                } catch (Exception e) {
                    // A missing token makes StringTokenizer throw without a message, so that case
                    // is reported as "missing argument"; the script line number counts from 1.
                    String m = e.getMessage() != null ? e.getMessage() : "missing argument";
                    return new Exception(m + " in line " + (i + 1) + ": " + line, e);
                }
            }
            call("repaint", null);
        }
        return null;
    }

    /** The scripter answers no questions. */
    public Object getSomething(Object arg) {
        return null;
    }

    private void run(String line, MolPainter p) throws Exception {
        StringTokenizer t = new StringTokenizer(line);
        // Blank and comment lines return here, before nextToken, which would throw on an empty
        // line.
        if (line.length() == 0 || line.startsWith("#")) {
            return;
        }
        String cmd = t.nextToken().toLowerCase();
        // The line is trimmed, so the command starts at index 0; the rest may contain spaces, as
        // in a file name.
        String rest = line.substring(cmd.length()).trim();
        CTransform3D tr = new CTransform3D();
        if (cmd.equals("load")) {
            Molecule[] mols = new MolImporter(new File(rest), null).readAll();
            if (mols.length == 0) {
                throw new Exception("no molecule in " + rest);
            }
            call("load", mols);
        } else if (cmd.equals("zap")) {
            call("zap", null);
        } else if (cmd.equals("refresh")) {
            call("repaint", null);
        } else if (cmd.equals("rotate")) {
            String axis = t.nextToken().toLowerCase();
            int k = "xyz".indexOf(axis);
            // The length check rejects words such as "xy", which indexOf would find at 0; "y"
            // gives k = 1 and the axis (0, 1, 0).
            if (axis.length() != 1 || k < 0) {
                throw new Exception("axis x, y or z expected");
            }
            tr.setRotation(k == 0 ? 1 : 0, k == 1 ? 1 : 0, k == 2 ? 1 : 0,
                           Math.toRadians(Double.parseDouble(t.nextToken())));
            aboutCenter(tr, p);
        } else if (cmd.equals("translate")) {
            String axis = t.nextToken().toLowerCase();
            double d = Double.parseDouble(t.nextToken());
            if (!axis.equals("x") && !axis.equals("y")) {
                throw new Exception("axis x or y expected");
            }
            tr.setTranslation(axis.equals("x") ? d : 0, axis.equals("y") ? d : 0, 0);
            p.transform(tr, false);
        } else if (cmd.equals("zoom")) {
            // The argument is a percentage: 200 becomes a factor of 2.
            double z = Double.parseDouble(t.nextToken()) / 100;
            if (z <= 0) {
                throw new Exception("zoom must be positive");
            }
            // The factor is divided by the current scale, so with scale 4 and "zoom 200" the
            // transform scales by 0.5.
            tr.setScale(z / p.getRTransform().getScale());
            aboutCenter(tr, p);
        } else if (cmd.equals("centre") || cmd.equals("center")) {
            Molecule m = (Molecule) call("getM", null);
            DPoint3 c;
            if (rest.length() == 0) {
                c = m.getDocument().calcCenter(null);
            } else {
                // Script atom numbers count from 1, so "centre 1" uses the atom at index 0.
                MolAtom a = m.getAtom(Integer.parseInt(rest) - 1);
                c = new DPoint3(a.getX(), a.getY(), a.getZ());
            }
            call("setCenter", c);
        } else {
            throw new Exception("unknown command");
        }
    }

    /** Applies tr about the cell's centre, as the mouse does. */
    private void aboutCenter(CTransform3D tr, MolPainter p) {
        DPoint3 c = new DPoint3();
        call("getCenter", c);
        // The centre is mapped through the current view transform before it is used as the
        // rotation centre.
        p.getRTransform().transform(c);
        tr.setRotationCenter(c);
        p.transform(tr, false);
    }

    private Object call(String cmd, Object arg) {
        // Every callback gets the cell as its first element and the command's argument as its
        // second.
        return panel.callback("rasmol_" + cmd, new Object[] {cell, arg});
    }
}
