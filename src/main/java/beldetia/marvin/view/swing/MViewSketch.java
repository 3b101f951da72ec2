package beldetia.marvin.view.swing;

import beldetia.marvin.sketch.MSketch;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * Edits the molecules of a view panel's cells in the structure editor, one
 * editor per cell; the panel gets the result through its "setMol" callback.
 */
public class MViewSketch implements CallbackIface {

    private ViewPanel viewPanel;
    /** The open editors by cell index. */
    private final Hashtable<Integer, MSketch> editors = new Hashtable<Integer, MSketch>();

    /**
     * "init" with the panel; "show" and "remove" with a cell index;
     * "setStopped" with the panel's stop flag; "destroy".
     */
    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            viewPanel = (ViewPanel) arg;
        } else if (name.equals("show")) {
            show((Integer) arg);
        } else if (name.equals("remove")) {
            MSketch s = editors.remove(arg);
            if (s != null) {
                s.dispose();
            }
        } else if (name.equals("setStopped")) {
            for (MSketch s : editors.values()) {
                s.setVisible(!((Boolean) arg).booleanValue());
            }
        } else if (name.equals("destroy")) {
            for (MSketch s : editors.values()) {
                s.dispose();
            }
            editors.clear();
        }
        return null;
    }

    /** Opens the editor of the cell, or brings it to the front. */
    private void show(final Integer cell) {
        MSketch s = editors.get(cell);
        if (s == null) {
            MDocument doc = viewPanel.getDocument(cell);
            s = new MSketch(SwingUtilities.getWindowAncestor(viewPanel), "Edit Structure",
                            doc != null ? doc.getPrimaryMolecule() : new Molecule(),
                            new CallbackIface() {
                                public Object callback(String name, Object arg) {
                                    edited(cell, (Molecule) arg);
                                    return null;
                                }
                            });
            editors.put(cell, s);
        }
        s.setVisible(true);
        s.toFront();
    }

    /**
     * Hands the edited molecule of a cell back to the panel, with the
     * properties (record fields) of the molecule it replaces; null: cancelled.
     */
    void edited(int cell, Molecule mol) {
        MDocument doc = null;
        if (mol != null) {
            MDocument old = viewPanel.getDocument(cell);
            Molecule o = old != null ? old.getPrimaryMolecule() : new Molecule();
            for (String key : o.getPropertyKeys()) {
                if (mol.getPropertyObject(key) == null) {
                    mol.setPropertyObject(key, o.getPropertyObject(key));
                }
            }
            doc = new MDocument(mol);
        }
        viewPanel.callback("setMol", new Object[] {doc, cell, Boolean.valueOf(mol != null)});
    }
}
