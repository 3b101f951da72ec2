/*
 * Builds a panel's clipboard, source and preferences actions, each an MAction whose doAction runs
 * a Runnable that calls one MolPanel method. It also creates the display option and page action
 * sets for the same panel. All actions are made once in the constructor, and the getters return
 * those same objects.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.swing.MAction;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The actions every panel has: the clipboard, the source, the preferences,
 * the display options and the pages.
 */
public class CommonActions {

    private MAction copy;
    private MAction copyAs;
    private MAction copySMILES;
    private MAction paste;
    private MAction source;
    private MAction preferences;
    private DispOptsActions dispOptsActions;
    private PagesActions pagesActions;

    /**
     * modeMap is handed to DispOptsActions, where it orders the navigation mode items; only copy
     * and paste get key shortcuts.
     */
    CommonActions(final MolPanel panel, int[] modeMap) {
        copy = action("copy", "&Copy", key(KeyEvent.VK_C), new Runnable() {
            public void run() {
                panel.doCopy();
            }
        });
        copyAs = action("copyAs", "Copy &As...", null, new Runnable() {
            public void run() {
                panel.doCopyAs();
            }
        });
        copySMILES = action("copySMILES", "Copy as &SMILES", null, new Runnable() {
            public void run() {
                panel.doCopySMILES();
            }
        });
        paste = action("paste", "&Paste", key(KeyEvent.VK_V), new Runnable() {
            public void run() {
                panel.doPaste();
            }
        });
        source = action("source", "S&ource...", null, new Runnable() {
            public void run() {
                panel.doSource();
            }
        });
        preferences = action("preferences", "Pre&ferences...", null, new Runnable() {
            public void run() {
                panel.showPreferences();
            }
        });
        dispOptsActions = new DispOptsActions(panel, modeMap);
        pagesActions = new PagesActions(panel);
    }

    public MAction getCopyAction() {
        return copy;
    }

    public MAction getCopyAsAction() {
        return copyAs;
    }

    public MAction getCopySMILES() {
        return copySMILES;
    }

    public MAction getPasteAction() {
        return paste;
    }

    /** Edit > Source: the molecule as molfile text, editable. */
    public MAction getSource() {
        return source;
    }

    /** Edit > Preferences: the user settings. */
    public MAction getPreferences() {
        return preferences;
    }

    public DispOptsActions getDispOptsActions() {
        return dispOptsActions;
    }

    public PagesActions getPagesActions() {
        return pagesActions;
    }

    /** An action that runs the job. */
    static MAction action(String name, String label, KeyStroke key,
                          final Runnable job) {
        // The anonymous subclass forwards doAction to the job, so any Runnable can become a menu
        // action without a class of its own.
        return new MAction(name, label, key) {
            protected void doAction(ActionEvent e) {
                job.run();
            }
        };
    }

    /** The key with the menu shortcut modifier (Ctrl without a screen). */
    static KeyStroke key(int keyCode) {
        // Toolkit's menu shortcut mask needs a display and throws when headless, so Ctrl is used
        // there; on a screen it gives the platform's menu key, such as Ctrl or Command.
        int mask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return KeyStroke.getKeyStroke(keyCode, mask);
    }
}
