package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * The window of a detached cell: a canvas in window mode and a status bar
 * with the page settings of a multipage document.
 */
public class MViewFrame extends JFrame implements CallbackIface {
    private static final long serialVersionUID = 1L;

    /** How often the canvas is repainted while its cell is animated, in ms. */
    private static final int ANIM_REPAINT_DELAY = 50;

    private ViewCanvas canvas;
    private JLabel statusBar = new JLabel(" ");
    private Timer animTimer;

    /**
     * @param canvas    a canvas in window mode showing the cell's document
     * @param title     the window title
     */
    public MViewFrame(ViewCanvas canvas, String title) {
        super(title);
        this.canvas = canvas;
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(canvas, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        canvas.setViewFrame(this);
        animTimer = new Timer(ANIM_REPAINT_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MViewFrame.this.canvas.repaint();
            }
        });
        updateStatusBarSettings();
    }

    public ViewCanvas getCanvas() {
        return canvas;
    }

    /** Shows the page settings of the document: page, page grid and page size. */
    public void updateStatusBarSettings() {
        MDocument doc = canvas.getDocument();
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        if (ps != null && ps.isMultiPageEnabled()) {
            int pages = ps.getRowCount() * ps.getColumnCount();
            statusBar.setText("Page " + (ps.getSelectedPage() + 1) + " of " + pages
                    + "    " + ps.getRowCount() + " x " + ps.getColumnCount() + " pages"
                    + "    page size " + String.format("%.1f x %.1f",
                            ps.getPageWidth(), ps.getPageHeight()));
        } else {
            statusBar.setText(" ");
        }
    }

    /**
     * "startrot" and "stoprot": the cell's animation started or stopped;
     * the window follows it.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("startrot")) {
            animTimer.start();
        } else if (name.equals("stoprot")) {
            animTimer.stop();
            canvas.repaint();
        }
        return null;
    }

    public void dispose() {
        animTimer.stop();
        super.dispose();
    }
}
