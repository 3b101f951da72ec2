/*
 * Toggle action that forwards its selected state to the view panel's drag-to-spin setting each
 * time it fires.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class DragToSpinAction extends ToggleButtonAction {

  private ViewPanel viewPanel;


  public DragToSpinAction(ResourceBundle resource, ViewPanel viewPanel) {
    // getString throws MissingResourceException if the bundle lacks a "dragToSpin" entry.
    super("dragToSpin", resource.getString("dragToSpin"));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    viewPanel.doSetDragToSpin(isSelected());
  }

}
