/*
 * Action that calls the view panel's doSaveSelected on each firing, labelled from the
 * "saveSelected" bundle entry and given no keystroke.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SaveSelectedAction extends MAction {

  private ViewPanel viewPanel;

  public SaveSelectedAction(ResourceBundle resource, ViewPanel viewPanel) {
    super("saveSelected", resource.getString("saveSelected"));
    this.viewPanel = viewPanel;
  }

  /**
   * The ActionEvent is not read; only the stored panel is used.
   */
  protected void doAction(ActionEvent e) {
    viewPanel.doSaveSelected();
  }

}
