/*
 * Shows part of an MDocStorage as a grid of cells beside a vertical scroll bar. It keeps the cells
 * in step with scrolling, keys, storage changes and detached cell windows. A cell index counts
 * molecules: cellIndex = recordIndex * n + molIndex, where n is getNumMoleculesInRecord(). A
 * visible cell index becomes a cell index through firstRow, the scroll state shared by the bar,
 * setFirstRow and every index conversion. init must run before the other methods, because it sizes
 * the grid, builds it, registers as storage listener and sets the record count; destruct undoes
 * this. Every scroll goes through setFirstRow, which clamps the row, moves the bar and refills
 * each visible cell.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The default view handler: <code>rows</code> x <code>cols</code> records
 * at a time in a <code>GridBagLayout</code>, with a vertical scroll bar over
 * the records. Each record shows its molecule and its molecule valued
 * fields side by side; each cell may also have a label, a text, a button
 * and a check box.
 * Record i shows the cell source <code>cell&lt;i&gt;</code>; the
 * <code>mol</code> parameter fills the records in turn and adds records.
 */
public class GridBagView extends ViewHandler
    implements MDocStorage.Listener, AdjustmentListener {

    /**
     * This is the requested canvas size. It is also the fallback in getBestTabScale while the
     * first canvas has no size yet.
     */
    private static final int CELL_WIDTH = 200;
    private static final int CELL_HEIGHT = 200;

    /**
     * rows counts record rows and cols counts records per row. The grid itself has cols * n
     * columns of cells.
     */
    private int rows = 1;
    private int cols = 1;

    /** The record row shown at the top. */
    private volatile int firstRow = 0;

    /** The visible cells, by visible cell index. */
    private Cell[] cells = new Cell[0];

    private JScrollBar scrollBar;
    /**
     * Set while updateScrollBar changes the bar, so that adjustmentValueChanged ignores the events
     * this produces instead of scrolling again.
     */
    private boolean adjusting = false;

    /**
     * When false, setWinmode opens no windows, but it can still close them.
     */
    private boolean detachable = true;

    /** The windows of detached cells, by cell index. */
    private Hashtable<Integer, MViewFrame> frames = new Hashtable<Integer, MViewFrame>();

    /** The scale each detached cell was last shown at, by cell index. */
    private Hashtable<Integer, Double> winScales = new Hashtable<Integer, Double>();

    /** Commands of the cell buttons and check boxes, by cell index. */
    private Hashtable<Integer, String> buttonCommands = new Hashtable<Integer, String>();
    private Hashtable<Integer, String> checkCommands = new Hashtable<Integer, String>();

    /**
     * A single listener is shared by every cell's check box; checkBoxChanged finds the cell from
     * the event source.
     */
    private ActionListener checkListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            checkBoxChanged((JCheckBox)e.getSource());
        }
    };

    /**
     * @param options the molecule valued fields to show, "field1,field2", or null
     * @param storage the records
     */
    public GridBagView(String options, MDocStorage storage) {
        super(options, storage);
    }


    /**
     * Builds the grid from the <code>rows</code> and <code>cols</code>
     * parameters, with a record for each cell source the panel was given
     * (<code>cell&lt;i&gt;</code>, at least rows x cols).
     */
    public void init(ViewPanel viewPanel, Window ownerWindow) {
        super.init(viewPanel, ownerWindow);
        int rowParam = viewPanel.getRowCount0();
        cols = Math.max(1, viewPanel.getColumnCount());
        // Without cell sources, the record count is rows x cols. For example, with rows unset (0),
        // cols=3 and 7 sources, there are 7 records and rows becomes (7+3-1)/3 = 3. With no
        // sources and no rows, there are 0 records and 1 row.
        int nrecords = viewPanel.molStrings != null ?
            viewPanel.molStrings.length : rowParam * cols;
        rows = rowParam > 0 ? rowParam : Math.max(1, (nrecords + cols - 1) / cols);
        firstRow = 0;

        // buildGrid creates the scroll bar that updateScrollBar and storageSizeChanged work on, so
        // it must come before them.
        buildGrid();
        storage.addListener(this);
        setNumRecords(nrecords);
        updateScrollBar();
    }


    public void destruct() {
        storage.removeListener(this);
        // The loop iterates over a copy, because closing a window runs its listener, which removes
        // the window from frames.
        for (MViewFrame f : frames.values().toArray(new MViewFrame[0])) {
            f.dispose();
        }
        frames.clear();
        releaseGrid();
    }


    /** The canvases listen to the panel again and get their drag and drop. */
    public void initTransientC() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].canvas.initTransient();
        }
    }


    public void setDebug() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].canvas.callback("debug", null);
        }
    }


    public void setMarvinCursor() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].canvas.setCursor(viewPanel.getCurrentCursor());
        }
        for (MViewFrame f : frames.values()) {
            f.getCanvas().setCursor(viewPanel.getCurrentCursor());
        }
    }


    /** Sets whether cells can be detached; closes the open windows when not. */
    public void setDetachable(boolean b) {
        detachable = b;
        if (!b) {
            // The keys are copied first, since setWinmode(0, ...) removes entries from frames.
            for (Integer cellIndex : frames.keySet().toArray(new Integer[0])) {
                setWinmode(0, cellIndex);
            }
        }
    }


    public void setWinmode(int subMode, int index) {
        // subMode 0 closes the cell's window even when detaching is off. Any other value opens the
        // window or brings it to the front.
        if (subMode == 0) {
            MViewFrame f = frames.remove(index);
            if (f != null) {
                f.dispose();
            }
            return;
        }
        if (!detachable) {
            return;
        }
        MViewFrame f = frames.get(index);
        if (f == null) {
            f = openFrame(index);
            if (f == null) {
                return;
            }
        }
        f.setVisible(true);
        f.toFront();
    }


    /** Makes the window of a cell, or returns null if the cell has no molecule. */
    private MViewFrame openFrame(final int cellIndex) {
        // Splits the cell index into record and molecule. For example, with n = 2, cell 5 is
        // record 2, molecule 1.
        int n = getNumMoleculesInRecord();
        int recordIndex = cellIndex / n;
        MDocument doc = nonEmptyDoc(recordIndex, cellIndex % n);
        if (doc == null) {
            return null;
        }
        MolPainter painter = viewPanel.createMolPainter(doc);
        // The window starts with the cell's current rotation when the grid cell already has a
        // painter.
        MolPainter cellPainter = getMolPainter(cellIndex);
        if (cellPainter != null) {
            CTransform3D t = new CTransform3D();
            cellPainter.getRTransform(t);
            painter.setRTransform(t);
        }
        // Kept so that a multipage document can be refitted from this rotation after pack.
        CTransform3D t0 = painter.getRTransform();
        final ViewCanvas canvas = new ViewCanvas(viewPanel, doc, painter, cellIndex);
        canvas.setWinmode(1);
        Double scale = winScales.get(cellIndex);
        // A scale remembered for this cell by setWinScale(int, double) wins over the panel's
        // window scale.
        canvas.setReqScale(scale != null ? scale.doubleValue() : viewPanel.getWinScale());

        MViewFrame f = new MViewFrame(canvas,
                viewPanel.getProgName() + " - " + storage.getDocLabel(recordIndex, doc));
        // Closing the window drops it from frames and detaches its canvas, so the next setWinmode
        // builds a fresh window.
        f.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                frames.remove(cellIndex);
                canvas.removeFromListeners();
            }
        });
        frames.put(cellIndex, f);
        f.pack();
        if (doc.getPageSettings().isMultiPageEnabled()) {
            // the page was fitted while packing, before the canvas had a
            // size: fit it again at the window's scale
            painter.setRTransform(t0);
            painter.setScale(canvas.reqScale);
            painter.setScreen(canvas.getSize());
            canvas.fitPage();
        }
        f.setLocationRelativeTo(viewPanel);
        return f;
    }


    public Object getFrame(int cellIndex) {
        return frames.get(cellIndex);
    }


    /** Sets the scale of all detached cells. */
    public void setWinScale(double scale) {
        // Forgets the per-cell scales, so windows opened later use viewPanel.getWinScale(). Open
        // windows take the new scale and are repacked to it.
        winScales.clear();
        for (MViewFrame f : frames.values()) {
            f.getCanvas().setReqScale(scale);
            f.pack();
        }
    }


    public void setWinScale(int cellIndex, double scale) {
        // The value is only remembered. Open windows do not change; openFrame uses it the next
        // time it builds this cell's window.
        winScales.put(cellIndex, scale);
    }


    public void setBorderWidth(int width) {
        // A width of 0 or less removes the border from every cell.
        Border border = width > 0 ?
            BorderFactory.createMatteBorder(width, width, width, width,
                                            viewPanel.getBorderColor()) : null;
        for (int i = 0; i < cells.length; i++) {
            cells[i].panel.setBorder(border);
        }
        viewPanel.revalidate();
    }


    /** Records can be added unless they come from a document source. */
    public boolean isIncrementable() {
        return storage.getDocSource() == null;
    }


    public int getCellCount() {
        return cells.length;
    }


    public void updateRecord(int recordIndex) {
        // Refreshes each of the record's n cells, both in the grid and in any open window. A
        // window whose document is now missing or empty is closed. The loop stops at the first
        // unavailable record or cancellation, leaving the later cells as they were.
        int n = getNumMoleculesInRecord();
        for (int j = 0; j < n; j++) {
            int cellIndex = recordIndex * n + j;
            try {
                setVisibleCell(cellIndex);
                MViewFrame f = frames.get(cellIndex);
                if (f != null) {
                    MDocument doc = getDocument(recordIndex, j, null);
                    if (doc == null || doc.isEmpty()) {
                        setWinmode(0, cellIndex);
                    } else {
                        ViewCanvas canvas = f.getCanvas();
                        canvas.setDocument(doc, viewPanel.createMolPainter(doc), cellIndex);
                        canvas.setWinmode(1);
                        canvas.repaint();
                        f.updateStatusBarSettings();
                    }
                }
            } catch (MDocStorage.RecordUnavailableException e) {
                // Reports the error and stops the loop at this cell.
                viewPanel.getErrorDisplay().error("Cannot get non-existent record", e);
                return;
            } catch (MDocStorage.CancellationException e) {
                return;
            }
        }
    }


    public double getBestTabScale(int recordIndex, int molIndex) {
        MDocument doc = nonEmptyDoc(recordIndex, molIndex);
        // Returns -1 when the cell has no document to scale.
        if (doc == null) {
            return -1;
        }
        // Measures against the first grid canvas. Before layout gives it a size, 200 x 200 is
        // used.
        Dimension size = cells.length > 0 ? cells[0].canvas.getSize() : null;
        if (size == null || size.width <= 0 || size.height <= 0) {
            size = new Dimension(CELL_WIDTH, CELL_HEIGHT);
        }
        MolPainter painter = viewPanel.createMolPainter(doc);
        painter.setBoundsFor(doc);
        return painter.maxScale(size);
    }


    public ViewCanvas getCanvas(int cellIndex) {
        int v = getVisibleCellIndex(cellIndex);
        return v >= 0 ? cells[v].canvas : null;
    }


    public void addCanvasAgain(int recordIndex, int molIndex) {
        int cellIndex = recordIndex * getNumMoleculesInRecord() + molIndex;
        for (int i = 0; i < cells.length; i++) {
            // Only a cell that took out this cell's canvas gets it back.
            if (cells[i].removedCell == cellIndex) {
                cells[i].putCanvasBack();
            }
        }
    }


    public void removeCellFromPanel(int cellIndex) {
        int v = getVisibleCellIndex(cellIndex);
        if (v >= 0) {
            Cell cell = cells[v];
            cell.panel.remove(cell.canvas);
            // Remembered so that setVisibleCell or addCanvasAgain can put the canvas back later.
            cell.removedCell = cellIndex;
            cell.panel.revalidate();
            cell.panel.repaint();
        }
    }


    public void setVisibleCell(int cellIndex)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        int v = getVisibleCellIndex(cellIndex);
        if (v < 0) {
            return;
        }
        Cell cell = cells[v];
        // A grid cell now showing a different cell index gets its canvas back before it is filled.
        if (cell.removedCell >= 0 && cell.removedCell != cellIndex) {
            cell.putCanvasBack();
        }
        int n = getNumMoleculesInRecord();
        int recordIndex = cellIndex / n;
        int molIndex = cellIndex % n;
        MDocument doc = null;
        // Clears any read error left from the previous fill.
        cell.canvas.readError = false;
        if (recordIndex < getNumRecords() || !storage.isSizeFinal()) {
            // a source still being read is read on up to the shown record
            try {
                doc = storage.getDoc(recordIndex, fieldKey(molIndex), null);
            } catch (IOException e) {
                // The failure goes to stderr and is marked on the canvas. With doc still null, the
                // cell then shows no document.
                System.err.println("Record " + (recordIndex + 1) + ": " + e.getMessage());
                cell.canvas.readError = true;
            }
        }
        MolPainter painter = null;
        // The painter and center are made only once per cell and stored with setMolPainter and
        // setMolCenter, so later visits reuse them.
        if (doc != null && !doc.isEmpty()) {
            painter = getMolPainter(cellIndex);
            if (painter == null) {
                painter = viewPanel.createMolPainter(doc);
                setMolPainter(recordIndex, molIndex, painter);
            }
            if (getMolCenter(cellIndex) == null) {
                setMolCenter(cellIndex, doc.calcCenter(null));
            }
        } else if (recordIndex < getNumRecords() && getMolPainter(cellIndex) == null) {
            // an empty record gets a painter too, for its RasMol script
            setMolPainter(recordIndex, molIndex, new MolPainter(viewPanel.painterCommon));
        }
        // A cell without a painter gets a null document and center. This also covers an empty
        // record that was just given a painter, because the local painter variable stays null in
        // that case.
        cell.canvas.setDocument(painter != null ? doc : null, painter, cellIndex);
        cell.canvas.setCenter(painter != null ? getMolCenter(cellIndex) : null);
        cell.canvas.repaint();
        updateWidgets(cellIndex);
    }


    public void setVisibleCanvas(MolPainterCommon common, int row, int col)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        // row is a grid row and col a cell within it. For example, with cols=2 and n=2, row 1, col
        // 3 is visible cell 1*2*2+3 = 7. Cells outside the grid are ignored.
        int v = row * cols * getNumMoleculesInRecord() + col;
        if (v < 0 || v >= cells.length) {
            return;
        }
        int cellIndex = getAbsoluteCellIndex(v);
        int n = getNumMoleculesInRecord();
        int recordIndex = cellIndex / n;
        // Makes the painter ahead of time, but only for a cell that is in a record and has none
        // yet.
        if (recordIndex < getNumRecords() && getMolPainter(cellIndex) == null) {
            MDocument doc = getDocument(recordIndex, cellIndex % n, null);
            if (doc != null && !doc.isEmpty()) {
                setMolPainter(recordIndex, cellIndex % n, viewPanel.createMolPainter(doc));
            }
        }
        setVisibleCell(cellIndex);
    }


    public void visibleCells(boolean moveSelection)
            throws MDocStorage.CancellationException {
        // With moveSelection, the selected cell's row becomes the top row unless it is already
        // visible.
        if (moveSelection) {
            int selected = viewPanel.getSelectedCellIndex();
            if (selected >= 0) {
                scrollToRow(rowOfCell(selected), false);
            }
        }
        updateScrollBar();
        for (int v = 0; v < cells.length; v++) {
            // Fills every grid cell from firstRow on, so cells past the last record are emptied
            // too.
            int cellIndex = getAbsoluteCellIndex(v);
            try {
                setVisibleCell(cellIndex);
            } catch (MDocStorage.RecordUnavailableException e) {
                // beyond the end of the source: an empty cell
                cells[v].canvas.setDocument(null, null, cellIndex);
                cells[v].canvas.repaint();
                updateWidgets(cellIndex);
            }
        }
    }


    public int getVisibleCellIndex(int cellIndex) {
        // For example, with firstRow=3, cols=2 and n=1, the first visible cell is 6. In a 2x2
        // grid, cell 8 is visible cell 2, while cell 10 is outside the grid and gives -1.
        int v = cellIndex - getAbsoluteCellIndex(0);
        return cellIndex >= 0 && v >= 0 && v < cells.length ? v : -1;
    }


    public int getAbsoluteCellIndex(int visibleCellIndex) {
        return firstRow * cols * getNumMoleculesInRecord() + visibleCellIndex;
    }


    /** A cell can be selected if the panel is selectable and the cell is in a record. */
    public boolean setSelectedCellIndex(int cellIndex) {
        // Cells past the last record cannot be selected. A negative index passes and returns true
        // without scrolling.
        if (!viewPanel.isSelectable()
                || cellIndex >= getNumRecords() * getNumMoleculesInRecord()) {
            return false;
        }
        if (cellIndex >= 0) {
            // Scrolls only as far as needed to show the row, then repaints the cell.
            scrollToRow(rowOfCell(cellIndex), true);
            repaintMolComponent(cellIndex);
        }
        return true;
    }


    public void unselectMoleculeCell(int cellIndex) {
        ViewCanvas canvas = getCanvas(cellIndex);
        if (canvas != null) {
            canvas.repaint();
        }
    }


    public void repaintMolComponent(int cellIndex) {
        if (cellIndex < 0) {
            repaintMols();
            return;
        }
        ViewCanvas canvas = getCanvas(cellIndex);
        if (canvas != null) {
            canvas.repaint();
        }
        MViewFrame f = frames.get(cellIndex);
        if (f != null) {
            f.getCanvas().repaint();
        }
    }


    public void repaintMols() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].canvas.repaint();
        }
        for (MViewFrame f : frames.values()) {
            f.getCanvas().repaint();
        }
    }


    /**
     * Arrows, Home, End, Page Up/Down and Enter (the next cell) move the
     * selection and scroll to it; when the cells are not selectable they
     * scroll the records.
     */
    public void keyPressed(int keyCode) {
        // rowCells is one grid row of cells and pageCells one screenful. For example, with rows=3,
        // cols=2 and n=1, Page Down from cell 1 gives 1+6 = 7, which is then clamped to total-1.
        int n = getNumMoleculesInRecord();
        int total = getNumRecords() * n;
        int rowCells = cols * n;
        int pageCells = rows * rowCells;

        if (!viewPanel.isSelectable()) {
            switch (keyCode) {
                case KeyEvent.VK_UP: setFirstRow(firstRow - 1); break;
                case KeyEvent.VK_DOWN: setFirstRow(firstRow + 1); break;
                case KeyEvent.VK_PAGE_UP: setFirstRow(firstRow - rows); break;
                case KeyEvent.VK_PAGE_DOWN: setFirstRow(firstRow + rows); break;
                case KeyEvent.VK_HOME: setFirstRow(0); break;
                // totalRows lies past the end, and setFirstRow clamps it to the last full page.
                case KeyEvent.VK_END: setFirstRow(totalRows()); break;
                default: break;
            }
            return;
        }
        if (total == 0) {
            return;
        }

        int selected = viewPanel.getSelectedCellIndex();
        int next;
        // Without a selection, any key selects the first visible cell.
        if (selected < 0) {
            next = getAbsoluteCellIndex(0);
        } else {
            switch (keyCode) {
                case KeyEvent.VK_LEFT: next = selected - 1; break;
                case KeyEvent.VK_RIGHT: next = selected + 1; break;
                case KeyEvent.VK_UP:
                    // At the first or last row, Up and Down keep the selection where it is rather
                    // than clamping to another column.
                    next = selected - rowCells >= 0 ? selected - rowCells : selected;
                    break;
                case KeyEvent.VK_DOWN:
                    next = selected + rowCells < total ? selected + rowCells : selected;
                    break;
                case KeyEvent.VK_PAGE_UP: next = selected - pageCells; break;
                case KeyEvent.VK_PAGE_DOWN: next = selected + pageCells; break;
                case KeyEvent.VK_HOME: next = 0; break;
                case KeyEvent.VK_END: next = total - 1; break;
                // Enter wraps from the last cell back to cell 0.
                case KeyEvent.VK_ENTER: next = (selected + 1) % total; break;
                default: return;
            }
        }
        // Clamps every result to the range 0 .. total-1.
        next = Math.max(0, Math.min(total - 1, next));
        viewPanel.setSelectedCellIndex(next);
    }


    /** Fires the command of a cell button to the panel's action listeners. */
    public void mouseReleasedOver(MolButton b) {
        int cellIndex = indexOfButtonB(b);
        String command = buttonCommands.get(cellIndex);
        // A button outside the grid gives -1, and a cell without a command fires nothing.
        if (cellIndex >= 0 && command != null) {
            fireAction(b, command);
        }
    }


    public int getVisibleRows() {
        return rows;
    }


    public int getVisibleCols() {
        return cols;
    }


    /** Shows <code>rows</code> x <code>cols</code> records at a time. */
    public void setVisibleSize(int rows, int cols) {
        // Values below 1 become 1. The grid is rebuilt and refilled from the current firstRow.
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
        buildGrid();
        refreshCells();
    }


    public void setVerticalScrollBarMaximum(int val) {
        scrollBar.setMaximum(val);
    }


    public int[] getScrollBarsMax() {
        return new int[] {scrollBar.getMaximum()};
    }


    public int[] getScrollBarsMin() {
        return new int[] {scrollBar.getMinimum()};
    }


    public int[] getScrollBarsValue() {
        return new int[] {scrollBar.getValue()};
    }


    public void setC(int cellIndex, boolean c) {
        // A cell without a check box gets one with an empty command, which shows the box but fires
        // nothing when it is toggled.
        if (!checkCommands.containsKey(cellIndex)) {
            checkCommands.put(cellIndex, "");
        }
        int n = getNumMoleculesInRecord();
        // The flag is stored per record and molecule, not per grid cell.
        storage.setEnabledT(cellIndex / n, cellIndex % n, c);
        updateWidgets(cellIndex);
    }


    /** Gives the cell a button labelled and fired with <code>command</code>; null removes it. */
    public void setActionB(int cellIndex, String command) {
        setCommand(buttonCommands, cellIndex, command);
    }


    /** Gives the cell a check box fired with <code>command</code>; null removes it. */
    public void setActionC(int cellIndex, String command) {
        setCommand(checkCommands, cellIndex, command);
    }


    /** Sets the command of a cell's button or check box; null removes it. */
    private void setCommand(Hashtable<Integer, String> commands, int cellIndex, String command) {
        if (command != null) {
            commands.put(cellIndex, command);
        } else {
            commands.remove(cellIndex);
        }
        updateWidgets(cellIndex);
    }


    public AbstractButton getVisibleButtonB(int visibleCellIndex) {
        if (visibleCellIndex < 0 || visibleCellIndex >= cells.length) {
            return null;
        }
        // The button component always exists; it counts only while its cell index has a command.
        return buttonCommands.containsKey(getAbsoluteCellIndex(visibleCellIndex)) ?
            cells[visibleCellIndex].button : null;
    }


    public AbstractButton getVisibleButtonC(int visibleCellIndex) {
        if (visibleCellIndex < 0 || visibleCellIndex >= cells.length) {
            return null;
        }
        return checkCommands.containsKey(getAbsoluteCellIndex(visibleCellIndex)) ?
            cells[visibleCellIndex].check : null;
    }


    public int indexOfButtonB(AbstractButton button) {
        for (int v = 0; v < cells.length; v++) {
            if (cells[v].button == button) {
                return getAbsoluteCellIndex(v);
            }
        }
        return -1;
    }


    public int indexOfButtonC(AbstractButton button) {
        for (int v = 0; v < cells.length; v++) {
            if (cells[v].check == button) {
                return getAbsoluteCellIndex(v);
            }
        }
        return -1;
    }


    protected void updateWidgets(int cellIndex) {
        int v = getVisibleCellIndex(cellIndex);
        if (v < 0) {
            return;
        }
        Cell cell = cells[v];
        // Cells past the last record show no label, text, button or check box, even if they have
        // commands.
        boolean inRecord = cellIndex / getNumMoleculesInRecord() < getNumRecords();
        String label = inRecord ? getL(cellIndex) : null;
        String text = inRecord ? getT(cellIndex) : null;
        String buttonCommand = inRecord ? buttonCommands.get(cellIndex) : null;
        boolean hasCheck = inRecord && checkCommands.containsKey(cellIndex);

        cell.label.setText(label);
        cell.label.setVisible(label != null);
        // Uses the field's font, falling back to the panel's general field font. With neither, the
        // label keeps its font.
        java.awt.Font font = viewPanel.getFieldFont(fieldKeyFromMolCellIndex(cellIndex));
        if (font == null) {
            font = viewPanel.getFieldFont(null);
        }
        if (font != null) {
            cell.label.setFont(font);
        }
        cell.text.setText(text);
        cell.text.setVisible(text != null);
        cell.button.setText(buttonCommand);
        cell.button.setVisible(buttonCommand != null);
        // The box shows the stored flag only for cells that have a box.
        cell.check.setSelected(hasCheck && getC(cellIndex));
        cell.check.setVisible(hasCheck);
        // The bottom row is hidden when none of its widgets is shown; the label sits outside it.
        cell.south.setVisible(text != null || buttonCommand != null || hasCheck);
        cell.panel.revalidate();
    }


    // ---- MDocStorage.Listener ----

    /** A record read from the document source gets the sets of its parameters. */
    public void docProduced(MDocStorage storage, MDocument doc, int index) {
        // Applies the parameter sets to each record as the document source produces it.
        applySets(doc, index, null);
    }


    /** Emptied records (a new source follows) are shown from the top. */
    public void storageSizeChanged(MDocStorage storage, int oldSize, int newSize) {
        // A size of 0 means the records were emptied, so the view starts again at the top.
        if (newSize == 0) {
            firstRow = 0;
        } else if (firstRow > Math.max(0, totalRows() - rows)) {
            // the estimated size shrank below the rows shown: pull them back
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setFirstRow(firstRow);
                }
            });
        }
        // The storage may report from a reading thread, but the scroll bar is only changed on the
        // event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            updateScrollBar();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateScrollBar();
                }
            });
        }
    }


    // ---- AdjustmentListener ----

    /**
     * The scroll bar moved: shows the records from its value on. For a
     * source that is still being read, the records of that part of the
     * source are counted first.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Ignores events caused by updateScrollBar itself.
        if (adjusting) {
            return;
        }
        int value = e.getValue();
        // While the size is not final, the bar's value is only a guess. It is read as a fraction
        // of the scroll range and turned into a row from the records counted up to that point. For
        // example, value 50 of range 100 with 300 records counted and cols=3 gives row 100.
        if (storage.getDocSource() != null && !storage.isSizeFinal()) {
            int range = scrollBar.getMaximum() - scrollBar.getVisibleAmount();
            double fraction = range > 0 ? value / (double)range : 0;
            // No counting is done when the storage can reach that fraction quickly; the raw value
            // is used.
            if (!storage.isFractionQuicklyAvailable(fraction)) {
                try {
                    int count = storage.countRecordsInFraction(fraction, cols, null);
                    if (count >= 0) {
                        value = count / cols;
                    }
                } catch (IOException ex) {
                    // On a read error the raw bar value is kept.
                    viewPanel.getErrorDisplay().error("Cannot read the records", ex);
                }
            }
        }
        setFirstRow(value);
    }


    // ---- the grid ----

    /** Puts the cells and the scroll bar into the panel. */
    private void buildGrid() {
        // Drops the old cells and scroll bar first, so a rebuild never leaves duplicates in the
        // panel.
        releaseGrid();
        int n = getNumMoleculesInRecord();
        int gridCols = cols * n;
        viewPanel.setLayout(new GridBagLayout());
        // Cells fill the grid row by row. For example, with cols=2 and n=2 there are 4 grid
        // columns, so visible cell 5 sits at column 1 of row 1.
        cells = new Cell[rows * gridCols];
        for (int v = 0; v < cells.length; v++) {
            cells[v] = new Cell(getAbsoluteCellIndex(v));
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = v % gridCols;
            gc.gridy = v / gridCols;
            gc.weightx = 1;
            gc.weighty = 1;
            gc.fill = GridBagConstraints.BOTH;
            viewPanel.add(cells[v].panel, gc);
        }
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollBar.addAdjustmentListener(this);
        GridBagConstraints gc = new GridBagConstraints();
        // The scroll bar takes the column right of the cells and spans every row.
        gc.gridx = gridCols;
        gc.gridy = 0;
        gc.gridheight = rows;
        gc.fill = GridBagConstraints.VERTICAL;
        viewPanel.add(scrollBar, gc);
        setBorderWidth(viewPanel.getBorderWidth());
        updateScrollBar();
        viewPanel.revalidate();
    }


    /** Takes the cells and the scroll bar out of the panel. */
    private void releaseGrid() {
        for (int i = 0; i < cells.length; i++) {
            // Detaches the old canvases so that they stop responding to the panel.
            cells[i].canvas.removeFromListeners();
            viewPanel.remove(cells[i].panel);
        }
        cells = new Cell[0];
        if (scrollBar != null) {
            scrollBar.removeAdjustmentListener(this);
            viewPanel.remove(scrollBar);
        }
    }


    private int totalRows() {
        // Rounds up, so 7 records in 3 columns make 3 rows.
        return (getNumRecords() + cols - 1) / cols;
    }


    private int rowOfCell(int cellIndex) {
        return cellIndex / (cols * getNumMoleculesInRecord());
    }


    private void updateScrollBar() {
        int total = totalRows();
        adjusting = true;
        try {
            // The maximum is at least firstRow + rows, so the bar can hold a top row beyond the
            // records counted so far.
            scrollBar.setValues(firstRow, rows, 0, Math.max(total, firstRow + rows));
            scrollBar.setBlockIncrement(rows);
            // The bar shows only when the records do not fit or the view is scrolled down.
            boolean show = total > rows || firstRow > 0;
            if (scrollBar.isVisible() != show) {
                scrollBar.setVisible(show);
                viewPanel.revalidate();
            }
        } finally {
            adjusting = false;
        }
    }


    /** Shows the records from a row on. */
    private void setFirstRow(int row) {
        // Clamps the row. For example, with 10 record rows and 3 shown, the top row ranges from 0
        // to 7.
        int last = Math.max(0, totalRows() - rows);
        row = Math.max(0, Math.min(last, row));
        // Nothing is redrawn when the row does not change.
        if (row != firstRow) {
            firstRow = row;
            updateScrollBar();
            refreshCells();
        }
    }


    /**
     * Scrolls so that a row is visible: it becomes the top row, or with
     * <code>minimal</code> the top or bottom row, whichever is nearer.
     */
    private void scrollToRow(int row, boolean minimal) {
        if (row >= firstRow && row < firstRow + rows) {
            return;
        }
        // With minimal, a row below the view becomes the bottom row; a row above always becomes
        // the top row.
        if (minimal && row >= firstRow + rows) {
            setFirstRow(row - rows + 1);
        } else {
            setFirstRow(row);
        }
    }


    private void refreshCells() {
        try {
            visibleCells(false);
        } catch (MDocStorage.CancellationException e) {
            // the reading was cancelled: the cells keep what they have
        }
    }


    /** A document of a record if it can be had and has atoms, else null. */
    private MDocument nonEmptyDoc(int recordIndex, int molIndex) {
        try {
            MDocument doc = getDocument(recordIndex, molIndex, null);
            return doc != null && !doc.isEmpty() ? doc : null;
        } catch (MDocStorage.RecordUnavailableException | MDocStorage.CancellationException e) {
            return null;
        }
    }


    private void checkBoxChanged(JCheckBox check) {
        int cellIndex = indexOfButtonC(check);
        if (cellIndex < 0) {
            return;
        }
        int n = getNumMoleculesInRecord();
        // Stores the flag before firing, so listeners see the new state. An empty command fires
        // nothing.
        storage.setEnabledT(cellIndex / n, cellIndex % n, check.isSelected());
        String command = checkCommands.get(cellIndex);
        if (command != null && command.length() != 0) {
            fireAction(check, command);
        }
    }


    /** Sends a command to the panel's action listeners. */
    private void fireAction(Object source, String command) {
        ActionEvent e = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
        // Calls the listeners directly, in the panel's array order, on the calling thread.
        ActionListener[] ls = viewPanel.getListeners(ActionListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(e);
        }
    }


    /** A panel whose children follow its enabled state. */
    private static class CellPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        CellPanel(LayoutManager layout) {
            super(layout);
            // Not opaque, so the viewer panel's background shows through.
            setOpaque(false);
        }

        /**
         * Passes the state on to direct children only.
         */
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            Component[] comps = getComponents();
            for (int i = 0; i < comps.length; i++) {
                comps[i].setEnabled(b);
            }
        }
    }


    /** The components of one visible cell. */
    private class Cell {
        CellPanel panel = new CellPanel(new BorderLayout());
        CellPanel south = new CellPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        JLabel label = new JLabel();
        JLabel text = new JLabel();
        MolButton button = new MolButton("");
        JCheckBox check = new JCheckBox();
        ViewCanvas canvas;

        /** The cell whose canvas was taken out of the panel, or -1. */
        int removedCell = -1;

        Cell(int cellIndex) {
            // Each cell gets its own painter on the panel's shared painter settings until a
            // document arrives.
            canvas = new ViewCanvas(viewPanel, null,
                                    new MolPainter(viewPanel.painterCommon), cellIndex);
            canvas.setReqSize(new Dimension(CELL_WIDTH, CELL_HEIGHT));
            canvas.setCursor(viewPanel.getCurrentCursor());
            button.addMouseListener(viewPanel);
            check.addActionListener(checkListener);
            // Every widget stays hidden until updateWidgets finds something for it.
            label.setVisible(false);
            text.setVisible(false);
            button.setVisible(false);
            check.setVisible(false);
            south.setVisible(false);
            south.add(text);
            south.add(button);
            south.add(check);
            panel.add(label, BorderLayout.NORTH);
            panel.add(canvas, BorderLayout.CENTER);
            panel.add(south, BorderLayout.SOUTH);
        }

        void putCanvasBack() {
            panel.add(canvas, BorderLayout.CENTER);
            // Marks the canvas as back in place, so no cell index claims it anymore.
            removedCell = -1;
            panel.revalidate();
            panel.repaint();
        }
    }
}
