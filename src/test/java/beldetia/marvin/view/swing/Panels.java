package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.SaveImageTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** Test fixture: ViewPanels built as MarvinView builds them, without a frame. */
public final class Panels {

    private Panels() {
    }

    /** Test code that may throw. */
    public interface Job {
        void run() throws Exception;
    }

    /** Runs the job on the event thread and rethrows its exception. */
    public static void onEdt(Job job) throws Exception {
        // The lambda cannot throw checked exceptions, so they are carried out in this array.
        // Errors, including failed assertions, are not caught here; invokeAndWait rethrows them
        // wrapped in InvocationTargetException.
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
    }

    /** The standard error while stderr runs: headless, the program shows its errors there. */
    public static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    /** Runs the job with the standard error in ERR; gives what was printed. */
    public static String stderr(Job job) throws Exception {
        PrintStream old = System.err;
        // Autoflush makes each print visible in ERR at once, which waitFor conditions that read
        // ERR rely on.
        System.setErr(new PrintStream(ERR, true));
        try {
            job.run();
            return ERR.toString();
        } finally {
            System.setErr(old);
            // ERR is shared and static: it is emptied for the next capture, and two captures must
            // never overlap.
            ERR.reset();
        }
    }

    /** Polls on the event thread until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) throws Exception {
        boolean[] ok = new boolean[1];
        // 200 polls of 50 ms give the 10 s limit. The sleep runs on the caller, so this must not
        // be called on the event thread; invokeAndWait throws an Error there.
        for (int i = 0; i < 200 && !ok[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> ok[0] = cond.getAsBoolean());
        }
        assertTrue(ok[0], "timed out");
    }

    /** A panel with the parameters name, value, ..., started on this thread. */
    public static ViewPanel create(UserSettings us, String... params) {
        Properties p = new Properties();
        // Parameters come in name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        // This builds on the calling thread, so callers run it on the event thread, as start does.
        ViewPanel panel = new ViewPanel(null, 0, us);
        panel.setProperties(p);
        panel.init();
        panel.start();
        return panel;
    }

    /** A panel started on the event thread, its settings kept in dir. */
    public static ViewPanel start(Path dir, String... params) throws Exception {
        ViewPanel[] panel = new ViewPanel[1];
        onEdt(() -> panel[0] = create(new UserSettings(dir.resolve("settings").toFile()), params));
        return panel[0];
    }

    /** Lays out c and all it contains. */
    static void layout(Container c) {
        c.doLayout();
        for (Component k : c.getComponents()) {
            if (k instanceof Container) {
                layout((Container) k);
            }
        }
    }

    /** Lays out and paints the panel; the canvases take their documents. */
    static BufferedImage paint(ViewPanel panel) {
        // A fixed size gives the cells non-zero bounds after layout. printAll paints the child
        // canvases as well.
        panel.setSize(400, 400);
        layout(panel);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        panel.printAll(g);
        g.dispose();
        return img;
    }

    /** Writes the molecules of the SMILES strings to mols.sdf in dir; gives its path. */
    public static String sdf(Path dir, String... smiles) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String s : smiles) {
            sb.append(MFileFormatUtil.exportMol(MolImporter.importMol(s), "sdf"));
        }
        // The file name is always mols.sdf, so a second call in one dir overwrites the first.
        return Files.writeString(dir.resolve("mols.sdf"), sb).toString();
    }

    /** The menu item with the text, in the menu or its submenus. */
    public static AbstractButton item(Container menu, String text) {
        // A JMenu keeps its items in its popup, reached by getMenuComponents rather than
        // getComponents.
        for (Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents()
                                                 : menu.getComponents()) {
            // The search is depth-first: a match inside a submenu wins over the submenu's own
            // text.
            AbstractButton b = c instanceof JMenu ? item((Container) c, text) : null;
            if (b == null && c instanceof AbstractButton
                && text.equals(((AbstractButton) c).getText())) {
                b = (AbstractButton) c;
            }
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The bounds of the pixels unlike the top left one. */
    static Rectangle drawn(BufferedImage img) {
        // The top left pixel is taken as the background. The result is null if nothing differs
        // from it.
        Rectangle r = null;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) != img.getRGB(0, 0)) {
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return r;
    }

    /** Sets the fields of the tool as its file chooser does: name, value, ... */
    static void choose(SaveImageTool tool, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            // getDeclaredField sees only fields declared in SaveImageTool itself, not inherited
            // ones.
            Field fd = SaveImageTool.class.getDeclaredField((String) fields[i]);
            fd.setAccessible(true);
            fd.set(tool, fields[i + 1]);
        }
    }
}
