package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.graph.rebond.RebondTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * The base of the molecule panels: parameters, life cycle, loading,
 * display settings, user settings, the common actions and their menus,
 * the clipboard and the error display.
 */
@SuppressWarnings("removal")
public abstract class MolPanel extends JPanel
    implements ActionListener, KeyListener, CallbackIface, PropertyChangeListener {

    /** The version shown in the program information. */
    protected static String mver = "1.0";

    /** Display option bits: colour scheme, rendering, implicit H, hidden explicit H. */
    private static final int COLOR_SCHEME_MASK = 0x7;
    /**
     * Bits of dispopts: 0-2 colour scheme index, 3-5 rendering index, 6-7 implicit H index, bit 8
     * set hides explicit H; e.g. rendering 2 and colour scheme 1 give (2 << 3) | 1 = 0x11.
     */
    private static final int RENDERING_MASK = 0x38;
    private static final int IMPLICITH_MASK = 0xC0;
    private static final int EXPLICITH_HIDDEN = 0x100;

    /** The formats offered by Copy As. */
    private static final String[] COPY_FORMATS = { "mol", "sdf", "smiles", "mrv" };

    /** The clipboard used when there is no screen (nor system clipboard). */
    private static Clipboard localClipboard;

    protected Applet applet;
    protected URL defaultHelpURL;
    protected URL defaultQuickHelpURL;
    protected Object jscripter;
    /** Property changes fired here reach the panel's property change listeners. */
    protected PropertyChangeSupport changeListeners;
    /** The cursors of the navigation modes, indexed by the mode value / 8. */
    protected Cursor[] navmodeCursors;
    public MolPainterCommon painterCommon;
    protected UserSettings userSettings;
    protected boolean colorSchemeChangedFromGUI;
    protected MPropertyContainer globalGUIProperties;

    /** The navigation mode: 0 translate, 8 zoom, 16 rotZ, 24 rot3d, 32 zoom and rotate. */
    int navmode = 16;
    /** The mode a held modifier key selects (Ctrl 0, Shift 32), -1 none. */
    private int keyNavmode = -1;

    private Properties params = new Properties();
    private int dispopts;
    private Color molbg = Color.white;
    private int cleanDim = 0;
    private String anyBond = "auto";
    private String format;
    private int debug = 0;
    private int hourglass = 0;
    private final Object lock = new Object();
    private CommonActions commonActions;
    private ErrorDisplay errorDisplay;
    private SaveImageTool saveImageTool;
    private CallbackIface loadSave;
    private Vector loaders = new Vector();
    /** The cells whose parameter sets wait for their molecule. */
    private boolean[] cellSetsPending;

    /**
     * @param myContext the applet, or the panel whose user settings are shared
     * @param type      the kind of panel
     * @param parent    the user settings, or null to share or load them
     * @param modeMap   the navigation mode index of each navigation menu item
     * @param arg4      not used
     */
    protected MolPanel(Component myContext, int type, UserSettings parent,
                       int[] modeMap, Object arg4) {
        // Events go through the component's own firePropertyChange, so they reach the listeners
        // added to the panel; the support's own listener list stays unused. Equal non-null old and
        // new values fire nothing.
        changeListeners = new PropertyChangeSupport(this) {
            public void firePropertyChange(PropertyChangeEvent e) {
                MolPanel.this.firePropertyChange(e.getPropertyName(),
                        e.getOldValue(), e.getNewValue());
            }
        };
        // One cursor per navigation mode, in the order 0, 8, 16, 24, 32 of navmode.
        navmodeCursors = new Cursor[] {
            Cursor.getDefaultCursor(),
            Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
            Cursor.getPredefinedCursor(Cursor.HAND_CURSOR),
            Cursor.getPredefinedCursor(Cursor.HAND_CURSOR),
            Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) };
        painterCommon = new MolPainterCommon();
        // The painters ask the panel for the rendering of a dimension, passed as an Integer.
        painterCommon.setDimRendering(new CallbackIface() {
            public Object callback(String name, Object arg) {
                return getRendering(((Integer) arg).intValue());
            }
        });
        dispopts = painterCommon.getDispopts();
        if (myContext instanceof Applet) {
            applet = (Applet) myContext;
        }
        // The given settings first, then those of a panel given as context, else new ones.
        if (parent != null) {
            userSettings = parent;
        } else if (myContext instanceof MolPanel) {
            userSettings = ((MolPanel) myContext).getUserSettings();
        } else {
            userSettings = new UserSettings();
        }
        // Made last, when the panel's settings are in place.
        commonActions = new CommonActions(this, modeMap);
    }

    // ---- supplied by the viewer ----

    public abstract String getAppletInfo();
    public abstract String getProgName();
    public abstract String getHelpSetLocation();
    protected abstract String getHelpPropertyName();
    protected abstract String getQuickHelpPropertyName();
    public abstract void initMolArrays(int numMols, int numSels);
    public abstract void setMolString(int cellIndex, String source);
    public abstract void setAtomAndBondSets(int cellIndex);
    public abstract MDocument getDocument(int cellIndex);
    public abstract void repaintMolComponent(int cellIndex);
    protected abstract void repaintMols();
    protected abstract void clean(int cellIndex);
    protected abstract void setMarvinCursor(Cursor cursor);
    protected abstract String getLoadSaveModuleName();
    public abstract Object[] getLoadSaveArgs(File file, String format, String mode, Molecule mol);

    public abstract String getDefaultColorScheme();
    public abstract void setDefaultColorScheme(String colorScheme);
    public abstract String getDefaultImplicitH();
    public abstract void setDefaultImplicitH(String implicitH);
    public abstract boolean getDefaultExplicitH();
    public abstract void setDefaultExplicitH(boolean explicitH);
    public abstract String getDefaultAnyBond();
    public abstract String getDefaultRendering();
    /** The rendering of the molecules of a dimension (2 or 3). */
    public abstract String getRendering(int dim);
    public abstract void setDefaultRendering(String rendering);
    public abstract void setDefaultNavmode(String navmode);
    public abstract void setDefaultMolbg(Color color);

    public abstract void doCopy();
    public abstract void doCopyAs();
    public abstract void doCopySMILES();
    public abstract void doPaste();
    public abstract void doSource();
    public abstract void doOpenMSpace();
    public abstract void doClean2dWedgeBonds();
    public abstract void doClean3dSelConf();
    public abstract void doAromatize(boolean add);
    public abstract void doHydrogenize(boolean add);
    public abstract void doRegenBonds();
    public abstract void doExpandSgroup(Object r);
    public abstract void doContractSgroup(Object r);
    public abstract void doResetView();
    public abstract void doFitPage();
    public abstract void doFitPageWidth();
    public abstract void doFitPageHeight();
    public abstract void doFirstPage();
    public abstract void doPreviousPage();
    public abstract void doNextPage();
    public abstract void doLastPage();
    public abstract void doGoToPageFromMenu();

    // ---- parameters and life cycle ----

    /** Sets the parameters (name to value). */
    public void setProperties(Properties props) {
        // A copy, so later changes to props have no effect; null leaves no parameters.
        params = new Properties();
        if (props != null) {
            params.putAll(props);
        }
    }

    /**
     * Returns a parameter; "a|b" asks for a, then for b.
     * @return the value, or null if none of the names is set
     */
    public String getParameter(String name) {
        // Names are tried in order, each in the parameters before the applet's; empty names, as in
        // "a||b", are skipped.
        StringTokenizer st = new StringTokenizer(name, "|");
        while (st.hasMoreTokens()) {
            String n = st.nextToken();
            String v = params.getProperty(n);
            if (v == null && applet != null) {
                v = applet.getParameter(n);
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Whether a parameter value means true: true, yes, on or 1. */
    public static boolean isTrue(String s) {
        // Case is ignored; null is false.
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")
                             || s.equalsIgnoreCase("on") || s.equals("1"));
    }

    /** Initializes the panel from its parameters; a failure is reported. */
    public void init() {
        try {
            molInit();
        } catch (Throwable t) {
            getErrorDisplay().error("Cannot initialize " + getProgName(), t);
        }
    }

    /** Starts loading and animating. */
    public void start() {
        startstop(false);
    }

    /**
     * Reads the display settings from the user settings and the cell
     * sources from the cell&lt;i&gt; parameters (rows x cols cells, or more
     * if a higher cell is given).
     */
    protected void molInit() throws Throwable {
        String p;
        if ((p = getParameter("debug")) != null) {
            setDebug(Integer.parseInt(p));
        }
        // Reset before the defaults are applied, so only a later Preferences change counts as one
        // from the GUI.
        colorSchemeChangedFromGUI = false;
        setViewColorScheme(getDefaultColorScheme());
        setViewImplicitH(getDefaultImplicitH());
        setViewExplicitH(getDefaultExplicitH());
        anyBond = getDefaultAnyBond();
        setCleanDim(cleanDim);

        int rows = (p = getParameter("rows")) != null ? Integer.parseInt(p) : 1;
        int cols = (p = getParameter("cols")) != null ? Integer.parseInt(p) : 1;
        // At least rows x cols cells, more if a cell<i> parameter has a higher index; e.g. rows 2,
        // cols 2 and cell7 give 8 cells. Only the panel's own parameters are scanned for such
        // names.
        int n = rows * cols;
        for (Iterator it = params.stringPropertyNames().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (key.matches("cell\\d+")) {
                n = Math.max(n, Integer.parseInt(key.substring(4)) + 1);
            }
        }
        initMolArrays(n, 0);
        cellSetsPending = new boolean[n];
        for (int i = 0; i < n; i++) {
            if ((p = getParameter("cell" + i)) != null) {
                setMolString(i, p);
                // The cell's atom and bond sets are applied when its molecule arrives, in
                // molLoaded.
                cellSetsPending[i] = true;
            }
        }
    }

    /**
     * Stops (kill): the running loaders are dropped; or starts: the panel
     * follows the navigation mode group.
     */
    public void startstop(boolean kill) {
        if (kill) {
            // The loader threads go on, but molLoaderFinished then ignores what they give.
            loaders.removeAllElements();
            return;
        }
        ToggleButtonAction[] a = commonActions.getDispOptsActions().navmode.getActions();
        for (int i = 0; i < a.length; i++) {
            // Removing first keeps the panel from being registered twice when start is called
            // again.
            a[i].removePropertyChangeListener(this);
            a[i].addPropertyChangeListener(this);
        }
    }

    /** Frees the panel. */
    public void destroy() {
        // Loaders finishing later are ignored.
        loaders.removeAllElements();
        removeAll();
    }

    /** Saves the user settings when the program ends. */
    public void exit() {
        try {
            userSettings.save();
        } catch (IOException e) {
            getErrorDisplay().error("Cannot save the settings", e);
        }
    }

    public Applet getApplet() {
        return applet;
    }

    /** Shows a status message in the applet's status line, or fires it as "status". */
    public void showStatus(String msg) {
        if (applet != null) {
            applet.showStatus(msg);
        } else {
            // Without an applet, listeners of "status" get the message; the null old value makes
            // it fire every time.
            changeListeners.firePropertyChange("status", null, msg);
        }
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    public ErrorDisplay getErrorDisplay() {
        // Made on first use.
        if (errorDisplay == null) {
            errorDisplay = new ErrorDisplay(this);
        }
        return errorDisplay;
    }

    /** The lock held while the cells are changed. */
    public Object getMolPanelLock() {
        return lock;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public CommonActions getCommonActions() {
        return commonActions;
    }

    protected static ResourceBundle getResourceBundle(String className) {
        return ResourceBundle.getBundle(className);
    }

    // ---- cursors, keys, focus ----

    /** Shows the wait cursor until the matching endHourglass. */
    public void beginHourglass() {
        // Calls nest: the cursor changes only on the first begin and the last end; an end without
        // a begin is ignored.
        if (hourglass++ == 0) {
            setMarvinCursor(getCurrentCursor());
        }
    }

    public void endHourglass() {
        if (hourglass > 0 && --hourglass == 0) {
            setMarvinCursor(getCurrentCursor());
        }
    }

    /** The wait cursor while busy, else that of the navigation mode in effect. */
    public Cursor getCurrentCursor() {
        if (hourglass > 0) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        // A mode selected by a held key overrides the chosen one; modes are multiples of 8, e.g.
        // 16 gives cursor 2.
        return navmodeCursors[(keyNavmode >= 0 ? keyNavmode : navmode) / 8];
    }

    /**
     * Takes the held modifier keys from the input event being handled:
     * Ctrl translates and Shift zooms and rotates, as a drag does; the cells
     * are told to show that mode's cursor.
     */
    public void resetKeyPress() {
        // Outside the event thread there is no current event, so no key counts as held.
        AWTEvent e = EventQueue.getCurrentEvent();
        int m = -1;
        if (e instanceof InputEvent) {
            InputEvent ie = (InputEvent) e;
            // Ctrl wins when both keys are held.
            m = ie.isControlDown() ? 0 : ie.isShiftDown() ? 32 : -1;
        }
        // Fired only when the held keys change; the null old value makes sure it is delivered.
        if (m != keyNavmode) {
            keyNavmode = m;
            changeListeners.firePropertyChange("navmode", null,
                    DispOptsActions.NAVMODES[(m >= 0 ? m : navmode) / 8]);
        }
    }

    /** Lets the component take the focus and its key events go to l. */
    public void allowKeyListener(Component comp, KeyListener l) {
        comp.setFocusable(true);
        comp.addKeyListener(l);
    }

    public static void changeFocus(Component c) {
        c.requestFocus();
    }

    /** Makes the popup a window of its own, so that it is drawn over heavy components. */
    public static void setPopupHeavyWeight(JPopupMenu popup) {
        popup.setLightWeightPopupEnabled(false);
    }

    /** Popup menus need a screen. */
    public boolean arePopupMenusEnabled() {
        return !GraphicsEnvironment.isHeadless();
    }

    // ---- listeners ----

    /** Canvases added here take their navigation mode from this panel. */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        // The canvas keeps a reference back to this panel.
        if (l instanceof MolCanvas) {
            ((MolCanvas) l).molPanel = this;
        }
    }

    /** A navigation mode selected in its action group (as by nextTransformMode) takes effect. */
    public void propertyChange(PropertyChangeEvent e) {
        // Only selection counts; the deselection of the previous mode is ignored.
        if (Action.SELECTED_KEY.equals(e.getPropertyName())
            && Boolean.TRUE.equals(e.getNewValue())) {
            setNavmode(((MAction) e.getSource()).getActionCommand());
        }
    }

    /** The listeners get the commands of the cells' buttons and check boxes. */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /** Creates an action bound to a key anywhere in the panel's window. */
    public MAction createAction(String name, String label, KeyStroke key) {
        MAction a = new MAction(name, label, key);
        // WHEN_IN_FOCUSED_WINDOW makes the key work whichever component of the window has the
        // focus; a later action of the same name replaces the binding.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(key, name);
        getActionMap().put(name, a);
        return a;
    }

    /** Clears the choices of the display option groups; the settings select them again. */
    public void cleanupActionGroups() {
        DispOptsActions d = commonActions.getDispOptsActions();
        // The explicit H check box belongs to no group and keeps its state.
        ToggleButtonActionGroup[] groups = { d.navmode, d.rendering, d.colorScheme, d.implicitH };
        for (int i = 0; i < groups.length; i++) {
            groups[i].setSelectedIndex(-1);
        }
    }

    /** Answers "setFileFromLoadSave": a failed save, the next one starts afresh. */
    public Object callback(String name, Object arg) {
        if (name.equals("setFileFromLoadSave")) {
            // The module is loaded and initialised again by the next saveMolfile.
            loadSave = null;
            return Boolean.TRUE;
        }
        return null;
    }

    // ---- display settings ----

    public int getDispopts() {
        return dispopts;
    }

    /**
     * Sets the display options.
     * @param fire          tell the listeners
     * @param updateActions select the matching menu items
     */
    public void setDispopts(int dispopts, boolean fire, boolean updateActions) {
        // Taken before the change, so the listeners get the old value.
        int old = this.dispopts;
        applyDispopts(dispopts);
        if (updateActions) {
            DispOptsActions d = commonActions.getDispOptsActions();
            DispOptsActions.select(d.rendering, getRendering());
            DispOptsActions.select(d.colorScheme, getColorScheme());
            DispOptsActions.select(d.implicitH, getImplicitH());
            d.explicitH.setSelected(getExplicitH());
        }
        if (fire) {
            fireDispoptsChange(old);
        }
    }

    /** Tells the listeners the display options and the navigation mode (for the cursors). */
    public void fireDispoptsChange(int oldDispopts) {
        changeListeners.firePropertyChange("dispopts", Integer.valueOf(oldDispopts),
                                           Integer.valueOf(dispopts));
        // Fired with a null old value, so listeners get the mode on every call, even when the
        // options did not change.
        changeListeners.firePropertyChange("navmode", null,
                                           DispOptsActions.NAVMODES[navmode / 8]);
    }

    private void applyDispopts(int d) {
        dispopts = d;
        painterCommon.setDispopts(d);
        repaintMols();
    }

    /** Sets display option bits from a name's index in the names. */
    private void setChoice(String[] names, String name, int mask, int shift,
                           ToggleButtonActionGroup group) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                // Clears the field and puts the index in; e.g. index 2 with shift 3 sets 0x10. An
                // unknown name changes nothing and selects no item.
                applyDispopts((dispopts & ~mask) | (i << shift));
                DispOptsActions.select(group, names[i]);
                return;
            }
        }
    }

    private static String choice(String[] names, int i) {
        // An index with no name (the bits allow more values than there may be names) reads as the
        // first name.
        return i < names.length ? names[i] : names[0];
    }

    /** The dimension (2 or 3, 0 not known yet) whose display settings are in use. */
    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int cleanDim) {
        this.cleanDim = cleanDim;
    }

    /** The background of the molecules. */
    public Color getMolbg() {
        return molbg;
    }

    public void setMolbg(Color c) {
        molbg = c;
        repaintMols();
    }

    public String getRendering() {
        return choice(DispOptsActions.RENDERINGS, (dispopts & RENDERING_MASK) >> 3);
    }

    /** Sets the rendering: wireframe, wireknobs, sticks, ballstick or spacefill. */
    public void setRendering(String rendering) {
        setChoice(DispOptsActions.RENDERINGS, rendering, RENDERING_MASK, 3,
                  commonActions.getDispOptsActions().rendering);
    }

    /** Sets the navigation mode: transl, zoom, rotZ, rot3d or zoomRot. */
    public void setNavmode(String name) {
        for (int i = 0; i < DispOptsActions.NAVMODES.length; i++) {
            if (DispOptsActions.NAVMODES[i].equalsIgnoreCase(name)) {
                String old = DispOptsActions.NAVMODES[navmode / 8];
                // navmode is always 8 times the index in NAVMODES; an unknown name changes
                // nothing, and an unchanged mode fires nothing as old and new are equal.
                navmode = 8 * i;
                DispOptsActions.select(commonActions.getDispOptsActions().navmode,
                                       DispOptsActions.NAVMODES[i]);
                changeListeners.firePropertyChange("navmode", old, DispOptsActions.NAVMODES[i]);
            }
        }
    }

    public String getColorScheme() {
        return choice(DispOptsActions.COLOR_SCHEMES, dispopts & COLOR_SCHEME_MASK);
    }

    /** Sets the colour scheme: mono, cpk, shapely or group. */
    public void setViewColorScheme(String colorScheme) {
        setChoice(DispOptsActions.COLOR_SCHEMES, colorScheme, COLOR_SCHEME_MASK, 0,
                  commonActions.getDispOptsActions().colorScheme);
    }

    public String getImplicitH() {
        return choice(DispOptsActions.IMPLICIT_HS, (dispopts & IMPLICITH_MASK) >> 6);
    }

    /** Sets the implicit hydrogen display: off, hetero, heteroterm or all. */
    public void setViewImplicitH(String implicitH) {
        setChoice(DispOptsActions.IMPLICIT_HS, implicitH, IMPLICITH_MASK, 6,
                  commonActions.getDispOptsActions().implicitH);
    }

    /** Whether explicit hydrogen atoms are shown. */
    public boolean getExplicitH() {
        // The bit stores hidden, so a cleared bit means shown.
        return (dispopts & EXPLICITH_HIDDEN) == 0;
    }

    public void setViewExplicitH(boolean explicitH) {
        applyDispopts(explicitH ? dispopts & ~EXPLICITH_HIDDEN : dispopts | EXPLICITH_HIDDEN);
        commonActions.getDispOptsActions().explicitH.setSelected(explicitH);
    }

    /** How query bonds of any order are drawn. */
    public String getAnyBond() {
        return anyBond;
    }

    /** Sets the atom size, also for the painters made later. */
    public void setAtomsize(double atomSize) {
        // Kept in the user settings, so painters made later use it too.
        userSettings.setAtomSize(atomSize);
        repaintMols();
    }

    public void setAtomFont(Font f) {
        painterCommon.setBaseFont(f);
        repaintMols();
    }

    public void setAtomSetColor(int idx, Color color) {
        repaintMols();
    }

    public void setBondSetColor(int idx, Color color) {
        repaintMols();
    }

    public void setValenceErrorVisibleInView(boolean visible) {
        repaintMols();
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    public void setGlobalGUIProperties(MPropertyContainer props) {
        globalGUIProperties = props;
        repaintMols();
    }

    // ---- loading ----

    /** Reads a source (file name, URL or molecule text) off the event thread. */
    public void startLoader(String molString, String format, long id, boolean hasScript) {
        if (format != null) {
            this.format = format;
        }
        // Registered before the thread starts, so molLoaderFinished finds it even if it ends at
        // once.
        MolLoader ml = new MolLoader(this, molString, format, id, hasScript);
        loaders.addElement(ml);
        new Thread(ml, "MolLoader " + id).start();
    }

    /**
     * Takes a finished loader on the event thread. A read error is reported
     * (the cell then gets no molecule).
     * @return true if the loader is done with here: dropped by a stop, or
     *         nothing read for all cells
     */
    public boolean molLoaderFinished(MolLoader ml) {
        // A loader dropped by startstop(true) or destroy is no longer in the list.
        if (!loaders.removeElement(ml)) {
            return true;
        }
        long id = ml.getId();
        if (ml.getError() != null) {
            getErrorDisplay().error(id >= 0 ? "Cannot read the molecule of cell " + id
                                    : "Cannot read the molecules", ml.getError());
        }
        // A negative id means all cells.
        return id < 0 && ml.getMols() == null && ml.getScript() == null;
    }

    /** A cell got its molecules: the sets its parameters give are stored first. */
    public void molLoaded(Molecule[] mols, long id) {
        // Sets are applied once per cell, and only for a cell that exists.
        if (cellSetsPending != null && id >= 0 && id < cellSetsPending.length
            && cellSetsPending[(int) id]) {
            cellSetsPending[(int) id] = false;
            setAtomAndBondSets((int) id);
        }
    }

    /** Reads all molecules of a file; a failure is reported and gives null. */
    public Molecule[] readMols(File file, String format) {
        if (format != null) {
            this.format = format;
        }
        try {
            // readAll closes the importer even when a read fails; a MolFormatException is an
            // IOException and is reported here too.
            return new MolImporter(file, format).readAll();
        } catch (IOException e) {
            getErrorDisplay().error("Cannot read " + file, e);
            return null;
        }
    }

    /** The format last given for reading, or null. */
    public String getFormat() {
        return format;
    }

    // ---- clipboard, source, preferences ----

    private static Clipboard getClipboard() {
        // Without a screen, a clipboard of this process is used, made on first use and shared by
        // all panels.
        if (!GraphicsEnvironment.isHeadless()) {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        }
        if (localClipboard == null) {
            localClipboard = new Clipboard("MarvinView");
        }
        return localClipboard;
    }

    /**
     * Copies the document's molecule to the clipboard as text.
     * @param format "default" (molfile), "smiles", a format name, or
     *               "dialog" to ask for it
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String format) {
        if (format.equals("dialog")) {
            format = (String) JOptionPane.showInputDialog(this, "Format:", "Copy As",
                    JOptionPane.QUESTION_MESSAGE, null, COPY_FORMATS, COPY_FORMATS[0]);
            // Cancel copies nothing.
            if (format == null) {
                return;
            }
        } else if (format.equals("default")) {
            format = "mol";
        }
        try {
            StringSelection s = new StringSelection(
                    MFileFormatUtil.exportMol(doc.getPrimaryMolecule(), format));
            // The selection is its own owner.
            getClipboard().setContents(s, s);
        } catch (IllegalArgumentException e) {
            getErrorDisplay().error("Cannot copy the molecule as " + format, e);
        }
    }

    /** The molecule the clipboard text holds; if none, reported and null. */
    public Molecule getMClipboardMol() {
        Transferable t = getClipboard().getContents(this);
        if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            getErrorDisplay().warning("Paste", "The clipboard holds no molecule.");
            return null;
        }
        try {
            // Any failure, other data or unreadable text, is reported and gives null.
            return MolImporter.importMol((String) t.getTransferData(DataFlavor.stringFlavor));
        } catch (Exception e) {
            getErrorDisplay().error("The clipboard holds no molecule", e);
            return null;
        }
    }

    /** Shows the molecule as molfile text; an edited text replaces the cell's molecule. */
    public void editSource(MDocument doc, int cellIndex, MolPainter painter) {
        JTextArea area = new JTextArea(
                MFileFormatUtil.exportMol(doc.getPrimaryMolecule(), "mol"), 25, 70);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        if (JOptionPane.showConfirmDialog(this, new JScrollPane(area), "Source",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            == JOptionPane.OK_OPTION) {
            setSource(cellIndex, area.getText());
        }
    }

    /**
     * Puts the molecule of the text into the cell (a record's molecule or a
     * field) as the "setMol" callback does; an unreadable text is reported.
     */
    public void setSource(int cellIndex, String text) {
        try {
            Molecule mol = MolImporter.importMol(text);
            // The molecule's own document if it has one, so the rest of its record comes along.
            MDocument d = mol.getDocument();
            callback("setMol", new Object[] { d != null ? d : new MDocument(mol),
                                              Integer.valueOf(cellIndex), Boolean.TRUE });
        } catch (IOException e) {
            getErrorDisplay().error("Cannot read the edited source", e);
        }
    }

    /** Edits the display settings, starting from those of the view. */
    void showPreferences() {
        JPanel p = createPreferencesPanel();
        if (JOptionPane.showConfirmDialog(this, p, "Preferences",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            == JOptionPane.OK_OPTION) {
            // The indexes follow the rows of createPreferencesPanel: odd ones are the fields (1
            // colour, 3 implicit H, 5 explicit H, 7 any bond, 9 rendering), even ones labels;
            // reordering the rows means changing these.
            String r = (String) ((JComboBox) p.getComponent(9)).getSelectedItem();
            setDefaultColorScheme((String) ((JComboBox) p.getComponent(1)).getSelectedItem());
            colorSchemeChangedFromGUI = true;
            setDefaultImplicitH((String) ((JComboBox) p.getComponent(3)).getSelectedItem());
            setDefaultExplicitH(((JCheckBox) p.getComponent(5)).isSelected());
            anyBond = (String) ((JComboBox) p.getComponent(7)).getSelectedItem();
            userSettings.setViewAnyBond(anyBond);
            // The rendering is made the default and applied to the view now.
            setDefaultRendering(r);
            setRendering(r);
        }
    }

    /**
     * The rows of the Preferences dialog, a label and a field each: colour
     * scheme, implicit H, explicit H, any bond and rendering of the view.
     */
    JPanel createPreferencesPanel() {
        JComboBox cs = new JComboBox(DispOptsActions.COLOR_SCHEMES);
        cs.setSelectedItem(getColorScheme());
        JComboBox ih = new JComboBox(DispOptsActions.IMPLICIT_HS);
        ih.setSelectedItem(getImplicitH());
        JComboBox ab = new JComboBox(new String[] { "auto", "dashed", "solid" });
        ab.setSelectedItem(getAnyBond());
        JComboBox r = new JComboBox(DispOptsActions.RENDERINGS);
        r.setSelectedItem(getRendering());
        // Two columns and as many rows as needed: a label, then its field.
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
        Component[] rows = { new JLabel("Color scheme"), cs,
            new JLabel("Implicit hydrogens"), ih,
            new JLabel("Explicit hydrogens"), new JCheckBox("", getExplicitH()),
            new JLabel("Any bond"), ab,
            new JLabel("Rendering"), r };
        for (int i = 0; i < rows.length; i++) {
            p.add(rows[i]);
        }
        return p;
    }

    // ---- modules: images, load and save, MarvinSpace, plugins ----

    /** Asks for the image file, magnification and background. */
    public boolean showSaveImageFileChooser(int mode) {
        return getSaveImageTool().showFileChooser(mode);
    }

    public SaveImageTool getSaveImageTool() {
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this);
        }
        return saveImageTool;
    }

    /**
     * Has the load and save module save molecules.
     * @param command "saveAs", "saveAll" or "saveMore"
     */
    public void saveMolfile(File file, String format, String command, Molecule mol,
                            MolPainter painter, boolean b) {
        // The module is loaded once and given "init"; if it cannot be loaded nothing is saved and
        // no error is shown.
        if (loadSave == null) {
            loadSave = (CallbackIface) MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadSave == null) {
                return;
            }
            loadSave.callback("init", this);
        }
        loadSave.callback(command, getLoadSaveArgs(file, format, command, mol));
    }

    /** Loads the MarvinSpace viewer. */
    public CallbackIface loadMSpaceViewer() throws Exception {
        CallbackIface v = (CallbackIface) MarvinModule.load("space.MSpaceViewer", this);
        if (v == null) {
            throw new Exception("MarvinSpace is not available");
        }
        return v;
    }

    /** The dialog showing the MarvinSpace viewer. */
    public JDialog getMSpaceDialog(CallbackIface spaceViewer) {
        // The viewer may be a dialog itself; otherwise it is wrapped in one owned by the panel's
        // window.
        if (spaceViewer instanceof JDialog) {
            return (JDialog) spaceViewer;
        }
        JDialog d = new JDialog(SwingUtilities.getWindowAncestor(this), "MarvinSpace");
        d.getContentPane().add((Component) spaceViewer);
        d.pack();
        return d;
    }

    /** Runs the plugin module named by the command after "plugin_" on a cell. */
    public void pluginActionPerformed(String actionCommand, int cellIndex) {
        CallbackIface plugin = (CallbackIface) MarvinModule.load(
                "plugin." + actionCommand.substring("plugin_".length()), this);
        if (plugin != null) {
            plugin.callback("run", new Object[] { this, Integer.valueOf(cellIndex) });
        }
    }

    // ---- structure operations ----

    /** The clean options of a dimension: the clean2dOpts or clean3dOpts parameter. */
    public String getCleanOpts(int cleanRequest) {
        // e.g. 2 asks for "clean2dOpts".
        return getParameter("clean" + cleanRequest + "dOpts");
    }

    /** Cleans a cell (-1: all) in 2 or 3 dimensions, whose display settings then apply. */
    public void cleanActionPerformed(int cleanRequest, int cellIndex) {
        // The dimension is set first, so the clean and the painters use its display settings.
        setCleanDim(cleanRequest);
        clean(cellIndex);
    }

    /** Sets the wedge bonds from the stereo configurations of a 2D molecule. */
    public void clean2dWedgeBonds(int cellIndex, Molecule mol) {
        if (mol.getDim() != 2) {
            getErrorDisplay().warning("Clean Wedge Bonds", "The molecule has no 2D coordinates.");
            return;
        }
        String before;
        String after;
        // Under the molecule's lock, so no other change lands between the two snapshots.
        synchronized (mol.getLock()) {
            IAtomContainer ac = mol.getContainer();
            before = bondDisplays(ac);
            new StructureDiagramGenerator().generateWedges(ac);
            mol.updateViews();
            after = bondDisplays(ac);
        }
        // Comparing the bond display values tells whether any wedge changed.
        if (before.equals(after)) {
            getErrorDisplay().warning("Clean Wedge Bonds", "No wedge bond changed.");
        } else {
            // Passed on through molLoaded as a newly loaded molecule of the cell.
            molLoaded(new Molecule[] { mol }, cellIndex);
        }
    }

    private static String bondDisplays(IAtomContainer ac) {
        StringBuilder sb = new StringBuilder();
        for (IBond b : ac.bonds()) {
            sb.append(b.getDisplay()).append(',');
        }
        return sb.toString();
    }

    /** Chooses one of the document's conformers (frames); a single one is cleaned in 3D. */
    public void clean3dSelConf(int cellIndex, Molecule mol) {
        MDocument doc = mol.getDocument();
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
        // With fewer than two conformers there is nothing to choose, so the molecule is cleaned in
        // 3D.
        if (movie == null || movie.getMoleculeCount() < 2) {
            cleanActionPerformed(3, cellIndex);
            return;
        }
        Integer[] frames = new Integer[movie.getMoleculeCount()];
        for (int i = 0; i < frames.length; i++) {
            // Shown 1-based; the frame index is 0-based.
            frames[i] = Integer.valueOf(i + 1);
        }
        Object c = JOptionPane.showInputDialog(this, "Conformer:", "Select Conformer",
                JOptionPane.QUESTION_MESSAGE, null, frames,
                frames[movie.getCurrentFrameIndex()]);
        if (c != null) {
            movie.setCurrentFrameIndex(((Integer) c).intValue() - 1);
            repaintMolComponent(cellIndex);
        }
    }

    /** Replaces a cell's bonds by single bonds between atoms close enough in 3D. */
    public void regenBonds(int cellIndex) {
        MDocument doc = getDocument(cellIndex);
        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;
        if (mol == null || mol.getDim() != 3) {
            getErrorDisplay().warning("Regenerate Bonds",
                    "Bonds are regenerated from 3D coordinates; the molecule has none.");
            return;
        }
        synchronized (mol.getLock()) {
            IAtomContainer ac = mol.getContainer();
            IAtomContainer work;
            try {
                // The bonds are rebuilt on a clone, so a failure leaves the molecule as it was.
                work = ac.clone();
                for (IAtom a : work.atoms()) {
                    Double r = Elements.ofString(a.getSymbol()).covalentRadius();
                    // Elements without a positive radius get 0.77.
                    a.setCovalentRadius(r != null && r > 0 ? r : 0.77);
                }
                new RebondTool(2.0, 0.4, 0.45).rebond(work);
            } catch (Exception e) {
                getErrorDisplay().error("Cannot regenerate the bonds", e);
                return;
            }
            // Compared as unordered atom pairs, so bond orders and directions do not count.
            if (bondPairs(work).equals(bondPairs(ac))) {
                getErrorDisplay().warning("Regenerate Bonds", "The bonds are as the distances say.");
                return;
            }
            // Taken before the bonds change: implicit H plus bond orders of each atom.
            int[] valence = new int[ac.getAtomCount()];
            for (int i = 0; i < valence.length; i++) {
                Integer h = ac.getAtom(i).getImplicitHydrogenCount();
                valence[i] = (h != null ? h : 0) + orderSum(ac, i);
            }
            // the bonds kept keep their orders; the new ones are single
            for (int i = ac.getBondCount() - 1; i >= 0; i--) {
                IBond b = ac.getBond(i);
                // Atoms are matched by index, which takes the clone to have the atoms in the order
                // of ac.
                if (work.getBond(work.getAtom(ac.indexOf(b.getBegin())),
                                 work.getAtom(ac.indexOf(b.getEnd()))) == null) {
                    ac.removeBond(i);
                }
            }
            for (IBond b : work.bonds()) {
                int i = work.indexOf(b.getBegin());
                int j = work.indexOf(b.getEnd());
                if (ac.getBond(ac.getAtom(i), ac.getAtom(j)) == null) {
                    ac.addBond(i, j, IBond.Order.SINGLE);
                }
            }
            // the atoms keep their valences: the implicit hydrogens take up the change
            for (int i = 0; i < valence.length; i++) {
                // e.g. an atom with 2 implicit H and bond orders summing 2 that gains a single
                // bond keeps 4 with 1 H; never below 0.
                ac.getAtom(i).setImplicitHydrogenCount(Math.max(0, valence[i] - orderSum(ac, i)));
            }
            mol.updateViews();
        }
        molLoaded(new Molecule[] { mol }, cellIndex);
    }

    /** The sum of the bond orders of an atom, an aromatic bond of no order counted as 1. */
    private static int orderSum(IAtomContainer ac, int i) {
        int s = 0;
        for (IBond b : ac.getConnectedBondsList(ac.getAtom(i))) {
            IBond.Order o = b.getOrder();
            // e.g. a benzene carbon with two aromatic bonds counts 1 + 1, and with its H keeps 3.
            s += o == null || o == IBond.Order.UNSET ? 1 : o.numeric();
        }
        return s;
    }

    private static TreeSet bondPairs(IAtomContainer ac) {
        TreeSet pairs = new TreeSet();
        for (IBond b : ac.bonds()) {
            int i = ac.indexOf(b.getBegin());
            int j = ac.indexOf(b.getEnd());
            // "min-max" makes a bond and its reverse the same pair; two bonds between the same
            // atoms count once.
            pairs.add(Math.min(i, j) + "-" + Math.max(i, j));
        }
        return pairs;
    }

    /** Gives a molecule without 3D coordinates a conformer and renews its atom and bond views. */
    public void calcConformersUpdateGrinvCC(Molecule mol) {
        synchronized (mol.getLock()) {
            // Atoms that already have 3D coordinates keep them.
            if (mol.getDim() != 3) {
                mol.clean(3, getCleanOpts(3), null);
            }
            mol.updateViews();
        }
    }

    // ---- menus ----

    private static int modifiers(boolean useAccelerator) {
        // Every item built here gets the same modifiers when accelerators are used, and none
        // otherwise.
        return useAccelerator ? 44 : 0;
    }

    /** The Transform menu: the navigation modes. */
    public JMenu createTransformMenu(boolean useAccelerator) {
        return groupMenu("&Transform", commonActions.getDispOptsActions().navmode,
                         useAccelerator);
    }

    /** Adds Reset View. */
    public void addTransformViewMenuItems(Container menu, boolean useAccelerator, Object l) {
        menu.add(new JSeparator());
        CommonActions.action("resetView", "&Reset View", null, new Runnable() {
            public void run() {
                doResetView();
            }
        }).addTo(menu, modifiers(useAccelerator), l);
    }

    /** Adds the display setting submenus and items of the View menu. */
    public void addViewSubmenus(Container menu, boolean useAccelerator) {
        DispOptsActions d = commonActions.getDispOptsActions();
        menu.add(groupMenu("&Rendering", d.rendering, useAccelerator));
        menu.add(groupMenu("&Colors", d.colorScheme, useAccelerator));
        menu.add(groupMenu("&Implicit Hydrogens", d.implicitH, useAccelerator));
        d.explicitH.addTo(menu, modifiers(useAccelerator));
        d.background.addTo(menu, modifiers(useAccelerator));
        CommonActions.action("mspace", "Open in &MarvinSpace...", null, new Runnable() {
            public void run() {
                doOpenMSpace();
            }
        }).addTo(menu, modifiers(useAccelerator));
    }

    /** A menu of the actions of a group. */
    private static JMenu groupMenu(String label, ToggleButtonActionGroup g,
                                   boolean useAccelerator) {
        JMenu sub = SwingUtil.createMenu(label, !useAccelerator);
        ToggleButtonAction[] a = g.getActions();
        for (int i = 0; i < a.length; i++) {
            a[i].addTo(sub, modifiers(useAccelerator));
        }
        return sub;
    }

    /** Adds Help, Quick Help and About. */
    public void addHelpMenu(Container menu, boolean useAccelerator, Object l) {
        int m = modifiers(useAccelerator);
        CommonActions.action("help", "&Help...", null, new Runnable() {
            public void run() {
                showHelp(getHelpPropertyName(), defaultHelpURL);
            }
        }).addTo(menu, m, l);
        CommonActions.action("quickHelp", "&Quick Help...", null, new Runnable() {
            public void run() {
                showHelp(getQuickHelpPropertyName(), defaultQuickHelpURL);
            }
        }).addTo(menu, m, l);
        CommonActions.action("about", "&About...", null, new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(MolPanel.this, getAppletInfo(),
                        "About " + getProgName(), JOptionPane.INFORMATION_MESSAGE);
            }
        }).addTo(menu, m, l);
    }

    /** The Clean 2D and Clean 3D submenus. */
    public void addEditCleanMenu(Container menu, boolean useAccelerator) {
        int m = modifiers(useAccelerator);
        JMenu c2 = SwingUtil.createMenu("Clean &2D", !useAccelerator);
        cleanAction("clean2d-default").addTo(c2, m);
        CommonActions.action("cleanWedge", "Clean &Wedge Bonds", null, new Runnable() {
            public void run() {
                doClean2dWedgeBonds();
            }
        }).addTo(c2, m);
        menu.add(c2);
        JMenu c3 = SwingUtil.createMenu("Clean &3D", !useAccelerator);
        cleanAction("clean3d-default").addTo(c3, m);
        CommonActions.action("selectConformer", "Select &Conformer...", null, new Runnable() {
            public void run() {
                doClean3dSelConf();
            }
        }).addTo(c3, m);
        menu.add(c3);
    }

    /** A clean item, performed through this panel's actionPerformed. */
    private MAction cleanAction(String command) {
        MAction a = new MAction(command, "&Clean");
        a.addActionListener(this);
        return a;
    }

    /** The Add submenu: explicit hydrogens. */
    public void addEditAddMenu(Container menu, boolean useAccelerator, Object l) {
        JMenu sub = SwingUtil.createMenu("A&dd", !useAccelerator);
        CommonActions.action("addH", "Explicit &Hydrogens", null, new Runnable() {
            public void run() {
                doHydrogenize(true);
            }
        }).addTo(sub, modifiers(useAccelerator), l);
        menu.add(sub);
    }

    /** The Remove submenu: explicit hydrogens. */
    public void addEditRemoveMenu(Container menu, boolean useAccelerator, Object l) {
        JMenu sub = SwingUtil.createMenu("Re&move", !useAccelerator);
        CommonActions.action("removeH", "Explicit &Hydrogens", null, new Runnable() {
            public void run() {
                doHydrogenize(false);
            }
        }).addTo(sub, modifiers(useAccelerator), l);
        menu.add(sub);
    }

    /** The Bonds submenu: aromatize, dearomatize, regenerate. */
    public void addEditBondsMenu(Container menu, boolean useAccelerator) {
        int m = modifiers(useAccelerator);
        JMenu sub = SwingUtil.createMenu("&Bonds", !useAccelerator);
        CommonActions.action("aromatize", "&Aromatize", null, new Runnable() {
            public void run() {
                doAromatize(true);
            }
        }).addTo(sub, m);
        CommonActions.action("dearomatize", "&Dearomatize", null, new Runnable() {
            public void run() {
                doAromatize(false);
            }
        }).addTo(sub, m);
        CommonActions.action("regenBonds", "&Regenerate Bonds", null, new Runnable() {
            public void run() {
                doRegenBonds();
            }
        }).addTo(sub, m);
        menu.add(sub);
    }

    /** The Groups submenu: expand and contract the S-groups. */
    public void addEditSgroupMenu(Container menu, boolean useAccelerator, Object l) {
        int m = modifiers(useAccelerator);
        JMenu sub = SwingUtil.createMenu("&Groups", !useAccelerator);
        CommonActions.action("expandSgroups", "&Expand", null, new Runnable() {
            public void run() {
                doExpandSgroup(null);
            }
        }).addTo(sub, m, l);
        CommonActions.action("contractSgroups", "&Contract", null, new Runnable() {
            public void run() {
                doContractSgroup(null);
            }
        }).addTo(sub, m, l);
        menu.add(sub);
    }

    public Container getMarvinMenuBar(JRootPane rootPane) {
        // No root pane gives no menu bar.
        return rootPane != null ? rootPane.getJMenuBar() : null;
    }

    public void updateMarvinMenuBar(JRootPane rootPane, JMenuBar menuBar) {
        rootPane.setJMenuBar(menuBar);
        menuBar.revalidate();
        menuBar.repaint();
    }

    // ---- help ----

    /**
     * Shows the help set in a JavaHelp viewer, at the page the help property
     * (a parameter) or the default URL names, else at its home page.
     */
    private void showHelp(String property, URL defaultURL) {
        try {
            ClassLoader cl = MolPanel.class.getClassLoader();
            HelpSet hs = new HelpSet(cl, HelpSet.findHelpSet(cl, getHelpSetLocation()));
            JHelp help = new JHelp(hs);
            String p = getParameter(property);
            // The parameter, when set, wins over the default URL; a malformed one is reported like
            // any other failure.
            URL url = p != null ? new URL(p) : defaultURL;
            if (url != null) {
                help.setCurrentURL(url);
            }
            Window w = SwingUtilities.getWindowAncestor(this);
            JDialog d = new JDialog(w, hs.getTitle());
            // Each call makes a new viewer; closing it disposes it.
            d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            d.getContentPane().add(help);
            d.setSize(600, 500);
            d.setLocationRelativeTo(w);
            d.setVisible(true);
        } catch (Exception e) {
            getErrorDisplay().error("Cannot show the help", e);
        }
    }
}
