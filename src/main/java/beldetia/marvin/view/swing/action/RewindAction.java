/*
 * Action that calls the view panel's doRewind on each firing.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RewindAction extends MAction {

  private ViewPanel viewPanel;

  public RewindAction(ResourceBundle resource, ViewPanel viewPanel) {
    // The label is read from "animRewind", not from the action name "rewind".
    super("rewind", resource.getString("animRewind"));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    viewPanel.doRewind();
  }

}
