/*
 * Action that, on each firing, calls the view panel's doMsketch, labelled from the "msketch"
 * bundle entry.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class MsketchAction extends MAction {

  private ViewPanel viewPanel;

  public MsketchAction(ResourceBundle resource, ViewPanel viewPanel) {
    super("msketch", resource.getString("msketch"));
    this.viewPanel = viewPanel;
  }

  /**
   * The event is not read, and viewPanel must be non-null here because it is not checked.
   */
  protected void doAction(ActionEvent e) {
    viewPanel.doMsketch();
  }

}
