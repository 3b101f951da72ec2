/*
 * Action labelled from the "animPlay" bundle entry that calls the view panel's doStartrot with a
 * boolean flag.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class StartrotAction extends MAction {


  private ViewPanel viewPanel;

  public StartrotAction(ResourceBundle resource, ViewPanel viewPanel) {
    super("startrot", resource.getString("animPlay"));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    // The flag is true only when getActionCommand() returns exactly "startrot", the same string
    // passed as the action name.
    viewPanel.doStartrot(getActionCommand().equals("startrot"));
  }

}
