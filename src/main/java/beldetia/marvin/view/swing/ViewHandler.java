package beldetia.marvin.view.swing;

import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;

/**
 * Shows the records of an <code>MDocStorage</code> in a <code>ViewPanel</code>.
 * A record holds its main molecule and, for each field name given in the
 * options, a molecule valued field; each of them is a cell. The cell index
 * is <code>recordIndex * getNumMoleculesInRecord() + molIndex</code>, where
 * molIndex is 0 for the main molecule and i + 1 for the i-th field.
 * This class keeps the records; the subclass lays out the cells.
 */
public abstract class ViewHandler {

    /** The records shown. */
    protected MDocStorage storage;

    /** Names of the molecule valued fields shown beside the main molecule. */
    protected String[] fieldNames;

    /** The panel that holds the cells. */
    protected ViewPanel viewPanel;

    private String options;

    /**
     * @param options the field names separated by commas, or null
     * @param storage the records
     */
    protected ViewHandler(String options, MDocStorage storage) {
        this.options = options;
        this.storage = storage;
        Vector names = new Vector();
        if (options != null) {
            StringTokenizer st = new StringTokenizer(options, ",");
            while (st.hasMoreTokens()) {
                String name = st.nextToken().trim();
                if (name.length() != 0) {
                    names.addElement(name);
                }
            }
        }
        fieldNames = new String[names.size()];
        names.copyInto(fieldNames);
    }

    /** Attaches the handler to the panel; called on every initialization. */
    public void init(ViewPanel viewPanel, Window ownerWindow) {
        this.viewPanel = viewPanel;
    }

    /** Releases the cells and windows before the handler is dropped or initialized again. */
    public abstract void destruct();

    /** Returns the "Name[:options]" text of the viewHandler parameter. */
    public String getNameAndArgs() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return options != null ? name + ":" + options : name;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    /** Sets up again the state that is not serialized (after deserialization). */
    public abstract void initTransientC();

    /** Hands the panel's debug level to the cells. */
    public abstract void setDebug();

    /** Gives the cells the panel's current cursor. */
    public abstract void setMarvinCursor();

    /** Sets whether cells can be opened in their own windows. */
    public abstract void setDetachable(boolean b);

    /**
     * Opens (subMode 1) or closes (subMode 0) the window of a cell.
     */
    public abstract void setWinmode(int subMode, int index);

    /** Returns the window of a cell, or null if it is not open. */
    public abstract Object getFrame(int cellIndex);

    /** Sets the scale of the molecules in the cell windows. */
    public abstract void setWinScale(double scale);

    /** Records the scale at which the window of a cell paints. */
    public abstract void setWinScale(int cellIndex, double scale);

    /** Sets the width of the border around the cells. */
    public abstract void setBorderWidth(int width);

    /** Returns the number of records. */
    public int getNumRecords() {
        return storage.getSize();
    }

    /** Sets the number of records. */
    public void setNumRecords(int n) {
        storage.setSize(n);
    }

    /** Whether records can be added at the end. */
    public abstract boolean isIncrementable();

    /** Returns the number of cells of a record: the main molecule and the fields. */
    public int getNumMoleculesInRecord() {
        return 1 + fieldNames.length;
    }

    /** Returns the number of visible cells. */
    public abstract int getCellCount();

    public int recordIndexFromMolCellIndex(int cellIndex) {
        return cellIndex / getNumMoleculesInRecord();
    }

    /** Returns the field name of the cell, null for the main molecule. */
    public String fieldKeyFromMolCellIndex(int cellIndex) {
        return fieldKey(cellIndex % getNumMoleculesInRecord());
    }

    /**
     * Returns the main document of a record, or null. A read error is
     * reported through the panel's error display.
     */
    public MDocument getMainDocumentInRecord(int recordIndex)
            throws MDocStorage.RecordUnavailableException {
        try {
            return storage.getMainDoc(recordIndex, null);
        } catch (MDocStorage.CancellationException e) {
            return null;
        } catch (IOException e) {
            viewPanel.getErrorDisplay().error("Cannot read record " + recordIndex, e);
            return null;
        }
    }

    /** Stores the main document of a record; null removes the record's contents. */
    public void setMainDocumentInRecord(int recordIndex, MDocument doc) {
        storage.storeMainDoc(doc, recordIndex);
    }

