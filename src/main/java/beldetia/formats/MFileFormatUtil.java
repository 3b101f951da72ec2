/*
 * Turns molecules into text as a molfile, an SDF record, a SMILES line or XML under a <cml> root.
 * createExportModule passes a format name through MolImporter.canonicalFormat and wraps the result
 * in an Exporter. The Exporter's open, convert and close calls give a header, one text per record
 * and a footer, and exportMol joins the three for a single molecule. convert dispatches to
 * molfile, sdfRecord, smiles or mrv, which read the molecule's CDK atom container and wrap CDK,
 * parser and transformer failures in MolFormatException. The Exporter keeps a record count, so
 * convert calls must come in record order.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Export modules for the file formats.
 */
public class MFileFormatUtil {

    /**
     * Returns an export module for "mol", "sdf", "smiles" or "mrv",
     * or null for another format.
     */
    public static MolExportModule createExportModule(String format) {
        // A null result from canonicalFormat means no module; the Exporter switches on the
        // canonical name, not on the caller's spelling.
        String f = MolImporter.canonicalFormat(format);
        return (f != null) ? new Exporter(f) : null;
    }

    /** Returns the whole text of one molecule in the given format. */
    public static String exportMol(Molecule mol, String format) {
        MolExportModule m = createExportModule(format);
        if (m == null)
            throw new IllegalArgumentException("Unknown format: " + format);
        try {
            // A new module is made on each call, so its record count starts at zero and a single
            // "mol" record gets no leading "$$$$" line; for "mrv" the result is the XML
            // declaration, <cml>, the molecule elements and </cml>.
            return (String) m.open(format) + (String) m.convert(mol)
                   + (String) m.close();
        } catch (MolFormatException e) {
            // MolFormatException is checked, so it is rethrown unchecked with the same message and
            // cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /* writes one of the formats */
    private static class Exporter extends MolExportModule {
        private final String format;
        /**
         * Only the "mol" case increments it, and it decides whether a separator goes before the
         * record.
         */
        private int count; // the records converted

        Exporter(String format) {
            this.format = format;
        }

        /**
         * The header depends on the format given to the constructor; the argument is not read.
         */
        public Object open(String fmt) {
            return format.equals("mrv")
                   ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n"
                   : "";
        }

        public Object convert(Molecule mol) throws MolFormatException {
            switch (format) {
            case "mol": // "$$$$" between the records, as in SDF
                // Example: three records give molfile 1, "$$$$", molfile 2, "$$$$", molfile 3, so
                // the separator sits between records and never after the last. In "sdf", by
                // contrast, each record ends with its own "$$$$".
                return (count++ > 0 ? "$$$$\n" : "") + molfile(mol);
            case "sdf":
                return sdfRecord(mol);
            case "smiles":
                return smiles(mol) + "\n";
            // Every name other than the first three, "mrv" included, is written as XML.
            default:
                return mrv(mol);
            }
        }

        public Object close() {
            return format.equals("mrv") ? "</cml>\n" : "";
        }
    }

    /**
     * True when some bond has no order set (null or UNSET); an empty container gives false. Both
     * molfile and smiles use it to switch to aromatic output.
     */
    private static boolean hasUnsetBonds(IAtomContainer ac) {
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET)
                return true;
        }
        return false;
    }

    private static String molfile(Molecule mol) throws MolFormatException {
        StringWriter sw = new StringWriter();
        try {
            MDLV2000Writer w = new MDLV2000Writer(sw);
            // With unset bond orders the writer is told to emit aromatic bond types rather than
            // numeric orders.
            w.setWriteAromaticBondTypes(hasUnsetBonds(mol.getContainer()));
            w.write(mol.getContainer());
            // The writer is closed before the text is read, so all of its output has reached the
            // StringWriter.
            w.close();
        } catch (CDKException | IOException e) {
            throw new MolFormatException("Cannot write molfile: "
                                         + e.getMessage(), e);
        }
        return sw.toString();
    }

    /* the molfile, the data fields and "$$$$" */
    private static String sdfRecord(Molecule mol) throws MolFormatException {
        StringBuilder sb = new StringBuilder(molfile(mol));
        // Each property becomes a data field: for key "MW" with value 180.2 the text is "> <MW>",
        // "180.2" and a blank line. A Molecule value is embedded as a full molfile, and any other
        // value goes through string conversion, so null is written as "null".
        for (String key : mol.getPropertyKeys()) {
            Object v = mol.getPropertyObject(key);
            sb.append("> <").append(key).append(">\n");
            if (v instanceof Molecule)
                sb.append(molfile((Molecule) v));
            else
                sb.append(v).append('\n');
            sb.append('\n');
        }
        return sb.append("$$$$\n").toString();
    }

