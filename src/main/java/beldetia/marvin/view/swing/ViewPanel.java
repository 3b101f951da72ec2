/*
 * Runs a molecule viewer panel that shows a grid of molecule cells and delegates layout, storage
 * and painting to a ViewHandler module loaded by name. molInit reads the panel parameters and
 * (re)loads that handler. startstop then starts loaders for the queued molecule strings.
 * molLoaderFinished and molLoaded put the results into records, and updateRecord builds a painter,
 * a center and an atom selection for each of a record's cells. Across the class, an absolute cell
 * index is the record index times getNumMoleculesInRecord() plus the slot within the record. Most
 * do* menu commands resolve the target cell the same way: they use the selected cell, or cell 0
 * when nothing is selected and there is exactly one cell. The tab-scale fields are read and
 * written under painterLock.
 */
package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.Licensable;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 *  The class encapsulating the components of the molecule viewer.
 */
public class ViewPanel extends MolPanel implements MouseListener {
    private static final long serialVersionUID = 802342314015862847L;

    /**
     * Mode table passed to the MolPanel constructor; the static block at the end fills it with
     * 0..4 with entries 2 and 3 swapped, and class initialization runs that block before any
     * constructor reads it.
     */
    private static int modeMap[];

    /**
     * Loaded once per class and used for the animation and print submenu labels.
     */
    static final ResourceBundle bundle =
        getResourceBundle(ViewPanel.class.getName());

    public static final String BADP = "Bad applet parameter \"";

  /**
   * Counts every construction; liveInstances is raised in the constructor and lowered only in
   * finalize, so it falls only after the garbage collector finalizes a panel.
   */
  private static long totalInstances = 0;
  private static long liveInstances = 0;

  /**
   * Built in createActions; extraActions holds the nine key-navigation actions whose commands
   * actionPerformed forwards to the view handler as key codes.
   */
  private ViewActions viewActions;
  private MAction[] extraActions;

    /**
     * Set only by the window-owning constructor and handed to viewHandler.init on each molInit.
     */
    private Window ownerWindow = null;


    /**
     * One source string per record, queued by initMolArrays, setMolString and setScript; startstop
     * consumes it and then sets it back to null so the same strings are not loaded twice.
     */
    String[] molStrings = null;
    /**
     * Holds the "mol" parameter. startstop loads it with loader id -1, and molLoaderFinished
     * spreads the result over empty records.
     */
    private String molParameter = null;
    /**
     * Per-cell script vectors; a non-null entry marks a cell whose loader result is a script
     * rather than molecules.
     */
    private Vector[] scripts = null;
    /**
     * Created and grown lazily by selectAtom to the total cell count and applied to documents by
     * updateAtomSelection; initMolArrays discards it.
     */
    private beldetia.marvin.common.AtomSelectionHandler[] atomSelections = null;
    /**
     * One script runner per cell, created lazily by runRasmol with the same length as scripts at
     * that moment.
     */
    private MarvinModule[] rasmolModules = null;
    /**
     * Layout and storage module loaded in molInit. destroy sets it back to null, so the methods
     * that check it for null do nothing after that.
     */
    private ViewHandler viewHandler = null;
    private Font defaultFieldFont = null;
    /**
     * Name-to-font map created on the first non-null setFieldFont; a null name addresses
     * defaultFieldFont instead.
     */
    private Map fieldFonts = null;
    /**
     * Reset to 26.4 on every molInit unless a parameter overrides it; pushed to the handler by
     * setWinScale.
     */
    private double winScale = 0;
    private int borderWidth = 0;
    private Color borderColor = null;

    /**
     * A value not above zero means no fixed scale, so getTabScale(int) falls back to the cell's
     * best scale; when tabScaleDirty is set, getTabScale(boolean) recomputes the value before
     * returning it.
     */
    private double tabScale = -1;
    private boolean autoTabScale = false;
    private boolean tabScaleDirty = false;

    private boolean animSync;
    /**
     * Set by molInit and cleared by startstop once the queued loaders have been started.
     */
    private boolean needsLoad;
    private int rowCount;
    /**
     * Starts at 1 on each molInit, may be set by the "cols" parameter, and afterwards only grows
     * through setVisibleSize.
     */
    private int colCount;

  /**
   * Loaded on demand by getAnimator. Readers copy it into a local first, so the null check and the
   * call that follows use the same reference.
   */
  private MarvinModule animator = null;
  boolean selectable = true;
  /**
   * Above zero enables the edit-structure action; exactly 2 lets openSketcher open the sketcher on
   * double click.
   */
  private int editable = 0;
  private boolean importEnabled = true;
  /**
   * Loaded on the first showSketch and released by destroySketcher or destroy.
   */
  private CallbackIface sketchModule = null;
    /**
     * Absolute index of the selected cell, or -1. It changes only when the handler accepts
     * setSelectedCellIndex, or when setSelectable(false) clears it.
     */
    private int selectedCell;
    private boolean detachable = true;

    /**
     * Transient, so it is not restored by deserialization; initTransientState recreates it from
     * both the constructor and readObject. It guards the tab-scale fields.
     */
    transient Object painterLock;
    /**
     * Depth of running getBestTabScale(MProgressMonitor) scans; while it is not zero,
     * getTabScale(true) returns tabScale without taking painterLock.
     */
    private int tabScaleDepth = 0;

    private boolean draggable = true;

    /**
     *  Constructs a ViewPanel of type <CODE>type</CODE>.
     */
    public ViewPanel(Component myContext, int type, UserSettings parent) {
        // The shared modeMap goes to the superclass. The paste action is enabled from the field
        // default, and molInit may change it later from the importEnabled parameter.
        super(myContext, type, parent, modeMap, null);
        getCommonActions().getPasteAction().setEnabled(importEnabled);

    totalInstances++;
    liveInstances++;

    allowKeyListener(this, this);

        // For type 3, the three bits in 0x38 of the display options are cleared and the two bits
        // in 0x18 are set; other types keep the inherited options.
        if (type == 3) {
            setDispopts((getDispopts() & ~0x38) | 0x18, false, true);
        }

        // Order matters: createActions fills extraActions before addListenerToActions walks it,
        // and initTransientState creates painterLock before any tab-scale method can lock on it.
        createActions();
        initTransientState();
        addListenerToActions(this);
        navmodeCursors[0] =
            Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  }


    /**
     *  Constructs a ViewPanel owned by the given window.
     *
     *  @param versionMolPanel MolPanel used as the context of this panel
     */
    public ViewPanel(Window ownerWindow, MolPanel versionMolPanel, int type,
                     Properties props) {
        // Delegates with the given panel as context and no user settings, then applies the
        // properties. ownerWindow is stored last and only reaches the handler on the next molInit.
        this(versionMolPanel, type, null);
        setProperties(props);
        setDetachable(false);
        this.ownerWindow = ownerWindow;
    }


  /**
   *  Returns a String with the copyright information of
   *  MarvinView.
   */
  public String getAppletInfo() {
    return "MarvinView " + mver + ", (C) 1998-2008 Example Software Inc.";
  }

    public String getProgName() {
        return "MarvinView";
    }


  public String getAboutPath() {
    return "";
  }


    public String getHelpSetLocation() {
        return "help/view_set.hs";
    }


