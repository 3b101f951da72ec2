package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * An action with a command name, a label that may carry a mnemonic
 * ("&amp;Copy") and its own action listeners.
 */
public class MAction extends AbstractAction {

    /** Listeners notified by the default {@link #doAction}. */
    private Vector listeners = new Vector();

    /**
     * @param name  the action command
     * @param label the label, "&amp;" before the mnemonic character
     */
    public MAction(String name, String label) {
        putValue(ACTION_COMMAND_KEY, name);
        setNameAndMnemonic(label);
    }

    /**
     * @param name        the action command
     * @param label       the label, "&amp;" before the mnemonic character
     * @param accelerator the accelerator key
     */
    public MAction(String name, String label, KeyStroke accelerator) {
        this(name, label);
        putValue(ACCELERATOR_KEY, accelerator);
    }

    /**
     * Sets the name and the mnemonic from a label with an "&amp;"
     * before the mnemonic character.
     */
    public void setNameAndMnemonic(String label) {
        int i = label.indexOf('&');
        if (i < 0 || i + 1 >= label.length()) {
            putValue(NAME, label);
            putValue(MNEMONIC_KEY, null);
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, null);
        } else {
            putValue(NAME, label.substring(0, i) + label.substring(i + 1));
            putValue(MNEMONIC_KEY,
                     KeyEvent.getExtendedKeyCodeForChar(label.charAt(i + 1)));
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, i);
        }
    }

    public String getActionCommand() {
        return (String) getValue(ACTION_COMMAND_KEY);
    }

    public void setActionCommand(String cmd) {
        putValue(ACTION_COMMAND_KEY, cmd);
    }

    public void addActionListener(ActionListener l) {
        listeners.addElement(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.removeElement(l);
    }

    public void actionPerformed(ActionEvent e) {
        doAction(e);
    }

    /**
     * Performs the action. By default sends an event with this action's
     * command to the listeners.
     */
    protected void doAction(ActionEvent e) {
        ActionEvent ev = new ActionEvent(e.getSource(), e.getID(),
                                         getActionCommand());
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((ActionListener) ls[i]).actionPerformed(ev);
        }
    }

    /**
     * Adds a menu item bound to this action.
     * @param menu      a menu or popup menu
     * @param modifiers nonzero to show the accelerator
     */
    public void addTo(Container menu, int modifiers) {
        addTo(menu, modifiers, null);
    }

    /**
     * Adds a menu item bound to this action.
     * @param menu      a menu or popup menu
     * @param modifiers nonzero to show the accelerator
     * @param l         an action listener added to the item, or null
     */
    public void addTo(Container menu, int modifiers, Object l) {
        JMenuItem item = createMenuItem();
        if (modifiers == 0) {
            item.setAccelerator(null);
        }
        if (l instanceof ActionListener) {
            item.addActionListener((ActionListener) l);
        }
        menu.add(item);
    }

    /** Creates a menu item for this action. */
    JMenuItem createMenuItem() {
        return new JMenuItem(this);
    }
}
