package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import javax.swing.JOptionPane;

/**
 * The go-to-page dialog: asks for a page number of a multipage document
 * and shows that page in its canvas.
 */
public class IntegerDialog implements CallbackIface {

    private MDocument doc;
    private ViewPanel viewPanel;
    private ViewCanvas canvas;

    /** "setDocument", "setViewPanel", "setViewCanvas", then "show". */
    public Object callback(String name, Object arg) {
        if (name.equals("setDocument")) {
            doc = (MDocument) arg;
        } else if (name.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
        } else if (name.equals("setViewCanvas")) {
            canvas = (ViewCanvas) arg;
        } else if (name.equals("show")) {
            show();
        }
        return null;
    }

    /** Asks until a valid page number is given or the dialog is cancelled. */
    private void show() {
        if (doc == null || !doc.getPageSettings().isMultiPageEnabled()) {
            return;
        }
        String s = String.valueOf(doc.getPageSettings().getSelectedPage() + 1);
        String err = "";
        while (err != null && (s = (String) JOptionPane.showInputDialog(viewPanel,
                "Page number (1-" + pageCount() + "):", "Go to Page",
                JOptionPane.QUESTION_MESSAGE, null, null, s)) != null) {
            err = goToPage(s);
            if (err != null) {
                JOptionPane.showMessageDialog(viewPanel, err, "Go to Page",
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private int pageCount() {
        PageSettings ps = doc.getPageSettings();
        return ps.getRowCount() * ps.getColumnCount();
    }

    /**
     * Selects the page numbered by the text, 1 to the page count, and centres
     * the canvas on it; returns the message refusing any other text, or null.
     */
    public String goToPage(String text) {
        int page;
        try {
            page = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1 || page > pageCount()) {
            return "\"" + text + "\" is not a page number from 1 to " + pageCount() + ".";
        }
        PageSettings ps = doc.getPageSettings();
        ps.setSelectedPage(page - 1);
        canvas.centralize(ps);
        canvas.repaint();
        return null;
    }
}
