package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;

/**
 * The items of the recent files menu: each opens its file in the viewer.
 */
public class ViewRecentFileActions {

    private Action[] actions;

    public ViewRecentFileActions(final ViewPanel viewPanel) {
        File[] files = viewPanel.getUserSettings().getViewRecentFileList();
        actions = new Action[files.length];
        for (int i = 0; i < files.length; i++) {
            final File f = files[i];
            MAction a = new MAction("recentFile" + i, "&" + (i + 1) + " " + f.getName()) {
                protected void doAction(ActionEvent e) {
                    viewPanel.saveMolfile(f, null, "open", null, null, true);
                }
            };
            a.putValue(Action.SHORT_DESCRIPTION, f.getPath());
            actions[i] = a;
        }
    }

    /** The actions, the last opened file first. */
    public Action[] getActions() {
        return actions;
    }
}
