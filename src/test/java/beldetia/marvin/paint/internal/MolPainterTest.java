package beldetia.marvin.paint.internal;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

class MolPainterTest {
    static final Dimension SIZE = new Dimension(300, 240);
    final MolPainterCommon common = new MolPainterCommon();

    static MDocument doc(String smiles) throws Exception {
        IAtomContainer ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        new StructureDiagramGenerator().generateCoordinates(ac);
        return new MDocument(new Molecule(ac));
    }

    MolPainter painter(MDocument doc) {
        MolPainter p = new MolPainter(common);
        p.setCentralized(true);
        p.setBoundsFor(doc);
        p.setScreen(SIZE);
        p.setScale(p.maxScale(SIZE));
        return p;
    }

    /** Pixels of exactly this colour in the painting. */
    static int count(MolPainter p, MDocument doc, int rgb) {
        BufferedImage im = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, SIZE.width, SIZE.height);
        p.paintDocument(g, doc, null);
        int n = 0;
        for (int x = 0; x < SIZE.width; x++)
            for (int y = 0; y < SIZE.height; y++)
                if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    @Test
    void paintsBondsLabelsAndSetColours() throws Exception {
        MDocument doc = doc("Nc1ccc(O)cc1");
        common.setDispQuality(0);
        MolPainter p = painter(doc);
        assertTrue(count(p, doc, 0) > 100);
        assertTrue(count(p, doc, 0xff0d0d) > 5);
        assertTrue(count(p, doc, 0x3050f8) > 5);
        Molecule mol = doc.getPrimaryMolecule();
        mol.getAtom(0).setSetSeq(1);
        doc.setAtomSetColorMode(1, 1);
        doc.setAtomSetRGB(1, 0x8000c0);
        mol.getBond(3).setSetSeq(2);
        doc.setBondSetColorMode(2, 1);
        doc.setBondSetRGB(2, 0x0080ff);
        assertEquals(0, count(p, doc, 0x3050f8));
        assertTrue(count(p, doc, 0x8000c0) > 5);
        assertTrue(count(p, doc, 0x0080ff) > 10);
    }

    @Test
    void marksValenceErrors() throws Exception {
        MDocument doc = doc("CC(C)(C)(C)C");
        common.setDispQuality(0);
        MolPainter p = painter(doc);
        assertTrue(count(p, doc, 0xff0000) > 10);
        common.setValenceErrorVisibleInView(false);
        assertEquals(0, count(p, doc, 0xff0000));
    }

    static CTransform3D t(double scale, double x, double y) {
        CTransform3D t = new CTransform3D();
        t.setIdentity();
        t.setScale(scale);
        t.setTranslation(x, y, 0);
        return t;
    }

    @Test
    void fitsBoundsAndZoom() throws Exception {
        MDocument doc = doc("CCCCCCCC(=O)O");
        MolPainter p = painter(doc);
        Rectangle r = p.getBounds();
        assertTrue(r.width == SIZE.width || r.height == SIZE.height);
        assertTrue(r.width <= SIZE.width && r.height <= SIZE.height);
        assertEquals(SIZE.width / 2.0, r.x + r.width / 2.0, 1);
        double s = p.getScale();
        p.transform(t(2, 0, 0), false);
        p.setBoundsFor(doc);
        assertEquals(s / 2, p.maxScale(SIZE), 1e-6);
        p.initZoom();
        assertEquals(s, p.maxScale(SIZE), 1e-6);
    }

    @Test
    void fitsAndCentresPagesAsViewCanvasAsks() throws Exception {
        MDocument doc = doc("c1ccccc1");
        PageSettings ps = new PageSettings();
        ps.setMultiPageEnabled(true);
        ps.setRowCount(2);
        ps.setColumnCount(2);
        ps.setPageWidth(20);
        ps.setPageHeight(30);
        doc.setPageSettings(ps);
        MolPainter p = painter(doc);
        // as ViewCanvas.fitPage
        p.transform(t(Math.min(p.getHeightFitScale(SIZE, doc), p.getWidthFitScale(SIZE, doc)), 0, 0), false);
        Dimension cell = p.getMultipageCellBounds(ps);
        assertEquals(SIZE.height - 4, cell.height, 1);
        DPoint3 c = p.getSelectedMultipageCell(ps);
        double s = p.getScale() / 1.54;
        int x = (SIZE.width - cell.width) / 2;
        p.transform(t(1, (x - c.x) / s, (c.y - 2.0) / s), false);
        c = p.getSelectedMultipageCell(ps);
        assertEquals(x, c.x, 1e-6);
        assertEquals(2.0, c.y, 1e-6);
        // the page moved into the middle becomes the selected one
        ps.setSelectedPage(3);
        c = p.getSelectedMultipageCell(ps);
        p.transform(t(1, -c.x / s, c.y / s), false);
        ps.setSelectedPage(0);
        p.updateMultipage(ps, cell);
        assertEquals(3, ps.getSelectedPage());
    }
}
