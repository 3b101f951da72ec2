/*
 * Displays one molecule document as a cell of a Swing view panel and turns mouse input into view
 * transformations. When setDocument is given a painter, the document and painter are queued in
 * pendingDocs; only the newest pair is applied, at the start of the next paintGraphics.
 * paintGraphics then picks the scale from window mode, multipage settings or the panel's tab
 * scale. Drags build a CTransform3D from the modifiers and the navigation mode and hand it to the
 * painter. initialTransform keeps the orientation that rewind and saveImage go back to. Multipage
 * documents get fit, centering and page-stepping routines, and the preferred size is cached until
 * scale, size, mode or tab scale change.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Registers itself as its own mouse, motion, action and property listener, and answers
 * string-keyed callbacks from drag-and-drop and animation frames.
 */
public class ViewCanvas extends MolCanvas implements CallbackIface,
    ActionListener, MouseListener, MouseMotionListener, PropertyChangeListener {

    private static final long serialVersionUID = 3979819797881974530L;

    /**
     * Window-mode size limits: getPreferredSize pads molecule bounds up to 200x200 and caps them
     * at 600x600 by lowering reqScale. computeMultipageSize fits the pages into the 200x200
     * default.
     */
    private final static int DEFAULT_WIDTH = 200;
    private final static int DEFAULT_HEIGHT = 200;
    private final static int MAX_WIDTH = 600;
    private final static int MAX_HEIGHT = 600;

    /**
     * Popup action whose "window" command switches this cell to window mode in actionPerformed.
     */
    private MAction windowAction;

    private MDocument document;
    /**
     * Set from setWinmode; it selects the scale rule in paintGraphics and the size rule in
     * getPreferredSize.
     */
    private boolean inWindow = false;
    /**
     * Last popup shown; a later mouse press closes it if it is still visible instead of opening
     * another.
     */
    private transient JPopupMenu popupMenu;
    protected ViewPanel viewPanel;
    private MViewFrame viewFrame;
    private transient DnD dnd;
    /**
     * Key for selection, animation, spin and window scale in the panel; the panel-only constructor
     * stores -2.
     */
    private int cellIndex;
    /**
     * Extra factor applied on top of the fit-to-window scale in window mode; getPreferredSize and
     * computeMultipageSize lower it when the content is too large.
     */
    double reqScale;
    private DPoint3 center = null;
    /**
     * preferredSize caches getPreferredSize and is set to null wherever its inputs change; reqSize
     * holds the value from setReqSize.
     */
    private Dimension preferredSize = null, reqSize = null;
    /**
     * When true, paintGraphics draws an error message in place of the document.
     */
    boolean readError;

    private MolPainter painter;
    private Color molBackground = null;
    /**
     * Queue of {document, painter} pairs from setDocument, guarded by its own monitor because
     * setDocument does not take the canvas lock.
     */
    private Vector pendingDocs = new Vector();
    /**
     * Rotation transform captured at each non-popup mouse press; returned by the getSavedTransform
     * callback.
     */
    private transient CTransform3D savedTransform;
    /**
     * Orientation that rewind and saveImage restore. It is refreshed when a pending document is
     * applied, after each direct drag transform and when the animation moves to frame 0.
     */
    private transient CTransform3D initialTransform = null;
    /**
     * Set when a drag lowers display quality from 1 to 0, so the next paint can restore it.
     */
    private boolean restoreDispQuality = false;


    /**
     * Bare canvas with no panel, painter, document or window action; initTransient does nothing
     * here because viewPanel is null.
     */
    public ViewCanvas() {
	initTransient();
    }

    /**
     * New painter built on the panel's common painter settings, with no document and cell index
     * -2.
     */
    public ViewCanvas(ViewPanel applet) {
        this(applet, null, new MolPainter(applet.painterCommon), -2);
    }

    public ViewCanvas(ViewPanel applet, MDocument doc, MolPainter painter,
		      int cellIndex) {
	// Listeners are attached before initTransient, so mouse input, the panel property listener and
	// DnD are all in place; setWinmode(0) starts in embedded mode.
	windowAction = new MAction("window", ViewPanel.bundle.getString("windowMenuLabel"));
	this.viewPanel = applet;
	this.document = doc;
	this.painter = painter;
	this.cellIndex = cellIndex;
	addMouseListener(this);
	addMouseMotionListener(this);
	initTransient();
	setWinmode(0);
        windowAction.addActionListener(this);
    }

    public boolean isSelected() {
        return viewPanel != null &&
            viewPanel.getSelectedCellIndex() == cellIndex;
    }

    /**
     * Listeners change only on a real enabled/disabled transition, so repeated calls with the same
     * value do not register this canvas twice.
     */
    public void setEnabled(boolean b) {
        boolean enabled = isEnabled();
        super.setEnabled(b);
        if (enabled && !b) {
            removeMouseListener(this);
            removeMouseMotionListener(this);
        } else if (!enabled && b) {
            addMouseListener(this);
            addMouseMotionListener(this);
        }
    }

    public boolean isInWin() {
	return inWindow;
    }

    /**
     * Any nonzero n means window mode; the cached size is dropped because the two modes size the
     * canvas differently.
     */
    public synchronized void setWinmode(int n) {
	inWindow = n != 0;
	preferredSize = null;
    }

    public MAction getWindowAction() {
	return windowAction;
    }

    public MolPainter getPainter() {
	return painter;
    }


    /**
     * Overrides the panel's per-dimension background in paintGraphics; null falls back to the
     * panel's value.
     */
    public void setMolbg(Color col) {
	molBackground = col;
    }

    public MDocument getDocument() {
        return document;
    }


    /** Sets a new document, painter and cell index, with immediate or
	delayed effect. If painter is not null, changes are applied before
	the canvas is painted next time.
     */
    public void setDocument(MDocument doc, MolPainter painter, int cellIndex) {
	// With a painter, the pair is queued and the old document stays on screen until the next
	// paint. Without one, only the document is swapped and the current painter is kept unchanged.
	if (painter != null) {
	    synchronized(pendingDocs) {
		pendingDocs.addElement(new Object[] { doc, painter });
	    }
	} else {
	    document = doc;
	}
        // The cell index changes at once, even when the document change is still queued.
        this.cellIndex = cellIndex;
    }


    /**
     * Swaps the document directly, without the queue or any painter refit.
     */
    void assignDocument(MDocument doc) {
	document = doc;
    }


    /**
     * Paints opaque at component size, at the movie's current frame or at frame 0 without a movie.
     */
    public void paint(Graphics g) {
        MMoleculeMovie movie = document != null ?
            document.getMoleculeMovie() : null;
	paintGraphics(g, getSize(), false, 1, null,
                      movie != null ? movie.getCurrentFrameIndex() : 0);
    }


    /**
     * Paints exactly like paint instead of relying on the inherited update.
     */
    public void update(Graphics g) {
        MMoleculeMovie movie = document != null ?
            document.getMoleculeMovie() : null;
	paintGraphics(g, getSize(), false, 1, null,
                      movie != null ? movie.getCurrentFrameIndex() : 0);
    }


    /** Draws the canvas with client-specified size.
     */
    public synchronized void paintGraphics(Graphics g, Dimension size,
					   boolean transparent,
					   double magnification,
					   Color background, int index) {
	// Only the last queued pair is applied, with the requested frame index, and the whole queue is
	// then cleared. Example: setDocument for A and then B before a repaint installs only B.
	synchronized(pendingDocs) {
	    int count = pendingDocs.size();
	    if (count > 0) {
		Object[] pendingInfo = (Object[])pendingDocs.elementAt(count-1);
		applyPending((MDocument)pendingInfo[0],
			     (MolPainter)pendingInfo[1], index);
		pendingDocs.removeAllElements();
	    }
	}

	MolPainter p = painter;

	// If the size is empty or there is no painter or panel, only the component background is
	// filled.
	if (size.width > 0 && size.height > 0 && p != null && viewPanel != null) {
            int primaryDim = getPrimaryDim();
	    Color molBackground = this.molBackground != null ?
		this.molBackground : viewPanel.getMolbg(primaryDim);

            String rendering = viewPanel.getRendering(primaryDim);

	    p.getCommon().setBackground(molBackground);

            // Transparent paints skip the background fill, so exported images keep the
            // transparency requested by the caller.
            if (!transparent) {
                g.setColor(molBackground);
                g.fillRect(0, 0, size.width, size.height);
	    }

	    // A non-null background puts the common painter settings into transparent mode bound to
	    // this canvas; the mode is cleared again after drawing.
	    if (background != null) {
		p.getCommon().setTransparentMode(background, this);
	    } else {
		p.getCommon().setTransparentMode(null, null);
	    }

	    if (document != null && !readError) {
		double scale;
		// Window mode fits the preferred size into the real size and then multiplies by reqScale.
		// Example: a 400x300 canvas with a 200x200 preferred size gives min(2.0, 1.5) = 1.5; with
		// reqScale 1.0 the result is 1.5, which is also reported to the view handler.
		if (inWindow) {
		    p.setScreen(size);
		    Dimension mw = getPreferredSize();
		    scale = Math.min(size.width/(double)mw.width,
				     size.height/(double)mw.height);
		    scale *= reqScale;
		    viewPanel.getViewHandler().setWinScale(cellIndex, scale);
		} else {
                    // When embedded, multipage keeps the painter's current scale so that fitPage
                    // and drag zoom persist across repaints. Otherwise a positive tab scale wins
                    // over the largest scale that fits the size.
                    if (isMultipageEnabled()) {
                        scale = p.getScale();
                    } else {
                        double tabScale = viewPanel.getTabScale(true);
                        scale =  tabScale > 0 ? tabScale : p.maxScale(size);
                    }
		}

		p.setScreen(size);
		p.setScale(scale);

                // The previous rendering of the common settings is restored in finally, so this
                // cell's per-dimension rendering does not remain set after this paint.
                String oldRendering = p.getCommon().getRendering();
		try {
		    Graphics2D g2d = (Graphics2D)g;
                    p.getCommon().setRendering(rendering);
                    p.paintDocument(g2d, document, null);
                    // Page frames and the header are drawn over the document; the info text is
                    // drawn only when embedded.
                    if (isMultipageEnabled()) {
                        p.paintMultipage(g2d, document);
                        p.paintMultipageHeader(g2d, document);
                        if (!inWindow) {
                            p.paintMultipageInfo(g2d, getSize(),
                                                 ViewPanel.bundle.getString("multipageInfo"));
                        }
                    }
		} catch (SecurityException e) {
		    viewPanel.getErrorDisplay().firewallError(e, null);
                } finally {
                    p.getCommon().setRendering(oldRendering);
		}

	    } else {
		// Messages are drawn black on light and white on dark backgrounds, with the first baseline
		// one ascent down so the text is not clipped.
		int ascent = g.getFontMetrics().getAscent();
		int descent = g.getFontMetrics().getDescent();
		g.setColor(MolPainterCommon.isLight(molBackground) ? Color.black : Color.white);
		if (readError) {
		    g.drawString(document == null ?
				 "cannot read molecule; invalid format" :
				 "cannot read applet parameters", 0, ascent);
		    g.drawString("see Java Console", 0, 2*ascent+descent);
		} else {
		    g.drawString("no molecule found", 0, ascent);
		}
	    }
            // Selection corners are drawn only on a selected, opaque paint when the panel allows
            // selection and either holds a number of molecules other than one or runs as an
            // applet.
            if (viewPanel.isSelectable() && isSelected() && !transparent &&
                 (viewPanel.getMolCount() != 1 || Environment.APPLET)) {
                g.setColor(MolPainterCommon.isLight(molBackground) ? Color.blue : Color.orange);
                // The loop mirrors a single corner shape: i=1 flips x to top-right, i=2 flips y to
                // bottom-right, and i=3 flips x back to bottom-left. Each stroke is one tenth of
                // the size long; with width 200, x runs from 1 to 21 and, after mirroring, from
                // 198 to 178.
                int x = 1;
                int y = 1;
                int x2 = 1 + size.width/10;
                int y2 = 1 + size.height/10;
                for (int i = 0; i < 4; i++) {
                    if ((i & 1) == 1) {
                        x = size.width - 1 - x;
                        x2 = size.width - 1 - x2;
                    }
                    if (i == 2) {
                        y = size.height - 1 - y;
                        y2 = size.height - 1 - y2;
                    }
                    g.drawLine(x, y, x2, y);
                    g.drawLine(x, y, x, y2);
                }
            }
            p.getCommon().setTransparentMode(null, null);
            // Puts display quality back to 1 after mouseDragged lowered it to 0.
            if (restoreDispQuality) {
                p.getCommon().setDispQuality(1);
                restoreDispQuality = false;
            }

            // A disabled canvas is veiled in its background color at alpha 180 of 255, which dims
            // the content.
            if (!isEnabled()) {
                g.setColor(new Color(molBackground.getRed(), molBackground.getGreen(), molBackground.getBlue(), 180));
                g.fillRect(0, 0, size.width, size.height);
            }

	} else {
	    g.setColor(getBackground());
	    g.fillRect(0, 0, size.width, size.height);
	}
    }


    /**
     * Installs the queued pair and fits the painter to the document's bounds, the screen size and
     * the largest fitting scale. A null document is stored as null, but a blank molecule document
     * stands in for the painter setup and the frame index so those calls get a document. The
     * fitted orientation becomes initialTransform, and the pages are fitted when multipage is on.
     */
    private void applyPending(MDocument doc, MolPainter pnt, int index) {
	Dimension size = getSize();
	document = doc;
	if (doc == null) {
	    doc = new MDocument(new Molecule());
	}
	MMoleculeMovie movie = doc.getMoleculeMovie();
	if (movie != null) {
	    movie.setCurrentFrameIndex(index);
	}
	painter = pnt;
	pnt.setBoundsFor(doc);
	pnt.setScreen(size);
	pnt.setScale(pnt.maxScale(size));
	// The existing initialTransform object is reused as the destination of getRTransform.
	if (initialTransform == null) {
            initialTransform = new CTransform3D();
	}
        painter.getRTransform(initialTransform);
        if (doc.getPageSettings().isMultiPageEnabled()) {
            fitPage();
        }
    }

    /**
     * Dimension of the primary molecule, or 0 without a document; used to choose the panel's
     * background and rendering.
     */
    int getPrimaryDim() {
        if (document != null) {
            return document.getPrimaryMolecule().getDim();
        }
        return 0;
    }


    /**
     * Focus moves here only when an applet is present; a NullPointerException from the status call
     * is ignored.
     */
    public void mouseEntered(MouseEvent e) {
        if (!isEnabled()) return;
	if (viewPanel.getApplet() != null) {
	    ViewPanel.changeFocus(this);
	}
	try {
	    viewPanel.showStatus("Right click for menu");
	} catch (NullPointerException ex) { }
    }

    public void mouseExited(MouseEvent e) {
        if (!isEnabled()) return;
	try {
	    viewPanel.showStatus("");
	} catch (NullPointerException ex) { }
    }

    /**
     * Only plain left clicks count: any modifier bit other than button 1 ends the handler. A
     * double click goes to the panel. A single click toggles selection, so clicking the already
     * selected cell selects -1, and the read and the write happen under the panel's lock.
     */
    public void mouseClicked(MouseEvent e) {
        if (!isEnabled()) return;

	ViewPanel.changeFocus(this);

	int mod = e.getModifiers();
	int nClick = e.getClickCount();

	if ((mod & ~InputEvent.BUTTON1_MASK) == 0) {
	    if (nClick == 2) {
		viewPanel.doubleClick(cellIndex);
	    } else if (nClick == 1) {
		synchronized (viewPanel.getMolPanelLock()) {
		    int newSelection = cellIndex;
		    if (viewPanel.getSelectedCellIndex() == newSelection)
			newSelection = -1;
		    viewPanel.setSelectedCellIndex(newSelection);
		}
	    }
	}
    }


    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) return;
	viewPanel.resetKeyPress();
	// The popup trigger is checked on release as well as on press, because platforms report it on
	// different events.
	if (e.isPopupTrigger() && viewPanel.arePopupMenusEnabled()) {
	    viewPanel.setSelectedCellIndex(cellIndex);
            showPopupMenu(e);
	}
	// A cell that is not animated is repainted after each release, which also restores display
	// quality after a drag.
	if (!viewPanel.isAnimated(cellIndex)) {
	    repaint();
	}
    }


    /**
     * A press closes a visible popup instead of opening a new one. Non-popup presses save the
     * current rotation as savedTransform.
     */
    public synchronized void mousePressed(MouseEvent e) {
        if (!isEnabled()) return;
	viewPanel.resetKeyPress();
	viewPanel.updateCleanDim(this);

	initDrag(e);
        boolean isPopup = e.isPopupTrigger() && viewPanel.arePopupMenusEnabled();

	if (isPopupVisible()) {
	    popupMenu.setVisible(false);
	    popupMenu = null;
	} else if (isPopup) {
	    viewPanel.setSelectedCellIndex(cellIndex);
            showPopupMenu(e);
	}

	if (!isPopup) {
	    savedTransform = painter.getRTransform();
	}
    }


    private boolean isPopupVisible() {
	return popupMenu != null && popupMenu.isVisible();
    }


    /**
     * Builds a fresh popup on each call: transform, animation and view menus, then edit, then
     * save-as only for documents without a movie, then print. Window and page items appear only
     * when embedded, and help comes last. The animation items are synced with this cell before
     * showing, and the popup is kept so the next press can close it.
     */
    private void showPopupMenu(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        JMenu toMenu;
        popup.add(toMenu = viewPanel.createTransformMenu(true));
        viewPanel.addTransformViewMenuItems(toMenu, true, null);
        viewPanel.addAnimationMenu(popup, true, cellIndex, null);
        popup.addSeparator();

        viewPanel.addViewSubmenus(popup, true);

        popup.addSeparator();
        popup.add(toMenu = BasicActions.createEditMenu(false));
        viewPanel.makeEditMenu(toMenu, true, null);

        if (document != null && document.getMoleculeMovie()==null) {
            viewPanel.makeSaveAsMenu(popup, true, null);
        }
        viewPanel.addPrintMenu(popup, true,null);
        if (!inWindow) {
            popup.addSeparator();
            windowAction.addTo(popup, 44);
            // The window item is enabled only when the panel allows detaching.
            windowAction.setEnabled(viewPanel.isDetachable());
            if (isMultipageEnabled()) {
                viewPanel.addPagesMenu(popup, true);
            }
            popup.addSeparator();
        }

        viewPanel.addHelpMenu(popup, true, null);
        MolPanel.setPopupHeavyWeight(popup);

	viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex),
				   viewPanel.getAnimLength(cellIndex));

        popup.show(e.getComponent(), e.getX(), e.getY());
	popupMenu = popup;
    }

    /**
     * Scale and translation helpers both wrap an identity-based CTransform3D and pass it through
     * transform, so they run under the canvas lock.
     */
    private void scaleTransform(double scale) {
	CTransform3D scaleT = new CTransform3D();
	scaleT.setIdentity();
	scaleT.setScale(scale);
	transform(scaleT);
    }

    /**
     * Translation is in model units; z stays 0.
     */
    private void translateTransform(double x, double y) {
	CTransform3D transT = new CTransform3D();
	transT.setIdentity();
	transT.setTranslation(x, y, 0);
	transform(transT);
    }

    /** Calculates a transformation to centralize the current page of the document.
     */
    public void centralize(PageSettings pageSettings) {
        Dimension activeArea = getSize();
        DPoint3 screenPageCenter = painter.getSelectedMultipageCell(pageSettings);
        Dimension screenPageSize = painter.getMultipageCellBounds(pageSettings);
        double scale = painter.getScale()/1.54;
        double xTrans = ((activeArea.width - screenPageSize.width)/2 -
                         screenPageCenter.x)/scale;
        double yTrans = (screenPageCenter.y -
                         (activeArea.height - screenPageSize.height)/2)/scale;
        translateTransform(xTrans, yTrans);
    }

    /** Calculates a transformation to fit the width of all pages.
     */
    public void fitPageWidth() {
        if (!isMultipageEnabled()) return;

        PageSettings pageSettings = document.getPageSettings();

        DPoint3 screenPageCenter = painter.getSelectedMultipageCell(pageSettings);

        double scale = painter.getWidthFitScale(getSize(), document);
        scaleTransform(scale);

        DPoint3 newCenter = painter.getSelectedMultipageCell(pageSettings);

        scale = painter.getScale()/1.54;
        double xTrans = (2.0 - newCenter.x)/scale;
        double yTrans = (newCenter.y - screenPageCenter.y)/scale;
        translateTransform(xTrans, yTrans);
    }

    /** Calculates a transformation to fit the height of all pages.
     */
    public void fitPageHeight() {
        if (!isMultipageEnabled()) return;

        Dimension activeArea = getSize();
        if (!inWindow) {
            int font = (int)(activeArea.height -
                             painter.getCommon().getBaseFont().getSize()*1.5);
            activeArea.height = font;
        }

        PageSettings pageSettings = document.getPageSettings();

        DPoint3 screenPageCenter = painter.getSelectedMultipageCell(pageSettings);

        double scale = painter.getHeightFitScale(activeArea, document);
        scaleTransform(scale);

        DPoint3 newCenter = painter.getSelectedMultipageCell(pageSettings);

        scale = painter.getScale()/1.54;
        double xTrans = (screenPageCenter.x - newCenter.x)/scale;
        double yTrans = (newCenter.y - 2.0)/scale;
        translateTransform(xTrans, yTrans);
    }

    /** Calculates a transformation to fit the screen with all pages.
     */
    public void fitPage() {
        if (!isMultipageEnabled()) return;

        Dimension activeArea = getSize();
        if (!inWindow) {
            int font = (int)(activeArea.height -
                             painter.getCommon().getBaseFont().getSize()*1.5);
            activeArea.height = font;
        }

        PageSettings pageSettings = document.getPageSettings();

        double heightScale = painter.getHeightFitScale(activeArea, document);
        double widthScale = painter.getWidthFitScale(activeArea, document);
        double fitScale = Math.min(heightScale, widthScale);
        scaleTransform(fitScale);

        DPoint3 newCenter = painter.getSelectedMultipageCell(pageSettings);

        double scale = painter.getScale()/1.54;

        double xTrans = 0;
        double yTrans = 0;
        Dimension rect = painter.getMultipageCellBounds(pageSettings);
        if (fitScale == heightScale) {
            xTrans = ((activeArea.width - rect.width)/2 - newCenter.x)/scale;
            yTrans = (newCenter.y - 2.0)/scale;
        } else {
            xTrans = (2.0 - newCenter.x)/scale;
            yTrans = (newCenter.y - (activeArea.height - rect.height)/2)/scale;
        }
        translateTransform(xTrans, yTrans);
    }

    
    public void mouseMoved(MouseEvent e) {
        if (!isEnabled()) return;

	try {
	    viewPanel.resetKeyPress();
	} catch (NullPointerException ee) { }
    }


    public void mouseDragged(MouseEvent e) {
        if (!isEnabled()) return;

        // Drags are ignored entirely unless the panel allows them.
        if (!viewPanel.isDraggable()) {
            return;
        }
	viewPanel.resetKeyPress();
	boolean animated = viewPanel.isAnimated(cellIndex);
	int mod = e.getModifiers();
	double[] toSpin = null;
	// The transform is built and applied under the canvas lock, which paintGraphics also holds, so
	// a paint does not run in the middle of a drag step.
	synchronized(this) {
	    if (document != null && !document.isEmpty() && !isPopupVisible()) {
                // Quality is lowered only from 1; the flag makes the next paint restore it.
                if (painter.getCommon().getDispQuality()==1) {
                    restoreDispQuality = true;
                    painter.getCommon().setDispQuality(0);
                }
		Dimension size = getSize();
		// Pixel deltas divided by scale / 1.54 become model units; the y delta is reversed from
		// screen order.
		double scale = painter.getScale()/1.54;
                CTransform3D myT = new CTransform3D();
		int navMode = getNavMode();
		DPoint3 dp = calcTransformCenter(navMode);
		int x = e.getX();
		int y = e.getY();

		myT.setIdentity();
		// Ctrl or navigation mode 0 pans. Shift or mode 32 calls zoomRotate with true. Modes 8, 16
		// and 24 choose zoomRotate(false), Z rotation or 3D rotation, all about the transform
		// center. Any other mode leaves the identity.
		if ((mod&InputEvent.CTRL_MASK)!=0 || navMode == 0) {
                    myT.setTranslation((x-draggedPointerX)/scale, (draggedPointerY-y)/scale, 0);
		} else if ((mod&InputEvent.SHIFT_MASK)!=0 ||
			   navMode == 32) {
		    zoomRotate(e, myT, true);
		    myT.setRotationCenter(dp);
		} else {
		    switch (navMode) {
			case 8:
			    zoomRotate(e, myT, false);
			    myT.setRotationCenter(dp);
			    break;

			case 16:
			    rotZ(e, myT);
			    myT.setRotationCenter(dp);
			    break;

			case 24:
			    rot3D(e, myT);
			    myT.setRotationCenter(dp);
			    // On an animated cell with drag-to-spin, a 3D drag becomes spin values instead of
			    // a transform: 500 * dragPhi / dt and the two axis components. dt is at least 1 so
			    // it is never zero.
			    if (animated && viewPanel.getDragToSpin()) {
				long dt = Math.max(getDragTime(e), 1);
				toSpin = new double[] {
				    500*dragPhi/dt, dragPhiX, dragPhiY, 0 };
			    }
			    break;
		    }
		}

		// Only a directly applied transform updates initialTransform, so rewind returns to the
		// last dragged orientation.
		if (toSpin == null) {
		    transform(myT);
                    if (initialTransform == null) {
                        initialTransform = new CTransform3D();
                    }
                    painter.getRTransform(initialTransform);
		}
	    }
	}
	// The spin is handed to the panel after the canvas lock is released.
	if (toSpin != null) {
	    viewPanel.setSpin(cellIndex, toSpin);
	}

        if (document!=null) {
            if (document.getPageSettings().isMultiPageEnabled() ) {
                painter.updateMultipage(document.getPageSettings(),
                                        getSize());
                if (viewFrame != null) {
                    viewFrame.updateStatusBarSettings();
                }
            }
        }
	repaint();

	// Stored last, so the next drag event measures its delta from this position.
	draggedPointerX = e.getX();
	draggedPointerY = e.getY();
    }


    /**
     * Asks the panel for this cell's transformed center in a new point.
     */
    public DPoint3 calcTransformCenter() {
	DPoint3 org = new DPoint3();
	viewPanel.calcTransformedCenter(cellIndex, org);
	return org;
    }


    protected DPoint3 getCenter() {
	return center;
    }


    public void setCenter(DPoint3 c) {
        center = c;
    }


    /**
     * Copies center into dest and applies the painter's rotation; with no center set, dest is left
     * unchanged.
     */
    public synchronized void calcTransformedCenter(DPoint3 dest) {
	DPoint3 c = center;
	if (c != null) {
	    dest.x = c.x;
	    dest.y = c.y;
	    dest.z = c.z;
	    painter.getRTransform().transform(dest);
	}
    }


    /**
     * Every view change made here goes to the painter under the canvas lock.
     */
    public synchronized void transform(CTransform3D t) {
	painter.transform(t, false);
    }


    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
        String cmd = e.getActionCommand();
        if (cmd != null) {
	    // The hourglass is ended in finally even when switching to window mode throws.
	    if (cmd.equals("window")) {
		viewPanel.beginHourglass();
		try {
		    viewPanel.setWinmode(1, cellIndex);
		} finally {
		    viewPanel.endHourglass();
		}
	    }
        }
    }


    /**
     * Dropping the cached size makes getPreferredSize recompute it with the new scale.
     */
    public synchronized void setReqScale(double s) {
	reqScale = s;
	preferredSize = null;
    }


    /** Returns requested size as given to setReqSize().
     */
    public Dimension getReqSize() {
	return reqSize;
    }


    /**
     * Unless the panel scales tabs automatically, the painter is refitted at once to the new size:
     * bounds, screen and the largest fitting scale.
     */
    public synchronized void setReqSize(Dimension d) {
	boolean tabScaleEnabled = viewPanel != null &&
	    viewPanel.getAutoTabScale();
	reqSize = d;
	if (painter != null && !tabScaleEnabled) {
	    painter.setBoundsFor(document);
	    painter.setScreen(d);
	    painter.setScale(painter.maxScale(d));
	}
	preferredSize = null;
    }

    /**
     * Fits the page grid into the 200x200 default minus 2 pixels on each side: scale = min(196 /
     * width, 196 / height). Example: 392x196 bounds give 0.5, so reqScale becomes half the painter
     * scale. Returns 200x200 on every call and runs fitPage as a side effect.
     */
    private Dimension computeMultipageSize(MDocument doc) {
        Dimension mw = new Dimension();
        // adjust scale to fit with default size
        Dimension rect = painter.getMultipageCellBounds(doc.getPageSettings());
        double ws = DEFAULT_WIDTH-2*2.0;
        double hs = DEFAULT_HEIGHT-2*2.0;
        double scale = Math.min(ws/rect.width,hs/rect.height);
        reqScale = painter.getScale() * scale;
        rect.width *= reqScale;
        rect.height *= reqScale;
        mw.width = DEFAULT_WIDTH;
        mw.height = DEFAULT_HEIGHT;
        fitPage();
        return mw;
    }

    public Dimension getPreferredSize() {
	Dimension size;
	double tabScale = viewPanel != null ? viewPanel.getTabScale(true) : -1;
	boolean tabScaleEnabled = viewPanel != null &&
	    viewPanel.getAutoTabScale();
        boolean oneCell = viewPanel != null &&
            viewPanel.getCellCount()==1;
	// Window mode, or a lone cell with a positive tab scale and auto tab scale off, derives and
	// caches the size from the molecule bounds at that scale. Every other case returns the size
	// from setReqSize.
	if (inWindow || (tabScale > 0 && !tabScaleEnabled && oneCell)) {
	    double scale = inWindow ? reqScale : tabScale;

	    if ((size = preferredSize) == null) {
		MDocument cDoc = document;
		if (cDoc == null) {
		    size = reqSize;
		} else {
		    painter.setScale(scale);
		    painter.setBoundsFor(cDoc);
		    Rectangle mb = painter.getBounds();

		    // Only window mode pads small molecules up to the default size.
		    size = new Dimension(inWindow && mb.width < DEFAULT_WIDTH ? DEFAULT_WIDTH : mb.width,
					 inWindow && mb.height < DEFAULT_HEIGHT ? DEFAULT_HEIGHT : mb.height);

		    // Oversized windows are capped at 600x600 and reqScale is cut by the tighter ratio.
		    // Example: bounds of 1200x900 give min(0.5, 0.667) = 0.5.
		    if (inWindow && (mb.width > MAX_WIDTH || mb.height > MAX_HEIGHT)) {
			double s = Math.min(MAX_WIDTH/(double)mb.width,
					    MAX_HEIGHT/(double)mb.height);
			reqScale = painter.getScale() * s;
			size.width = MAX_WIDTH;
			size.height = MAX_HEIGHT;
		    }
		}
                // Multipage documents replace the computed size with the fitted default size.
                if (cDoc != null && cDoc.getPageSettings().isMultiPageEnabled()) {
                    size = computeMultipageSize(cDoc);
                }
		preferredSize = size;
	    }

	} else {
	    // Outside window mode, setReqSize must be called before this method.
	    if (reqSize == null) {
		throw new RuntimeException("ViewCanvas.getPreferredSize() " +
                                           "returns null because setReqSize had not been called");
	    }
            if (document == null) {
                size = reqSize;
            } else if (document.getPageSettings().isMultiPageEnabled()) {
                size = computeMultipageSize(document);
                preferredSize = size;
                reqSize = size;
            } else {
                size = reqSize;
            }
	}
	return size;
    }


    /**
     * The minimum size equals the preferred size, so layouts do not shrink the canvas below it.
     */
    public Dimension getMinimumSize() {
	return getPreferredSize();
    }


    /**
     * Asks the panel to clean this cell in n dimensions and repaints. Security errors go to the
     * firewall message; any other Throwable is reported under the module name Clean plus n plus D.
     */
    void cleanModule(int n) {
	try {
	    viewPanel.cleanCell(cellIndex, n, true);
	    repaint();
	} catch (SecurityException e) {
	    viewPanel.getErrorDisplay().firewallError(e, null);
	} catch (Throwable e) {
	    viewPanel.getErrorDisplay().error("Error in module Clean" + n + "D", e);
	}

    }


    public int getCellIndex() {
        return cellIndex;
    }


    /**
     * Reads document into a local so that a single reference is both checked and used; without a
     * document or movie the length is 1.
     */
    public int getAnimLength() {
        MDocument doc = document;
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
        return movie != null ? movie.getMoleculeCount() : 1;
    }


    /**
     * A document must be set. Returns to frame 0 and restores the stored orientation if one
     * exists.
     */
    public void rewind() {
	synchronized (this) {
            MMoleculeMovie movie = document.getMoleculeMovie();
            if (movie != null) movie.setCurrentFrameIndex(0);
	    if (initialTransform != null) {
		painter.setRTransform(initialTransform);
	    }
	}
	repaint();
    }


    /**
     * A document must be set. Moving to frame 0 records the current orientation as
     * initialTransform.
     */
    public void setAnimIndex(int index) {
	synchronized (this) {
            MMoleculeMovie movie = document.getMoleculeMovie();
            if (movie != null) movie.setCurrentFrameIndex(index);
	    if (index == 0) {
		if (initialTransform == null) {
                    initialTransform = new CTransform3D();
		}
		painter.getRTransform(initialTransform);
	    }
	}
	repaint();
    }


    public int getAnimIndex() {
        MDocument doc = document;
        if (doc == null) {
            return 0;
        }
        MMoleculeMovie movie = doc.getMoleculeMovie();
        return movie != null ? movie.getCurrentFrameIndex() : 0;
    }


    /**
     * Dispatches on the action string. setTransform replaces the rotation and repaints.
     * canbeDnDdrag answers true only with a document, no visible popup and the display-option bits
     * masked by 0x38 all zero. startrot and stoprot mark the cell animated if needed and forward
     * to this cell's frame if it has one. Unmatched actions and refused drags return null.
     */
    public Object callback(String action, Object data) {
	if (action.equals("setTransform")) {
	    painter.setRTransform((CTransform3D)data);
	    repaint();
	} else if (action.equals("canbeDnDdrag")) {
            int dispoptsValue = (viewPanel.getDispopts() & 0x38) >> 3;
            boolean dispmodeOfMarvinSpaceIsNormal = dispoptsValue == 0;
	    if (document != null && !isPopupVisible() && dispmodeOfMarvinSpaceIsNormal) {
		return new Boolean(true);
	    }
	} else if (action.equals("startrot")) {
	    CallbackIface frame =
		(CallbackIface)viewPanel.getViewHandler().getFrame(cellIndex);
	    viewPanel.setAnimatedIfNeeded(cellIndex);
	    if (frame != null) {
		frame.callback(action, data);
	    }
	} else if (action.equals("stoprot")) {
	    CallbackIface frame =
		(CallbackIface)viewPanel.getViewHandler().getFrame(cellIndex);
	    viewPanel.setAnimatedIfNeeded(cellIndex);
	    if (frame != null) {
		frame.callback(action, data);
	    }
	} else if (action.equals("getSavedTransform")) {
	    return savedTransform;
	} else if (action.equals("getIndex")) {
	    return new Integer(cellIndex);

	} else if (action.equals("debug")) {
	    int debug = viewPanel.getDebug();
	    if (dnd != null) {
		dnd.setDebug(debug);
	    }
	}
	return null;
    }


    /**
     * Frame count: animated cells with a movie export one image per molecule, animated
     * single-molecule cells use the panel's spin animation length, and static cells export one
     * image. A null image array from the tool ends the export.
     */
    void saveImage() {
	try {
	    Dimension size = getSize();
	    int nAnimElems = getAnimLength();
	    boolean animated = viewPanel.isAnimated(cellIndex);
	    int nImages = 1;
	    if (animated) {
		nImages = nAnimElems == 1 ?
		    viewPanel.getSpinAnimLength(cellIndex) : nAnimElems;
	    }

	    SaveImageTool saveImageTool = viewPanel.getSaveImageTool();
	    Object[] images =
		saveImageTool.createInitialImages(size, viewPanel.getMolbg(),
						  painter.getScale(), nImages);
	    if (images == null) {
		return;
	    }

	    double scale = saveImageTool.getMagnification();
	    MarvinModule exportModule = viewPanel.cloneAnimatorForSaving(cellIndex);
	    Color background = saveImageTool.getBackground();

	    // Images are painted from initialTransform under the canvas lock, with the tool's
	    // magnification and background.
	    synchronized (this) {
                if (initialTransform != null) {
                    painter.setRTransform(initialTransform);
                }
		for (int i = 0; i < nImages; i++) {
		    Graphics2D g2d;
		    // The type of the first element decides how every image gets its Graphics2D. Direct
		    // Graphics2D targets drop the animator clone; export targets get graphics bound to the
		    // tool's export module; plain images use their own graphics.
		    if (images[0] instanceof Graphics2D) {
			g2d = (Graphics2D)images[i];
			exportModule = null;
		    } else if (images[0] instanceof ExportGraphics) {
			Object export = saveImageTool.getExportModule();
			g2d = (Graphics2D)((ExportGraphics)images[i]).getGraphics2D((CallbackIface)export);
		    } else {
			g2d = (Graphics2D)((Image)images[i]).getGraphics();
		    }

		    // A single image keeps the current frame. A sequence paints frame i and advances the
		    // animator clone with next before each paint.
		    int animIndex = nImages == 1 ? getAnimIndex() : i;
		    if (exportModule!=null) {
			exportModule.modfunc("next");
		    }
		    paintGraphics(g2d, size, true, scale, background,
				  animIndex);
		}
	    }

	    saveImageTool.exportImage(images);

	} catch (OutOfMemoryError e) {
	    viewPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", e);
	}
    }


    /**
     * Created lazily, once after each initTransient; skipped without a panel or on a runtime whose
     * version starts with 1.1.
     */
    public synchronized DnD getDnD() {
        if (dnd == null && viewPanel != null
            && !System.getProperty("java.version").startsWith("1.1") ) {
            dnd = new DnD("view.swing.ViewDnD", this, viewPanel,
                          viewPanel, 3,
                          "ACTION_COPY",
                          viewPanel.getDebug());
        }
        return dnd;
    }


    public void propertyChange(PropertyChangeEvent e) {
	String s = e.getPropertyName();
	Object newValue = e.getNewValue();
	// A navigation mode change updates the cursor; a tab scale change drops the cached size.
	if (s.equals("navmode")) {
	    setCursor(viewPanel.getCurrentCursor());
	} else if (s.equals("tabScale")) {
	    preferredSize = null;
	}
    }


    /**
     * Clears both stored transforms so that the next applied document, drag or frame 0 records
     * fresh ones.
     */
    public void initCellRendering() {
	initialTransform = null;
	savedTransform = null;
    }


    /**
     * Reattaches the property listener and rebuilds DnD; called by the constructors and again
     * after writeObject.
     */
    public void initTransient() {
	if (viewPanel != null) {
	    viewPanel.addPropertyChangeListener(this);
	}
	dnd = null;
	if (viewPanel != null) {
	    getDnD();
	}
    }


    protected void removeFromListeners() {
	viewPanel.removePropertyChangeListener(this);
        windowAction.removeActionListener(this);
    }

    public void removePopupMenu() {
	popupMenu = null;
    }


    /**
     * Detaches from the panel before default serialization, then calls initTransient so this
     * canvas keeps working afterwards.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws ClassNotFoundException, IOException {
	if (viewPanel != null) {
	    viewPanel.removePropertyChangeListener(this);
	}
	dnd = null;	// DnD cannot be serialized
	out.defaultWriteObject();
	initTransient();
    }

    public void setViewFrame(MViewFrame frame) {
        viewFrame = frame;
    }

    /**
     * Resets the painter and drops the cached size, then refits all pages for multipage or the
     * document bounds otherwise.
     */
    public void resetView() {
        painter.resetMolPainter();
        preferredSize = null;
        if (isMultipageEnabled()) {
            fitPage();
        } else {
            painter.setBoundsFor(document);
        }
        repaint();
    }


    public boolean isMultipageEnabled() {
        if (document==null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Steps back one page, staying at 0 on the first page, and centers the selection.
     */
    public void previousPage() {
        if (!isMultipageEnabled()) return;
        PageSettings pageSettings = document.getPageSettings();
        int newPage = pageSettings.getSelectedPage() - 1;
        if (newPage >= 0) {
            pageSettings.setSelectedPage(newPage);
        } else {
            pageSettings.setSelectedPage(0);
        }
        centralize(pageSettings);
        repaint();
    }

    /**
     * The last page index is columns * rows - 1; for 2 columns by 3 rows it is 5, and stepping
     * past it stays on 5.
     */
    public void nextPage() {
        if (!isMultipageEnabled()) return;
        PageSettings pageSettings = document.getPageSettings();
        int newPage = pageSettings.getSelectedPage() + 1;
        int totalPages = pageSettings.getColumnCount()*pageSettings.getRowCount()-1;
        if (newPage <= totalPages) {
            pageSettings.setSelectedPage(newPage);
        } else {
            pageSettings.setSelectedPage(totalPages);
        }
        centralize(pageSettings);
        repaint();
    }

    /**
     * Jumps to page 0 and centers it.
     */
    public void firstPage() {
        if (!isMultipageEnabled()) return;
        PageSettings pageSettings = document.getPageSettings();
        int newPage = 0;
        pageSettings.setSelectedPage(newPage);
        centralize(pageSettings);
        repaint();
    }

    /**
     * Jumps to the last index, columns * rows - 1, and centers it.
     */
    public void lastPage() {
        if (!isMultipageEnabled()) return;
        PageSettings pageSettings = document.getPageSettings();
        int newPage = pageSettings.getColumnCount()*pageSettings.getRowCount()-1;
        pageSettings.setSelectedPage(newPage);
        centralize(pageSettings);
        repaint();
    }
}
