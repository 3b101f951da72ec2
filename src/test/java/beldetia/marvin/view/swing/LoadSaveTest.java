/*
 * Opens and saves files through ViewPanel.saveMolfile and ViewLoadSave, the way the File menu
 * does. It covers lazy browsing of a large SDF, parameters that mark atoms in an opened file,
 * saving in several formats, saving chosen cells, the recent-file list and cell-list parsing. Most
 * tests go through run, which builds a 2 x 2 panel on the event thread, runs the job and destroys
 * the panel. Input files come from the sdf helper, which can break one record on purpose. Settings
 * are kept under the temp directory, so a restart within one test reads back what exit stored.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;

/** Opening and saving through ViewLoadSave, as the File menu does. */
class LoadSaveTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Runs the job on the event thread with a 2 x 2 panel. */
    private void run(Job job) throws Exception {
        onEdt(() -> {
            panel = create(new UserSettings(dir.resolve("settings").toFile()), "rows", "2", "cols", "2");
            job.run();
            panel.destroy();
        });
    }

    /** An SDF of n records with IDs; record bad has a broken atom line. */
    private File sdf(String name, int n, int bad) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Record i holds a benzene ring with 1 + i % 5 carbons and an O attached, so for
            // example i = 7 gives c1ccccc1CCCO. Its ID is i + 1, which makes cell 0 show ID "1".
            Molecule m = MolImporter.importMol("c1ccccc1" + "C".repeat(1 + i % 5) + "O");
            m.setPropertyObject("ID", String.valueOf(i + 1));
            String r = MFileFormatUtil.exportMol(m, "sdf");
            // The multiline pattern matches the first line that begins with a number that has four
            // decimals and replaces it with letters, so that record cannot be read. Passing -1 as
            // bad leaves every record intact.
            sb.append(i == bad ? r.replaceFirst("(?m)^\\s*-?\\d+\\.\\d{4}", "    xx.xxxx") : r);
        }
        return Files.writeString(dir.resolve(name), sb).toFile();
    }

    private void open(File f) {
        // The "open" action goes through saveMolfile, the same entry point the menu uses.
        panel.saveMolfile(f, null, "open", null, null, true);
    }

    /** The SMILES of each record, with its ID if asked. */
    private static List<String> read(File f, boolean ids) throws Exception {
        List<String> l = new ArrayList<>();
        MolImporter mi = new MolImporter(f, null);
        // Reads documents until nextDoc returns null.
        for (MDocument d; (d = mi.nextDoc()) != null; ) {
            Molecule m = d.getPrimaryMolecule();
            // IDs are appended only when asked. The callers ask only for SDF, since the other
            // formats checked here are not expected to carry the ID field.
            l.add(MFileFormatUtil.exportMol(m, "smiles").trim() + (ids ? m.getPropertyObject("ID") : ""));
        }
        mi.close();
        return l;
    }

    /** The ID field of the record a cell shows once painted. */
    private String shownId(int cell) {
        ViewCanvas c = panel.getCanvas(cell);
        // Painting a 9 x 9 image makes the canvas take its record before the ID is read.
        c.paint(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB).createGraphics());
        return (String)c.getDocument().getPrimaryMolecule().getPropertyObject("ID");
    }

    @Test
    void openBrowsesALargeFileLazily() throws Exception {
        File f = sdf("big.sdf", 300, 1);
        run(() -> {
            open(f);
            MDocStorage st = panel.getViewHandler().getStorage();
            // Fewer than ten of the 300 records may have been parsed after opening.
            assertTrue(st.getDocSource().getRecordCountMax() < 10, "read lazily");
            assertFalse(st.isSizeFinal());
            assertEquals("1", shownId(0));
            assertEquals("4", shownId(3));
            // Record 2 was corrupted, so cell 1 is flagged with readError and holds no document.
            assertTrue(panel.getCanvas(1).readError);
            assertNull(panel.getCanvas(1).getDocument());

            // The panel's last child is taken to be its vertical scroll bar.
            JScrollBar sb = (JScrollBar)panel.getComponent(panel.getComponentCount() - 1);
            // Scrolling to the middle must show a first absolute record between 100 and 200
            // without reading the file to its end.
            sb.setValue((sb.getMaximum() - sb.getVisibleAmount()) / 2);
            int first = panel.getAbsoluteCellIndex(0);
            assertTrue(first > 100 && first < 200, "middle: " + first);
            // Here the canvas is looked up by its absolute record index, and the ID it shows is
            // that index plus one.
            assertEquals(String.valueOf(first + 1), shownId(first));
            assertFalse(st.isSizeFinal());

            // Scrolling to the maximum forces the whole file to be read, after which the count of
            // 300 is final.
            sb.setValue(sb.getMaximum());
            assertTrue(st.isSizeFinal());
            assertEquals(300, panel.getMolCount());
            assertEquals("300", shownId(299));
        });
    }

    @Test
    void aPanelWithoutParametersOpensAFile() throws Exception {
        File f = sdf("in.sdf", 3, -1);
        onEdt(() -> {
            panel = create(new UserSettings(dir.resolve("settings").toFile()));
            // This call happens before any file is open. The test only needs it not to throw.
            panel.selectAtom(0, 0, false);
            open(f);
            assertEquals("1", shownId(0));
            // After opening, selecting an atom by cell and atom index must mark that atom in the
            // cell's molecule.
            panel.selectAtom(2, 1, true);
            assertTrue(panel.getDocument(2).getPrimaryMolecule().getAtom(1).isSelected());
            panel.destroy();
        });
    }

    @Test
    void parametersMarkTheRecordsOfAnOpenedFile() throws Exception {
        File f = sdf("in.sdf", 5, -1);
        onEdt(() -> {
            panel = create(new UserSettings(dir.resolve("settings").toFile()), "rows", "2",
                           "cols", "2", "selection1", "0,2", "set2.1", "1");
            open(f);
            Molecule m = panel.getDocument(1).getPrimaryMolecule();
            assertTrue(m.getAtom(2).isSelected() && !m.getAtom(1).isSelected());
            assertEquals(1, panel.getDocument(2).getPrimaryMolecule().getAtom(1).getSetSeq());
        });
    }

    @Test
    void saveAllWritesEveryFormatWithNamesAndWedges() throws Exception {
        File f = sdf("in.sdf", 5, -1);
        File g = Files.writeString(dir.resolve("asp.smi"), "N[C@@H](CC(=O)O)C(=O)O asp\n").toFile();
        run(() -> {
            // Each pass opens the SDF, saves all of it, then opens the aspartic acid SMILES and
            // overwrites the same output file.
            for (String fmt : List.of("mol", "sdf", "smiles", "mrv")) {
                File out = dir.resolve("all." + fmt).toFile();
                open(f);
                panel.saveMolfile(out, fmt, "saveAll", null, null, true);
                // The records are compared as SMILES, with IDs included only for SDF.
                assertEquals(read(f, fmt.equals("sdf")), read(out, fmt.equals("sdf")), fmt);
                open(g);
                panel.saveMolfile(out, fmt, "saveAll", null, null, true);
                IAtomContainer ac = new MolImporter(out, null).readAll()[0].getContainer();
                // The record's name and the wedge on the first bond must survive every format,
                // read back as the title "asp" and stereo UP.
                assertEquals("asp UP", ac.getTitle() + " " + ac.getBond(0).getStereo(), fmt);
            }
        });
    }

    @Test
    void saveSelectedAndAListOfCells() throws Exception {
        File f = sdf("in.sdf", 5, -1), one = new File(dir.toFile(), "one.mol"),
             more = new File(dir.toFile(), "more.sdf");
        run(() -> {
            open(f);
            panel.setSelectedCellIndex(1);
            // saveAs with one molecule writes only the second record.
            panel.saveMolfile(one, null, "saveAs", panel.getDocument(1).getPrimaryMolecule(), null, true);
            assertEquals(read(f, false).subList(1, 2), read(one, false));

            // Overriding askCells answers the cell prompt without a dialog. Cell 40 is past the
            // five records, and the assertion expects only records 2, 3 and 5 to be written.
            ViewLoadSave ls = new ViewLoadSave() {
                String askCells(int count) { return "2-3,5,40"; }
            };
            // The "init" callback binds the load-save helper to the panel, which "saveMore" relies
            // on.
            ls.callback("init", panel);
            ls.callback("saveMore", panel.getLoadSaveArgs(more, "sdf", "saveMore", null));
            List<String> all = read(f, true);
            assertEquals(List.of(all.get(1), all.get(2), all.get(4)), read(more, true));
        });
    }

    @Test
    void recentFilesReopenAndSurviveARestart() throws Exception {
        File a = sdf("a.sdf", 3, -1);
        File b = dir.resolve("b.smiles").toFile();
        run(() -> {
            open(a);
            panel.saveMolfile(b, null, "saveAll", null, null, true);
            // exit stores the recent-file list, newest first: the saved b.smiles, then a.sdf.
            panel.exit();
            assertArrayEquals(new File[] {b.getAbsoluteFile(), a.getAbsoluteFile()},
                    new UserSettings(dir.resolve("settings").toFile()).getViewRecentFileList());

            // Action 0 reopens b.smiles, whose records have no ID field. Action 1 reopens a.sdf.
            new ViewRecentFileActions(panel).getActions()[0].actionPerformed(null);
            assertNull(shownId(0), "b.smiles: no IDs");
            new ViewRecentFileActions(panel).getActions()[1].actionPerformed(null);
            assertEquals("1", shownId(0));
        });
    }

    @Test
    void cellListsAndAMissingFile() throws Exception {
        // Cell numbers are one-based, ranges may contain spaces, and the result is zero-based and
        // sorted: 3 gives 2, 1-2 gives 0 and 1, 5 - 6 gives 4 and 5. A 0 is rejected with
        // NumberFormatException.
        assertArrayEquals(new int[] {0, 1, 2, 4, 5}, ViewLoadSave.parseCells("3,1-2, 5 - 6"));
        assertThrows(NumberFormatException.class, () -> ViewLoadSave.parseCells("0-2"));
        run(() -> {
            // Opening a missing file prints "Cannot open" and leaves the storage without a
            // document source.
            String err = stderr(() -> open(dir.resolve("none.sdf").toFile()));
            assertTrue(err.contains("Error: Cannot open"), err);
            assertNull(panel.getViewHandler().getStorage().getDocSource());
        });
    }
}