    protected String getHelpPropertyName() {
        return "viewHelp";
    }


    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }


    protected void molInit() throws Throwable {
        // Children and action groups are cleared before super.molInit runs, so a repeated init
        // starts from an empty panel; an animator that already exists is told to re-initialize.
        removeAll();
        cleanupActionGroups();
        super.molInit();

        if (animator != null) {
            animator.modfunc("init");
        }

        // Grid counters and the selection are reset first, so the rows, cols and selectedIndex
        // parameters below set them from a known state.
        rowCount = 0;
        colCount = 1;
        selectedCell = -1;

        String p;

        // Each parameter overrides its value only when present. winScale is reset every time, but
        // tabScale and autoTabScale keep their previous values when absent. Malformed numbers
        // throw NumberFormatException out of molInit.
        winScale = 26.4;
        if ((p = getParameter("winScale|mag")) != null) {
            winScale = Double.valueOf(p).doubleValue();
        }

        if ((p = getParameter("tabScale")) != null) {
            tabScale = Double.valueOf(p).doubleValue();
        }

        if ((p = getParameter("autoTabScale")) != null) {
            autoTabScale = isTrue(p);
        }

        if ((p = getParameter("rows")) != null) {
            rowCount = Integer.parseInt(p);
        }

        if ((p = getParameter("cols")) != null) {
            colCount = Integer.parseInt(p);
        }

        if ((p = getParameter("border")) != null) {
            // setBorderWidth accepts a null handler, which is why the border can be set here
            // before the first handler is loaded.
            setBorderWidth(Integer.parseInt(p));
        }

        // Only values starting with '#' are decoded, so "#FF0000" becomes red; any other non-empty
        // text is ignored and the previous color stays.
        if (((p = getParameter("borderColor")) != null) && (p.length() != 0)) {
            if (p.charAt(0) == '#') {
                setBorderColor(Color.decode(p));
            }
        }

        if (((p = getParameter("selectable"))) != null) {
            selectable = Boolean.valueOf(p).booleanValue();
        }

        if (((p = getParameter("editable"))) != null) {
            // setEditable uses viewActions, which the constructor has already created.
            setEditable(Integer.parseInt(p));
        }

        if ((p = getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(p).booleanValue();
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }

        if ((p = getParameter("draggable")) != null) {
            setDraggable(Boolean.valueOf(p).booleanValue());
        }

        if ((p = getParameter("selectedIndex")) != null) {
            setSelectedCellIndex(Integer.parseInt(p));
        }

        animSync = false;
        if ((p = getParameter("animSync")) != null) {
            animSync = Boolean.valueOf(p).booleanValue();
        }

        // Same '#'-only rule as borderColor; other forms leave the background unchanged.
        if (((p = getParameter("background|bgcolor"))) != null) {
            if ((p.length() != 0) && (p.charAt(0) == '#')) {
                setBackground(Color.decode(p));
            }
        }

        // Help URLs are resolved against the applet code base only when running as an applet.
        if (applet != null) {
            URL codeBase = applet.getCodeBase();
            defaultHelpURL = new URL(codeBase, "help/view/view-index.html");
            defaultQuickHelpURL = new URL(codeBase, "help/view/view.html");
        }

        String viewhandlerClassname = null;
        String viewhandlerOptions = null;
        // The value is split at the first colon into class name and options. For example,
        // "GridBagView:abc" gives class "GridBagView" with options "abc", a value without a colon
        // is used whole with null options, and no parameter selects "GridBagView".
        if ((p = getParameter("viewHandler")) != null) {
            int optionsStart = p.indexOf(':');
            if (optionsStart >= 0) {
                viewhandlerOptions = p.substring(optionsStart + 1);
                viewhandlerClassname = p.substring(0, optionsStart);
            } else {
                viewhandlerClassname = p;
            }
        } else {
            viewhandlerClassname = "GridBagView";
        }

        boolean reloadViewHandler = true;
        MDocStorage tmp = null;

        // The old handler's storage is kept and the handler is destructed. A new handler is loaded
        // only when the viewHandler parameter is present and differs from getNameAndArgs();
        // otherwise the same instance is re-initialized below.
        if (viewHandler != null) {
            tmp = viewHandler.getStorage();
            viewHandler.destruct();
            reloadViewHandler = p == null ||
                p.equals(viewHandler.getNameAndArgs())? false : true;
        }

        if (reloadViewHandler) {
            // On the first load there is no storage to carry over, so an empty one is created; the
            // new handler gets the options string and the storage through its two-argument
            // constructor.
            if (tmp == null) {
                tmp = new MDocStorage(0);
            }
            viewHandler = (ViewHandler)MarvinModule.load("view.swing." +
                        viewhandlerClassname,
                        new Class[] { String.class, MDocStorage.class },
                        new Object[] { viewhandlerOptions, tmp }, this);
        }

        // Runs for both a freshly loaded handler and a reused one.
        viewHandler.init(this, ownerWindow);

        needsLoad = true;

        if ((p = getParameter("detachable")) != null) {
            setDetachable(Boolean.valueOf(p).booleanValue());
        }

        // Registers the applet as a mouse listener on canvas 0. The cast throws ClassCastException
        // if the applet does not implement MouseListener.
        if ((p = getParameter("listenmouseevent")) != null &&
                applet != null && isTrue (p)) {

            getCanvas(0).addMouseListener((MouseListener)applet);
        }

	int nrecs;
        nrecs = viewHandler.getNumRecords();

        // "spin" applies to cell -1, and "spin<i>" and "script<i>" apply to each record i.
        // "script" fills slot 0 only when no script<0> was given.
        if ((p = getParameter("spin")) != null) {
            setSpin(-1, parseSpin(p));
        }

        if (nrecs > 0) {
            for (int i = 0; i < nrecs; i++) {
                if ((p = getParameter("spin" + i)) != null) {
                    setSpin(i, parseSpin(p));
                }

                if ((p = getParameter("script" + i)) != null) {
                    setScript(i, p);
                }
            }

            if ((scripts == null || scripts[0] == null) &&
                    ((p = getParameter("script")) != null)) {
                setScript(0, p);
            }
        }

        // GridBagLayout overflow, recognised by the exception message "512", is shown as an error
        // and init ends early, skipping fireDispoptsChange and updateSaveActions; any other index
        // error is rethrown.
        try {
            refreshVisibleCells(true);
        } catch (ArrayIndexOutOfBoundsException e) {
        	if ("512".equals(e.getMessage())) {
        	    getErrorDisplay().error("Cannot display molecule cell(s) " +
        		    "due to a limitation in the Java class library.\n" +
        		    "The number of cells or data fields is probably too large " +
        		    "for the GridBagLayout class to handle.\n", e);
        	} else {
        	    throw e;
        	}
        	return;
        }

        fireDispoptsChange(0);

        updateSaveActions();
    }


    protected void checkReadEnableActions(boolean repaint) {
    }


    /**
     * Allocates one empty string slot per molecule and drops the selections, scripts and script
     * runners of a previous load; the "mol" parameter is captured here for startstop.
     */
    public void initMolArrays(int numMols, int numSels) {
        molParameter = getParameter("mol");
        molStrings = new String[numMols];
        atomSelections = null;
        scripts = null;
        rasmolModules = null;
    }


    /**
     * Reads record idx's atom selection and up to 64 atom and bond sets. For idx 2 and set 5 the
     * names are "set2.5|atomSet2.5" and "bondSet2.5"; absent names leave the sets as they are.
     */
    public void setAtomAndBondSets(int idx) {
        MDocStorage vh = viewHandler.getStorage();
        String str;
        if ((str = getParameter("selection" + idx)) != null) {
            vh.setSelectedAtoms(idx, null, str);
        }
        for (int c = 0; c <= 63; c++) {
            str = getParameter("set" + idx + "." + c + "|atomSet" + idx + "." + c);
            if (str != null) {
                vh.setAtomSetSeq(idx, null, str, c);
            }
        }
        for (int c = 0; c <= 63; c++) {
            str = getParameter("bondSet" + idx + "." + c);
            if (str != null) {
                vh.setBondSetSeq(idx, null, str, c);
            }
        }
    }


    public void startstop(boolean kill) {
        // The fields are copied into locals and then nulled before loading, so a later startstop
        // finds no pending strings even if loading triggers re-entry.
        String[] theStrings = molStrings;
        String theParam = molParameter;
        Vector[] theScripts = scripts;
        if (needsLoad && !kill && theStrings != null) {
            molStrings = null;
            molParameter = null;

            // The record count is set to the number of strings when there are more strings than
            // records, or when any string is non-null. For example, three strings with one record
            // gives setNumRecords(3).
            if (theStrings.length > viewHandler.getNumRecords() ||
                    !allNull(theStrings)) {
                viewHandler.setNumRecords(theStrings.length);
            }

            // With a "mol" parameter, the storage is first filled with null documents, and every
            // record then gets its parameter-defined atom and bond sets.
            if (theParam != null) {
                MDocStorage storage = viewHandler.getStorage();
                storage.fillWithNulls();
                for (int i = 0; i < storage.getSize(); i++) {
                    setAtomAndBondSets(i);
                }
            }

            // Each non-null string loads with its own index as loader id, flagged when that cell
            // has a script; the "mol" parameter loads last with id -1.
            for (int i = 0; i < theStrings.length; i++) {
                boolean hasScript =
                        theScripts != null && theScripts[i] != null;
                if (theStrings[i] != null) {
                    startLoader(theStrings[i], null, (long)i, hasScript);
                }
            }

            if (theParam != null) {
                startLoader(theParam, null, -1, theScripts != null &&
                            theScripts.length != 0 && theScripts[0] != null);
            }

            needsLoad = false;
        }

        super.startstop(kill);

        // The sketcher is told whether the panel stopped; a kill also drops jscripter.
        if (sketchModule != null) {
            sketchModule.callback("setStopped", kill? Boolean.TRUE : Boolean.FALSE);
        }

        if (kill) {
            jscripter = null;
        }
    }


    /**
     * Returns true for an empty array, and false as soon as any element is non-null.
     */
    private static boolean allNull(String[] array) {
        boolean ret = true;
        for (int i = 0; i < array.length; i++) {
            ret &= (array[i] == null);
        }
        return ret;
    }


    public boolean isDetachable() {
        return detachable;
    }


    /**
     * The handler must already exist. A detachable property change is fired with the old and new
     * value boxed.
     */
    public void setDetachable(boolean p) {
        Boolean oldValue = this.detachable;
        Boolean newValue = p? Boolean.TRUE : Boolean.FALSE;
        this.detachable = p;
        viewHandler.setDetachable(p);
        changeListeners.firePropertyChange("detachable", oldValue, newValue);
    }


    public void setWinmode(int subMode, int index) {
        viewHandler.setWinmode(subMode, index);
    }


    // ---- MouseListener methods ----

    public void mouseEntered(MouseEvent e) {}


    public void mouseExited(MouseEvent e) {}


    /**
     * A disabled panel ignores presses and releases; otherwise a pending key press is reset.
     */
    public void mousePressed(MouseEvent e) {
        if(!isEnabled()) {
            return;
        }
        resetKeyPress();
    }


    public void mouseClicked(MouseEvent e) {}


    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        resetKeyPress();

        // Only releases over a MolButton are forwarded, so the handler can act on the button under
        // the pointer.
        Object src = e.getSource();
        if (src instanceof MolButton) {
            MolButton b = (MolButton)src;

            viewHandler.mouseReleasedOver(b);
        }
    }


    public void keyReleased(KeyEvent e) {}


    public void keyPressed(KeyEvent e) {}


    public void keyTyped(KeyEvent e) {}


    /**
     * Any Throwable from opening the 3D viewer is reported instead of propagating to the menu.
     */
    public void doOpenMSpace() {
        try {
            openMSpaceViewer();
        } catch (Throwable t) {
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    public void doSource() {
        // If nothing is selected but the panel holds exactly one cell, cell 0 is used. Without a
        // selection and with several cells, a prompt to select first is shown instead of the
        // source editor.
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        MolPainter painter;
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        Molecule currentSelMol = doc != null? doc.getPrimaryMolecule() : null;
        painter = null;
        if (cellIndex >= 0 && currentSelMol != null) {
            painter = getPainter(cellIndex);
            editSource(doc, cellIndex, painter);
        } else {
            showSelectFirst();
        }
    }


    public void doCopy() {
        copyMolecule("default");
    }


    public void doCut() {
    }


    public void doCopySMILES() {
        copyMolecule("smiles");
    }


    public void doCopyAs() {
        copyMolecule("dialog");
    }


    /**
     * The format ("default", "smiles" or "dialog") is passed on to the clipboard writer. doc is
     * non-null only when the index is at least 0, so nothing is copied without a usable cell; the
     * hourglass is always ended in finally.
     */
    private void copyMolecule(String format) {
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        if (doc != null) {
            beginHourglass();
            try {
                setMClipboardMol(doc, viewHandler.getMolPainter(cellIndex), format);
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
            } finally {
                endHourglass();
            }
        }
    }


    public void doPaste() {
        // The clipboard molecule replaces the cell's content through molLoaded, using the cell
        // index as loader id; an empty clipboard changes nothing.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            beginHourglass();
            try {
                Molecule mol = getMClipboardMol();
                if (mol != null) {
                    molLoaded(new Molecule[] {mol}, cellIndex);
                }
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
            } finally {
                endHourglass();
            }
        }
    }


    public void doAromatize(boolean add) {
        aromatizeSelected(add);
    }


    private void aromatizeSelected(boolean add) {
        // With the single-cell fallback, cellIndex stays -1 only with no selection and more or
        // fewer than one cell. In that case every record is aromatized and all visible cells are
        // refreshed; otherwise only the record and field behind the cell are changed.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        beginHourglass();
        try {
            boolean aromatized = false;
            // One-slot out-parameter: the storage writes an error message into error[0], which is
            // shown as a warning after the change.
            String[] error = new String[1];
            MDocStorage storage = viewHandler.getStorage();
            if (cellIndex == -1) {
                aromatized = storage.aromatizeAll(
                        add, getUserSettings().getAromatizeMethod(), error);
                if (aromatized) {
                    refreshVisibleCells(true);
                }
            } else {
                aromatized = storage.aromatize(
                        viewHandler.recordIndexFromMolCellIndex(cellIndex),
                        viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                        add, getUserSettings().getAromatizeMethod(), error);
                // A changed cell is reloaded into view only if it is currently visible. A
                // CancellationException returns at once, skipping the repaint and the warning,
                // though finally still ends the hourglass.
                if (aromatized && getVisibleCellIndex(cellIndex) != -1) {
                    try {
                        viewHandler.setVisibleCell(cellIndex);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        getErrorDisplay().error("Cannot aromatize " +
                                "molecule in non-existent record", e);
                    } catch (MDocStorage.CancellationException e) {
                        return;
                    }
                }
            }
            if (aromatized) {
                viewHandler.repaintMolComponent(cellIndex);
            }
            if (error[0] != null) {
                JOptionPane.showMessageDialog(
                        this, error[0],
                        "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Same all-or-one split as aromatizeSelected, but it reports the outcome: it returns false
     * when the progress dialog was cancelled or loading the visible cell was cancelled, and true
     * otherwise, including on errors.
     */
    boolean cleanCell(int cellIndex, int cleanRequest, boolean noCancel) {
        boolean cancelled = false;
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        beginHourglass();
        try {
            boolean cleaned = false;
            String[] error = new String[1];
            MDocStorage storage = viewHandler.getStorage();
            String options = getCleanOpts(cleanRequest);
            if (cellIndex == -1) {
                cleaned = storage.cleanAll(
                        cleanRequest, options, null, error);
                if (cleaned) {
                    refreshVisibleCells(true);
                }
            } else {
                int recordIndex = viewHandler.recordIndexFromMolCellIndex(cellIndex);
                String fieldKey = viewHandler.fieldKeyFromMolCellIndex(cellIndex);
                MProgressMonitor mProgMon = null;
                // A progress dialog is created only when noCancel is true; with a null monitor,
                // cancelled stays false.
                if (noCancel) {
                    mProgMon = new MDialogProgressMonitor(this, "Cleaning...");
                }

                cleaned = storage.clean(
                        recordIndex, fieldKey, cleanRequest, options, mProgMon, error);
                if (cleaned && getVisibleCellIndex(cellIndex) != -1) {
                    try {
                        viewHandler.setVisibleCell(cellIndex);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        getErrorDisplay().error("Cannot aromatize " +
                                "molecule in non-existent record", e);
                    } catch (MDocStorage.CancellationException e) {
                        return false;
                    }
                }
                cancelled = mProgMon != null && mProgMon.isCanceled();
            }

            if (cleaned) {
                viewHandler.repaintMolComponent(cellIndex);
            }
            if (error[0] != null) {
                JOptionPane.showMessageDialog(
                        this, error[0], "Cannot perform operation",
                        JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
        return !cancelled;
    }


    public void doRegenBonds() {
        // Unlike hydrogenize, bond regeneration refuses to run on all cells and asks for a
        // selection instead.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            regenBonds(cellIndex);
        } else {
            showSelectFirst();
        }
    }


    public void doHydrogenize(boolean add) {
        // With no usable selection, cellIndex stays -1 and hydrogenizeCell applies the change to
        // all records.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        beginHourglass();
        String action = add? "hydrogenize" : "dehydrogenize";
        try {
            hydrogenizeCell(action, cellIndex);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * The argument is ignored; both sgroup commands act on the selected cell, or on all cells when
     * none resolves.
     */
    public void doExpandSgroup(Object r) {
        toggleSgroups(false);
    }


    public void doContractSgroup(Object r) {
        toggleSgroups(true);
    }


    private void toggleSgroups(boolean contract) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        contractOrExpandSgroups(contract, cellIndex);
    }


    /**
     * Same all-or-one pattern as aromatization: -1 changes every record and refreshes the visible
     * cells, otherwise one record and field is changed and reloaded only if visible.
     */
    private void contractOrExpandSgroups(boolean contract, int cellIndex) {
        boolean handled = false;
        MDocStorage storage = viewHandler.getStorage();
        if (cellIndex == -1) {
            handled = storage.contractOrExpandSgroupsAll(contract);
            if (handled) {
                refreshVisibleCells(true);
            }
        } else {
            handled = storage.contractOrExpandSgroups(
                    viewHandler.recordIndexFromMolCellIndex(cellIndex),
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                    contract);
            if (handled && getVisibleCellIndex(cellIndex) != -1) {
                try {
                    viewHandler.setVisibleCell(cellIndex);
                } catch (MDocStorage.RecordUnavailableException e) {
                    getErrorDisplay().error("Cannot contract/expand groups " +
                            "in non-existent record", e);
                } catch (MDocStorage.CancellationException e) {
                    return;
                }
            }
        }
        if (handled) {
            viewHandler.repaintMolComponent(cellIndex);
        }
    }


    public void doClean(int cleanRequest) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        cleanActionPerformed(cleanRequest, cellIndex);
    }


    /**
     * Needs a resolved cell and a document; a missing cell is reported as an error, a missing
     * document as a warning.
     */
    public void doClean2dWedgeBonds() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex < 0) {
            getErrorDisplay().error("No selected cell", new Exception("No selected cell"));
            return;
        }
        MDocument mdoc = getDocument(cellIndex);
        if (mdoc == null) {
            getErrorDisplay().warning("No molecule.", null);
            return;
        }
        Molecule mol = mdoc.getPrimaryMolecule();
        clean2dWedgeBonds(cellIndex, mol);
    }


    public void doClean3dSelConf() {
        // Same checks as the wedge-bond clean, but a missing cell is only a warning and an empty
        // document is caught before cleaning.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex < 0) {
            getErrorDisplay().warning("No selected cell.", null);
            return;
        }

        MDocument mdoc = getDocument(cellIndex);
        Molecule mol = null;
        if (mdoc != null) {
            mol = mdoc.getPrimaryMolecule();
        }
        if (mol != null) {
            clean3dSelConf(cellIndex, mol);
        } else {
            getErrorDisplay().warning("No molecule.", null);
        }
    }


    public void doResetView() {
        // No single-cell fallback: without a selection, every cell's canvas is reset, and cells
        // with no canvas are skipped.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0) {
            int totalCount = getMolCount();
            for (int i = 0; i < totalCount; i++) {
                ViewCanvas canvas = getCanvas(i);
                if (canvas != null) {
                    canvas.resetView();
                }
            }
        } else {
            ViewCanvas canvas = (cellIndex >= 0 ? getCanvas(cellIndex) : null);
            if (canvas != null) {
                canvas.resetView();
            }
        }
    }


    public void doMsketch() {
        // Opens the sketcher for the resolved cell or asks for a selection.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            showSketch(cellIndex);
        } else {
            showSelectFirst();
        }
    }


    public void doStartrot(boolean start) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        // Starting passes the cell index and stopping passes -index-1, so cell 0 stops with "-1"
        // and cell 4 with "-5". A request matching the current state does nothing, and the menu
        // items are refreshed afterwards.
        boolean rotating = false;
        if (cellIndex >= 0) {
            rotating = isAnimated(cellIndex);
        }
        if (start && !rotating) {
            if (cellIndex >= 0) {
                animate(String.valueOf(cellIndex));
            } else {
                showSelectFirst();
            }
        } else if (!start && rotating) {
            if (cellIndex >= 0) {
                animate(String.valueOf(-cellIndex - 1));
            } else {
                showSelectFirst();
            }
        }

        if (cellIndex >= 0) {
            setAnimated(cellIndex, getAnimLength(cellIndex));
        }
    }


    public void doRewind() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        // The animation is stopped with the -index-1 form before the canvas is rewound; a cell
        // with no canvas only gets the stop.
        animate(String.valueOf(-cellIndex - 1));

        ViewCanvas canvas = (cellIndex >= 0 ? getCanvas(cellIndex) : null);
        if (canvas != null) {
            canvas.rewind();
        }
    }


    public void doQuantSpin() {
        // Sends the pair {cell, "quantSpin"} to the animator, only for an animated cell while an
        // animator is loaded.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        MarvinModule a = animator;
        if (cellIndex >= 0
                && isAnimated(cellIndex)
                && a != null) {
            Object[] arg = new Object[2];
            arg[0] = new Integer(cellIndex);
            arg[1] = "quantSpin";
            a.modfunc(arg);
        }
    }


    /**
     * Returns the index of the chosen button, 0 to 2, or another value when the dialog is closed;
     * printWithDevice ignores any other value.
     */
    private int showPrintDeviceDialog() {
        String top = "Print Device";
        String[] buttons = new String[] { "Print", "Print to PDF", "Print Preview" };
        int option = MessagePanel.showOptionDialog(this, top, "Print Device", buttons, buttons[0]);
        return option;
    }


    /**
     * The print class is chosen by option and created by reflection. allMoleculesMode is 2 for all
     * cells, 1 for the visible ones and 0 for the current cell, as the three callers pass it.
     */
    private void printWithDevice(int option, int allMoleculesMode) {
        String className = null;
        if (option == 0) {
            className = "beldetia.marvin.modules.print.Print2Device";
        } else if (option == 1) {
            className = "beldetia.marvin.modules.print.Print2Pdf";
        } else if (option == 2) {
            className = "beldetia.marvin.modules.print.PrintPreview";
        } else {
            return;
        }
        try {
            Class printClass = Class.forName(className);
            final PrintControl printControl = (PrintControl)printClass.newInstance();
            printControl.setContent(this);
            printControl.initSettings(allMoleculesMode);
            // On the event dispatch thread, printing runs on a new thread so the interface keeps
            // responding; from any other thread it runs inline.
            if (SwingUtilities.isEventDispatchThread()) {
                Runnable go = new Runnable() {
                    public void run() {
                        printControl.doPrint();
                    }
                };
                new Thread(go).start();
            } else {
                printControl.doPrint();
            }
        } catch (ClassNotFoundException ex) {
            getErrorDisplay().error("Cannot find " + className, ex);
        } catch (IllegalAccessException ex) {
            getErrorDisplay().error("Cannot instantiate " + className, ex);
        } catch (InstantiationException ex) {
            getErrorDisplay().error("Cannot instantiate " + className, ex);
        } catch (CancelPrintException ex) {
            System.err.println("interrupted printing:" + ex.getMessage());
            return;
        }
    }


    public void doPrintAll() {
        int option = showPrintDeviceDialog();
        printWithDevice(option, 2);
    }


    public void doPrintVisible() {
        int option = showPrintDeviceDialog();
        printWithDevice(option, 1);
    }


    public void doPrintCell() {
        int option = showPrintDeviceDialog();
        printWithDevice(option, 0);
    }


    public void doSaveAll() {
        saveCells("saveAll");
    }


    public void doSaveSelected(){
        saveCells("saveSelected");
    }


    private void saveCells(String command) {
        // saveSelected turns into saveMore when no canvas backs the cell. The R-group root is
        // saved instead of the whole graph when the display bit tested by isEnableRgroups is
        // clear, and only saveSelected passes a painter, from a canvas known to be non-null in
        // that branch.
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        Molecule currentSelMol = doc != null? doc.getPrimaryMolecule() : null;

        ViewCanvas canvas = cellIndex >= 0 ?
                getCanvas(cellIndex) : null;
        if (canvas == null && command.equals("saveSelected")) {
            command = "saveMore";
        }
        boolean rgroups =
                (painterCommon.getDispopts() & 0x4000000) != 0;
        if (!rgroups && currentSelMol instanceof RgMoleculeGraphIface) {
            currentSelMol = (Molecule)((RgMoleculeGraphIface)currentSelMol).getRootG();
        }
        if (command.equals("saveSelected")) {
            saveMolfile(null, null, "saveAs", currentSelMol,
                            canvas.getPainter(), true);
        } else {
            saveMolfile(null, null, command, currentSelMol,
                            null, true);
        }
    }


    public void doSetDragToSpin(boolean stop) {
        // Only a false argument acts: it sends {cell, "stopSpin"} to the animator for an animated
        // cell; true does nothing here.
        if (!stop) {
            int cellIndex = getSelectedCellIndex();
            if (cellIndex < 0 && getMolCount() == 1) {
                cellIndex = 0;
            }
            MarvinModule a = animator;
            if (cellIndex >= 0
                    && isAnimated(cellIndex)
                    && a != null) {
                Object[] arg = new Object[2];
                arg[0] = new Integer(cellIndex);
                arg[1] = "stopSpin";
                a.modfunc(arg);
            }
        }
    }


    /**
     * The page commands need an explicitly selected cell with a canvas and have no single-cell
     * fallback. The fit commands also repaint the canvas, while the paging commands leave
     * repainting to the canvas.
     */
    public void doFitPageWidth() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPageWidth();
                canvas.repaint();
            }
        }
    }


    public void doFitPageHeight() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPageHeight();
                canvas.repaint();
            }
        }
    }


    public void doFitPage() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPage();
                canvas.repaint();
            }
        }
    }


    public void doPreviousPage() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.previousPage();
            }
        }
    }


    public void doNextPage() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.nextPage();
            }
        }
    }


    public void doFirstPage() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.firstPage();
            }
        }
    }


    public void doLastPage() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.lastPage();
            }
        }
    }


    /**
     * Loads the integer dialog module, passes it the document, this panel and the canvas, then
     * shows it; nothing happens without a selection or if the module fails to load.
     */
    public void doGoToPageFromMenu() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            CallbackIface cf = (CallbackIface)MarvinModule.load(
                    "common.swing.IntegerDialog", this);
            if (cf != null) {

                cf.callback("setDocument", canvas.getDocument());

                cf.callback("setViewPanel", this);
                cf.callback("setViewCanvas", canvas);
                cf.callback("show", null);
            }
        }
    }


    public void doGoToPage() {
    }


    public void doSaveImage() {
        // Asks for a selection when no cell resolves or its molecule is empty; otherwise the
        // canvas saves the image after the file chooser confirms.
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        Molecule currentSelMol = doc != null? doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = cellIndex >= 0 ? getCanvas(cellIndex) : null;
        if (currentSelMol == null || currentSelMol.isEmpty()) {
            showSelectFirst();
        } else if (showSaveImageFileChooser(3)) {
            canvas.saveImage();
        }
    }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    String ac = e.getActionCommand();

    // Events without a command are ignored.
    if (ac == null) {
      return;
    }

        int cellIndex = getSelectedCellIndex();
        int visibleCells = viewHandler.getNumMoleculesInRecord();
        int visibleIndex = cellIndex - (cellIndex/visibleCells) * visibleCells;
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = visibleIndex = 0;
            doc = getDocument(0);
        }
        Molecule currentSelMol = doc != null? doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = cellIndex >= 0 ?
                getCanvas(cellIndex) : null;

        // Commands are matched by prefix first: "clean2d-" and "clean3d-" clean in 2 or 3
        // dimensions and "plugin_" goes to the plugin runner; the exact "vk..." commands from the
        // extra actions become key codes for the handler.
        if (ac.startsWith("clean2d-")) {
            cleanActionPerformed(2, cellIndex);
        } else if (ac.startsWith("clean3d-")) {
            cleanActionPerformed(3, cellIndex);
        } else if (ac.startsWith("plugin_")) {
            pluginActionPerformed(ac, cellIndex);
        } else if (ac.equals("vkDown")) {
            viewHandler.keyPressed(KeyEvent.VK_DOWN);
        } else if (ac.equals("vkEnd")) {
            viewHandler.keyPressed(KeyEvent.VK_END);
        } else if (ac.equals("vkEnter")) {
            viewHandler.keyPressed(KeyEvent.VK_ENTER);
        } else if (ac.equals("vkHome")) {
            viewHandler.keyPressed(KeyEvent.VK_HOME);
        } else if (ac.equals("vkLeft")) {
            viewHandler.keyPressed(KeyEvent.VK_LEFT);
        } else if (ac.equals("vkPageDown")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
        } else if (ac.equals("vkPageUp")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
        } else if (ac.equals("vkRight")) {
            viewHandler.keyPressed(KeyEvent.VK_RIGHT);
        } else if (ac.equals("vkUp")) {
            viewHandler.keyPressed(KeyEvent.VK_UP);
        }
    }


    /**
     *  Turns on the next mouse mode in round robin fashion.
     */
    protected void nextTransformMode() {
        // Cycles the navigation mode through three states: index 2 wraps to 0.
        ToggleButtonActionGroup navmodeActions =
            getCommonActions().getDispOptsActions().getNavmodeActions();
        int index = navmodeActions.getSelectedIndex();
        navmodeActions.setSelectedIndex((index + 1) % 3);
    }



    /** Calculates conformers of the molecule and updates its GrinvCC.
     * @param mol molecule for which conformer applies to
     */
    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }


    public void propertyChange(PropertyChangeEvent pce){
        super.propertyChange(pce);

        String prop = pce.getPropertyName();
        int selectedIndex = getSelectedCellIndex();
        if (selectedIndex < 0 && getMolCount() == 1) {
            selectedIndex = 0;
        }
    }


    protected void repaintMols() {
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }


    /**
     * First pass finds the highest record whose main document is non-empty. The result keeps every
     * record up to it, so trailing empty records are dropped but interior ones stay. For example,
     * with non-empty records 0 and 2 of 4 the length is 3, and with none it is 0.
     */
    public MDocument[] getDocuments() {
        int newLength = -1;
        boolean error = false;
        try {
            beginHourglass();

            for (int idx = 0; idx < viewHandler.getNumRecords(); ++idx) {
                MDocument mol = viewHandler.getMainDocumentInRecord(idx);
                if (mol != null && !mol.isEmpty()) {
                    newLength = idx == -1? newLength : idx;
                }
            }
        } catch (MDocStorage.RecordUnavailableException e) {
            getErrorDisplay().error("Cannot get non-existent record", e);
            error = true;
        } finally {
            endHourglass();
        }

        // A record error is reported at most once across both passes, thanks to the shared error
        // flag.
        MDocument[] ret = new MDocument[newLength + 1];

        for (int i = 0; i < ret.length; i++) {
            try {
                ret[i] = viewHandler.getMainDocumentInRecord(i);
            } catch (MDocStorage.RecordUnavailableException e) {
                if (!error) {
                    getErrorDisplay().error("Cannot get non-existent record", e);
                    error = true;
                }
            }
        }

        return ret;
    }


    public ViewHandler getViewHandler() {
        return viewHandler;
    }


    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }


    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }


    public void setVerticalScrollBarMaximum(int val) {
        viewHandler.setVerticalScrollBarMaximum(val);
    }


    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }


    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }


    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }


    public void setAtomsize(double atomSize) {
        // For record i and slot j the painter sits at cell i*visibleCells+j; with two cells per
        // record, record 3 slot 1 is cell 7. Cells without a painter are skipped, and nothing is
        // done before a handler exists.
        super.setAtomsize(atomSize);
        if (viewHandler == null) {
            return;
        }
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int visibleCells = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < visibleCells; j++) {
                MolPainter painter = viewHandler.getMolPainter(i * visibleCells + j);
                if (painter != null) {
                    painter.setAtomSize(atomSize);
                }
            }
        }
    }


    public void setAtomFont(Font f) {
        // After updating the shared font, each existing painter drops its cached fonts so it picks
        // up the new one.
        super.setAtomFont(f);
        if (viewHandler == null) {
            return;
        }
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int visibleCells = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < visibleCells; j++) {
                MolPainter painter = viewHandler.getMolPainter(i * visibleCells + j);
                if (painter != null) {
                    painter.resetFonts();
                }
            }
        }
    }


    /**
     * A null name gives the default field font; a name with no entry, or any name before the map
     * exists, gives null.
     */
    public Font getFieldFont(String name) {
        if (name == null) {
            return defaultFieldFont;
        }
        Font ret = null;
        if (fieldFonts != null) {
            ret = (Font)fieldFonts.get(name);
        }
        return ret;
    }


    /**
     * A null font removes the name's entry. The map is created only when the first non-null font
     * arrives, so clearing on an empty panel allocates nothing.
     */
    public void setFieldFont(String name, Font labelFont) {
        if (name == null) {
            defaultFieldFont = labelFont;
        } else {
            if (fieldFonts == null) {
                if (labelFont == null) {
                    return;
                }
                fieldFonts = new HashMap();
                fieldFonts.put(name, labelFont);
            } else {
                if (labelFont != null) {
                    fieldFonts.put(name, labelFont);
                } else {
                    fieldFonts.remove(name);
                }
            }
        }
    }


    /**
     * Total cells are records times cells per record; for example, 10 records of 2 give 20.
     */
    public int getMolCount() {
        int molsPerRow = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * molsPerRow;
    }


    /**
     * Returns 0 for a negative index, a record past the end, an unavailable or cancelled record,
     * or a missing document. It returns 1 for a document without a movie, and the movie's frame
     * count otherwise.
     */
    public int getAnimLength(int cellIndex) {
        int length = 0;

        if (cellIndex >= 0) {
            int molsPerRow = viewHandler.getNumMoleculesInRecord();
            int recordIndex = cellIndex / molsPerRow;
            if (recordIndex >= viewHandler.getNumRecords()) {
                return 0;
            }
            int molIndex = cellIndex - recordIndex * molsPerRow;
            MDocument doc = null;
            try {
                doc = viewHandler.getDocument(recordIndex, molIndex, null);
            } catch (MDocStorage.RecordUnavailableException e) {
                return 0;
            } catch (MDocStorage.CancellationException e) {
                return 0;
            }
            if (doc != null) {
                MMoleculeMovie am = doc.getMoleculeMovie();
                length = am != null? am.getMoleculeCount() : 1;
            }
        }
        return length;
    }


    /**
     * Asks the animator for "spinAnimLength" followed by the cell index; without an animator the
     * length is 0.
     */
    public int getSpinAnimLength(int cellIndex) {
        MarvinModule a = animator;
        return a != null ?
                (Integer)a.getSomething("spinAnimLength" + cellIndex) : 0;
    }


    public void setVisibleSize(int rows, int cols) {
        // The column count only grows, so shrinking the visible grid keeps the widest column count
        // seen.
        viewHandler.setVisibleSize(rows, cols);
        if (colCount < cols) {
            colCount = cols;
        }
    }


    /**
     * The menu is always rebuilt on the event dispatch thread; a null file skips the settings
     * update but still rebuilds it.
     */
    public void addRecentFileToUserSettings(File recentFile) {
        if (recentFile != null) {
            userSettings.addToViewRecentFileList(recentFile);
        }
        if (SwingUtilities.isEventDispatchThread()) {
            updateRecentFileListMenu();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });
        }
    }


    public void setSaveCwdToUserSettings(File file) {
        if (file != null) {
            // A regular file is replaced by its parent directory, so the stored working directory
            // is always a folder path; a null argument stores nothing.
            file = file.isFile() ? file.getParentFile() : file;
            userSettings.setViewSaveWorkingDir(file.getAbsolutePath());
        }
    }


    public void setLoadCwdToUserSettings(File file) {
        if (file != null) {
            file = file.isFile() ? file.getParentFile() : file;
            userSettings.setViewLoadWorkingDir(file.getAbsolutePath());
        }
    }


    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }


    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }


    public Color getDefaultMolbg() {
        return getMolbgFor(getCleanDim());
    }


    /**
     * Dimension 3 selects the 3D setting; every other value, 0 included, selects the 2D one.
     */
    private Color getMolbgFor(int dim) {
        UserSettings us = getUserSettings();
        return dim == 3 ? us.getViewMolbg3d() : us.getViewMolbg2d();
    }


    /**
     * Dimension 0 writes both the 2D and 3D defaults, 2 or 3 writes only its own, and any other
     * value writes neither; the rendering and navmode setters follow the same rule.
     */
    public void setDefaultMolbg(Color color) {
        UserSettings us = getUserSettings();
        int dim = getCleanDim();
        if (dim == 3 || dim == 0) {
            us.setViewMolbg3d(color);
        }
        if (dim == 2 || dim == 0) {
            us.setViewMolbg2d(color);
        }
    }


    /**
     * For the current dimension the live value is returned; for the other one, the stored default.
     */
    public Color getMolbg(int cleanDim) {
        if (getCleanDim() == cleanDim) {
            return getMolbg();
        } else {
            return getMolbgFor(cleanDim);
        }
    }


    /**
     * After the superclass switches dimension, the stored background, rendering and navigation
     * mode for that dimension are applied, and any dimension other than 3 uses the 2D values.
     */
    public void setCleanDim(int cleanDim) {
        super.setCleanDim(cleanDim);
        Color bg;
        String rendering;
        String navmode;
        UserSettings us = getUserSettings();
        if (cleanDim == 3) {
            bg = us.getViewMolbg3d();
            rendering = us.getViewRendering3d();
            navmode = us.getViewNavmode3d();
        } else {
            bg = us.getViewMolbg2d();
            rendering = us.getViewRendering2d();
            navmode = us.getViewNavmode2d();
        }
        setMolbg(bg);
        setRendering(rendering);
        setNavmode(navmode);
    }


    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }


    public String getDefaultColorScheme() {
        return getUserSettings().getViewColorScheme();
    }


    public void setDefaultColorScheme(String colorScheme) {
        setViewColorScheme(colorScheme);
    }


    public String getDefaultImplicitH() {
        return getUserSettings().getViewImplicitH();
    }


    public void setDefaultImplicitH(String implicitH) {
        setViewImplicitH(implicitH);
    }


    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }


    public boolean getDefaultExplicitH() {
        return getUserSettings().getViewExplicitH();
    }


    public void setDefaultExplicitH(boolean explicitH) {
        setViewExplicitH(explicitH);
    }


    public String getDefaultExplicitHPropertyName() {
        return "viewExplicitH";
    }


    public String getDefaultAnyBond() {
        return getUserSettings().getViewAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    public String getDefaultRendering() {
        return getRenderingFor(getCleanDim());
    }


    public String getRendering(int cleanDim) {
        if (getCleanDim() == cleanDim) {
            return getRendering();
        } else {
            return getRenderingFor(cleanDim);
        }
    }


    private String getRenderingFor(int dim) {
        UserSettings us = getUserSettings();
        return dim == 3 ? us.getViewRendering3d() : us.getViewRendering2d();
    }


    public void setDefaultRendering(String rendering) {
        UserSettings us = getUserSettings();
        int dim = getCleanDim();
        if (dim == 3 || dim == 0) {
            us.setViewRendering3d(rendering);
        }
        if (dim == 2 || dim == 0) {
            us.setViewRendering2d(rendering);
        }
    }


    private String getNavmodeFor(int dim) {
        UserSettings us = getUserSettings();
        return dim == 3 ? us.getViewNavmode3d() : us.getViewNavmode2d();
    }


    public void setDefaultNavmode(String navmode) {
        UserSettings us = getUserSettings();
        int dim = getCleanDim();
        if (dim == 3 || dim == 0) {
            us.setViewNavmode3d(navmode);
        }
        if (dim == 2 || dim == 0) {
            us.setViewNavmode2d(navmode);
        }
    }


    /**
     * Names the settings key of the current dimension, with 3 giving the 3D key and anything else
     * the 2D key.
     */
    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d";
    }


    public void setBorderColor(Color color) {
        this.borderColor = color;
    }


    /**
     * An explicit color wins. Otherwise the color is derived from the background: darker on a
     * light background, brighter on a dark one.
     */
    public Color getBorderColor() {
        if (borderColor != null) {
            return borderColor;
        }
        Color bg = getBackground();
        if (MolPainterCommon.isLight(bg)) {
            return bg.darker();
        } else {
            return bg.brighter();
        }
    }


    public int getBorderWidth() {
        return borderWidth;
    }


    /**
     * The handler may still be null during the first molInit, so the width is stored here and the
     * listeners are notified even without a handler.
     */
    public void setBorderWidth(int b) {
        int old = borderWidth;
        borderWidth = b;
        if (viewHandler != null) {
            viewHandler.setBorderWidth(b);
        }
        Integer oldValue = new Integer(old);
        Integer newValue = new Integer(b);
        changeListeners.firePropertyChange("borderWidth", oldValue, newValue);
    }


    public String getL(int cellIndex) {
        return viewHandler.getL(cellIndex);
    }


    public void setL(int cellIndex, String label) {
        viewHandler.setL(cellIndex, label);
    }


    public void setActionB(int cellIndex, String command) {
        viewHandler.setActionB(cellIndex, command);
    }


    public void setActionC(int cellIndex, String command) {
        viewHandler.setActionC(cellIndex, command);
    }


    public boolean getC(int cellIndex) {
        return viewHandler.getC(cellIndex);
    }


    public void setC(int cellIndex, boolean c) {
        viewHandler.setC(cellIndex, c);
    }


    public String getT(int cellIndex) {
        return viewHandler.getT(cellIndex);
    }


    public void setT(int cellIndex, String tt) {
        viewHandler.setT(cellIndex, tt);
    }


    public javax.swing.AbstractButton getVisibleButtonB(int visibleCellIndex) {
        return viewHandler.getVisibleButtonB(visibleCellIndex);
    }


    public javax.swing.AbstractButton getVisibleButtonC(int visibleCellIndex) {
        return viewHandler.getVisibleButtonC(visibleCellIndex);
    }


    public int indexOfButtonC(javax.swing.AbstractButton button) {
        return viewHandler.indexOfButtonC(button);
    }


    public int indexOfButtonB(javax.swing.AbstractButton button) {
        return viewHandler.indexOfButtonB(button);
    }


    /**
     * The cellIndex argument is a record index: slot j of record r is cell r*visibleCells+j. All
     * steps run under the panel lock so painters, centers and selections change together.
     */
    private void updateRecord(int cellIndex, MDocument oldDoc, MDocument doc) {
        ViewHandler vh = viewHandler;
        if (vh == null) {
            return;
        }
        int visibleCells = vh.getNumMoleculesInRecord();
        synchronized (getMolPanelLock()) {
            if (getDebug() > 1) {
                System.err.println("ViewPanel.updateRecord(#" +
                                   Long.toHexString(cellIndex) + ", " + cellIndex + "): making it visible");
            }

            try {
                // An existing painter is reset and reused. A new one is made only for a non-empty
                // document, so empty slots without a painter stay without one.
                for (int j = 0; j < visibleCells; j++) {
                    int newCellIndex = cellIndex * visibleCells + j;
                    MolPainter painter = vh.getMolPainter(newCellIndex);
                    MDocument jdoc = vh.getDocument(cellIndex, j, null);
                    if (painter == null) {
                        if (jdoc == null || jdoc.isEmpty()) {
                            continue;
                        }
                        painter = new MolPainter(painterCommon);
                    }
                    setupPainter(painter, jdoc);
                    vh.setMolPainter(cellIndex, j, painter);

                }
            } catch (MDocStorage.RecordUnavailableException e) {
                getErrorDisplay().error("Cannot get non-existent record", e);
            } catch (MDocStorage.CancellationException e) {
                getErrorDisplay().error("Cannot get record because " +
                        "operation was cancelled", e);
            }

            // The new main document is stored before selections and centers are recomputed,
            // because both read the stored documents.
            vh.setMainDocumentInRecord(cellIndex, doc);

            // Atom selections made through selectAtom are reapplied to the freshly stored
            // documents.
            for (int j = 0; j < visibleCells; j++) {
                updateAtomSelection(cellIndex, j);
            }

            try {
                for (int j = 0; j < visibleCells; j++) {
                    int newCellIndex = cellIndex * visibleCells + j;
                    DPoint3 c = vh.getMolCenter(newCellIndex);
                    MDocument jdoc = vh.getDocument(cellIndex, j, null);
                    // A center is recomputed where one existed or the document has content; a
                    // now-missing document leaves a null center.
                    if (c != null || (jdoc != null && !jdoc.isEmpty())) {
                        MolPainter painter = vh.getMolPainter(newCellIndex);

                        vh.setMolCenter(newCellIndex, jdoc != null ? jdoc.calcCenter(null) : null);
                    }
                }
            } catch (MDocStorage.RecordUnavailableException e) {
                getErrorDisplay().error("Cannot get non-existent record", e);
            } catch (MDocStorage.CancellationException e) {
                getErrorDisplay().error("Cannot get record because " +
                        "operation was cancelled", e);
            }

            vh.initMainDocumentInRecord(cellIndex, true);

            // A document whose movie has more than one frame starts animating for this record.
            if (doc != null) {
                MMoleculeMovie a = doc.getMoleculeMovie();

                if (a != null && a.getMoleculeCount() > 1) {
                    animate(String.valueOf(cellIndex));
                }
            }

            // Listeners get a "doc<index>" change, for example "doc3", with the old and new
            // document; the handler then refreshes the record.
            changeListeners.firePropertyChange("doc" + cellIndex,
                    oldDoc, doc);

            vh.updateRecord(cellIndex);
        }
    }


    /**
     * Builds a painter on the shared painter settings and prepares it the same way updateRecord
     * does.
     */
    public MolPainter createMolPainter(MDocument doc) {
        MolPainter ret = new MolPainter(painterCommon);
        setupPainter(ret, doc);
        return ret;
    }


    private void setupPainter(MolPainter painter, MDocument doc) {
        // The transform is reset before the document's rotation is applied, so earlier rotations
        // do not pile up; the atom size comes from user settings and the drawing is centered.
        painter.setIdentityTransform();
        if (doc != null) {
            painter.setRTransformFromDocument(doc);
        }
        painter.setAtomSize(getUserSettings().getAtomSize());
        painter.setCentralized(true);
    }


    /**
     * A null molecule clears the record. Otherwise the color sets of the molecule's document are
     * copied into the record's current document, and a clone, never the caller's object, is loaded
     * with its GUI contraction flag set.
     */
    public void setM(int cellIndex, Molecule mol) {
        Molecule[] molArray;
        if (mol == null) {
            molArray = null;
        } else {
            molArray = new Molecule[1];
            MDocument oldDoc = mol.getDocument();
            MDocument currentDoc = null;
            try {
                // An unavailable record just leaves currentDoc null, so no color sets are copied.
                currentDoc = viewHandler.getMainDocumentInRecord(cellIndex);
            } catch (MDocStorage.RecordUnavailableException e) {
            }
            if (currentDoc != null && oldDoc!= null) {
                ColorSetUtil.copySets(oldDoc, currentDoc);
            }
            molArray[0] = oldDoc != null? oldDoc.cloneMainMolecule() : mol.cloneMolecule();
            molArray[0].setGUIContracted(true);
        }
        molLoaded(molArray, cellIndex);
    }


    public void setM(int cellIndex, String str, String format) {
        boolean doDebug = getDebug() > 1;

        String debugInfo = doDebug ? "ViewPanel.setM(" + cellIndex + ", ...): " : null;
        // A blank string clears records without starting a loader: -1 clears every record, -2
        // clears nothing, and any other index clears that one record.
        if (str == null || str.trim().length() == 0) {
            if (doDebug) {
                System.err.println(debugInfo + "empty molecule");
            }

            if (cellIndex == -1) {
                for (int i = 0; i < viewHandler.getNumRecords(); i++) {
                    molLoaded(null, i);
                }
            } else if (cellIndex != -2) {
                molLoaded(null, cellIndex);
            }


            return;
        }

        if (doDebug) {
            System.err.println(debugInfo + "starting loader");
        }

        int length = viewHandler.getNumRecords();

        // Before loading, -1 empties every record, -2 empties only records holding an empty
        // document, and a specific index is emptied only if it exists and has a document.
        // molLoaderFinished fills records whose main document is null, so this chooses where -1
        // and -2 results land.
        if (length == 0) {
        } else if (cellIndex == -1) {
            for (int i = 0; i < length; i++) {
                viewHandler.setMainDocumentInRecord(i, null);
            }

        } else if (cellIndex == -2) {
            try {
                for (int i = 0; i < length; i++) {
                    MDocument doc = viewHandler.getMainDocumentInRecord(i);

                    if (doc != null && doc.isEmpty()) {
                        viewHandler.setMainDocumentInRecord(i, null);
                    }
                }

            } catch (MDocStorage.RecordUnavailableException e) {
                getErrorDisplay().error("Cannot get non-existent record", e);
                return;
            }
        } else {
            MDocument doc = null;
            try {
                doc = viewHandler.getMainDocumentInRecord(cellIndex);
            } catch (MDocStorage.RecordUnavailableException e) {
            }

            if (cellIndex < length && doc != null) {
                viewHandler.setMainDocumentInRecord(cellIndex, null);
            }
        }

        startLoader(str, format, (long)cellIndex, false);

    }


    /**
     * Reads the file synchronously and loads the result at once, without a background loader.
     */
    public void setM(int cellIndex, File file, String format) {
        Molecule[] mols = readMols(file, format);
        molLoaded(mols, cellIndex);
    }


    public MolPainter getPainter(int index) {
        return  viewHandler.getMolPainter(index);
    }


    /**
     * Splits the absolute index into record and slot; with 3 cells per record, index 7 is record
     * 2, slot 1. An unavailable record silently gives null, and a cancellation is reported and
     * also gives null.
     */
    public MDocument getDocument(int index) {
        MDocument doc = null;
        int visibleCells = viewHandler.getNumMoleculesInRecord();
        int recordIndex = index/visibleCells;
        int docIndex = index - recordIndex * visibleCells;
        try {
             doc = viewHandler.getDocument(recordIndex, docIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
        } catch (MDocStorage.CancellationException e) {
            getErrorDisplay().error("Cannot get record because " +
                    "operation was cancelled", e);
        }
        return doc;
    }


    public void repaintMolComponent(int cellIndex) {
        viewHandler.repaintMolComponent(cellIndex);
    }


    /**
     * Returns null instead of failing when no handler exists.
     */
    public ViewCanvas getCanvas(int molIndex) {
        ViewHandler vh = viewHandler;

        return vh != null ? vh.getCanvas(molIndex) : null;
    }


    public int getVisibleCellIndex(int molIndex) {
        return viewHandler.getVisibleCellIndex(molIndex);
    }


    public int getAbsoluteCellIndex(int visibleMolIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleMolIndex);
    }


    /**
     * A ViewCanvas reports its own index through the "getIndex" callback; any other component
     * gives -1.
     */
    public int getAbsoluteCellIndex(JComponent canvas) {
        return canvas instanceof ViewCanvas?
            ((Integer)((ViewCanvas)canvas).callback("getIndex", null)).intValue() : -1;
    }


    /**
     * After the handler shows the canvas, the animation menu items are updated for the given
     * column.
     */
    public void setVisibleCanvas(int row, int col)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        if (viewHandler != null) {
            viewHandler.setVisibleCanvas(painterCommon, row, col);
        }

        setAnimatedIfNeeded(col);
    }


    private double[] parseSpin(String sp) throws NumberFormatException {
        // Tokens are separated by commas or whitespace. The first is an angle in degrees,
        // converted to radians, and up to three more fill slots 1 to 3. With only one token slot 2
        // becomes 1. For example, "90" gives {pi/2, 0, 1, 0} and "45,1,0,0" gives {pi/4, 1, 0, 0}.
        StringTokenizer t = new StringTokenizer(sp, ", \t\n");
        // Empty input gives null, extra tokens beyond four are ignored, and a malformed number
        // throws NumberFormatException.
        if (!t.hasMoreTokens()) {
            return null;
        }

        double[] ret = new double[4];
        ret[0] = Double.valueOf(t.nextToken()).doubleValue() * Math.PI/180;

        int i = 0;
        for (; t.hasMoreTokens() && i < 3; i++) {
            ret[i + 1] = Double.valueOf(t.nextToken()).doubleValue();
        }

        if (i == 0) {
            ret[2] = 1;
        }

        return ret;
    }


    /**
     * The animator is loaded on the first request and then given this panel. The field is assigned
     * before that call, so later readers see the module. A SecurityException is reported and gives
     * null.
     */
    private MarvinModule getAnimator() {
        MarvinModule a;
        if ((a = animator) == null) {
       	    try {
           	    a = animator =
                    (MarvinModule)MarvinModule.load("view.swing.MViewAnimator", this);
       	    } catch (SecurityException ex) {
       	    	getErrorDisplay().firewallError(ex, null);
               	return null;
       	    }
            a.modfunc(this);
        }
        return a;
    }


    /**
     * initMolArrays must have run first, and the index must lie within the allocated slots.
     */
    public void setMolString(int cellIndex, String sp) {
        molStrings[cellIndex] = sp;
    }


    /**
     * The scripts array is sized like molStrings. An empty Vector marks the cell as scripted, and
     * the script text takes the molecule string's place, so startstop loads it with hasScript set.
     */
    private void setScript(int cellIndex, String script) {
        if (scripts == null) {
            scripts = new Vector[molStrings.length];
        }

        scripts[cellIndex] = new Vector();
        molStrings[cellIndex] = script;
    }


    /**
     * Does nothing without scripts, a script for this cell or a painter. The script runner is
     * created once per cell and reused.
     */
    private void runRasmol(int cellIndex, MolPainter painter) {
        if (scripts == null) {
            return;
        }

        Vector script = scripts[cellIndex];
        if (script == null || painter == null) {
            return;
        }

        if (rasmolModules == null) {
            rasmolModules =  new MarvinModule[scripts.length];
        }

        MarvinModule rasmolScripter = rasmolModules[cellIndex];

        if (rasmolScripter == null) {
            rasmolScripter = (MarvinModule)MarvinModule.load("view.RasMolScripter", this);
            rasmolModules[cellIndex] = rasmolScripter;
        }

        // The runner is fed the script, cell index, panel and finally the painter; only the
        // painter call's result is checked, and a returned Throwable is shown as a script error.
        rasmolScripter.modfunc(script);
        rasmolScripter.modfunc(new Integer(cellIndex));
        rasmolScripter.modfunc(this);

        Object ret = rasmolScripter.modfunc(painter);
        if (ret != null && ret instanceof Throwable) {
            Throwable rt = (Throwable)ret;
            getErrorDisplay().error(
                    "Error in rasmol script:\n" +
                    rt.getMessage(), rt);
        }
    }


    /**
     * Sets selection according to cellIndex. -1 means: no cell selected.
     *
     * @param cellIndex cell's index to select
     */
    public void setSelectedCellIndex(int cellIndex) {

        // The handler decides whether the index is acceptable; on refusal nothing changes and no
        // event fires. On acceptance the previous cell is unselected only if it was a real,
        // different cell.
        if (viewHandler.setSelectedCellIndex(cellIndex)) {
            int old = selectedCell;
            selectedCell = cellIndex;
            if (cellIndex != old && old >= 0) {
                viewHandler.unselectMoleculeCell(old);
            }
            updateSaveActions();
            changeListeners.firePropertyChange("selectedIndex",
                                               new Integer(old), new Integer(selectedCell));

        }
    }


    public int getSelectedCellIndex() {
        return selectedCell;
    }


    /**
     * Null when nothing is selected; this ignores the single-cell fallback used by the commands.
     */
    private MDocument getSelectedDocument() {
        return selectedCell >= 0 ? getDocument(selectedCell) : null;
    }


    /**
     * In a 1x1 grid the one visible cell counts as selected whatever selectedCell says.
     */
    public int getVisibleSelectedCellIndex() {
        return getVisibleRows() == 1 && getVisibleCols() == 1 ?
                getAbsoluteCellIndex(0) : getSelectedCellIndex();
  }


    public int getCellCount() {
        return viewHandler.getCellCount();
    }


    public int getRowCount0() {
        return rowCount;
    }


    public int getColumnCount() {
        return colCount;
    }


    /**
     * Edit structure is enabled for any value above zero; the old and new levels are fired as
     * boxed integers.
     */
    public void setEditable(int editable) {
        Integer oldValue = new Integer(this.editable);
        this.editable = editable;
        Integer newValue = new Integer(editable);
        viewActions.getEditStructure().setEnabled(editable > 0);
        changeListeners.firePropertyChange("editable", oldValue, newValue);
    }


    public int getEditable() {
        return editable;
    }


    public boolean isImportEnabled() {
        return importEnabled;
    }


    /**
     * Turning selection off repaints and clears the selected cell without firing a selectedIndex
     * event; only the selectable change is announced.
     */
    public void setSelectable(boolean selectable) {
        Boolean oldValue = this.selectable;
        if (!selectable && selectedCell >= 0) {
            viewHandler.repaintMolComponent(selectedCell);
            selectedCell = -1;
        }
        Boolean newValue =  selectable? Boolean.TRUE : Boolean.FALSE;
        this.selectable = selectable;
        changeListeners.firePropertyChange("selectable",
                oldValue, newValue);
    }


    public boolean isSelectable() {
        return selectable;
    }


    /**
     * Passes atom index -2 to the selection handler for the whole-cell case.
     */
    public void selectAllAtoms(int cellIndex, boolean selected) throws IllegalArgumentException {
        selectAtom(cellIndex, -2, selected);
    }


    public void selectAtom(int cellIndex, int atomIndex, boolean selected) throws IllegalArgumentException {
        synchronized (getMolPanelLock()) {
            if (atomSelections == null && viewHandler == null) {
                throw new IllegalArgumentException(
                                                   "selectAtom called before initialization");
            }

            // The selection array is created or grown to the current cell count, and Arrays.copyOf
            // keeps existing handlers when records are added.
            int records = viewHandler.getNumRecords();
            int visibleCells = viewHandler.getNumMoleculesInRecord();
            int cells =  records * visibleCells;
            if (atomSelections == null) {
                atomSelections = new beldetia.marvin.common.AtomSelectionHandler[cells];
            } else if (atomSelections.length < cells) {
                atomSelections = Arrays.copyOf(atomSelections, cells);
            }

            // The valid range is half-open, [0, cells[. For example, with 6 cells the index 6
            // throws IllegalArgumentException.
            if (cellIndex < 0 || cellIndex >= cells) {
                throw new IllegalArgumentException
                        ("selectAtom(" + cellIndex + ", " + atomIndex + ", "
                         + selected + "): first argument "
                         + "is out of range [0, "
                         + atomSelections.length + "[");
            }

            beldetia.marvin.common.AtomSelectionHandler ash = atomSelections[cellIndex];
            if (ash == null) {
                atomSelections[cellIndex] = ash
                    = new beldetia.marvin.common.AtomSelectionHandler();
            }


            ash.selectAtom(atomIndex, selected);

            // The change is applied to the cell's document right away and the cell repainted, so
            // the selection shows without waiting for a reload.
            int recordIndex  = cellIndex / visibleCells;
            int molIndex = cellIndex - (recordIndex * visibleCells);
            updateAtomSelection(recordIndex, molIndex);
            viewHandler.repaintMolComponent(cellIndex);
        }
    }


    /**
     * A null color sets color mode 2 on every document's atom set; otherwise the RGB value is
     * stored. The record count is re-read after each record because the storage can grow during
     * the loop.
     */
    public void setAtomSetColor(int idx, Color color) {
        int records = viewHandler.getNumRecords();
        int visibleCells = viewHandler.getNumMoleculesInRecord();
        int rgb  = color != null ? color.getRGB() : -1;
        MDocument jdoc;
        for (int i = 0; i < records; i++) {
            try {
                for (int j = 0; j < visibleCells; j++) {
                    jdoc = viewHandler.getDocument(i, j, null);
                    if (jdoc!=null) {
                        if (color == null) {
                            jdoc.setAtomSetColorMode(idx, 2);
                        } else {
                            jdoc.setAtomSetRGB(idx, rgb);
                        }
                    }
                }
                records = viewHandler.getNumRecords();
            } catch (MDocStorage.RecordUnavailableException e) {
                if (i < viewHandler.getNumRecords()) {
                    getErrorDisplay().error("Cannot get non-existent record", e);
                    i = records;
                }
            } catch (MDocStorage.CancellationException e) {
                getErrorDisplay().error("Cannot get record because " +
                        "operation was cancelled", e);
                i = records;
            }
        }
        super.setAtomSetColor(idx, color);
    }


    /**
     * Same loop and error rules as setAtomSetColor, applied to bond sets.
     */
    public void setBondSetColor(int idx,Color color) {
        int records = viewHandler.getNumRecords();
        int visibleCells = viewHandler.getNumMoleculesInRecord();
        int rgb  = color != null ? color.getRGB() : -1;
        MDocument jdoc;
        for (int i = 0; i < records; i++) {
            try {
                for (int j = 0; j < visibleCells; j++) {
                    jdoc = viewHandler.getDocument(i, j, null);
                    if (jdoc != null) {
                        if (color == null) {
                            jdoc.setBondSetColorMode(idx, 2);
                        } else {
                            jdoc.setBondSetRGB(idx, rgb);
                        }
                    }
                }
                records = viewHandler.getNumRecords();
            } catch (MDocStorage.RecordUnavailableException e) {
                if (i < viewHandler.getNumRecords()) {
                    getErrorDisplay().error("Cannot get non-existent record", e);
                    i = records;
                }
            } catch (MDocStorage.CancellationException e) {
                getErrorDisplay().error("Cannot get record because " +
                        "operation was cancelled", e);
                i = records;
            }
        }
        super.setBondSetColor(idx, color);
    }


    /**
     * Returns quietly when no selection was ever made. If the record is unavailable or cancelled
     * it reports and returns, and a missing document is skipped.
     */
    private void updateAtomSelection(int recordIndex, int molIndex) {
        if (atomSelections == null) {
            return;
        }

        MDocument jdoc = null;
        try {
            jdoc = viewHandler.getDocument(recordIndex, molIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            getErrorDisplay().error("Cannot get non-existent record", e);
            return;
        } catch (MDocStorage.CancellationException e) {
            getErrorDisplay().error("Cannot get record because " +
                    "operation was cancelled", e);
            return;
        }
        if (jdoc == null) {
            return;
        }

        int visibleCells = viewHandler.getNumMoleculesInRecord();
        int cellIndex = recordIndex * visibleCells + molIndex;
        beldetia.marvin.common.AtomSelectionHandler ash
            = cellIndex < atomSelections.length ? atomSelections[cellIndex] : null;
        // cells without an explicit atom selection keep their own
        if (ash == null) {
            return;
        }

        // Each primary molecule is updated under its own lock, so painting cannot see a
        // half-applied selection.
        Molecule[] mols = jdoc.getPrimaryMolecules();
        for (int index = 0; index < mols.length; index++) {
            Molecule omol = mols[index];
            synchronized (omol.getLock()) {
                ash.apply(omol);
            }
        }
    }


    /* Returns the array of arguments to be passed to the
     * load/save module.
     */
    public Object[] getLoadSaveArgs(File file, String format,
            String mode, Molecule mol) {
        // Open mode needs only file, format and mode; every other mode also passes the molecule
        // and the current cell count, giving five entries.
        boolean openMode = mode.equals("open");
        Object[] ret = new Object[openMode? 3 : 5];
        ret[0] = file;
        ret[1] = format;
        ret[2] = mode;
        if (!openMode) {
            ret[3] = mol;
            ret[4] = new Integer(getMolCount());
        }
        return ret;
    }

    protected String getLoadSaveModuleName() {
        return "view.swing.ViewLoadSave";
    }

    /**
     * Copies the handler's stored center into the caller's point; a cell without a center gives a
     * newly constructed DPoint3.
     */
    public void getCenter(int cellIndex, DPoint3 retPt) {
        DPoint3 c =  viewHandler.getMolCenter(cellIndex);
        c = c != null? c : (new DPoint3());
        retPt.x = c.x;
        retPt.y = c.y;
        retPt.z = c.z;
    }


    /**
     * Needs a painter for the cell; the center is moved into view coordinates by the painter's
     * rotation transform.
     */
    public void calcTransformedCenter(int cellIndex, DPoint3 c) {
        MolPainter p = viewHandler.getMolPainter(cellIndex);
        getCenter(cellIndex, c);
        p.getRTransform().transform(c);
    }


    /**
     * A canvas reporting dimension 0 leaves the panel's dimension unchanged.
     */
    public void updateCleanDim(ViewCanvas canvas) {
        if (canvas != null) {
            int dim = canvas.getPrimaryDim();
            if (dim != 0) {
                setCleanDim(dim);
            }
        }
    }

    /**
     * Handles a finished loader: runs its RasMol script, or distributes the
     * loaded molecules among the records. Loaders with an id in
     * [196608, 262144) are ignored.
     */
    public boolean molLoaderFinished(final MolLoader ml)  {
        boolean secondLoader = ml.isSecondRun();
        // The superclass gets the first chance, and only second-run loaders are handled here;
        // loader ids in [196608, 262144) are left alone.
        if (super.molLoaderFinished(ml)) {
            return true;
        }

        if (!secondLoader) {
            return false;
        }

        long id = ml.getId();

        if (id >= 196608L && id < 262144) {
            return false;
        }

        Vector script = ml.getScript();
        if (script != null) {
            // For script results the id is the cell index. The scripts array is created with one
            // slot per cell, and the script runs only if the record's first slot, id*molsPerRow,
            // already has a painter.
            int cellIndex = (int)id;
            int molsPerRow = viewHandler.getNumMoleculesInRecord();

            synchronized (getMolPanelLock()) {
                if (scripts == null) {
                    scripts = new Vector[getMolCount()];
                }

                scripts[cellIndex] = script;

                MolPainter painter = viewHandler.getMolPainter(cellIndex*molsPerRow);
                if (painter != null) {
                    runRasmol(cellIndex, painter);
                }
            }

        } else {
            Molecule[] mols = ml.getMols();

            if (mols != null) {
                // Ids -1 and -2 come from the "mol" parameter and setM; their molecules go into
                // records whose main document is null.
                if (id == -1 || id == -2) {
                    int records = viewHandler.getNumRecords();
                    // An animated result goes whole into the first empty record and any further
                    // empty records are cleared. If there was none and the handler can grow, one
                    // record is appended for it.
                    if (ml.isAnimated()) {
                        boolean wasAnimated = false;

                        try {

                            for (int i = 0; i < records; i++) {
                                if (viewHandler.getMainDocumentInRecord(i) == null) {
                                    if (wasAnimated) {
                                        molLoaded(null, i);
                                    } else {
                                        wasAnimated = true;
                                        molLoaded(mols, i);
                                    }
                                }
                            }
                        } catch (MDocStorage.RecordUnavailableException e) {
                            getErrorDisplay().error("Cannot get non-existent record", e);
                            return false;
                        }

                        if (!wasAnimated && viewHandler.isIncrementable()) {

                            viewHandler.setNumRecords(records + 1);
                            molLoaded(mols, records);

                        }
                    } else {

                        // Otherwise molecules go one per empty record, in order, and empty records
                        // left over are cleared. Leftover molecules get new records. For example,
                        // 5 records with 2 empty and 4 molecules give setNumRecords(7), with
                        // records 5 and 6 filled.
                        int mi = 0;

                        try {
                            for (int i = 0; i < records; i++) {
                                if (viewHandler.getMainDocumentInRecord(i) == null) {
                                    if (mi < mols.length) {
                                        Molecule[] amol = new Molecule[1];
                                        amol[0] = mols[mi++];
                                        molLoaded(amol, i);
                                    } else {
                                        molLoaded(null, i);
                                    }
                                }
                            }
                        } catch (MDocStorage.RecordUnavailableException e) {
                            getErrorDisplay().error("Cannot get non-existent record", e);
                            return false;
                        }

                        if (mi < mols.length && viewHandler.isIncrementable()) {

                            viewHandler.setNumRecords(records + mols.length - mi);

                            for (int i = records; mi < mols.length; i++) {
                                Molecule[] amol = new Molecule[1];
                                amol[0] = mols[mi++];
                                molLoaded(amol, i);
                            }
                        }
                    }

                } else {
                    // A specific id is loaded into that record as one document; a null result
                    // clears it.
                    molLoaded(mols, id);
                }
            } else {
                molLoaded(null, id);
            }
        }

        // Clear loader so it can be reused.
        ml.clear();

        // Early returns after a record error skip the clear above.
        return false;
    }


    public Object callback(String s, Object o) {

        // A non-null answer from the superclass wins and is returned unchanged.
        Object retValue = super.callback(s, o);
        if (retValue != null) {
            return retValue;
        }

        if (s.equals("setMol")) {
            // "setMol" expects {document, cell index, use-given-document flag}. The cell's canvas
            // is put back into the panel and the sketcher drops the cell, then the given or stored
            // document supplies the molecule, or an empty one if none is found.
            Object[] arr = (Object[])o;
            int cellIndex = ((Integer)arr[1]).intValue();
            MDocument jdoc;

            int molsPerRecord = viewHandler.getNumMoleculesInRecord();
            int recordIndex =  cellIndex / molsPerRecord;
            int molIndex = cellIndex - (recordIndex * molsPerRecord);
            viewHandler.addCanvasAgain(recordIndex, molIndex);
            if (sketchModule != null) {
                sketchModule.callback("remove", new Integer(cellIndex));
            }

            if (((Boolean)arr[2]).booleanValue()) {
                jdoc = (MDocument)arr[0];
            } else {
                try {
                    jdoc = viewHandler.getDocument(recordIndex, molIndex, null);
                } catch (MDocStorage.RecordUnavailableException e) {
                    jdoc = null;
                    getErrorDisplay().error("Cannot get non-existent record", e);
                } catch (MDocStorage.CancellationException e) {
                    jdoc = null;
                    getErrorDisplay().error("Cannot get record because " +
                            "operation was cancelled", e);
                }
            }

            Molecule[] mols = new Molecule[1];
            if (jdoc != null) {
                mols[0] = (Molecule)jdoc.getMainMoleculeGraph();
            } else {
                mols[0] = new Molecule();
            }

            String fieldKey = viewHandler.fieldKeyFromMolCellIndex(molIndex);
            ViewCanvas canvas = viewHandler.getCanvas(cellIndex);
            // With a field key, the molecule is written into that field of the record's main
            // molecule and the record is refreshed in place. Without one, the molecule replaces
            // the whole record through molLoaded.
            if (fieldKey != null) {
                MDocument rec = null;
                Molecule omol = null;
                try {
                    rec = viewHandler.getMainDocumentInRecord(recordIndex);
                    if (rec != null) {
                        omol = (Molecule)rec.getMainMoleculeGraph();
                    }
                } catch (MDocStorage.RecordUnavailableException e) {
                    omol = null;
                }

                viewHandler.getStorage().getFieldAccessor().setField(
                        recordIndex,
                        omol,
                        fieldKey,
                        new MMoleculeProp(mols[0]));
                jdoc = mols[0].getDocument();
                if (jdoc == null) {
                    jdoc = new MDocument(mols[0]);
                }
                viewHandler.setValueAt(jdoc, recordIndex, fieldKey);
                updateRecord(recordIndex, rec, rec);
                updateSaveActions();
                if (canvas != null) {
                    canvas.assignDocument(jdoc);
                }
            } else {
                molLoaded(mols, recordIndex);
                if (canvas != null) {
                    canvas.assignDocument(jdoc);
                }
            }

        } else if (s.equals("getMol")) {

            // "getMol" falls back from the argument to the visible selection; it returns a clone
            // with GUI contraction turned off, so edits by the caller never reach the panel's
            // document.
            int index = -1;

            if (o != null) {
                index = ((Integer)o).intValue();
            }

            if (index < 0) {
                index = getVisibleSelectedCellIndex();
            }

            if (index < 0) {
                showSelectFirst();
                return null;
            }

            if (getDocument(index) == null) {

                return null;
            }
            Molecule g =
                    (Molecule)getDocument(index).cloneDocument().
                    getMainMoleculeGraph();
            g.setGUIContracted(false);
            return g;

        } else if (s.startsWith("rasmol_")) {

            // "rasmol_" commands take {cell, extra}; the command name is the text after those 7
            // characters, for example "rasmol_zap" gives "zap".
            Object[] arr = (Object[])o;
            int cellIndex = ((Integer)arr[0]).intValue();
            String command = s.substring(7);

            // "zap" clears the record, while "setCenter" stores a copy of the point so the caller
            // may reuse its object.
            if (command.equals("zap")) {
                MDocument jdoc = null;
                try {
                    jdoc = viewHandler.getMainDocumentInRecord(cellIndex);
                } catch (MDocStorage.RecordUnavailableException e) {
                    getErrorDisplay().error("Cannot get non-existent record", e);
                    return null;
                }
                updateRecord(cellIndex, jdoc, null);
            } else if (command.equals("repaint")) {
                viewHandler.repaintMolComponent(cellIndex);
            } else if (command.equals("getM")) {

                MDocument jdoc = getDocument(cellIndex);
                return jdoc != null ? jdoc.getPrimaryMolecule() : null;

            } else if (command.equals("getCenter")) {

                getCenter(cellIndex, (DPoint3)arr[1]);

            } else if (command.equals("setCenter")) {

                DPoint3 p = (DPoint3)arr[1];
                p = new DPoint3(p);
                viewHandler.setMolCenter(cellIndex, p);

            } else if (command.equals("load")) {

                molLoaded((Molecule[])arr[1], cellIndex);
            }

        } else if (s.equals("isImportEnabled")) {

        	return isImportEnabled();

        } else if (s.equals("saveAll") || s.equals("saveMore")) {

        	saveMolecules(s, (Object[])o);
        
        } else if (s.equals("savePerformed")) {
        	updateRecentFileListMenu();
        }

    	return null;
    }
    
    
    /**
     * The array holds file, format, writer callback and, at index 4, the cell indexes. The export
     * module's header is written with append false, each converted molecule is appended, and the
     * trailer from close is appended last.
     */
    private void saveMolecules(String command, Object[] arr) {       
        File file = (File)arr[0];
        String format = (String)arr[1];
        CallbackIface cf = (CallbackIface)arr[2];
        int[] cellIndexes = (int[])arr[4];
        
        beginHourglass();
        MolExportModule exporter = null;

        MDocStorage vh = null;
        MDocStorage.Listener[] listeners = null;
        try {
            exporter = MFileFormatUtil.createExportModule(format);
            if (exporter == null) {
                throw new Exception("Cannot load export module for `" +
                                    format + "'");
            }
            // Licensable exporters are switched to the "Single" license environment before
            // opening.
            if (exporter instanceof Licensable) {
                ((Licensable)exporter).setLicenseEnvironment("Single");
            }
            Object[] arr1 = new Object[3];
            arr1[0] = file;
            arr1[1] = (String)exporter.open(format);
            arr1[2] = Boolean.FALSE;
            cf.callback("simpleWrite", arr1);


            boolean rgroups =
                (painterCommon.getDispopts() & 0x4000000) != 0;

            // Storage listeners are detached for the export and restored in finally, but only if
            // they were captured; reading documents during the loop then notifies no one.
            vh = viewHandler.getStorage();
            listeners = vh.getListeners();
            vh.setListeners(null);

            int Mols;
            MProgressMonitor mProgMon = new MDialogProgressMonitor(this, "Saving cell(s)...");
            if (command.equals("saveMore")) {
                String warning = null;
                // Each index is read as a record index, slot 0. The loop ends at the first index
                // not below getMolCount(), so later indexes are not written, and an unavailable
                // record sets a warning shown after the loop.
                for (int i = 0; i < cellIndexes.length && cellIndexes[i] < getMolCount(); i++) {
                    Molecule toDraw = null;
                    MDocument jdoc;
                    try {
                        jdoc = viewHandler.getDocument(cellIndexes[i], 0, mProgMon);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        warning = "The molecule index " + 
                                        (cellIndexes[i] + 1) + " is over the number of the molecules.";
                        continue;
                    }
                    if (jdoc != null) {
                        toDraw = jdoc.getPrimaryMolecule();
                    }
                    if ((toDraw != null) && (!toDraw.isEmpty())) {
                        if ((!rgroups) && (toDraw instanceof RgMoleculeGraphIface)) {
                            toDraw = (Molecule)((RgMoleculeGraphIface)toDraw).getRootG();
                        }
                    }
                    if (toDraw != null) {
                        String buffer = (String)exporter.convert(toDraw);
                        arr1[1] = buffer;
                        arr1[2] = Boolean.TRUE;
                        cf.callback("simpleWrite", arr1);
                    }
                }
                if (warning != null) {
                    getErrorDisplay().warning("Molecule index is out of bound.", warning);
                }
            } else {
                // The other commands export every cell in order, skipping cells with no document.
                for (Mols = 0; Mols < getMolCount(); Mols++) {
                    MDocument jdoc = getDocument(Mols);
                    Molecule toDraw = jdoc != null ? jdoc.getPrimaryMolecule() : null;
                    if ((toDraw != null) && (!toDraw.isEmpty())) {
                        if ((!rgroups) && (toDraw instanceof RgMoleculeGraphIface)) {
                            toDraw = (Molecule)((RgMoleculeGraphIface)toDraw).getRootG();
                        }
                    }
                    if (toDraw != null) {
                        String buffer = (String)exporter.convert(toDraw);
                        arr1[1] = buffer;
                        arr1[2] = Boolean.TRUE;
                        cf.callback("simpleWrite", arr1);
                    }
                }
            }
            
            // After the trailer, the save counts as done and the recent-file menu is rebuilt
            // through the savePerformed callback.
            arr1[1] = (String)exporter.close();
            arr1[2] = Boolean.TRUE;
            cf.callback("simpleWrite", arr1);
            callback("savePerformed", cf);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } catch (Throwable exc) {
            getErrorDisplay().error("Cannot convert molecule(s) to `" + format +
                                    "' format", exc);
            callback("setFileFromLoadSave", this);
            return;
        } finally {
            if (vh != null && listeners != null) {
                vh.setListeners(listeners);
            }
            endHourglass();
        }
    }


    /**
     * The id is narrowed to an int record index. One molecule keeps its own document, or gets a
     * new one wrapping it. Several molecules share one new document, and a null or empty array
     * clears the record.
     */
    public void molLoaded(Molecule[] mols, long id) {

        if (getDebug() > 1) {
            System.err.println("ViewPanel.molLoaded(" + mols + 
                    ", #" + Long.toHexString(id) + ")");
        }

        super.molLoaded(mols, id);

        int recordIndex = (int)id;

        MDocument oldDoc = null;

        ViewHandler vh = viewHandler;
        if (vh == null) {
            return;
        }

        try {
            oldDoc = vh.getMainDocumentInRecord(recordIndex);
        } catch (MDocStorage.RecordUnavailableException e) {
        }
        MDocument doc = null;

        if (mols != null && mols.length != 0) {
            if (mols.length == 1) {
                doc = mols[0].getDocument();
                if (doc == null) {
                    doc = new MDocument(mols[0]);
                }
            } else {
                doc = new MDocument(mols);
            }
        }

        // A null field key stores the document as the record's main value; updateRecord then gets
        // both old and new documents for the change event.
        vh.setValueAt(doc, recordIndex, null);
    
        updateRecord(recordIndex, oldDoc, doc);
        updateSaveActions();
    }


    public void updateMol(int index, Molecule mol) {

        Molecule[] mols = new Molecule[1];
        mols[0] = mol;

        molLoaded(mols, index);
    }


    public ViewActions getViewActions() {
        return viewActions;
    }


    /**
     * Creates the <CODE>Edit</CODE> menu for MarvinView
     */
    public void makeEditMenu(
            Container menu, boolean useAccelerator, Object l) {

        CommonActions common = getCommonActions();
        int modifiers = useAccelerator ? 44 : 0;
        common.getCopyAction().addTo(menu, modifiers, l);

        common.getCopyAsAction().addTo(menu, modifiers, l);
        common.getCopySMILES().addTo(menu, modifiers, l);
        common.getPasteAction().addTo(menu, modifiers, l);

        menu.add(new JSeparator());
        addEditCleanMenu(menu, useAccelerator);

        menu.add(new JSeparator());

        addEditAddMenu(menu, useAccelerator, l);
        addEditRemoveMenu(menu, useAccelerator, l);
        menu.add(new JSeparator());
        addEditBondsMenu(menu, useAccelerator);
        addEditSgroupMenu(menu, useAccelerator, l);

        viewActions.getEditStructure().addTo(menu, modifiers, l);
        common.getSource().addTo(menu, modifiers, l);

        menu.add(new JSeparator());
        common.getPreferences().addTo(menu, modifiers, l);
    }


    /**
     * Play switches to a pause label and the stoprot command while animating. Rewind needs more
     * than one frame, and quant spin and drag-to-spin need a running animation. For example,
     * animated with 1 frame enables play and the spin items but not rewind.
     */
    public void setAnimMenuItems(boolean animated, int molCount) {
        MAction action = viewActions.getAnimPlay();
        action.setNameAndMnemonic(ViewActions.bundle.getString(animated? "animPause" : "animPlay"));
        action.setActionCommand(animated ? "stoprot" : "startrot");
        action.setEnabled(molCount > 0);
        action = viewActions.getAnimRewind();
        action.setEnabled(molCount > 1);

        action = viewActions.getAnimQuantSpin();
        action.setEnabled(animated && molCount > 0);
        action = viewActions.getDragToSpin();
        action.setEnabled(animated && molCount > 0);
    }


    /**
     * The items are added first and their enabled state is then set from the given cell's
     * animation state and frame count.
     */
    public void addAnimationMenu(Container menu, boolean useAccelerator, int cellIndex, Object l) {
        int modifiers = useAccelerator ? 44 : 0;
        JMenu animMenu = SwingUtil.createMenu(bundle, "animationMenuLabel",
                !useAccelerator);
        menu.add(animMenu);
        MAction action = viewActions.getAnimPlay();
        action.addTo(animMenu, modifiers, l);
        action = viewActions.getAnimRewind();
        action.addTo(animMenu, modifiers, l);

        action = viewActions.getAnimQuantSpin();
        action.addTo(animMenu, modifiers, l);
        action = viewActions.getDragToSpin();
        action.addTo(animMenu, modifiers, l);

        setAnimMenuItems(isAnimated(cellIndex), getAnimLength(cellIndex));
    }


    public void addPrintMenu(Container menu, boolean useAccelerator, Object l) {
        int modifiers = useAccelerator ? 44 : 0;
        JMenu printMenu = SwingUtil.createMenu(bundle, "printMenuLabel",
                !useAccelerator);
        menu.add(printMenu);
        viewActions.getPrintAll().addTo(printMenu, modifiers, l);
        viewActions.getPrintVisible().addTo(printMenu, modifiers, l);
        viewActions.getPrintCell().addTo(printMenu, modifiers, l);

    }


    public void makeSaveAsMenu(Container menu, boolean useAccelerator, Object l) {
        int modifiers = useAccelerator ? 44 : 0;
        viewActions.getSaveAll().addTo(menu, modifiers, l);
        viewActions.getSaveSelected().addTo(menu, modifiers, l);
        updateSaveActions();
    }


    /**
     * Applets get no recent-file menu; elsewhere one item is built per recent file action.
     */
    public void makeRecentFileListMenu(Container recentFileListMenu) {
        Action[] actions = new ViewRecentFileActions(this).getActions();
        if (!Environment.APPLET) {
            JMenu recentMenu = BasicActions.createRecentFileListMenu();
            for (int i = 0; i < actions.length; i++) {
                recentMenu.add(new JMenuItem(actions[i]));
            }
            recentFileListMenu.add(recentMenu);
        }
    }


    /**
     * Untrusted environments disable both save actions; saving the selection also needs more than
     * one cell.
     */
    private void updateSaveActions() {
        viewActions.getSaveAll().setEnabled(!Environment.UNTRUSTED);
        viewActions.getSaveSelected().setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
    }


    public void updateRecentFileListMenu() {
        // Finds the recent files submenu of the "file" menu by component
        // name and rebuilds its items.
        Container mb = getMarvinMenuBar(getRootPane());
        // If the file menu, its popup or the recent-files submenu cannot be found, nothing
        // changes; otherwise the submenu is refilled and the menu bar refreshed.
        if (mb != null) {
            Component comps[] = mb.getComponents();
            int i;
            for (i = 0; i < comps.length; i++) {
                if (comps[i].getName() != null && comps[i].getName().equalsIgnoreCase("file")) {
                    break;
                }
            }
            if (i < comps.length) {
                JPopupMenu menu = ((JMenu)comps[i]).getPopupMenu();
                if (menu != null) {
                    comps = menu.getComponents();
                    for (i = 0; i < comps.length; i++) {
                        if (comps[i].getName() != null && comps[i].getName().equalsIgnoreCase("recentfiles")) {
                            break;
                        }
                    }
                    if (i < comps.length) {
                        JPopupMenu recentMenu = ((JMenu)comps[i]).getPopupMenu();
                        if (recentMenu != null) {
                            recentMenu.removeAll();
                            Action[] actions = new ViewRecentFileActions(this).getActions();
                            for (int j = 0; j < actions.length; j++) {
                                recentMenu.add(new JMenuItem(actions[j]));
                            }
                            updateMarvinMenuBar(getRootPane(), (JMenuBar)mb);
                        }
                    }
                }
            }
        }
    }


    /**
     * The sketcher is loaded and initialized once; if loading fails the call returns without
     * showing. While the sketch is open the cell is removed from the panel, and the "setMol"
     * callback adds it back.
     */
    void showSketch(int cellIndex) {

        if (sketchModule == null) {
            try {
                sketchModule = (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
            } catch (SecurityException ex) {
            	getErrorDisplay().firewallError(ex, null);
            }
            if (sketchModule == null) {
                return;
            }
            sketchModule.callback("init", this);
        }
        sketchModule.callback("show", new Integer(cellIndex));

        viewHandler.removeCellFromPanel(cellIndex);
    }
    
    /**
     * With a visible selection, one cloned molecule goes to the viewer and an exception it returns
     * is rethrown. Otherwise the viewer gets the visible grid layout and cells are added in order
     * until the first cell without a document, up to rows times cols, for example 6 for 2x3.
     */
    private void openMSpaceViewer() throws Exception {        
        CallbackIface spaceViewer = loadMSpaceViewer();
        
        getMSpaceDialog(spaceViewer).setVisible(true);
        
        int selIndex = getVisibleSelectedCellIndex();
        if (selIndex >= 0) {
            if (getDocument(selIndex) != null) {
                Molecule g = (Molecule)getDocument(selIndex).cloneDocument()
                       .getMainMoleculeGraph();
                g.setGUIContracted(false);

                Object exc = spaceViewer.callback("addMoleculeToEmptyCell", g);
                if (exc != null && exc instanceof Exception) {
                    throw (Exception)exc;
                }
            }
        } else {
            int[] dims = new int[] {getVisibleRows(), getVisibleCols()};
            spaceViewer.callback("setLayout", dims);
            
            int i = 0;
            while ((i < (dims[0] * dims[1])) && (getDocument(i) != null)) { 
                Molecule g = (Molecule)getDocument(i).cloneDocument().getMainMoleculeGraph();
                g.setGUIContracted(false);            
                spaceViewer.callback("addMoleculeToEmptyCell", g);
                i++;
            }
        }
    }
    

    /**
     * The sketcher takes priority; the detached viewer is tried only when the sketcher is not
     * allowed.
     */
    public void doubleClick(int molIndex) {
        if (!openSketcher(molIndex)) {
            openViewer(molIndex);
        }
    }


    public boolean openSketcher(int cellIndex) {
        boolean ok = false;
        // Only editable level 2 opens the sketcher; the hourglass is ended even if showing fails.
        if (getEditable() == 2) {

            beginHourglass();
            try {
                showSketch(cellIndex);
                ok = true;
            } finally {
                endHourglass();
            }
        }
        return ok;
    }


    public boolean openViewer(int cellIndex) {
        boolean ok = false;
        // A detachable panel opens the cell in window mode 1.
        if (isDetachable()) {

            beginHourglass();
            try {
                setWinmode(1, cellIndex);
                ok = true;
            } finally {
                endHourglass();
            }
        }
        return ok;
    }


    public void destroySketcher() {
        if (sketchModule != null) {
            sketchModule.callback("destroy", null);
            sketchModule = null;
        }
    }


    /**
     * Cleans with the current clean dimension as request and with a progress dialog.
     */
    protected void clean(int cellIndex) {
        int cleanType = getCleanDim();

        cleanCell(cellIndex, getCleanDim(), true);
    }


    /**
     * Same all-or-one split as aromatization; the action string picks adding or removing
     * hydrogens.
     */
    private void hydrogenizeCell(String action, int cellIndex) {
        boolean handled = false;
        String[] error = new String[1];
        MDocStorage vh = viewHandler.getStorage();
        boolean hydrogenize = action.equals("hydrogenize");
        if (cellIndex == -1) {
            handled = vh.hydrogenizeAll(hydrogenize, error);
            if (handled) {
                refreshVisibleCells(true);
            }
        } else {
            handled = vh.hydrogenize(
                    viewHandler.recordIndexFromMolCellIndex(cellIndex),
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                    hydrogenize, error);
            if (handled && getVisibleCellIndex(cellIndex) != -1) {
                try {
                    viewHandler.setVisibleCell(cellIndex);
                } catch (MDocStorage.RecordUnavailableException e) {
                    getErrorDisplay().error("Cannot hydrogenize " +
                            "molecule in non-existent record", e);
                } catch (MDocStorage.CancellationException e) {
                    return;
                }
            }
        }

        if (handled) {
            viewHandler.repaintMolComponent(cellIndex);
        }
        if (error[0] != null) {
            JOptionPane.showMessageDialog(
                    this, error[0], "Cannot perform operation",
                    JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * Refreshes the animation menu when the given cell is the selected one, when any cell is meant
     * (negative index) and one is selected, or when nothing is selected but there is a single
     * cell; setAnimated maps the -1 of that last case to cell 0.
     */
    public void setAnimatedIfNeeded(int cellIndex) {
        int selectedIndex = getSelectedCellIndex();
        if ((selectedIndex >= 0 && (selectedIndex == cellIndex || cellIndex < 0))
            || (selectedIndex < 0 && getMolCount() == 1)) {
            setAnimated(selectedIndex, getAnimLength(cellIndex));
        }
    }


    public String getAnimated() {
        MarvinModule a = animator;
        return a != null ? (String)a.getSomething("getAnimated") : null;
    }


    /**
     * The animator answers with a Boolean for an Integer key; without an animator, or for a
     * negative index, the answer is false.
     */
    public boolean isAnimated(int cellIndex) {
        MarvinModule a = animator;
        if (a != null && cellIndex >= 0) {
            return ((Boolean)a.getSomething(new Integer(cellIndex))).booleanValue();
        } else {
            return false;
        }
    }


    /**
     * The animated state comes from the cell, or from cell 0 when the index is negative and there
     * is exactly one cell.
     */
    public void setAnimated(int cellIndex, int animLength) {
        JMenuItem[] items = new JMenuItem[4];

        boolean rot = false;
        if (cellIndex >= 0) {
            rot = isAnimated(cellIndex);
        } else if (getMolCount() == 1) {
            rot = isAnimated(0);
        }

        setAnimMenuItems(rot, animLength);
    }


    public boolean isAnimSync() {
        return animSync;
    }


    /**
     * Fires an animSync change with the old and new value boxed.
     */
    public void setAnimSync(boolean sync) {
        Boolean oldValue = this.animSync;
        Boolean newValue = sync? Boolean.TRUE : Boolean.FALSE;
        this.animSync = sync;
        changeListeners.firePropertyChange("animSync", oldValue, newValue);
    }


    /**
     * Loads the animator on first use and sends it "animate " plus the argument, using the index
     * and -index-1 forms described in doStartrot.
     */
    public void animate(String argument) {
        MarvinModule a = getAnimator();
        a.modfunc("animate " + argument);
    }


    /**
     * Cell -1 carries the panel-wide spin from the "spin" parameter; the pair is ignored when no
     * animator can be loaded.
     */
    public void setSpin(int cellIndex, double[] s) {
        Object[] arg = new Object[2];
        arg[0] = new Integer(cellIndex);
        arg[1] = s;
        MarvinModule a = getAnimator();
        if (a != null) {
            a.modfunc(arg);
        }
    }


    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
    }


    public double getWinScale() {
        return winScale;
    }


    /**
     * Stores the scale, forwards it to the handler and fires a winScale change with the old and
     * new values.
     */
    public void setWinScale(double scale) {
        Double oldValue = new Double(winScale);
        winScale = scale;
        viewHandler.setWinScale(scale);
        Double newValue = new Double(winScale);
        changeListeners.firePropertyChange("winScale", oldValue, newValue);
    }


    /**
     * Every existing painter recomputes its zoom, so a new tab scale takes effect on all cells.
     */
    private void resetPainterZoom() {
        int records = viewHandler.getNumRecords();
        for (int i = 0; i < records; i++) {
            int visibleCells = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < visibleCells; j++) {
                MolPainter painter = viewHandler.getMolPainter(i * visibleCells + j);
                if (painter != null) {
                    painter.initZoom();
                }
            }
        }
    }


    public double getTabScale(boolean immediate) {
        double ret;
        // While a full scan is running, an immediate read returns the current value without
        // locking, so the caller does not wait on painterLock. Otherwise a pending recompute runs
        // under the lock first.
        if (immediate && tabScaleDepth != 0) {
            return tabScale;
        }
        synchronized (painterLock) {
            if (tabScaleDirty) {
                tabScaleDirty = false;
                setTabScale(getBestTabScale(null));
            }
            ret = tabScale;
        }
        return ret;
    }


    public double getTabScaleSimple() {
        double ret;
        synchronized (painterLock) {
            ret = tabScale;
        }
        return ret;
    }


    /**
     * The zoom reset, event and repaint all run under the lock, so readers never see the new scale
     * with old zooms.
     */
    public void setTabScale(double scale) {
        synchronized (painterLock) {
            Double oldValue = new Double(tabScale);
            tabScale = scale;
            Double newValue = new Double(scale);
            resetPainterZoom();
            changeListeners.firePropertyChange("tabScale",
                    oldValue, newValue);
            repaint();
        }
    }


    public double getTabScale(int cellIndex) {
        double ret;
        synchronized (painterLock) {

            double t = tabScale;
            // A fixed positive scale applies to every cell; otherwise the cell's own best scale is
            // computed.
            ret = t > 0 ? t : getBestTabScale(cellIndex);

        }

        return ret;
    }


    public double getBestTabScale(int cellIndex) {
        double ret;
        synchronized (painterLock) {
            // Splits the cell index into record and slot as getDocument does and asks the handler
            // for that cell's best scale.
            int visibleCells = viewHandler.getNumMoleculesInRecord();
            int recordIndex = cellIndex/visibleCells;
            int docIndex = cellIndex - (recordIndex * visibleCells);
            ret =  viewHandler.getBestTabScale(recordIndex, docIndex);
        }
        return ret;
    }


    /**
     * Returns the smallest positive per-cell scale, or -1 when no cell gives one; for example,
     * scales 0.8, -1 and 0.5 give 0.5. The record count is re-read after each record, and the
     * monitor's maximum follows any change.
     */
    public double getBestTabScale(beldetia.marvin.util.MProgressMonitor mProgMon) {
        tabScaleDepth++;
        try {
            synchronized (painterLock) {
                double bestScale = -1;
                int records = viewHandler.getNumRecords();
                if (mProgMon != null) {
                    mProgMon.initProgressMonitor(null, 0, records);
                }
                for (int i = 0; i < records; i++) {
                    int visibleCells = viewHandler.getNumMoleculesInRecord();
                    for (int j = 0; j < visibleCells; j++) {
                        double s = getBestTabScale(i * visibleCells + j);
                        if ((bestScale < 0 && s > 0)
                            ||
                            (bestScale > 0 && s > 0 && s < bestScale)) {
                            bestScale = s;
                        }
                    }
                    int records2 = viewHandler.getNumRecords();

                    if (records2 != records) {
                        records = records2;
                        if (mProgMon != null) {
                            mProgMon.setMaximum(records);
                        }
                    }
                    if (mProgMon != null) {
                        mProgMon.setProgressValue(i);
                        // Cancelling stops the scan and returns the best scale found so far; the
                        // depth counter is lowered in finally even on an exception.
                        if (mProgMon.isCanceled()) {
                            break;
                        }
                    }
                }

                if (mProgMon != null) {
                    mProgMon.setProgressValue(records);
                }

                return bestScale;
            }
        } finally {
            tabScaleDepth--;
        }
    }


    public boolean getAutoTabScale() {
        return autoTabScale;
    }


    /**
     * Changes under painterLock so the flag and the tab scale are seen together.
     */
    public void setAutoTabScale(boolean autoTabScale) {
        synchronized (painterLock) {
            Boolean oldValue = this.autoTabScale
                    ? Boolean.TRUE : Boolean.FALSE;
            Boolean newValue = autoTabScale
                    ? Boolean.TRUE : Boolean.FALSE;
            this.autoTabScale = autoTabScale;
            changeListeners.firePropertyChange("autoTabScale",
                    oldValue, newValue);
        }
    }


  /**
   * Button 0 prints all cells, 1 the visible ones and 2 the current cell; closing the dialog
   * prints nothing.
   */
  public void print() {
    String top = "Print Mode";
    String[] buttons 
        = new String[] { "All", "All Visible", "This Molecule" };
    int option = MessagePanel.showOptionDialog(this, top, "Print Mode", buttons, buttons[0]);
    if (option == 0) {
        doPrintAll();
    } else if (option == 1) {
        doPrintVisible();
    } else if (option == 2) {
        doPrintCell();
    }
  }


    /**
     * A cancelled refresh is swallowed and the cells stay as they were.
     */
    private void refreshVisibleCells(boolean moveSelection) {
         try {
            viewHandler.visibleCells(moveSelection);
        } catch (MDocStorage.CancellationException e) {
        }
    }


    public void setDebug(int debug) {
        super.setDebug(debug);
        if (viewHandler != null) {
            viewHandler.setDebug();
        }
    }


  /**
   * Releases the animator, handler and sketcher before the superclass cleanup. After this,
   * viewHandler is null, so its null-checked callers do nothing.
   */
  public void destroy() {
    MarvinModule a = getAnimator();
    if (a != null) {
        a.modfunc(new String("destroy"));
    }

    if (viewHandler != null) {
        viewHandler.destruct();
        viewHandler = null;
    }

    if (sketchModule != null) {
        sketchModule.callback("destroy", null);
        sketchModule = null;
    }

    super.destroy();
  }


  /**
   * Only the background of the current dimension is saved; the color scheme is saved only if it
   * was changed from the GUI, while the hydrogen settings are always saved.
   */
  public void exit() {
    UserSettings userSettings = getUserSettings();
    if (getCleanDim() == 3) {
      userSettings.setViewMolbg3d(getMolbg());
    } else {
        userSettings.setViewMolbg2d(getMolbg());
    }

    if (colorSchemeChangedFromGUI) {
      userSettings.setViewColorScheme(getColorScheme());
    }
    userSettings.setViewImplicitH(getImplicitH());
    userSettings.setViewExplicitH(getExplicitH());

    super.exit();
  }


  /**
   * Listeners also go to the nine key actions, so navigation keys reach them like other panel
   * actions; removal mirrors this.
   */
  public void addActionListener(ActionListener l) {
        super.addActionListener(l);
        
        addListenerToActions(l);
  }
  
  
  private void addListenerToActions(ActionListener lis) {
      for (int i = 0; i < extraActions.length; i++) {
          extraActions[i].addActionListener(lis);
      }
  }


  public void removeActionListener(ActionListener l) {
    super.removeActionListener(l);
    for (int i = 0; i < extraActions.length; i++) {
        extraActions[i].removeActionListener(l);
    }
  }
    

    /**
     * A null or "DEFAULT" format is replaced by the selected document's input format. Without a
     * selection, the first cached document that has an input format is used, and documents that
     * fail to load are skipped.
     */
    public String getFormat() {
        String ret = super.getFormat();

        if (ret  == null) {
            ret = "DEFAULT";
        }
        if (ret.equals("DEFAULT")) {
            MDocument lastSelectedDoc = getSelectedDocument();
            if (lastSelectedDoc != null) {
                String ifmt = lastSelectedDoc.getInputFormat();
                if (ifmt!= null) {
                    ret = ifmt;
                }
            } else {
                MDocStorage storage = viewHandler.getStorage();
                int[] cachedRecordIndeces = storage.getCachedDocIndices();
                for (int i = 0; i < cachedRecordIndeces.length; i++) {
                    int cachedRecordIndex = cachedRecordIndeces[i];
                    try {
                        MDocument docAtIndex = storage.getMainDoc(cachedRecordIndex, null);
                        if (docAtIndex == null) {
                            continue;
                        }
                        String ifmt = docAtIndex.getInputFormat();
                        if (ifmt == null) {
                            continue;
                        }
                        ret = ifmt;
                        break;
                    } catch (MDocStorage.RecordUnavailableException ex) {
                    } catch (MDocStorage.CancellationException ex) {
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Asks the animator for a copy of the given cell's animation, or gives null when no animator
     * is loaded.
     */
    MarvinModule cloneAnimatorForSaving(int cellIndex) {
        MarvinModule a = animator;

        return a != null ?
                (MarvinModule)a.modfunc("cloneForSaving" + cellIndex) : null;
    }


    private void showSelectFirst() {
        JOptionPane.showMessageDialog(this, "Select a molecule first.", "No molecule selected", JOptionPane.ERROR_MESSAGE);
    }


    protected void setMarvinCursor(Cursor cursor) {
        if (viewHandler != null) {
            viewHandler.setMarvinCursor();
        }
    }


    /**
     * Drag-to-spin starts selected. Each key action uses the same name and command, which
     * actionPerformed maps back to a key code.
     */
    private void createActions() {
        viewActions = new ViewActions(this);
        viewActions.getDragToSpin().setSelected(true);
        
        extraActions = new MAction[9];
        
        extraActions[0] = createAction("vkDown", "vkDown", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        extraActions[1] = createAction("vkEnd", "vkEnd", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
        extraActions[2] = createAction("vkEnter", "vkEnter", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        extraActions[3] = createAction("vkHome", "vkHome", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        extraActions[4] = createAction("vkLeft", "vkLeft", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        extraActions[5] = createAction("vkPageDown", "vkPageDown", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        extraActions[6] = createAction("vkPageUp", "vkPageUp", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        extraActions[7] = createAction("vkRight", "vkRight", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        extraActions[8] = createAction("vkUp", "vkUp", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
  }


  /**
   * Called from the constructor and readObject; the handler re-creates its own transient part when
   * one exists.
   */
  private void initTransientState() {
        painterLock = new Object();
        if (viewHandler != null) {
            viewHandler.initTransientC();
        }
    }


    private void readObject(ObjectInputStream s)
      throws ClassNotFoundException, IOException {
    // Default fields are read first, and then the transient lock is rebuilt.
    s.defaultReadObject();
    initTransientState();
  }


  /** @ return returns the instances of ViewPanel created so far */

  public static long getTotalInstanceNumber() {
    return totalInstances;
  }


  /** @ return returns the number of yet live ViewPanels */

  public static long getLiveInstanceNumber() {
    return liveInstances;
  }


  /**
   * Runs when the garbage collector finalizes the panel, lowering the live count and logging when
   * debugging is on.
   */
  protected void finalize() throws Throwable {
    liveInstances--;
    if (getDebug()!=0) {
      System.err.println("ViewPanel#"+hashCode()+" died");
    }
    super.finalize();
  }


    public JMenu addPagesMenu(Container pagesMenu, boolean showAccelerator) {
        JMenu max = getCommonActions().getPagesActions().createMenu(showAccelerator);
        pagesMenu.add(max);
        return max;
    }


    public MPropertyContainer getGlobalGUIProperties() {
        return super.getGlobalGUIProperties();
    }


    /**
     * Overwrites the default implementation and extends it by updating the user
     * settings for variables of 2D, or 3D.
     *
     * @param props
     */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        // Values now in effect for the current dimension are copied back into the user settings.
        // Any dimension other than 2 updates the 3D entries, and the stored navigation mode is
        // applied again.
        super.setGlobalGUIProperties(props);
        if (this.globalGUIProperties != null) {
            UserSettings userSettings = getUserSettings();
            if (getCleanDim() == 2) {
                userSettings.setViewMolbg2d(getMolbg());
                userSettings.setViewRendering2d(getRendering());
                String navmode = userSettings.getViewNavmode2d();
                setNavmode(navmode);
            } else {
                userSettings.setViewMolbg3d(getMolbg());
                userSettings.setViewRendering3d(getRendering());
                String navmode = userSettings.getViewNavmode3d();
                setNavmode(navmode);
            }

            userSettings.setViewAnyBond(getAnyBond());
            userSettings.setViewImplicitH(getImplicitH());
            userSettings.setViewColorScheme(getColorScheme());
        }
    }


    /**
     * Overwrite the default implementation, to affect all subcomponents.
     *
     * @param b
     */
    public void setEnabled(boolean b) {
        // Propagates only to direct children; components nested deeper keep their own state.
        super.setEnabled(b);
        Component[] comps = getComponents();
    	for (int i = 0; i < comps.length; i++) {
    	    comps[i].setEnabled(b);
    	}
    }


    public boolean isDraggable() {
        return draggable;
    }


    /**
     * Setting the same value again fires no property change.
     */
    public void setDraggable(boolean draggable) {
        if (this.draggable == draggable) {
            return;
        }

        Boolean oldValue = this.draggable;
        Boolean newValue = draggable? Boolean.TRUE : Boolean.FALSE;
        this.draggable = draggable;
        changeListeners.firePropertyChange("draggable", oldValue, newValue);
    }


    /** Sets, if the warning message of a valence error is visible
     * on the canvas.
     * @param visible
     */
    public void setValenceErrorVisibleInView(boolean visible) {        
        // The shared painter settings and the superclass change together under the panel lock.
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisibleInView(visible);
            
            super.setValenceErrorVisibleInView(visible);
        }
    }


    /**
     * @return true if R-group labels displayed
     */
    public boolean isEnableRgroups() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }


   static {
    // Index 2 maps to 3 and index 3 to 2, while 0, 1 and 4 map to themselves.
    modeMap = new int[5];
    modeMap[0] = 0;
    modeMap[1] = 1;
    modeMap[2] = 3;
    modeMap[3] = 2;
    modeMap[4] = 4;
  }

}
