package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Drag and drop of molecules for a component. What is dragged out and what a
 * drop does is up to a module loaded by name: its
 * <code>getSomething(mouseEvent)</code> gives the Transferable to drag (or
 * null), its <code>modfunc(transferable)</code> takes a drop and returns
 * Boolean.TRUE when it used it. A drag starts when the pointer is dragged
 * out of the component, so that dragging inside it still moves the view.
 */
public class DnD {

    private MarvinModule module;
    private int sourceActions;
    private int debug;
    private Transferable dragged;

    /**
     * @param dndModuleName  the module's name relative to beldetia.marvin
     * @param component      the component dragged from and dropped on
     * @param molPanel       the panel, which reports a module that cannot be loaded
     * @param callbackTarget what the module asks about the component
     * @param sourceActions  the DnDConstants actions a drag allows
     * @param dropAction     the drop action, "ACTION_COPY"
     * @param debug          the debug level
     */
    public DnD(String dndModuleName, final JComponent component, MolPanel molPanel,
               CallbackIface callbackTarget, int sourceActions, String dropAction,
               int debug) {
        this.sourceActions = sourceActions;
        this.debug = debug;
        module = (MarvinModule) MarvinModule.load(dndModuleName, molPanel);
        if (module == null) {
            return;
        }
        module.modfunc(new Object[] { component, molPanel, callbackTarget });
        component.setTransferHandler(new Handler());
        component.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)
                    && !component.contains(e.getPoint())) {
                    startDrag(component, e);
                }
            }
        });
    }

    /** Sets the debug level: above 0 the drags and drops are logged. */
    public void setDebug(int debug) {
        this.debug = debug;
    }

    private void startDrag(JComponent component, MouseEvent e) {
        dragged = (Transferable) module.getSomething(e);
        if (dragged != null) {
            if (debug > 0) {
                System.err.println("DnD: drag from " + component.getName());
            }
            component.getTransferHandler().exportAsDrag(component, e,
                    DnDConstants.ACTION_COPY);
        }
    }

    /** Hands the dragged data out and the dropped data to the module. */
    private class Handler extends TransferHandler {
        public int getSourceActions(JComponent c) {
            return sourceActions;
        }

        protected Transferable createTransferable(JComponent c) {
            return dragged;
        }

        protected void exportDone(JComponent c, Transferable t, int action) {
            dragged = null;
        }

        public boolean canImport(TransferSupport s) {
            if (!s.isDataFlavorSupported(DataFlavor.stringFlavor)
                && !s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return false;
            }
            if (s.isDrop() && (s.getSourceDropActions() & DnDConstants.ACTION_COPY) != 0) {
                s.setDropAction(DnDConstants.ACTION_COPY);
            }
            return true;
        }

        public boolean importData(TransferSupport s) {
            boolean ok = Boolean.TRUE.equals(module.modfunc(s.getTransferable()));
            if (debug > 0) {
                System.err.println("DnD: drop " + (ok ? "loaded" : "refused"));
            }
            return ok;
        }
    }
}
