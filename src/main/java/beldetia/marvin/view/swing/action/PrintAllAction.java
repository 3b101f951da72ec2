/*
 * Action that calls the view panel's doPrintAll on each firing, labelled from the "printAll"
 * bundle entry.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintAllAction extends MAction {

  private ViewPanel viewPanel;

  public PrintAllAction(ResourceBundle resource, ViewPanel viewPanel) {
    super("printAll", resource.getString("printAll"));
    this.viewPanel = viewPanel;
  }

  /**
   * The event itself is unused; only the panel stored at construction matters.
   */
  protected void doAction(ActionEvent e) {
    viewPanel.doPrintAll();
  }

}
