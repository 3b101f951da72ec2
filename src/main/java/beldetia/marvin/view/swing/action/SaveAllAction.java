/*
 * Action bound to Shift+S plus the platform's menu-shortcut modifier that calls the view panel's
 * doSaveAll on each firing.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class SaveAllAction extends MAction {

  private ViewPanel viewPanel;

  public SaveAllAction(ResourceBundle resource, ViewPanel viewPanel) {
    // Toolkit.getMenuShortcutKeyMask throws HeadlessException in a headless environment, so
    // CTRL_MASK is used there instead; either way SHIFT_MASK is OR-ed in, e.g. a Ctrl modifier
    // gives Ctrl+Shift+S.
    super("saveAll",
          resource.getString("saveAll"),
          KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                 (GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) | InputEvent.SHIFT_MASK));
    this.viewPanel = viewPanel;
  }

  protected void doAction(ActionEvent e) {
    viewPanel.doSaveAll();
  }

}
