package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * A group of toggle actions of which at most one is selected:
 * selecting one deselects the others.
 */
public class ToggleButtonActionGroup {

    private ToggleButtonAction[] actions;

    public ToggleButtonActionGroup(ToggleButtonAction[] actions) {
        this.actions = actions;
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                selectionChanged(e);
            }
        };
        for (int i = 0; i < actions.length; i++) {
            actions[i].addPropertyChangeListener(l);
        }
    }

    public ToggleButtonAction[] getActions() {
        return actions;
    }

    /** @return the index of the selected action, or -1 if none */
    public int getSelectedIndex() {
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the action at the index (-1: none). */
    public void setSelectedIndex(int index) {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setSelected(i == index);
        }
    }

    /** Deselects the other actions when one is selected. */
    private void selectionChanged(PropertyChangeEvent e) {
        if (Action.SELECTED_KEY.equals(e.getPropertyName())
            && Boolean.TRUE.equals(e.getNewValue())) {
            for (int i = 0; i < actions.length; i++) {
                if (actions[i] != e.getSource()) {
                    actions[i].setSelected(false);
                }
            }
        }
    }
}
