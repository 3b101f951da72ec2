package beldetia.marvin.util;

import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * Menus built from labels or resource bundles.
 */
public class SwingUtil {

    /**
     * Creates a menu labelled with the bundle's text for the key.
     * @param bundle   the resource bundle
     * @param key      the key of the label
     * @param mnemonic whether to set the mnemonic
     * @return the menu
     */
    public static JMenu createMenu(ResourceBundle bundle, String key,
                                   boolean mnemonic) {
        return createMenu(bundle.getString(key), mnemonic);
    }

    /**
     * Creates a menu with the label. An "&amp;" in it marks the mnemonic
     * character; it is not shown.
     * @param label    the label
     * @param mnemonic whether to set the mnemonic
     * @return the menu
     */
    public static JMenu createMenu(String label, boolean mnemonic) {
        int i = label.indexOf('&');
        if (i < 0 || i + 1 >= label.length()) {
            return new JMenu(label);
        }
        JMenu menu = new JMenu(label.substring(0, i) + label.substring(i + 1));
        if (mnemonic) {
            menu.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(label.charAt(i + 1)));
            menu.setDisplayedMnemonicIndex(i);
        }
        return menu;
    }
}
