package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows the errors and warnings of a panel in dialogs, or on the standard
 * error without a screen.
 */
public class ErrorDisplay {

    private Component parent;

    /** @param parent the component the dialogs belong to */
    public ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    /** Shows an error message with its cause (may be null), unless the message already says it. */
    public void error(String message, Throwable t) {
        String text = message;
        String cause = t == null ? null : t.getMessage() != null ? t.getMessage() : t.toString();
        if (cause != null && !message.contains(cause)) {
            text += "\n" + cause;
        }
        show(text, "Error", JOptionPane.ERROR_MESSAGE);
        if (t != null && GraphicsEnvironment.isHeadless()) {
            t.printStackTrace();
        }
    }

    /** Shows a warning; the message may be null, then the title says it. */
    public void warning(String title, String message) {
        String text = message != null ? message : title;
        show(text, title, JOptionPane.WARNING_MESSAGE);
    }

    /** Reports an operation that the security manager did not allow. */
    public void firewallError(SecurityException e, Object what) {
        error("Operation not permitted" + (what != null ? ": " + what : ""), e);
    }

    private void show(String text, String title, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + text);
        } else {
            JOptionPane.showMessageDialog(parent, text, title, type);
        }
    }
}
