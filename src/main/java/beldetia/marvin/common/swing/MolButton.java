package beldetia.marvin.common.swing;

import javax.swing.JButton;

/**
 * The button of a molecule cell. The panel listens to its mouse events and
 * has the view handler fire its command.
 */
public class MolButton extends JButton {

    public MolButton(String text) {
        super(text);
    }
}
