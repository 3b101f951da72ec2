/*
 * Tests two callbacks that work on a ViewPanel: MViewSketch's edited, which writes a changed
 * molecule back into a cell, and IntegerDialog's goToPage. start writes the given text to a file,
 * passes its path as the "mol" parameter ahead of any other parameters and polls until the given
 * condition holds. The panel is destroyed after each test.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.Panels.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.IntegerDialog;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Edit structure and go to page, through a ViewPanel. */
class SketchSpacePageTest {

    @TempDir
    Path dir;

    private ViewPanel panel;

    /** Starts a panel whose mol is the text; waits until loaded. */
    private void start(BooleanSupplier loaded, String text, String... params) throws Exception {
        String mol = Files.writeString(dir.resolve("in"), text).toString();
        // "mol" and its path go first, followed by the test's own name-value pairs.
        panel = Panels.start(dir, Stream.concat(Stream.of("mol", mol), Stream.of(params))
                                        .toArray(String[]::new));
        waitFor(loaded);
    }

    @AfterEach
    void stop() throws Exception {
        onEdt(() -> panel.destroy());
    }

    private Molecule mol(int cell) {
        return panel.getDocument(cell).getPrimaryMolecule();
    }

    private static String sym(Molecule m, int i) {
        return m.getAtom(i).getSymbol();
    }

    private static Molecule smiles(String s) throws Exception {
        return MolImporter.importMol(s);
    }

    @Test
    void editStructureOkCancelAndField() throws Exception {
        Molecule m = smiles("c1ccccc1O");
        m.setPropertyObject("frag", smiles("C1CC1"));
        // With these parameters, cell 1 shows the molecule's "frag" field, which is why the wait
        // is on cell 1.
        start(() -> panel.getDocument(1) != null, MFileFormatUtil.exportMol(m, "sdf"),
              "viewHandler", "GridBagView:frag", "editable", "2");
        onEdt(() -> {
            assertTrue(panel.getViewActions().getEditStructure().isEnabled());
            MViewSketch sketch = new MViewSketch();
            sketch.callback("init", panel);
            ViewCanvas c = panel.getCanvas(0);
            // The cell is removed from the panel first. edited must put the canvas back, so its
            // parent is set again.
            panel.getViewHandler().removeCellFromPanel(0);
            sketch.edited(0, smiles("c1ccccc1N"));
            assertNotNull(c.getParent());
            assertEquals("N", sym(mol(0), 6));
            assertEquals("N", sym(c.getDocument().getPrimaryMolecule(), 6));
            // The replacement molecule keeps the properties of the one it replaces.
            assertInstanceOf(Molecule.class, mol(0).getPropertyObject("frag"), "fields kept");

            // A null result is a cancel and leaves the earlier edit in place.
            sketch.edited(0, null);
            assertEquals("N", sym(mol(0), 6));

            // Editing the field's cell writes the new molecule back into cell 0's "frag" property.
            sketch.edited(1, smiles("C1CO1"));
            assertEquals("O", sym(mol(1), 2));
            assertEquals("O", sym((Molecule) mol(0).getPropertyObject("frag"), 2));
        });
    }

    @Test
    void goToPageSelectsAndCentresThePage() throws Exception {
        Molecule m = smiles("c1ccccc1CCN");
        // The page settings are set on the molecule's document before it is exported as MRV, so
        // the multipage layout is read back with the cell.
        PageSettings ps = new MDocument(m).getPageSettings();
        ps.setMultiPageEnabled(true);
        ps.setColumnCount(4);
        ps.setPageWidth(10);
        ps.setPageHeight(8);
        start(() -> panel.getDocument(0) != null, MFileFormatUtil.exportMol(m, "mrv"));
        onEdt(() -> {
            ViewCanvas c = panel.getCanvas(0);
            c.setSize(300, 300);
            c.paint(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
            IntegerDialog d = new IntegerDialog();
            d.callback("setDocument", c.getDocument());
            d.callback("setViewPanel", panel);
            d.callback("setViewCanvas", c);
            PageSettings p = c.getDocument().getPageSettings();

            // goToPage takes a one-based page number as text and returns null on success, so "3"
            // selects page index 2.
            assertNull(d.goToPage("3"));
            assertEquals(2, p.getSelectedPage());
            DPoint3 corner = c.getPainter().getSelectedMultipageCell(p);
            Dimension page = c.getPainter().getMultipageCellBounds(p);
            // The selected page must be centred in the 300-pixel canvas, within one pixel.
            assertEquals((300 - page.width) / 2, corner.x, 1);
            assertEquals((300 - page.height) / 2, corner.y, 1);

            // Zero, a number past the last page and non-numeric text each return a message naming
            // the range 1 to 4, and none of them change the selection.
            for (String bad : new String[] {"0", "5", "two"}) {
                assertTrue(d.goToPage(bad).contains("1 to 4"), bad);
            }
            assertEquals(2, p.getSelectedPage());
        });
    }
}
