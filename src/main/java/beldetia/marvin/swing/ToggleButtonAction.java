package beldetia.marvin.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * An action with an on/off state, shown as a check box menu item.
 */
public class ToggleButtonAction extends MAction {

    /**
     * @param name  the action command
     * @param label the label, "&amp;" before the mnemonic character
     */
    public ToggleButtonAction(String name, String label) {
        super(name, label);
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean b) {
        putValue(SELECTED_KEY, b);
    }

    /**
     * Toggles the state, unless a toggle button already did it, then
     * performs the action.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (!(src instanceof AbstractButton
              && ((AbstractButton) src).getModel()
                 instanceof JToggleButton.ToggleButtonModel)) {
            setSelected(!isSelected());
        }
        super.actionPerformed(e);
    }

    JMenuItem createMenuItem() {
        return new JCheckBoxMenuItem(this);
    }
}
