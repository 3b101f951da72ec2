/*
 * Action that forwards each firing to the view panel's doPrintVisible, labelled from the
 * "printVisible" bundle entry.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintVisibleAction extends MAction {

  private ViewPanel viewPanel;

  public PrintVisibleAction(ResourceBundle resource, ViewPanel viewPanel) {
    super("printVisible", resource.getString("printVisible"));
    this.viewPanel = viewPanel;
  }

  /**
   * viewPanel must be non-null when this runs, as nothing checks it.
   */
  protected void doAction(ActionEvent e) {
    viewPanel.doPrintVisible();
  }

}
