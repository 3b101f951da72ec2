/*
 * Previews the cell pages in a dialog, one page at a time, with Previous and Next buttons. The
 * page field is shared: the buttons' listener changes it, and the view paints whichever page it
 * names. askSettings() asks nothing, because a preview needs no device settings.
 */
package beldetia.marvin.modules.print;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Shows the pages in a window one at a time, with next and previous. */
public class PrintPreview extends CellPages {

    /**
     * Index of the page shown, kept between 0 and pageCount() - 1 by the turn listener.
     */
    int page;

    void askSettings() {
    }

    public void doPrint() {
        // The dialog is built later on the event thread, so doPrint() returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JDialog d = new JDialog(SwingUtilities.getWindowAncestor(panel), "Print Preview");
                d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                d.setContentPane(pane());
                d.setSize(520, 760);
                d.setLocationRelativeTo(panel);
                d.setVisible(true);
            }
        });
    }

    /** The page shown with the buttons that turn it. */
    JPanel pane() {
        JComponent view = new JComponent() {
            protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D)g0.create();
                // Fits the A4 page into the view with 10 pixels spare on each side. At 500 by 700
                // pixels, s = min(480/595, 680/842), which is about 0.807.
                double s = Math.min((getWidth() - 20.0) / PAGE_WIDTH, (getHeight() - 20.0) / PAGE_HEIGHT);
                g.translate((getWidth() - PAGE_WIDTH * s) / 2, (getHeight() - PAGE_HEIGHT * s) / 2);
                g.scale(s, s);
                paintPaper(g, page);
                g.dispose();
            }
        };
        JButton prev = new JButton("Previous");
        JButton next = new JButton("Next");
        JLabel info = new JLabel();
        ActionListener turn = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clamped on both ends: with 3 pages and page 2, Next gives min(2, 3), so the page
                // stays 2.
                page = Math.max(0, Math.min(pageCount() - 1, page + (e.getSource() == next ? 1 : -1)));
                prev.setEnabled(page > 0);
                next.setEnabled(page < pageCount() - 1);
                info.setText("Page " + (page + 1) + " of " + pageCount());
                view.repaint();
            }
        };
        prev.addActionListener(turn);
        next.addActionListener(turn);
        // A fake Previous event gives max(0, -1) = 0. It also sets the buttons and the label
        // before the dialog appears.
        turn.actionPerformed(new ActionEvent(prev, 0, null)); // the first page
        JPanel south = new JPanel();
        south.add(prev);
        south.add(info);
        south.add(next);
        JPanel p = new JPanel(new BorderLayout());
        p.add(view, BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        return p;
    }
}
