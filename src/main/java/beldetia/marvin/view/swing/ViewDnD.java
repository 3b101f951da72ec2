package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Drag and drop of molecules for a cell of the viewer, driven by
 * <code>DnD</code>. A molecule dragged out of the cell goes as molfile text;
 * a molecule file or text dropped on the cell is loaded into it when the
 * panel's import is enabled.
 */
public class ViewDnD extends MarvinModule {

    private ViewCanvas canvas;
    private ViewPanel viewPanel;

    /**
     * <code>Object[] {ViewCanvas, ViewPanel, callback target}</code> binds
     * the module to its cell; a <code>Transferable</code> is a drop on the
     * cell and gives <code>Boolean.TRUE</code> if it was loaded.
     */
    public Object modfunc(Object arg) {
        if (arg instanceof Object[]) {
            Object[] a = (Object[])arg;
            canvas = (ViewCanvas)a[0];
            viewPanel = (ViewPanel)a[1];
            return null;
        }
        if (arg instanceof Transferable) {
            return drop((Transferable)arg) ? Boolean.TRUE : Boolean.FALSE;
        }
        return null;
    }

    /**
     * Returns what a drag out of the cell carries: the cell's molecule as
     * molfile text, or null when the cell cannot be dragged now or the
     * panel is not draggable.
     * The argument (the triggering event) is not needed.
     */
    public Object getSomething(Object arg) {
        if (!viewPanel.isDraggable()
            || !Boolean.TRUE.equals(canvas.callback("canbeDnDdrag", null))) {
            return null;
        }
        Molecule mol = (Molecule)viewPanel.callback("getMol",
                canvas.callback("getIndex", null));
        if (mol == null) {
            return null;
        }
        return new StringSelection(MFileFormatUtil.exportMol(mol, "mol"));
    }

    /** Loads a dropped file (its first molecule) or molecule text into the cell. */
    private boolean drop(Transferable t) {
        if (!Boolean.TRUE.equals(viewPanel.callback("isImportEnabled", null))) {
            return false;
        }
        Molecule mol = null;
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
                if (!files.isEmpty()) {
                    Molecule[] mols = viewPanel.readMols((File)files.get(0), null);
                    mol = mols != null && mols.length > 0 ? mols[0] : null;
                }
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = (String)t.getTransferData(DataFlavor.stringFlavor);
                mol = MolImporter.importMol(text);
            }
        } catch (UnsupportedFlavorException | IOException e) {
            viewPanel.getErrorDisplay().error("Cannot import the dropped data", e);
        }
        if (mol == null) {
            return false;
        }
        MDocument doc = mol.getDocument();
        viewPanel.callback("setMol", new Object[] {
            doc != null ? doc : new MDocument(mol), canvas.callback("getIndex", null),
            Boolean.TRUE });
        return true;
    }
}
