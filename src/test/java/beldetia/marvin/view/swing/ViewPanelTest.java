package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's jobs through a ViewPanel built as MarvinView builds it, without a frame. */
class ViewPanelTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    private void start(String... params) throws Exception {
        panel = Panels.start(dir, params);
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private int atoms(int cell) {
        return panel.getDocument(cell).getPrimaryMolecule().getAtomCount();
    }

    private JScrollBar scrollBar() {
        for (Component c : panel.getComponents()) {
            if (c instanceof JScrollBar) {
                return (JScrollBar) c;
            }
        }
        return null;
    }

    @Test
    void sdfRecordsFillTheGrid() throws Exception {
        start("mol", sdf(dir, "CCO", "c1ccccc1", "CC(=O)O", "CN", "CCCl"), "rows", "2", "cols", "2");
        // Records load in the background, so the test waits for the last one as well as the count.
        waitFor(() -> panel.getMolCount() == 5 && panel.getDocument(4) != null);
        onEdt(() -> {
            // Heavy atoms only: CCO 3, benzene 6, acetic acid 4, CN 2, CCCl 3.
            assertArrayEquals(new int[] {3, 6, 4, 2, 3},
                    new int[] {atoms(0), atoms(1), atoms(2), atoms(3), atoms(4)});
            assertEquals(4, panel.getCellCount());
            // A 2 x 2 grid has 4 canvases. Record 4 has a document but no canvas until scrolled
            // to.
            assertNull(panel.getCanvas(4), "record 4 is below the visible rows");
            BufferedImage img = paint(panel);
            ViewCanvas c = panel.getCanvas(1);
            assertSame(panel.getDocument(1), c.getDocument());
            Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), panel);
            // The background is sampled one pixel inside the cell to stay off its border.
            int bg = img.getRGB(r.x + 1, r.y + 1);
            int drawn = 0;
            for (int x = r.x; x < r.x + r.width; x++) {
                for (int y = r.y; y < r.y + r.height; y++) {
                    drawn += img.getRGB(x, y) != bg ? 1 : 0;
                }
            }
            assertTrue(drawn > 50, "benzene is drawn");
        });
    }

    @Test
    void cellSourcesAndAnUnreadableOne() throws Exception {
        String err = stderr(() -> {
            start("cell0", "c1ccccc1", "cell1", "no-such-file.mol", "cols", "2");
            // The read error is printed in the background, so the capture stays active until the
            // message arrives.
            waitFor(() -> panel.getDocument(0) != null && ERR.toString().contains("Cannot read"));
        });
        onEdt(() -> {
            assertEquals(6, atoms(0));
            assertTrue(err.contains("Error: Cannot read the molecule of cell 1\n"
                                    + "no-such-file.mol (No such file or directory)"), err);
            assertNull(panel.getDocument(1));
        });
    }

    @Test
    void selectionByClickKeysAndScrollBar() throws Exception {
        start("mol", sdf(dir, "C", "CC", "CCC", "CCCC", "CCCCC", "CCCCCC", "CCCCCCC"),
              "rows", "1", "cols", "2");
        waitFor(() -> panel.getMolCount() == 7 && panel.getDocument(6) != null);
        onEdt(() -> {
            ViewCanvas c0 = panel.getCanvas(0);
            MouseEvent click = new MouseEvent(c0, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1,
                                              false, MouseEvent.BUTTON1);
            // The first click selects cell 0. A second click on the selected cell clears the
            // selection to -1.
            c0.mouseClicked(click);
            assertEquals(0, panel.getSelectedCellIndex());
            c0.mouseClicked(click);
            assertEquals(-1, panel.getSelectedCellIndex());

            // With 1 row of 2 columns, 7 records make 4 rows, and the scroll value is the top row.
            // PageDown moves one row, from 0 to 2, and Enter moves to the next cell, 3.
            int[] expected = {0, 1, 3, 6, 0, 2, 3};
            int[] top = {0, 0, 1, 3, 0, 1, 1};
            String[] keys = {"vkRight", "vkRight", "vkDown", "vkEnd", "vkHome", "vkPageDown",
                             "vkEnter"};
            for (int i = 0; i < keys.length; i++) {
                panel.actionPerformed(new ActionEvent(panel, 0, keys[i]));
                assertEquals(expected[i], panel.getSelectedCellIndex(), keys[i]);
                assertEquals(top[i], panel.getScrollBarsValue()[0], keys[i]);
            }

            // 4 rows give a maximum of 4. Row 3 starts at record 6, and canvases of rows scrolled
            // off are dropped.
            assertEquals(4, panel.getScrollBarsMax()[0]);
            scrollBar().setValue(3);
            assertEquals(6, panel.getAbsoluteCellIndex(0));
            assertNotNull(panel.getCanvas(6));
            assertNull(panel.getCanvas(0));
        });
    }

    @Test
    void cellWidgetsFireToActionListeners() throws Exception {
        start("cell0", "CCO", "cell1", "CN", "cols", "2");
        waitFor(() -> panel.getDocument(0) != null && panel.getDocument(1) != null);
        onEdt(() -> {
            List<ActionEvent> fired = new ArrayList<>();
            panel.addActionListener(fired::add);
            panel.setL(0, "ethanol");
            panel.setT(1, "methylamine");
            panel.setActionB(0, "pick0");
            panel.setActionC(1, "check1");
            panel.setC(1, true);
            assertEquals("ethanol", panel.getL(0));
            assertEquals("methylamine", panel.getT(1));
            // Cell 1 got only a T text, so its L is null.
            assertNull(panel.getL(1));
            assertTrue(panel.getC(1));

            AbstractButton b = panel.getVisibleButtonB(0);
            assertTrue(b.isVisible());
            assertNull(panel.getVisibleButtonB(1));
            assertEquals(0, panel.indexOfButtonB(b));
            // Releasing the mouse on the B button is what fires its action.
            panel.mouseReleased(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));

            AbstractButton box = panel.getVisibleButtonC(1);
            assertTrue(box.isSelected());
            assertEquals(1, panel.indexOfButtonC(box));
            box.doClick();
            assertFalse(panel.getC(1));

            // setC(1, true) fires nothing; only the release and the click do.
            assertEquals(2, fired.size());
            assertEquals("pick0", fired.get(0).getActionCommand());
            assertSame(b, fired.get(0).getSource());
            assertEquals("check1", fired.get(1).getActionCommand());
        });
    }

    @Test
    void embeddingSetMGetDocumentsAndCallbacks() throws Exception {
        start("rows", "1", "cols", "2");
        List<String> events = new ArrayList<>();
        onEdt(() -> panel.addPropertyChangeListener(
                (PropertyChangeEvent e) -> events.add(e.getPropertyName())));
        File mol = dir.resolve("amine.mol").toFile();
        Files.writeString(mol.toPath(), MFileFormatUtil.exportMol(MolImporter.importMol("CN"), "mol"));
        onEdt(() -> {
            // The SMILES string is loaded in the background, hence the wait below. The file given
            // later is in place at once.
            panel.setM(0, "CCO", null);
            panel.setM(1, MolImporter.importMol("c1ccccc1"));
        });
        waitFor(() -> panel.getDocument(0) != null);
        onEdt(() -> {
            MDocument[] docs = panel.getDocuments();
            assertEquals(2, docs.length);
            assertEquals(3, docs[0].getPrimaryMolecule().getAtomCount());

            panel.setM(0, mol, null);
            assertEquals(2, atoms(0));

            Molecule m = (Molecule) panel.callback("getMol", 1);
            assertEquals(6, m.getAtomCount());
            // getMol gives a copy, not the cell's own molecule.
            assertNotSame(panel.getDocument(1).getPrimaryMolecule(), m);
            assertEquals(Boolean.TRUE, panel.callback("isImportEnabled", null));

            panel.setSelectedCellIndex(1);
            panel.setEditable(1);
            // Only presence is checked, not order or count.
            assertTrue(events.containsAll(List.of("doc0", "doc1", "selectedIndex", "editable")),
                       events.toString());
        });
    }
}
