/*
 * Stand-in for MarvinSketch, the molecule editor: a plain dialog that edits
 * the molecule as molfile text.
 */
package beldetia.marvin.sketch;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A structure editor: the molecule as molfile text, read back on OK.
 */
public class MSketch extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JTextArea text;
    private final CallbackIface done;

    /**
     * @param mol  the molecule edited; it is not changed
     * @param done its "done" callback gets the edited molecule on OK, null on Cancel
     */
    public MSketch(Window owner, String title, Molecule mol, CallbackIface done) {
        super(owner, title);
        this.done = done;
        text = new JTextArea(MFileFormatUtil.exportMol(mol, "mol"), 24, 72);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish(null);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(text));
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                finish(null);
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    /** Reads the text back; an unreadable text is refused with a message. */
    private void ok() {
        try {
            finish(MolImporter.importMol(text.getText()));
        } catch (MolFormatException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    private void finish(Molecule mol) {
        dispose();
        done.callback("done", mol);
    }
}
