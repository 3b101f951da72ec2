/*
 * Drives a ViewPanel built as MarvinView builds it through mouse navigation, menu items, structure
 * operations, set colours, source text, image saving, a window canvas, per-dimension rendering,
 * pages, drag and drop and help. start builds the panel from name-value parameters and waits until
 * the first n cells have documents. Each test then acts on the event thread and checks the result
 * by painting a cell and measuring pixels, by reading the cell's molecule or by capturing the
 * standard error. The panel is destroyed after each test.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.help.HelpSet;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mouse, menus, structure operations, set colours, source, images, windows, pages, drag and drop and help, through a ViewPanel as MarvinView builds it. */
class ViewerJobsTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Starts a panel; waits for the molecules of the first n cells. */
    private void start(int n, String... params) throws Exception {
        panel = Panels.start(dir, params);
        // With n = 0 the empty range matches at once, so the wait ends after its first poll.
        waitFor(() -> IntStream.range(0, n).allMatch(i -> panel.getDocument(i) != null));
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private int atoms(int cell) {
        return panel.getDocument(cell).getPrimaryMolecule().getAtomCount();
    }

    /** Lays the panel out and paints a cell alone. */
    private BufferedImage paintCell(int cell) {
        // Sizing and laying out the panel first gives the canvas a nonzero size before an image of
        // that size is created.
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
                // A pixel counts as near when its channel differences add up to less than 60. For
                // example, (200, 30, 20) against pure red gives 55 + 30 + 20 = 105 and is not
                // counted.
                n += Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                     + Math.abs(p.getBlue() - c.getBlue()) < 60 ? 1 : 0;
            }
        }
        return n;
    }

    private void drag(int cell, int modifiers, int dx, int dy) {
        ViewCanvas c = panel.getCanvas(cell);
        // One press and one drag event, with no release, are enough to move the view by the drag
        // offset.
        c.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, 100, 100, 1, false));
        c.mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, modifiers, 100 + dx, 100 + dy, 1, false));
    }

    @Test
    void dragFollowsTheNavigationModeAndResetViewRestores() throws Exception {
        start(1, "cell0", "CCCC(=O)O", "cols", "2");
        onEdt(() -> {
            Rectangle r0 = drawn(paintCell(0));
            JMenu transform = panel.createTransformMenu(true);
            // In translate mode a plain drag of (20, 10) moves the drawing by the same amount.
            item(transform, "Translate").doClick();
            drag(0, 0, 20, 10);
            Rectangle r1 = drawn(paintCell(0));
            assertEquals(r0.x + 20, r1.x, 1);
            assertEquals(r0.y + 10, r1.y, 1);
            item(transform, "Rotate in Plane").doClick();
            // In the in-plane rotate mode, Shift turns the vertical drag into a zoom, so 30 pixels
            // down shrinks the width below 80 percent.
            drag(0, InputEvent.SHIFT_MASK, 0, 30);
            Rectangle r2 = drawn(paintCell(0));
            assertTrue(r2.width < r0.width * 0.8, "Shift zooms");
            drag(0, InputEvent.CTRL_MASK, -20, -10);
            assertEquals(r2.x - 20, drawn(paintCell(0)).x, 1, "Ctrl translates");
            drag(0, 0, 40, 80);
            assertNotEquals(r2.width, drawn(paintCell(0)).width, "a plain drag rotates");
            // Resetting the view must restore the exact original extent.
            panel.doResetView();
            assertEquals(r0, drawn(paintCell(0)));
        });
    }

    @Test
    void editMenuItemsDoTheirJob() throws Exception {
        start(2, "cell0", "C1=CC=CC=C1", "cell1", "CCO", "cols", "2");
        onEdt(() -> {
            JMenu edit = BasicActions.createEditMenu(false);
            // makeEditMenu adds the panel's items, such as Aromatize, to the basic edit menu.
            panel.makeEditMenu(edit, true, null);
            AbstractButton aromatize = item(edit, "Aromatize");
            assertTrue(aromatize.isEnabled());
            panel.setSelectedCellIndex(0);
            aromatize.doClick();
            // After aromatizing the selected cell, the first bond's type must be 4.
            assertEquals(4, panel.getDocument(0).getPrimaryMolecule().getBond(0).getType());
            // nothing changes: the warning dialog, which cannot be shown headless
            assertThrows(HeadlessException.class, () -> panel.doAromatize(true));
        });
    }

    @Test
    void structureOperationsOnTheSelectedCellOrOnAll() throws Exception {
        start(2, "cell0", "CCO", "cell1", "CN", "cols", "2");
        onEdt(() -> {
            // With true, doHydrogenize acts on every cell: CCO becomes 9 atoms and CN becomes 7.
            panel.doHydrogenize(true);
            assertArrayEquals(new int[] {9, 7}, new int[] {atoms(0), atoms(1)});
            panel.setSelectedCellIndex(0);
            // With false, only the selected cell changes, so cell 0 drops back to its 3 heavy
            // atoms while cell 1 keeps 7.
            panel.doHydrogenize(false);
            assertArrayEquals(new int[] {3, 7}, new int[] {atoms(0), atoms(1)});
            panel.cleanActionPerformed(3, 0);
            assertEquals(3, panel.getDocument(0).getPrimaryMolecule().getDim());
            // Calling doRegenBonds on molecules whose bonds already fit prints a note instead of
            // changing them.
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
        start(1, "cell0", "CC", "cols", "2");
        onEdt(() -> {
            panel.setSelectedCellIndex(1);
            // Cell 1 was never given a molecule, so the 2D clean reports "No molecule."
            String err = stderr(() -> panel.doClean2dWedgeBonds());
            assertTrue(err.contains("No molecule."), err);
            // Puts the hand-written molecule, which lacks its C-O single bond, into cell 0.
            panel.setM(0, MolImporter.importMol(mol));
            panel.setSelectedCellIndex(0);
            panel.doRegenBonds();
            Molecule m = panel.getDocument(0).getPrimaryMolecule();
            // The missing bond must be added from the distances, giving 3 bonds, while the
            // existing double bond and the implicit hydrogens stay consistent.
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
        start(2, "cell0", "CCCCO", "cell1", "CCCCN", "cols", "2",
              "selection0", "1,2", "set1.1", "0,1", "bondSet1.2", "2-3");
        onEdt(() -> {
            assertTrue(count(paintCell(0), mark) > 50, "selection0 marks atoms");
            // The sets from the parameters have no colours yet, so no red or green is painted.
            assertEquals(0, count(paintCell(1), red) + count(paintCell(1), green));
            panel.setAtomSetColor(1, red);
            panel.setBondSetColor(2, green);
            BufferedImage img = paintCell(1);
            assertTrue(count(img, red) > 10 && count(img, green) > 10, "set colours");
            // Clearing cell 0's selection must remove every selection-coloured pixel.
            panel.selectAllAtoms(0, false);
            assertEquals(0, count(paintCell(0), mark));
            // Atom 4 of CCCCN is the N.
            panel.selectAtom(1, 4, true);
            assertTrue(count(paintCell(1), mark) > 20, "selectAtom marks the N");
        });
    }

    @Test
    void sourceTextReplacesTheCellAndBadTextIsReported() throws Exception {
        start(2, "cell0", "CCO", "cell1", "CN", "cols", "2");
        onEdt(() -> {
            // setSource replaces only cell 1, here with the six-atom pyridine.
            panel.setSource(1, MFileFormatUtil.exportMol(MolImporter.importMol("c1ccncc1"), "mol"));
            assertEquals(6, atoms(1));
            assertEquals(3, atoms(0));
            // Text that cannot be parsed is reported and leaves cell 0 as it was.
            String err = stderr(() -> panel.setSource(0, "C1CC("));
            assertTrue(err.contains("Error: Cannot read the edited"), err);
            assertEquals(3, atoms(0));
        });
    }

    @Test
    void saveImageWritesTheMagnifiedCell() throws Exception {
        start(1, "cell0", "c1ccccc1");
        File png = dir.resolve("cell.png").toFile();
        onEdt(() -> {
            // Painting the whole panel once gives the canvas its size before the image is saved.
            paint(panel);
            // Magnification and background are set on the tool through reflection, like the file
            // and format.
            choose(panel.getSaveImageTool(), "file", png, "format", "png", "magnification", 2.0,
                   "background", Color.black);
            ViewCanvas c = panel.getCanvas(0);
            c.saveImage();
            BufferedImage img = ImageIO.read(png);
            assertEquals(2 * c.getWidth(), img.getWidth());
            assertEquals(2 * c.getHeight(), img.getHeight());
            assertEquals(Color.black.getRGB(), img.getRGB(0, 0));
            // Part of the drawing must lie beyond the unscaled canvas width, which shows the
            // content itself was magnified.
            assertTrue(drawn(img).getMaxX() > c.getWidth(), "magnified");
        });
    }

    @Test
    void windowCanvasShowsTheCellAtWinScale() throws Exception {
        start(1, "cell0", "CC", "winScale", "40");
        onEdt(() -> {
            panel.setViewImplicitH("off");
            // Builds a separate canvas for the cell in window mode, outside the panel's grid.
            ViewCanvas c = new ViewCanvas(panel, panel.getDocument(0),
                                          panel.createMolPainter(panel.getDocument(0)), 0);
            c.setWinmode(1);
            c.setReqScale(panel.getWinScale());
            // The test expects a preferred width of 200 with winScale set to 40.
            assertEquals(200, c.getPreferredSize().width);
            c.setSize(c.getPreferredSize());
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            c.paintGraphics(img.createGraphics(), c.getSize(), false, 1, null, 0);
            Rectangle b = drawn(img);
            // With implicit hydrogens off, ethane paints only its C-C bond. The diagonal of the
            // painted extent, less one pixel each way, measures that bond in pixels.
            double bond = Math.hypot(b.width - 1, b.height - 1);
            assertEquals(40, bond, 3, "C-C bond at winScale");
            MDocument other = new MDocument(MolImporter.importMol("N"));
            c.setDocument(other, null, 0);
            assertSame(other, c.getDocument(), "no painter: at once");
        });
    }

    @Test
    void renderingPerDimensionKeepsTheOtherCellsAndIsSaved() throws Exception {
        Molecule m3 = MolImporter.importMol("CCO");
        // The 3D clean makes cell 1 hold a three-dimensional molecule next to the 2D pyridine.
        m3.clean(3, null, null);
        start(1, "cell0", "c1ccncc1", "cols", "2");
        onEdt(() -> {
            panel.setM(1, m3);
            paint(panel);
            assertEquals("wireframe", panel.getRendering(2));
            assertEquals("ballstick", panel.getRendering(3));
            double s2 = panel.getPainter(0).getScale();
            // Rendering set while the clean dimension is 3 applies to 3D molecules only. The 2D
            // cell keeps wireframe and its scale.
            panel.setCleanDim(3);
            panel.setRendering("spacefill");
            panel.setDefaultRendering("spacefill");
            paint(panel);
            assertEquals("wireframe", panel.getRendering(2));
            assertEquals(s2, panel.getPainter(0).getScale(), 1e-9, "2D cell's scale");
            // exit stores the 3D rendering in the settings, which are read back from disk after
            // the block.
            panel.exit();
        });
        assertEquals("spacefill",
                new UserSettings(dir.resolve("settings").toFile()).getViewRendering3d());
    }

    @Test
    void autoTabScaleFitsAllMolecules() throws Exception {
        start(2, "cell0", "CO", "cell1", "CCCCCCCCCCCC", "cols", "2", "autoTabScale", "true");
        onEdt(() -> {
            // autoTabScale makes one tab scale fit every cell. The twelve-carbon chain needs a
            // smaller scale than methanol, so the smaller of the two best scales wins.
            double s = Math.min(panel.getBestTabScale(0), panel.getBestTabScale(1));
            assertTrue(s < panel.getBestTabScale(0));
            assertEquals(s, panel.getTabScale(true), 1e-9);
        });
    }

    @Test
    void pagesMenuPagesAMultipageMrv() throws Exception {
        // A 2 x 2 multipage layout gives pages 0 to 3, so next and previous stop at those ends.
        String mrv = "<cml><MDocument multipage=\"true\" rows=\"2\" cols=\"2\" pageWidth=\"10\""
            + " pageHeight=\"8\"><molecule><atomArray><atom id=\"a1\" elementType=\"C\" x2=\"2\""
            + " y2=\"-2\"/><atom id=\"a2\" elementType=\"N\" x2=\"14\" y2=\"-11\"/></atomArray>"
            + "</molecule></MDocument></cml>";
        start(1, "cell0", mrv);
        onEdt(() -> {
            paint(panel);
            panel.setSelectedCellIndex(0);
            PageSettings ps = panel.getDocument(0).getPageSettings();
            assertTrue(ps.isMultiPageEnabled());
            panel.doNextPage();
            assertEquals(1, ps.getSelectedPage());
            panel.doLastPage();
            assertEquals(3, ps.getSelectedPage());
            panel.doNextPage();
            assertEquals(3, ps.getSelectedPage());
            panel.doPreviousPage();
            assertEquals(2, ps.getSelectedPage());
            panel.doFirstPage();
            assertEquals(0, ps.getSelectedPage());
            panel.doFitPageWidth();
            ViewCanvas c = panel.getCanvas(0);
            // Fitting the page width makes the page cell 4 pixels narrower than the canvas, within
            // one pixel.
            assertEquals(c.getWidth() - 4,
                         c.getPainter().getMultipageCellBounds(ps).width, 1);
        });
    }

    /** A file dropped from a file manager. */
    private static Transferable files(File f) {
        // Only the Java file-list flavour is offered, as a file manager would offer it.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor d) {
                return d.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor d) {
                return List.of(f);
            }
        };
    }

    private ViewDnD dnd(int cell) {
        ViewDnD d = new ViewDnD();
        // The array form binds the handler to the cell's canvas and the panel. Later modfunc calls
        // pass the dropped Transferable and return whether it was taken.
        d.modfunc(new Object[] {panel.getCanvas(cell), panel, panel.getCanvas(cell)});
        return d;
    }

    @Test
    void dragOutAsMolfileAndDropIn() throws Exception {
        File mol = dir.resolve("amine.mol").toFile();
        Files.writeString(mol.toPath(), MFileFormatUtil.exportMol(MolImporter.importMol("CCN"), "mol"));
        start(2, "cell0", "CCO", "cell1", "CN", "cols", "2");
        onEdt(() -> {
            paint(panel);
            // getSomething gives what a drag out of the cell carries, read here as molfile text.
            Transferable t = (Transferable) dnd(0).getSomething(null);
            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            assertTrue(text.contains("M  END"));
            assertEquals(3, MolImporter.importMol(text).getAtomCount());

            // A SMILES string dropped on cell 1 replaces its molecule.
            assertEquals(Boolean.TRUE, dnd(1).modfunc(new StringSelection("c1ccccc1")));
            assertEquals(6, atoms(1));
            // A dropped file list loads the file into cell 0, so its third atom becomes the
            // amine's N.
            assertEquals(Boolean.TRUE, dnd(0).modfunc(files(mol)));
            assertEquals(3, atoms(0));
            assertEquals("N", panel.getDocument(0).getPrimaryMolecule().getAtom(2).getSymbol());
        });
    }

    @Test
    void dropRefusedWithoutImportAndCellParameters() throws Exception {
        start(1, "cell0", "CCO", "importEnabled", "false", "draggable", "false",
              "tabScale", "20", "border", "2",
              "borderColor", "#00ff00", "background", "#ffcccc");
        onEdt(() -> {
            paint(panel);
            // With import disabled the drop returns FALSE, and with dragging disabled there is
            // nothing to drag out.
            assertEquals(Boolean.FALSE, dnd(0).modfunc(new StringSelection("c1ccccc1")));
            assertNull(dnd(0).getSomething(null), "not draggable");
            assertEquals(3, atoms(0));
            // The cell parameters set the tab scale, border colour and background read back here.
            assertEquals(20, panel.getTabScale(true));
            assertEquals(new Color(0x00ff00), panel.getBorderColor());
            assertEquals(new Color(0xffcccc), panel.getBackground());
        });
    }

    @Test
    void helpSetFindsItsHomePage() throws Exception {
        // No cells are needed, so the wait ends on its first poll.
        start(0);
        ClassLoader cl = getClass().getClassLoader();
        // Resolves the panel's help set through the test class loader and checks that its home ID
        // maps to the viewer's help page.
        HelpSet hs = new HelpSet(cl, HelpSet.findHelpSet(cl, panel.getHelpSetLocation()));
        assertTrue(hs.getCombinedMap().getURLFromID(hs.getHomeID())
                   .toString().endsWith("help/view/view.html"));
    }
}
