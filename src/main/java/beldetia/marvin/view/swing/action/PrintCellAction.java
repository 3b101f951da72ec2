/*
 * Action that forwards each firing to the view panel's doPrintCell, with its label read from the
 * "printCell" bundle key.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintCellAction extends MAction {

  private ViewPanel viewPanel;

  public PrintCellAction(ResourceBundle resource, ViewPanel viewPanel) {
    // A missing key throws MissingResourceException when the action is constructed.
    super("printCell", resource.getString("printCell"));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    viewPanel.doPrintCell();
  }
}
