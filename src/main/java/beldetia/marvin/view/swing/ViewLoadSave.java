package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Opens a file into the viewer and saves its molecules. Answers "init"
 * (the panel), "open", "saveAs", "saveAll", "saveMore" (the arguments of
 * <code>ViewPanel.getLoadSaveArgs</code>) and "simpleWrite".
 */
public class ViewLoadSave implements CallbackIface {

    /** The formats offered when saving, and their file name extensions. */
    private static final String[] FORMATS = {"mol", "sdf", "smiles", "mrv"};
    private static final String[][] EXTENSIONS = {{"mol", "mdl"}, {"sdf", "sd"},
                                                  {"smiles", "smi"}, {"mrv"}};

    private ViewPanel viewPanel;
    /**
     * Stays false if the last write threw, which is how a save by the panel reports failure.
     */
    private boolean written; // whether the last "simpleWrite" went through

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            viewPanel = (ViewPanel)arg;
            return null;
        }
        // Every call but "init" must pass an Object[] whose first two entries are the file and the
        // format.
        Object[] a = (Object[])arg;
        if (name.equals("simpleWrite")) {
            // Cleared first and set only after the write returns, so a thrown UncheckedIOException
            // leaves it false and goes on to the panel.
            written = false;
            write((File)a[0], (String)a[1], ((Boolean)a[2]).booleanValue());
            written = true;
            return null;
        }
        File file = (File)a[0];
        String format = (String)a[1];
        try {
            if (name.equals("open")) {
                file = file != null ? file : chooseOpenFile();
                if (file != null) {
                    open(file, format);
                }
                return null;
            }
            String[] fmt = {format};
            // The filter chosen first is 0 (mol) for "saveAs" and 1 (sdf) for "saveAll" and
            // "saveMore".
            file = file != null ? file : chooseSaveFile(name.equals("saveAs") ? 0 : 1, fmt);
            if (file == null) {
                return null;
            }
            // A format from the arguments or the dialog wins; otherwise the extension decides, and
            // an unknown one means sdf: "a.smi" gives smiles, "a.txt" gives sdf.
            format = fmt[0] != null ? fmt[0] : formatOf(file.getName(), "sdf");
            if (name.equals("saveAs")) {
                MolExportModule m = MFileFormatUtil.createExportModule(format);
                // Overwrites the file with the single molecule of a[3], between the module's
                // header and footer.
                write(file, (String)m.open(format) + m.convert((Molecule)a[3]) + m.close(), false);
            } else {
                int[] cells = null;
                if (name.equals("saveMore")) {
                    String list = askCells(((Integer)a[4]).intValue());
                    if (list == null) {
                        return null;
                    }
                    cells = parseCells(list);
                }
                // Reset so that a true from an earlier write cannot count as success for this one.
                written = false;
                viewPanel.callback(name, new Object[] {file, format, this, null, cells});
                if (!written) { // the panel has shown the error
                    return null;
                }
            }
            // Reached only after a successful save; cancelling or failing returns earlier.
            viewPanel.setSaveCwdToUserSettings(file);
            viewPanel.addRecentFileToUserSettings(file);
        } catch (Exception e) {
            viewPanel.getErrorDisplay().error((name.equals("open") ? "Cannot open " : "Cannot save ")
                                              + (file != null ? file : ""), e);
        }
        return null;
    }

    /** Asks for the file to open in the load folder; null if cancelled. */
    private File chooseOpenFile() {
        JFileChooser fc = new JFileChooser(viewPanel.getLoadCwdFromUserSettings());
        return fc.showOpenDialog(viewPanel) == JFileChooser.APPROVE_OPTION
            ? fc.getSelectedFile() : null;
    }

    /**
     * Makes the file the document source of the view, whose records are
     * read as they are shown.
     */
    private void open(File file, String format) throws IOException {
        MolImporter importer = new MolImporter(file, format);
        ViewHandler vh = viewPanel.getViewHandler();
        MDocStorage storage = vh.getStorage();
        // The old importer is closed before its source is replaced.
        if (storage.getDocSource() instanceof MolImporter) {
            ((MolImporter)storage.getDocSource()).close();
        }
        storage.setSize(0);
        storage.setDocSource(importer, 0, 0);
        // the records of the cells take the selections and sets of the parameters
        for (int i = 0; i < vh.getCellCount() / vh.getNumMoleculesInRecord(); i++) {
            viewPanel.setAtomAndBondSets(i);
        }
        // A cancelled load of the visible cells still lets the folder and recent file be stored.
        try {
            vh.visibleCells(false);
        } catch (MDocStorage.CancellationException e) {
        }
        viewPanel.setSelectedCellIndex(-1);
        viewPanel.setLoadCwdToUserSettings(file);
        viewPanel.addRecentFileToUserSettings(file);
    }

    /**
     * Asks for the file to save to in the save folder.
     * @param def the index of the format chosen first
     * @param fmt gets the format
     * @return the file, with the extension of its format, or null
     */
    private File chooseSaveFile(int def, String[] fmt) {
        JFileChooser fc = new JFileChooser(viewPanel.getSaveCwdFromUserSettings());
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter[] filters = new FileNameExtensionFilter[FORMATS.length];
        for (int i = 0; i < FORMATS.length; i++) {
            filters[i] = new FileNameExtensionFilter(FORMATS[i].toUpperCase(), EXTENSIONS[i]);
            fc.addChoosableFileFilter(filters[i]);
        }
        fc.setFileFilter(filters[def]);
        if (fc.showSaveDialog(viewPanel) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        // The all-files filter is off, so the chosen filter is always one of ours and indexOf is
        // never -1.
        String chosen = FORMATS[Arrays.asList(filters).indexOf(fc.getFileFilter())];
        // An extension the formats know wins over the filter: "x.sdf" under MOL is saved as sdf.
        // Otherwise the filter's extension is appended: "x" gives "x.mol", "x.txt" gives
        // "x.txt.mol".
        fmt[0] = formatOf(f.getName(), null);
        if (fmt[0] == null) {
            fmt[0] = chosen;
            f = new File(f.getPath() + "." + chosen);
        }
        return f;
    }

    /** The format of a file name's extension, or def. */
    private static String formatOf(String name, String def) {
        // Without a dot the whole name counts as the extension; case is ignored, so "A.MOL" gives
        // mol.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < FORMATS.length; i++) {
            if (Arrays.asList(EXTENSIONS[i]).contains(ext)) {
                return FORMATS[i];
            }
        }
        return def;
    }

    /** Asks which cells to save, as a list like "1-3,5"; null if cancelled. */
    String askCells(int count) {
        return JOptionPane.showInputDialog(viewPanel, "Cells to save (for example 1-3,5):",
                                           "1-" + count);
    }

    /**
     * The 0-based cell indexes, in ascending order, of a list of 1-based
     * cell numbers and ranges like "1-3,5".
     */
    static int[] parseCells(String list) {
        BitSet cells = new BitSet();
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; i++) {
            // "1-3,5" gives {0, 1, 2, 4}. Overlaps and repeats merge, and the order of the parts
            // does not matter. An empty part, "0", "3-1" or "1-2-3" throws NumberFormatException,
            // which the callback shows as a save error.
            String[] r = parts[i].trim().split("\\s*-\\s*");
            int from = Integer.parseInt(r[0]);
            int to = r.length > 1 ? Integer.parseInt(r[1]) : from;
            if (from < 1 || to < from || r.length > 2) {
                throw new NumberFormatException("Invalid cell range: " + parts[i]);
            }
            // The end of BitSet.set is exclusive, so the 1-based "to" is included.
            cells.set(from - 1, to);
        }
        int[] a = new int[cells.cardinality()];
        for (int i = 0, c = cells.nextSetBit(0); c >= 0; c = cells.nextSetBit(c + 1)) {
            a[i++] = c;
        }
        return a;
    }

    /** Writes the text to the file, creating or appending. */
    private static void write(File file, String text, boolean append) {
        // Appends only when asked; otherwise the file is truncated.
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
