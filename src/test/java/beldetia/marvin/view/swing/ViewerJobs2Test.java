package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.help.HelpSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** More viewer jobs through a ViewPanel as MarvinView builds it. */
class ViewerJobs2Test {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Starts a panel; waits for the molecules of the first n cells. */
    private void start(int n, String... params) throws Exception {
        panel = Panels.start(dir, params);
        waitFor(() -> IntStream.range(0, n).allMatch(i -> panel.getDocument(i) != null));
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private int atoms(int cell) {
        return panel.getDocument(cell).getPrimaryMolecule().getAtomCount();
    }

    @Test
    void sourceTextReplacesTheCellAndBadTextIsReported() throws Exception {
        start(2, "cell0", "CCO", "cell1", "CN", "cols", "2");
        onEdt(() -> {
            panel.setSource(1, MFileFormatUtil.exportMol(MolImporter.importMol("c1ccncc1"), "mol"));
            assertEquals(6, atoms(1));
            assertEquals(3, atoms(0));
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
            paint(panel);
            choose(panel.getSaveImageTool(), "file", png, "format", "png", "magnification", 2.0,
                   "background", Color.black);
            ViewCanvas c = panel.getCanvas(0);
            c.saveImage();
            BufferedImage img = ImageIO.read(png);
            assertEquals(2 * c.getWidth(), img.getWidth());
            assertEquals(2 * c.getHeight(), img.getHeight());
            assertEquals(Color.black.getRGB(), img.getRGB(0, 0));
            assertTrue(drawn(img).getMaxX() > c.getWidth(), "magnified");
        });
    }

    @Test
    void windowCanvasShowsTheCellAtWinScale() throws Exception {
        start(1, "cell0", "CC", "winScale", "40");
        onEdt(() -> {
            panel.setViewImplicitH("off");
            ViewCanvas c = new ViewCanvas(panel, panel.getDocument(0),
                                          panel.createMolPainter(panel.getDocument(0)), 0);
            c.setWinmode(1);
            c.setReqScale(panel.getWinScale());
            assertEquals(200, c.getPreferredSize().width);
            c.setSize(c.getPreferredSize());
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            c.paintGraphics(img.createGraphics(), c.getSize(), false, 1, null, 0);
            Rectangle b = drawn(img);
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
        m3.clean(3, null, null);
        start(1, "cell0", "c1ccncc1", "cols", "2");
        onEdt(() -> {
            panel.setM(1, m3);
            paint(panel);
            assertEquals("wireframe", panel.getRendering(2));
            assertEquals("ballstick", panel.getRendering(3));
            double s2 = panel.getPainter(0).getScale();
            panel.setCleanDim(3);
            panel.setRendering("spacefill");
            panel.setDefaultRendering("spacefill");
            paint(panel);
            assertEquals("wireframe", panel.getRendering(2));
            assertEquals(s2, panel.getPainter(0).getScale(), 1e-9, "2D cell's scale");
            panel.exit();
        });
        assertEquals("spacefill",
                new UserSettings(dir.resolve("settings").toFile()).getViewRendering3d());
    }

    @Test
    void autoTabScaleFitsAllMolecules() throws Exception {
        start(2, "cell0", "CO", "cell1", "CCCCCCCCCCCC", "cols", "2", "autoTabScale", "true");
        onEdt(() -> {
            double s = Math.min(panel.getBestTabScale(0), panel.getBestTabScale(1));
            assertTrue(s < panel.getBestTabScale(0));
            assertEquals(s, panel.getTabScale(true), 1e-9);
        });
    }

    @Test
    void pagesMenuPagesAMultipageMrv() throws Exception {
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
            assertEquals(c.getWidth() - 4,
                         c.getPainter().getMultipageCellBounds(ps).width, 1);
        });
    }

    /** A file dropped from a file manager. */
    private static Transferable files(File f) {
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
            Transferable t = (Transferable) dnd(0).getSomething(null);
            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            assertTrue(text.contains("M  END"));
            assertEquals(3, MolImporter.importMol(text).getAtomCount());

            assertEquals(Boolean.TRUE, dnd(1).modfunc(new StringSelection("c1ccccc1")));
            assertEquals(6, atoms(1));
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
            assertEquals(Boolean.FALSE, dnd(0).modfunc(new StringSelection("c1ccccc1")));
            assertNull(dnd(0).getSomething(null), "not draggable");
            assertEquals(3, atoms(0));
            assertEquals(20, panel.getTabScale(true));
            assertEquals(new Color(0x00ff00), panel.getBorderColor());
            assertEquals(new Color(0xffcccc), panel.getBackground());
        });
    }

    @Test
    void helpSetFindsItsHomePage() throws Exception {
        start(0);
        ClassLoader cl = getClass().getClassLoader();
        HelpSet hs = new HelpSet(cl, HelpSet.findHelpSet(cl, panel.getHelpSetLocation()));
        assertTrue(hs.getCombinedMap().getURLFromID(hs.getHomeID())
                   .toString().endsWith("help/view/view.html"));
    }
}
