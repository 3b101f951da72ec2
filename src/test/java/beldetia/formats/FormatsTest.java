/*
 * Checks that MolImporter reads MOL, SDF, SMILES and MRV text into documents and molecules, and
 * that export modules from MFileFormatUtil write text that MolImporter reads back. Each test
 * writes its input with write into the per-test temporary directory. It then reads the file either
 * one molecule at a time with read or through readAll, which drains nextDoc until it returns null.
 * The tests share no state beyond that directory.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest {
    @TempDir
    Path dir;

    /**
     * Builds one fixed-column V2000 atom line: x in a 10.4 field, y and z fixed at 0, then the
     * element padded to three characters and twelve zero fields. Locale.ROOT keeps the decimal
     * separator a dot, which the fixed columns need.
     */
    static String atom(double x, String el) {
        return String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s"
                + " 0  0  0  0  0  0  0  0  0  0  0  0\n", x, 0.0, 0.0, el);
    }

    /**
     * A three-atom C-C-O chain along x at 0, 1.5 and 3 with two single bonds, so the counts line "
     * 3  2" matches the lines that follow; it has no $$$$ terminator, so SDF inputs append their
     * own.
     */
    static final String MOL = "ethanol\n\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + atom(0, "C") + atom(1.5, "C") + atom(3, "O")
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    File write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Reads documents until nextDoc returns null, then closes the importer; a MolFormatException
     * from nextDoc propagates to the caller.
     */
    List<MDocument> readAll(File f) throws IOException {
        MolImporter mi = new MolImporter(f, null);
        List<MDocument> docs = new ArrayList<>();
        for (MDocument d; (d = mi.nextDoc()) != null;)
            docs.add(d);
        mi.close();
        return docs;
    }

    @Test
    void readsMolSdfAndSmiles() throws IOException {
        Molecule m = new MolImporter(write("a.mol", MOL), null).read();
        assertEquals(3, m.getAtomCount());
        // The oxygen at index 2 has a single bond, so one implicit hydrogen is expected.
        assertEquals(1, m.getAtom(2).getImplicitHcount());

        // The counts line announces two atoms but no atom lines follow, which makes this record
        // malformed.
        String bad = "bad\n\n\n  2  0  0  0  0  0  0  0  0  0999 V2000\n"
                     + "M  END\n$$$$\n";
        // Three SDF records: MOL with data fields mw (plain text) and frag (a whole MOL block as
        // its value), then the malformed record, then MOL again; frag is expected back as a
        // Molecule.
        MolImporter mi = new MolImporter(write("a.sdf", MOL
                + "> <mw>\n46.07\n\n> <frag>\n" + MOL + "\n$$$$\n"
                + bad + MOL + "$$$$\n"), null);
        Molecule s = mi.read();
        assertEquals("46.07", s.getPropertyObject("mw"));
        assertEquals(3, ((Molecule) s.getPropertyObject("frag")).getAtomCount());
        // a malformed record fails alone, the next one is read
        assertThrows(MolFormatException.class, mi::nextDoc);
        assertEquals(3, mi.read().getAtomCount());
        assertNull(mi.nextDoc());
        assertTrue(mi.isEndReached());
        // The maximum record count is expected to include the malformed record, giving 3.
        assertEquals(3, mi.getRecordCountMax());

        // The blank line between the two SMILES lines is expected to produce no document, so three
        // lines give two records; benzene is expected with 6 atoms and dimension 2.
        List<MDocument> smi = readAll(write("a.smi", "c1ccccc1 benzene\n\nCC(=O)O\n"));
        assertEquals(2, smi.size());
        Molecule b = smi.get(0).getPrimaryMolecule();
        assertEquals(6, b.getAtomCount());
        assertEquals(2, b.getDim());
        assertEquals(4, smi.get(1).getPrimaryMolecule().getAtomCount());
    }

    @Test
    void readsMrvWithPageSettings() throws IOException {
        // The molecule element is left open so each use can close it differently: the first copy
        // sits inside an MDocument element carrying page attributes, and the second copy gets a
        // property list before its closing tag.
        String mol = "<molecule><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"N\" x2=\"1.5\" y2=\"0\""
                + " formalCharge=\"1\"/><atom id=\"a3\" elementType=\"C\""
                + " hydrogenCount=\"0\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"3\"/></bondArray>";
        List<MDocument> docs = readAll(write("a.mrv", "<?xml version=\"1.0\"?>"
                + "\n<cml><MDocument multipage=\"true\" rows=\"2\" cols=\"3\""
                + " pageWidth=\"20\" pageHeight=\"30\" selectedPage=\"1\">\n"
                + mol + "</molecule></MDocument>\n" + mol + "<propertyList>"
                + "<property title=\"k\"><scalar>v</scalar></property>"
                + "</propertyList></molecule></cml>\n"));
        // Only the first document is wrapped in the MDocument element, so only it is expected to
        // carry the multipage settings; the second keeps the default of off.
        assertEquals(2, docs.size());
        PageSettings ps = docs.get(0).getPageSettings();
        assertTrue(ps.isMultiPageEnabled());
        assertEquals(2, ps.getRowCount());
        assertEquals(3, ps.getColumnCount());
        assertEquals(30.0, ps.getPageHeight());
        assertEquals(1, ps.getSelectedPage());
        Molecule m = docs.get(1).getPrimaryMolecule();
        assertFalse(docs.get(1).getPageSettings().isMultiPageEnabled());
        assertEquals(3, m.getBond(0).getType());
        assertEquals(1, m.getAtom(1).getCharge());
        // Atom a1 is a carbon triple-bonded to nitrogen, so 4 - 3 = 1 implicit hydrogen; a3
        // carries an explicit hydrogenCount of 0, which is expected to be kept.
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        assertEquals(0, m.getAtom(2).getImplicitHcount(), "given count kept");
        assertEquals("v", m.getPropertyObject("k"));
    }

    @Test
    void writesAndReadsBack() throws IOException {
        // Benzoic acid: 7 carbons and 2 oxygens, the 9 heavy atoms checked after each round trip.
        Molecule m = MolImporter.importMol("OC(=O)c1ccccc1 acid");
        m.setPropertyObject("note", "x y");
        m.setPropertyObject("frag", MolImporter.importMol("CCO"));
        PageSettings ps = new PageSettings();
        ps.setMultiPageEnabled(true);
        ps.setRowCount(2);
        // The document is not kept, yet the final assertion expects MRV output of m to carry
        // multipage=true, so the settings must reach the exporter through m.
        new MDocument(m).setPageSettings(ps);

        for (String fmt : new String[] {"mol", "sdf", "smiles", "mrv"}) {
            MolExportModule ex = MFileFormatUtil.createExportModule(fmt);
            // A MOL file holds a single structure, so it gets one conversion; the other formats
            // get two records to test multi-record output.
            int n = fmt.equals("mol") ? 1 : 2;
            String text = (String) ex.open(fmt);
            for (int i = 0; i < n; i++)
                text += (String) ex.convert(m);
            text += (String) ex.close();
            List<MDocument> docs = readAll(write("o." + fmt, text));
            assertEquals(n, docs.size(), fmt);
            Molecule r = docs.get(n - 1).getPrimaryMolecule();
            assertEquals(9, r.getAtomCount(), fmt);
            // Only SDF and MRV are expected to keep properties, including a molecule-valued one;
            // MOL and SMILES are not checked for them.
            if (fmt.equals("sdf") || fmt.equals("mrv")) {
                assertEquals("x y", r.getPropertyObject("note"));
                assertEquals(3, ((Molecule) r.getPropertyObject("frag"))
                                 .getAtomCount());
            }
            // 1 % n picks record 0 when n is 1 and record 1 otherwise; only MRV is expected to
            // keep the page settings.
            assertEquals(fmt.equals("mrv"),
                         docs.get(1 % n).getPageSettings().isMultiPageEnabled());
        }
    }
}
