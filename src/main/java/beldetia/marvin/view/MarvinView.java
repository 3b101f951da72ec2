package beldetia.marvin.view;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The MarvinView program: a viewer panel in a window.
 * <pre>MarvinView [FILE] [name=value ...]</pre>
 * A file is opened as File &gt; Open opens it, its records read as they
 * are shown; <code>name=value</code> sets a parameter.
 */
public class MarvinView {

    private JFrame frame;
    private ViewPanel viewPanel;
    /** The file named on the command line, or null. */
    private String file;

    public static void main(String[] args) {
        final MarvinView mv = new MarvinView();
        final Properties params = mv.parseArgs(args);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mv.open(params);
            }
        });
    }

    /** Turns the command line into parameters and the file. */
    private Properties parseArgs(String[] args) {
        Properties params = new Properties();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            int eq = arg.indexOf('=');
            if (eq > 0 && !new File(arg).exists()) {
                params.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else if (file == null) {
                file = arg;
            } else {
                System.err.println("MarvinView: only one file can be given, "
                                   + arg + " is ignored");
            }
        }
        return params;
    }

    /** Shows the window and starts loading. */
    private void open(Properties params) {
        viewPanel = new ViewPanel(null, 0, new UserSettings());
        viewPanel.setProperties(params);
        viewPanel.init();

        frame = new JFrame(viewPanel.getProgName());
        frame.setJMenuBar(createMenuBar());
        frame.getContentPane().add(viewPanel);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        viewPanel.start();
        if (file != null) {
            viewPanel.saveMolfile(new File(file), null, "open", null, null, true);
        }
    }

    /** The File, Edit, View and Help menus, from the panel's own menu methods. */
    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        file.setName("file");
        file.setMnemonic(KeyEvent.VK_F);
        file.add(item("Open...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openFile();
            }
        }));
        viewPanel.makeRecentFileListMenu(file);
        file.addSeparator();
        viewPanel.makeSaveAsMenu(file, true, null);
        file.add(item("Save Image...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewPanel.doSaveImage();
            }
        }));
        viewPanel.addPrintMenu(file, true, null);
        file.addSeparator();
        file.add(item("Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        }));
        bar.add(file);

        JMenu edit = new JMenu("Edit");
        edit.setMnemonic(KeyEvent.VK_E);
        viewPanel.makeEditMenu(edit, true, null);
        bar.add(edit);

        final JMenu view = new JMenu("View");
        view.setMnemonic(KeyEvent.VK_V);
        JMenu transform = viewPanel.createTransformMenu(true);
        viewPanel.addTransformViewMenuItems(transform, true, null);
        view.add(transform);
        viewPanel.addViewSubmenus(view, true);
        view.addSeparator();
        viewPanel.addAnimationMenu(view, true, viewPanel.getSelectedCellIndex(), null);
        viewPanel.addPagesMenu(view, true);
        // the animation and pages items of the only document need no selected cell
        view.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (view.isSelected() && viewPanel.getSelectedCellIndex() < 0
                    && viewPanel.getMolCount() == 1) {
                    viewPanel.setSelectedCellIndex(0);
                }
            }
        });
        bar.add(view);
        // the animation items follow the selected cell
        viewPanel.addPropertyChangeListener("selectedIndex", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                int cellIndex = ((Integer)e.getNewValue()).intValue();
                viewPanel.setAnimated(cellIndex, viewPanel.getAnimLength(cellIndex));
            }
        });

        JMenu help = new JMenu("Help");
        help.setMnemonic(KeyEvent.VK_H);
        viewPanel.addHelpMenu(help, true, null);
        bar.add(help);
        return bar;
    }

    private static JMenuItem item(String label, ActionListener l) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(l);
        return item;
    }

    /** Opens a file chosen by the user; its records are read as they are shown. */
    private void openFile() {
        viewPanel.saveMolfile(null, null, "open", null, null, true);
    }

    /** Saves the user settings and ends the program. */
    private void exit() {
        viewPanel.exit();
        frame.dispose();
        System.exit(0);
    }
}
