/*
 * Action that calls the view panel's doQuantSpin on each firing.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class QuantSpinAction extends MAction {

  private ViewPanel viewPanel;

  public QuantSpinAction(ResourceBundle resource, ViewPanel viewPanel) {
    // The label key differs from the action name "quantSpin", so the bundle must hold an
    // "animQuantSpinLabel" entry.
    super("quantSpin", resource.getString("animQuantSpinLabel"));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    viewPanel.doQuantSpin();
  }

}
