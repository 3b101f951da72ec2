package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Reads molecules or a script from a source off the event thread, then
 * runs a second time on the event thread to hand the result to the panel.
 * The source is a file name, a URL or the molecule (or script) text itself.
 */
public class MolLoader implements Runnable {

    private MolPanel panel;
    private String source;
    private String format;
    private long id;
    private boolean hasScript;

    private boolean secondRun = false;
    private Molecule[] mols;
    private Vector script;
    private Throwable error;

    /**
     * @param panel     the panel that gets the result
     * @param source    a file name, a URL or the text itself
     * @param format    the molecule format, or null to detect it
     * @param id        identifies what the result is for (a cell index, ...)
     * @param hasScript the source is a script, read as lines
     */
    public MolLoader(MolPanel panel, String source, String format, long id,
                     boolean hasScript) {
        this.panel = panel;
        this.source = source;
        this.format = format;
        this.id = id;
        this.hasScript = hasScript;
    }

    /**
     * First run: reads the source and schedules the second run on the
     * event thread. Second run: hands this loader to the panel.
     */
    public void run() {
        if (secondRun) {
            panel.molLoaderFinished(this);
            return;
        }
        read();
        secondRun = true;
        SwingUtilities.invokeLater(this);
    }

    /** Reads the script or the molecules; a failure sets the error. */
    void read() {
        try {
            if (hasScript) {
                readScript();
            } else {
                readMols();
            }
        } catch (Throwable t) {
            error = t;
        }
    }

    private void readMols() throws IOException {
        File file = new File(source);
        MolImporter importer = file.isFile() ? new MolImporter(file, format)
            : new MolImporter(openSource(), format);
        Molecule[] all = importer.readAll();
        if (all.length > 0) {
            mols = all;
        }
    }

    private void readScript() throws IOException {
        String text;
        File file = new File(source);
        if (file.isFile()) {
            text = Files.readString(file.toPath());
        } else {
            try (InputStream in = openSource()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        script = new Vector();
        String[] lines = text.split("\r?\n|\r");
        for (int i = 0; i < lines.length; i++) {
            script.addElement(lines[i]);
        }
    }

    /**
     * The stream of a source that is not a file: the URL's, or the text's
     * own bytes; a file name of a molecule format names a missing file.
     */
    private InputStream openSource() throws IOException {
        URL url;
        try {
            url = new URL(source);
        } catch (MalformedURLException e) {
            int dot = source.lastIndexOf('.');
            if (source.matches("\\S+") && dot > 0
                && MolImporter.canonicalFormat(source.substring(dot + 1)) != null) {
                throw new FileNotFoundException(source + " (No such file or directory)");
            }
            return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        }
        return url.openStream();
    }

    /** Whether the reading is done and this is the run on the event thread. */
    public boolean isSecondRun() {
        return secondRun;
    }

    public long getId() {
        return id;
    }

    /** @return the script lines, or null if this loader reads molecules */
    public Vector getScript() {
        return script;
    }

    /** @return the molecules read, or null if none */
    public Molecule[] getMols() {
        return mols;
    }

    /** @return what went wrong while reading, or null */
    public Throwable getError() {
        return error;
    }

    /**
     * Whether the molecules are the frames of one structure: more than
     * one, all with the same atoms in the same order.
     */
    public boolean isAnimated() {
        if (mols == null || mols.length < 2) {
            return false;
        }
        Molecule m0 = mols[0];
        for (int i = 1; i < mols.length; i++) {
            Molecule m = mols[i];
            if (m.getAtomCount() != m0.getAtomCount()) {
                return false;
            }
            for (int j = 0; j < m.getAtomCount(); j++) {
                if (!m.getAtom(j).getSymbol().equals(m0.getAtom(j).getSymbol())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Forgets the result so that the loader can run again. */
    public void clear() {
        secondRun = false;
        mols = null;
        script = null;
        error = null;
    }
}
