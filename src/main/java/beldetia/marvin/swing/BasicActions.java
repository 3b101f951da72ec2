package beldetia.marvin.swing;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;

/**
 * Menus shared by the programs.
 */
public class BasicActions {

    /**
     * Creates an empty "Edit" menu.
     * @param mnemonic whether to set the mnemonic E
     */
    public static JMenu createEditMenu(boolean mnemonic) {
        JMenu menu = new JMenu("Edit");
        if (mnemonic) {
            menu.setMnemonic(KeyEvent.VK_E);
        }
        return menu;
    }

    /**
     * Creates an empty "Recent Files" menu, named "recentfiles" so that
     * it can be found in the file menu.
     */
    public static JMenu createRecentFileListMenu() {
        JMenu menu = new JMenu("Recent Files");
        menu.setName("recentfiles");
        return menu;
    }
}