    /**
     * Called when a record got a new document: the cells start from their
     * initial view, and a record with a document is kept (fixed) when
     * <code>fix</code> is true, so that it is not read again from the source.
     * With autoTabScale the cells' common scale shrinks to fit the new documents.
     */
    public void initMainDocumentInRecord(int recordIndex, boolean fix) {
        int n = getNumMoleculesInRecord();
        for (int j = 0; j < n; j++) {
            ViewCanvas canvas = getCanvas(recordIndex * n + j);
            if (canvas != null) {
                canvas.initCellRendering();
            }
            double s = viewPanel.getAutoTabScale() ? getBestTabScale(recordIndex, j) : -1;
            double t = viewPanel.getTabScaleSimple();
            if (s > 0 && (t <= 0 || s < t)) {
                viewPanel.setTabScale(s);
            }
        }
        if (fix && recordIndex < storage.getCapacity()
                && storage.getCachedDoc(recordIndex, null) != null) {
            storage.setFixed(recordIndex);
        }
    }

    /**
     * Returns a document of a record: molIndex 0 is the main document,
     * i + 1 the i-th field. A read error is reported and gives null.
     */
    public MDocument getDocument(int recordIndex, int molIndex,
                                 MProgressMonitor monitor)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        try {
            return storage.getDoc(recordIndex, fieldKey(molIndex), monitor);
        } catch (IOException e) {
            viewPanel.getErrorDisplay().error("Cannot read record " + recordIndex, e);
            return null;
        }
    }

    /**
     * Stores a document in a record (fieldKey null: the main document) and
     * applies the atom selection and the atom and bond sets that the
     * parameters gave for it.
     */
    public void setValueAt(MDocument doc, int recordIndex, String fieldKey) {
        storage.storeDoc(doc, recordIndex, fieldKey);
        if (doc != null) {
            applySets(doc, recordIndex, fieldKey);
        }
    }

    /**
     * Sets the selected atoms and the set sequences stored for a record on
     * the molecules of its document.
     */
    protected void applySets(MDocument doc, int recordIndex, String fieldKey) {
        Molecule[] mols = doc.getPrimaryMolecules();
        int[] selected = storage.getSelectedAtoms(recordIndex, fieldKey);
        if (selected != null) {
            AtomSelectionHandler ash = new AtomSelectionHandler();
            for (int i = 0; i < selected.length; i++) {
                ash.selectAtom(selected[i], true);
            }
            for (int i = 0; i < mols.length; i++) {
                ash.apply(mols[i]);
            }
        }
        storage.doSetSetSeqs(mols, recordIndex, fieldKey);
    }

    /** Shows the new contents of a record in its visible cells. */
    public abstract void updateRecord(int recordIndex);

    public MolPainter getMolPainter(int cellIndex) {
        return storage.getMolPainter(recordIndexFromMolCellIndex(cellIndex),
                                     fieldKeyFromMolCellIndex(cellIndex));
    }

    public void setMolPainter(int recordIndex, int molIndex, MolPainter painter) {
        storage.setMolPainter(recordIndex, fieldKey(molIndex), painter);
    }

    /** Returns the centre of the cell's molecule, or null. */
    public DPoint3 getMolCenter(int cellIndex) {
        return storage.getMolCenter(recordIndexFromMolCellIndex(cellIndex),
                                    fieldKeyFromMolCellIndex(cellIndex));
    }

    public void setMolCenter(int cellIndex, DPoint3 center) {
        storage.setMolCenter(recordIndexFromMolCellIndex(cellIndex),
                             fieldKeyFromMolCellIndex(cellIndex), center);
    }

    /** Returns the scale at which the molecule fits its cell, or -1 if there is none. */
    public abstract double getBestTabScale(int recordIndex, int molIndex);

    /** Returns the canvas of a visible cell, or null. */
    public abstract ViewCanvas getCanvas(int cellIndex);

    /** Puts back the canvas of a cell that was taken out of the panel. */
    public abstract void addCanvasAgain(int recordIndex, int molIndex);

    /** Takes the canvas of a cell out of the panel (while it is edited elsewhere). */
    public abstract void removeCellFromPanel(int cellIndex);

    /** Shows the current document of a cell in its canvas, if it is visible. */
    public abstract void setVisibleCell(int cellIndex)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException;

    /**
     * Shows the cell at a visible row and column, making its painter if it
     * has none; <code>common</code> is the panel's, which its painters use.
     */
    public abstract void setVisibleCanvas(MolPainterCommon common, int row, int col)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException;

    /**
     * Shows the current documents in all visible cells; with
     * <code>moveSelection</code> it scrolls to the selected cell first.
     */
    public abstract void visibleCells(boolean moveSelection)
            throws MDocStorage.CancellationException;

    /** Returns the visible index of a cell, or -1 if it is not visible. */
    public abstract int getVisibleCellIndex(int cellIndex);

    public abstract int getAbsoluteCellIndex(int visibleCellIndex);

    /**
     * Called before the panel selects a cell (-1: none).
     * @return whether the selection may change
     */
    public abstract boolean setSelectedCellIndex(int cellIndex);

    /** Shows that a cell is no longer selected. */
    public abstract void unselectMoleculeCell(int cellIndex);

    /** Repaints a cell (-1: all cells). */
    public abstract void repaintMolComponent(int cellIndex);

    public abstract void repaintMols();

    /** Moves the selection or scrolls by a navigation key (KeyEvent.VK_...). */
    public abstract void keyPressed(int keyCode);

    /** The mouse was released over a cell button: fires its command. */
    public abstract void mouseReleasedOver(MolButton b);

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    public abstract void setVisibleSize(int rows, int cols);

    public abstract void setVerticalScrollBarMaximum(int val);

    public abstract int[] getScrollBarsMax();

    public abstract int[] getScrollBarsMin();

    public abstract int[] getScrollBarsValue();

    /** Returns the label of a cell, or null. */
    public String getL(int cellIndex) {
        int n = getNumMoleculesInRecord();
        try {
            return storage.getL(cellIndex / n, cellIndex % n);
        } catch (ArrayIndexOutOfBoundsException e) {
            // the record keeps labels only up to the last cell that has one
            return null;
        }
    }

    public void setL(int cellIndex, String label) {
        int n = getNumMoleculesInRecord();
        storage.setL(cellIndex / n, cellIndex % n, label);
        updateWidgets(cellIndex);
    }

    /** Returns the text of a cell, or null. */
    public String getT(int cellIndex) {
        int n = getNumMoleculesInRecord();
        try {
            return storage.getT(cellIndex / n, cellIndex % n);
        } catch (ArrayIndexOutOfBoundsException e) {
            // the record keeps texts only up to the last cell that has one
            return null;
        }
    }

    public void setT(int cellIndex, String text) {
        int n = getNumMoleculesInRecord();
        storage.setT(cellIndex / n, cellIndex % n, text);
        updateWidgets(cellIndex);
    }

    /** Returns the state of the cell's check box (kept as the record's enabled flag). */
    public boolean getC(int cellIndex) {
        int n = getNumMoleculesInRecord();
        return storage.isEnabledT(cellIndex / n, cellIndex % n);
    }

    /** Sets the state of the cell's check box; the box appears if it was not shown. */
    public abstract void setC(int cellIndex, boolean c);

    /** Gives the cell a button that fires <code>command</code>. */
    public abstract void setActionB(int cellIndex, String command);

    /** Gives the cell a check box that fires <code>command</code>. */
    public abstract void setActionC(int cellIndex, String command);

    /** Returns the button of a visible cell, or null if it has none. */
    public abstract AbstractButton getVisibleButtonB(int visibleCellIndex);

    /** Returns the check box of a visible cell, or null if it has none. */
    public abstract AbstractButton getVisibleButtonC(int visibleCellIndex);

    /** Returns the cell index of a cell button, or -1. */
    public abstract int indexOfButtonB(AbstractButton button);

    /** Returns the cell index of a cell check box, or -1. */
    public abstract int indexOfButtonC(AbstractButton button);

    /** Shows the label, text, button and check box of a cell as they are now. */
    protected abstract void updateWidgets(int cellIndex);

    /** Returns the field name of a molecule index within a record. */
    protected String fieldKey(int molIndex) {
        return molIndex == 0 ? null : fieldNames[molIndex - 1];
    }
}