    private static String smiles(Molecule mol) throws MolFormatException {
        IAtomContainer ac = mol.getContainer();
        // Isomeric keeps stereo and isotopes; aromatic symbols are added only when some bond order
        // is unset.
        int flavor = SmiFlavor.Isomeric;
        if (hasUnsetBonds(ac))
            flavor |= SmiFlavor.UseAromaticSymbols;
        try {
            String title = ac.getTitle();
            // The title, when present, follows the SMILES after one space, as in "CCO ethanol".
            return new SmilesGenerator(flavor).create(ac)
                   + (title != null ? " " + title : "");
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write SMILES: "
                                         + e.getMessage(), e);
        }
    }

    /*
     * a <molecule> element, inside an <MDocument> element with the page
     * settings and the frames when the molecule's document has them
     */
    private static String mrv(Molecule mol) throws MolFormatException {
        try {
            Document d = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
            MDocument doc = mol.getDocument();
            PageSettings ps = (doc != null) ? doc.getPageSettings() : null;
            boolean multipage = ps != null && ps.isMultiPageEnabled();
            MMoleculeMovie movie = (doc != null) ? doc.getMoleculeMovie()
                                                 : null;
            // The molecules go straight under the DOM document unless a wrapper element is needed,
            // and parent tracks which of the two it is.
            Node parent = d;
            // The MDocument wrapper appears when the page settings have multipage enabled or a
            // movie exists; with a movie alone it carries no attributes.
            if (multipage || movie != null) {
                Element e = d.createElement("MDocument");
                if (multipage) {
                    e.setAttribute("multipage", "true");
                    e.setAttribute("rows", String.valueOf(ps.getRowCount()));
                    e.setAttribute("cols",
                                   String.valueOf(ps.getColumnCount()));
                    e.setAttribute("pageWidth",
                                   String.valueOf(ps.getPageWidth()));
                    e.setAttribute("pageHeight",
                                   String.valueOf(ps.getPageHeight()));
                    e.setAttribute("selectedPage",
                                   String.valueOf(ps.getSelectedPage()));
                }
                parent = d.appendChild(e);
            }
            // With a movie, each of its frames is written, and the molecule passed in is not
            // written itself.
            if (movie != null) {
                for (int i = 0; i < movie.getMoleculeCount(); i++)
                    parent.appendChild(mrvMolecule(d, movie.getMolecule(i)));
            } else {
                parent.appendChild(mrvMolecule(d, mol));
            }

            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out because open already writes one before <cml>, and each
            // record is placed inside that root.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets a two-space indent through an output property of the JDK's built-in
            // transformer.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                                "2");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(d), new StreamResult(sw));
            String s = sw.toString();
            // A trailing newline is added when missing, so that the next record or </cml> starts
            // on its own line.
            return s.endsWith("\n") ? s : s + "\n";
        } catch (ParserConfigurationException | TransformerException e) {
            throw new MolFormatException("Cannot write MRV: "
                                         + e.getMessage(), e);
        }
    }

    private static Element mrvMolecule(Document d, Molecule mol) {
        IAtomContainer ac = mol.getContainer();
        Element m = d.createElement("molecule");
        if (ac.getTitle() != null)
            m.setAttribute("title", ac.getTitle());

        Element aa = child(m, "atomArray");
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            Element x = child(aa, "atom");
            // Atom ids are one-based, so the first atom is "a1", matching the references built for
            // the bonds below.
            x.setAttribute("id", "a" + (i + 1));
            x.setAttribute("elementType", a.getSymbol());
            // 3D coordinates are written only for a 3D molecule whose atom has them; otherwise 2D
            // coordinates are written if present, else none.
            if (mol.getDim() == 3 && a.getPoint3d() != null) {
                x.setAttribute("x3", String.valueOf(a.getPoint3d().x));
                x.setAttribute("y3", String.valueOf(a.getPoint3d().y));
                x.setAttribute("z3", String.valueOf(a.getPoint3d().z));
            } else if (a.getPoint2d() != null) {
                x.setAttribute("x2", String.valueOf(a.getPoint2d().x));
                x.setAttribute("y2", String.valueOf(a.getPoint2d().y));
            }
            Integer q = a.getFormalCharge();
            // A zero or unset charge is left out.
            if (q != null && q != 0)
                x.setAttribute("formalCharge", String.valueOf(q));
            if (a.getImplicitHydrogenCount() != null)
                x.setAttribute("hydrogenCount",
                               String.valueOf(a.getImplicitHydrogenCount()));
        }

        Element ba = child(m, "bondArray");
        for (IBond b : ac.bonds()) {
            Element x = child(ba, "bond");
            // indexOf is zero-based, so adding 1 gives the atom's id; a bond from atom 0 to atom 2
            // gives "a1 a3".
            x.setAttribute("atomRefs2", "a" + (ac.indexOf(b.getBegin()) + 1)
                                        + " a" + (ac.indexOf(b.getEnd()) + 1));
            IBond.Order o = b.getOrder();
            // An unset order is written as "A", and a set one as its number, so DOUBLE gives "2".
            x.setAttribute("order", (o == null || o == IBond.Order.UNSET)
                                    ? "A" : String.valueOf(o.numeric()));
            IBond.Stereo st = b.getStereo();
            // Only wedge stereo is kept: UP as "W" and DOWN as "H"; other values leave no
            // bondStereo element.
            if (st == IBond.Stereo.UP || st == IBond.Stereo.DOWN)
                child(x, "bondStereo").setTextContent(
                        st == IBond.Stereo.UP ? "W" : "H");
        }

        String[] keys = mol.getPropertyKeys();
        // An empty property list is left out. Molecule values are nested as <molecule> elements by
        // recursion, and other values become the text of a <scalar>.
        if (keys.length > 0) {
            Element pl = child(m, "propertyList");
            for (String key : keys) {
                Object v = mol.getPropertyObject(key);
                Element p = child(pl, "property");
                p.setAttribute("title", key);
                if (v instanceof Molecule)
                    p.appendChild(mrvMolecule(d, (Molecule) v));
                else
                    child(p, "scalar").setTextContent(String.valueOf(v));
            }
        }
        return m;
    }

    private static Element child(Element parent, String name) {
        // The element is created by the parent's own document so that it can be appended there.
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }
}
