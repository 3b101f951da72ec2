package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.swing.BasicActions;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mouse, menus, structure operations and set colours, through a ViewPanel as MarvinView builds it. */
class ViewerJobsTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    private void start(BooleanSupplier loaded, String... params) throws Exception {
        panel = Panels.start(dir, params);
        waitFor(loaded);
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private int atoms(int cell) {
        return panel.getDocument(cell).getPrimaryMolecule().getAtomCount();
    }

    /** Lays the panel out and paints a cell alone. */
    private BufferedImage paint(int cell) {
        panel.setSize(400, 200);
        layout(panel);
        ViewCanvas c = panel.getCanvas(cell);
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(img.getGraphics());
        return img;
    }

    /** The number of pixels whose colour is near c. */
    private static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color p = new Color(img.getRGB(x, y));
                n += Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                     + Math.abs(p.getBlue() - c.getBlue()) < 60 ? 1 : 0;
            }
        }
        return n;
    }

    private void drag(int cell, int modifiers, int dx, int dy) {
        ViewCanvas c = panel.getCanvas(cell);
        c.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, 100, 100, 1, false));
        c.mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, modifiers, 100 + dx, 100 + dy, 1, false));
    }

    @Test
    void dragFollowsTheNavigationModeAndResetViewRestores() throws Exception {
        start(() -> panel.getDocument(0) != null, "cell0", "CCCC(=O)O", "cols", "2");
        onEdt(() -> {
            Rectangle r0 = drawn(paint(0));
            JMenu transform = panel.createTransformMenu(true);
            item(transform, "Translate").doClick();
            drag(0, 0, 20, 10);
            Rectangle r1 = drawn(paint(0));
            assertEquals(r0.x + 20, r1.x, 1);
            assertEquals(r0.y + 10, r1.y, 1);
            item(transform, "Rotate in Plane").doClick();
            drag(0, InputEvent.SHIFT_MASK, 0, 30);
            Rectangle r2 = drawn(paint(0));
            assertTrue(r2.width < r0.width * 0.8, "Shift zooms");
            drag(0, InputEvent.CTRL_MASK, -20, -10);
            assertEquals(r2.x - 20, drawn(paint(0)).x, 1, "Ctrl translates");
            drag(0, 0, 40, 80);
            assertNotEquals(r2.width, drawn(paint(0)).width, "a plain drag rotates");
            panel.doResetView();
            assertEquals(r0, drawn(paint(0)));
        });
    }

    @Test
    void editMenuItemsDoTheirJob() throws Exception {
        start(() -> panel.getDocument(0) != null && panel.getDocument(1) != null,
              "cell0", "C1=CC=CC=C1", "cell1", "CCO", "cols", "2");
        onEdt(() -> {
            JMenu edit = BasicActions.createEditMenu(false);
            panel.makeEditMenu(edit, true, null);
            AbstractButton aromatize = item(edit, "Aromatize");
            assertTrue(aromatize.isEnabled());
            panel.setSelectedCellIndex(0);
            aromatize.doClick();
            assertEquals(4, panel.getDocument(0).getPrimaryMolecule().getBond(0).getType());
            // nothing changes: the warning dialog, which cannot be shown headless
            assertThrows(HeadlessException.class, () -> panel.doAromatize(true));
        });
    }

    @Test
    void structureOperationsOnTheSelectedCellOrOnAll() throws Exception {
        start(() -> panel.getDocument(0) != null && panel.getDocument(1) != null,
              "cell0", "CCO", "cell1", "CN", "cols", "2");
        onEdt(() -> {
            panel.doHydrogenize(true);
            assertArrayEquals(new int[] {9, 7}, new int[] {atoms(0), atoms(1)});
            panel.setSelectedCellIndex(0);
            panel.doHydrogenize(false);
            assertArrayEquals(new int[] {3, 7}, new int[] {atoms(0), atoms(1)});
            panel.cleanActionPerformed(3, 0);
            assertEquals(3, panel.getDocument(0).getPrimaryMolecule().getDim());
            String err = stderr(() -> panel.doRegenBonds());
            assertTrue(err.contains("The bonds are as the distances say."), err);
        });
    }

    @Test
    void regeneratedBondsKeepTheValences() throws Exception {
        // acetic acid in 3D without its C-O single bond
        String mol = "\n\n\n  4  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n    1.5000    0.0000    0.0000 C   0  0\n"
            + "    2.1000    1.0400    0.0000 O   0  0\n    2.2000   -1.2000    0.3000 O   0  0\n"
            + "  1  2  1  0\n  2  3  2  0\nM  END\n";
        start(() -> panel.getDocument(0) != null, "cell0", "CC", "cols", "2");
        onEdt(() -> {
            panel.setSelectedCellIndex(1);
            String err = stderr(() -> panel.doClean2dWedgeBonds());
            assertTrue(err.contains("No molecule."), err);
            panel.setM(0, MolImporter.importMol(mol));
            panel.setSelectedCellIndex(0);
            panel.doRegenBonds();
            Molecule m = panel.getDocument(0).getPrimaryMolecule();
            assertEquals(3, m.getBondCount());
            assertEquals(2, m.getBond(1).getType(), "C=O stays double");
            assertArrayEquals(new int[] {3, 0, 0, 1}, new int[] {m.getAtom(0).getImplicitHcount(),
                m.getAtom(1).getImplicitHcount(), m.getAtom(2).getImplicitHcount(),
                m.getAtom(3).getImplicitHcount()});
        });
    }

    @Test
    void selectionAndSetColoursShowInThePainting() throws Exception {
        Color red = new Color(255, 0, 0);
        Color green = new Color(0, 200, 0);
        Color mark = new Color(170, 210, 255);
        start(() -> panel.getDocument(0) != null && panel.getDocument(1) != null,
              "cell0", "CCCCO", "cell1", "CCCCN", "cols", "2",
              "selection0", "1,2", "set1.1", "0,1", "bondSet1.2", "2-3");
        onEdt(() -> {
            assertTrue(count(paint(0), mark) > 50, "selection0 marks atoms");
            assertEquals(0, count(paint(1), red) + count(paint(1), green));
            panel.setAtomSetColor(1, red);
            panel.setBondSetColor(2, green);
            BufferedImage img = paint(1);
            assertTrue(count(img, red) > 10 && count(img, green) > 10, "set colours");
            panel.selectAllAtoms(0, false);
            assertEquals(0, count(paint(0), mark));
            panel.selectAtom(1, 4, true);
            assertTrue(count(paint(1), mark) > 20, "selectAtom marks the N");
        });
    }
}
