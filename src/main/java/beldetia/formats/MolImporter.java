/*
 * Splits a molecule file or stream into records and parses each into an MDocument. The constructor
 * fixes the format: the argument first, then the file name extension, then a peek at the content.
 * nextDoc calls nextRecord, which cuts one record's text with readLineRecord (SMILES, molfile,
 * SDF) or readXmlRecord (MRV) and counts it; the text then goes to parseSmiles, parseMolfile or
 * parseMrv. readLine and unread keep pos equal to the byte offset of the next unread text, and
 * nextRecord stores that offset in starts when a record index is first reached. seekRecord and
 * seekRecordAtFraction use starts to reposition a file, then read forward record by record.
 */
package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads molecule documents from a file or a stream, one record after the
 * other. Formats: MDL molfile and SDF, SMILES (one a line) and MRV.
 * A file is rewindable: the byte offset where each record starts is kept
 * and the file is positioned there again to read a record once more.
 */
public class MolImporter extends MDocSource {

    /**
     * Matches an SDF data header: a line starting with '>' whose first <...> group gives the field
     * name, so "> 25 <MW> (1)" captures "MW".
     */
    private static final Pattern SDF_FIELD = Pattern.compile("^>.*?<(.+?)>");

    private static final IChemObjectBuilder BUILDER =
            SilentChemObjectBuilder.getInstance();

    private final File file;          // null when reading a stream
    /**
     * Kept beside the buffered stream so that seek can move the file channel directly.
     */
    private FileInputStream fileIn;
    /**
     * Replaced by seek with a fresh buffer, because the old buffer holds bytes read ahead from the
     * earlier position.
     */
    private InputStream in;
    private final String format;

    /* byte offset of the next unread text, which starts with pending */
    private long pos = 0;
    /**
     * A line given back by unread; pos already excludes its bytes, so pos is where this text
     * begins.
     */
    private String pending = null;

    /* starts.get(i): the offset from which record i is read */
    private final Vector<Long> starts = new Vector<Long>();
    /**
     * The index of the next record to read, counted from the last seek target; recordCountMax is
     * the highest count ever reached, so starts always has recordCountMax + 1 entries.
     */
    private int recordCount = 0;
    private int recordCountMax = 0;
    /**
     * Set when readLine finds no more bytes, or earlier by nextRecord once a file is read to its
     * length with nothing pending.
     */
    private boolean endReached = false;

    private final MPropertyContainer globalProperties =
            new MPropertyContainer();

    /**
     * Opens a file.
     * @param format "mol", "sdf", "smiles" or "mrv", or null to detect it
     *               from the file name or the content
     */
    public MolImporter(File file, String format) throws IOException {
        this.file = file;
        fileIn = new FileInputStream(file);
        in = new BufferedInputStream(fileIn);
        String f = canonicalFormat(format);
        if (f == null) {
            String name = file.getName();
            // A name without a dot gives lastIndexOf -1, so the whole name is tried as an
            // extension, e.g. "data" yields null and detection follows.
            f = canonicalFormat(name.substring(name.lastIndexOf('.') + 1));
        }
        // detectFormat resets the buffered stream after peeking, so no bytes are consumed and pos
        // stays 0.
        this.format = (f != null) ? f : detectFormat(in);
        // Record 0 always starts at offset 0.
        starts.add(0L);
    }

    /**
     * Reads a stream; it is not rewindable.
     * @param format "mol", "sdf", "smiles" or "mrv", or null to detect it
     *               from the content
     */
    public MolImporter(InputStream in, String format) throws IOException {
        this.file = null;
        this.in = new BufferedInputStream(in);
        String f = canonicalFormat(format);
        this.format = (f != null) ? f : detectFormat(this.in);
        starts.add(0L);
    }

    /**
     * Reads a molecule from text in any supported format.
     * @exception MolFormatException if the text holds no readable molecule
     */
    public static Molecule importMol(String text) throws MolFormatException {
        Molecule mol;
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(
                    text.getBytes(StandardCharsets.UTF_8)), null);
            // Only the first record is parsed; any further records in the text are ignored.
            mol = mi.read();
            mi.close();
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        // Empty or blank text gives no record, so read returns null.
        if (mol == null)
            throw new MolFormatException("No molecule in the text");
        return mol;
    }

    /**
     * Returns "mol", "sdf", "smiles" or "mrv" for a format name or a file
     * name extension (options after a colon are left out), or null.
     */
    public static String canonicalFormat(String format) {
        if (format == null)
            return null;
        String f = format.toLowerCase();
        // Options after a colon are dropped, so "SDF:x" becomes "sdf".
        int colon = f.indexOf(':');
        if (colon >= 0)
            f = f.substring(0, colon);
        switch (f) {
        case "mol": case "mdl":
            return "mol";
        case "sdf": case "sd":
            return "sdf";
        case "smiles": case "smi":
            return "smiles";
        // CML and plain XML names are read with the same MRV parser.
        case "mrv": case "cml": case "xml":
            return "mrv";
        default:
            return null;
        }
    }

    /* looks at the beginning of the input */
    private static String detectFormat(InputStream in) throws IOException {
        // The mark limit equals the number of bytes read, so reset can always return to the start.
        in.mark(4096);
        byte[] b = in.readNBytes(4096);
        in.reset();
        String s = new String(b, StandardCharsets.UTF_8);
        // Leading whitespace is ignored, so XML that starts after blank lines is still detected as
        // MRV.
        if (s.strip().startsWith("<"))
            return "mrv";
        // Molfile content is treated as SDF; a single molfile is then just one record with no
        // "$$$$" line.
        if (s.contains("M  END") || s.contains("V2000"))
            return "sdf";
        return "smiles";
    }

    /** Returns the properties of the whole input. */
    public MPropertyContainer getGlobalProperties() {
        return globalProperties;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getRecordCountMax() {
        return recordCountMax;
    }

    public boolean isRewindable() {
        return file != null;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Extrapolates the number of records from the bytes scanned so far and
     * the file length.
     */
    public int estimateNumRecords() {
        if (endReached)
            return recordCountMax;
        // The offset right after the last record counted so far, i.e. the bytes scanned.
        long scanned = starts.lastElement();
        long length = (file != null) ? file.length() : -1;
        if (length > 0 && scanned > 0 && recordCountMax > 0) {
            // Scales the count by length over scanned bytes, e.g. 10 records in the first 2000 of
            // 10000 bytes gives round(10 * 10000 / 2000) = 50.
            int n = (int) Math.round((double) recordCountMax * length / scanned);
            // Stays above the known count until the end is reached, since more records may follow.
            return Math.max(recordCountMax + 1, n);
        }
        return recordCountMax + 1;
    }

    public void seekRecord(int index, MProgressMonitor monitor)
            throws IOException {
        // A stream only moves forward, so an earlier index is an error.
        if (index < recordCount && file == null)
            throw new IOException("Cannot go back to record " + (index + 1)
                                  + " in a stream");
        if (file != null && index != recordCount) {
            // Jumps to the nearest known start at or before index, e.g. index 8 with
            // recordCountMax 5 seeks to starts[5] and then reads 3 records.
            int k = Math.min(index, recordCountMax);
            seek(starts.get(k));
            recordCount = k;
        }
        while (recordCount < index) {
            // On cancel it returns early, leaving recordCount below index.
            if (monitor != null && monitor.isCanceled())
                return;
            if (nextRecord() == null)
                throw new EOFException("Record " + (index + 1)
                                       + " is beyond the end of the input ("
                                       + recordCountMax + " records)");
        }
    }

    public void seekRecordAtFraction(double fraction, int offset, int limit,
                                     int roundTo, MProgressMonitor monitor)
            throws IOException {
        // A stream has no length, so only the end (fraction >= 1) or the current place can be
        // targeted by bytes.
        long target = (file != null) ? (long) (fraction * file.length())
                                     : (fraction >= 1 ? Long.MAX_VALUE : 0);
        // A limit of 0 means no upper bound on the record index.
        int end = (limit != 0) ? offset + limit : Integer.MAX_VALUE;

        // skip the records known to start before the target
        int k = (file != null) ? 0 : recordCount;
        // Finds the first known record starting at or after the target byte; for a stream
        // recordCount equals recordCountMax, so this loop does not run.
        while (k < recordCountMax && starts.get(k) < target)
            k++;
        try {
            // The index is clamped to [offset, end]; running out of input there simply leaves the
            // position at the end.
            seekRecord(Math.min(Math.max(k, offset), end), monitor);
        } catch (EOFException e) {
            return;
        }
        // Reads on until the byte target is passed and the count from offset is a multiple of
        // roundTo, e.g. with offset 0 and roundTo 10 landing on record 23 goes on to 30.
        while (recordCount < end
               && (pos < target
                   || roundTo > 1 && (recordCount - offset) % roundTo != 0)) {
            if (monitor != null && monitor.isCanceled())
                return;
            if (nextRecord() == null)
                return;
        }
    }

    public MDocument nextDoc() throws IOException {
        // The record is counted before parsing, so when parsing throws the next call goes on with
        // the following record.
        String text = nextRecord();
        if (text == null)
            return null;
        MDocument doc;
        switch (format) {
        case "smiles":
            doc = new MDocument(parseSmiles(text));
            break;
        case "mrv":
            doc = parseMrv(text);
            break;
        // Both "mol" and "sdf" records are parsed as molfiles with SDF data fields.
        default:
            doc = new MDocument(parseMolfile(text));
        }
        doc.setInputFormat(format);
        return doc;
    }

    /**
     * Reads the next record's primary molecule, or returns null at the end.
     */
    public Molecule read() throws IOException {
        MDocument doc = nextDoc();
        return (doc != null) ? doc.getPrimaryMolecule() : null;
    }

    /** Reads the primary molecules of the remaining records and closes the importer. */
    public Molecule[] readAll() throws IOException {
        Vector<Molecule> v = new Vector<Molecule>();
        try {
            Molecule m;
            while ((m = read()) != null) {
                v.addElement(m);
            }
        } finally {
            // Closes even when a read fails; the molecules read before the failure are then not
            // returned.
            close();
        }
        return v.toArray(new Molecule[0]);
    }

    /** Returns the molecule's name, or the 1-based record number. */
    public String getDocLabel(int recordIndex, MDocument doc) {
        Molecule mol = (doc != null) ? doc.getPrimaryMolecule() : null;
        String title = (mol != null) ? mol.getContainer().getTitle() : null;
        // A null, empty or whitespace-only title falls back to the 1-based number, e.g. index 0
        // gives "1".
        return (title != null && !title.isBlank())
                                 ? title
                                 : String.valueOf(recordIndex + 1);
    }

    public void close() throws IOException {
        in.close();
    }

    // ------------------------------------------------------------------
    // splitting the input into records

    private void seek(long offset) throws IOException {
        // The channel and the stream share the file position, so setting the channel position
        // moves where the next read begins.
        fileIn.getChannel().position(offset);
        in = new BufferedInputStream(fileIn);
        pending = null;
        pos = offset;
    }

    /* reads a line with its line terminator, or null at the end */
    private String readLine() throws IOException {
        if (pending != null) {
            String s = pending;
            pending = null;
            // The pending text was removed from pos by unread, so its UTF-8 byte length is added
            // back.
            pos += s.getBytes(StandardCharsets.UTF_8).length;
            return s;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte so pos counts exact bytes; a newline byte never occurs inside a
        // multi-byte UTF-8 character, so lines split cleanly.
        while ((c = in.read()) != -1) {
            b.write(c);
            if (c == '\n')
                break;
        }
        // Only a read with no bytes at all means the end; a last line without a newline is still
        // returned.
        if (b.size() == 0) {
            endReached = true;
            return null;
        }
        // The line keeps its terminator, so record text reproduces the input bytes and pos stays
        // exact.
        pos += b.size();
        return b.toString(StandardCharsets.UTF_8);
    }

    /* puts back text that the next readLine returns */
    private void unread(String s) {
        // An empty rest leaves pending null, which lets nextRecord detect that the file is fully
        // read.
        if (!s.isEmpty()) {
            pending = s;
            pos -= s.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    /* reads the text of the next record and counts it */
    private String nextRecord() throws IOException {
        String text = format.equals("mrv") ? readXmlRecord()
                                           : readLineRecord();
        if (text == null)
            return null;
        // Marks the end right after the last record, so callers know it without a further read
        // that returns null.
        if (file != null && pending == null && pos >= file.length())
            endReached = true;
        recordCount++;
        // Only the first time an index is reached is its following offset stored; re-reading after
        // a seek adds nothing.
        if (recordCount > recordCountMax) {
            recordCountMax = recordCount;
            starts.add(pos);
        }
        return text;
    }

    /* a SMILES line, or the lines up to "$$$$" or the end */
    private String readLineRecord() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = readLine()) != null) {
            if (format.equals("smiles")) {
                // Blank lines are skipped and the first other line is returned stripped, including
                // any text after the SMILES string.
                if (!line.isBlank())
                    return line.strip();
                continue;
            }
            sb.append(line);
            // The "$$$$" line belongs to the record it ends.
            if (line.startsWith("$$$$"))
                return sb.toString();
        }
        // A blank tail after the last "$$$$" is not counted as a record.
        return sb.toString().isBlank() ? null : sb.toString();
    }

    /* a top-level <MDocument> or <molecule> element */
    private String readXmlRecord() throws IOException {
        StringBuilder sb = new StringBuilder();
        String tag = null; // the record's element name
        int start = 0;     // where the record starts in sb
        int depth = 0;
        int i = 0;         // where scanning goes on in sb
        String line;
        while ((line = readLine()) != null) {
            sb.append(line);
            int lt;
            while ((lt = sb.indexOf("<", i)) >= 0) {
                // A comment ends at "-->", not at the first '>', so a '>' inside a comment does
                // not end a tag.
                boolean comment = sb.length() >= lt + 4
                                  && sb.substring(lt + 1, lt + 4).equals("!--");
                int gt = sb.indexOf(comment ? "-->" : ">", lt);
                // i is unchanged, so after the next line is appended the scan finds this '<'
                // again.
                if (gt < 0)
                    break; // the tag goes on in the next line
                int e = lt + 1;
                // The name runs to whitespace, '/' or '>', with a leading '/' kept for end tags,
                // e.g. "</molecule>" gives "/molecule".
                while (e < gt && " \t\r\n/>".indexOf(sb.charAt(e)) < 0
                       || e == lt + 1 && sb.charAt(e) == '/')
                    e++;
                String name = sb.substring(lt + 1, e);
                boolean empty = sb.charAt(gt - 1) == '/';
                i = gt + 1;
                // The first <molecule> or <MDocument> starts the record; any prolog or wrapper
                // element before it is dropped.
                if (tag == null && (name.equals("molecule")
                                    || name.equals("MDocument"))) {
                    tag = name;
                    start = lt;
                }
                if (tag == null)
                    continue;
                // Only elements named like the record's tag change the depth, so a <molecule>
                // nested in a <molecule> record is counted and its end tag does not close the
                // record early.
                if (name.equals(tag) && !empty)
                    depth++;
                else if (name.equals("/" + tag))
                    depth--;
                // A self-closing start tag leaves depth at 0, so "<molecule/>" is returned at once
                // as a whole record.
                if (depth == 0) {
                    // Text after the closing tag is given back, so the next record starts right
                    // there.
                    unread(sb.substring(i));
                    return sb.substring(start, i);
                }
            }
            // Before any record has begun, scanned text is discarded to keep the buffer small.
            if (tag == null) {
                sb.delete(0, i);
                i = 0;
            }
        }
        // Input ending inside a record returns the partial text, which the XML parser then
        // rejects.
        return (tag != null) ? sb.substring(start) : null;
    }

    // ------------------------------------------------------------------
    // parsing the records

    /* a molfile with SDF data fields after it */
    private static Molecule parseMolfile(String text)
            throws MolFormatException {
        int end = text.indexOf("M  END");
        if (end < 0)
            throw new MolFormatException("No \"M  END\" line in the molfile");
        // Cuts after the "M  END" line; if that line has no newline, indexOf gives -1, so end
        // becomes 0 and the whole text is used.
        end = text.indexOf('\n', end) + 1;
        if (end == 0)
            end = text.length();
        IAtomContainer ac;
        try {
            MDLV2000Reader r = new MDLV2000Reader(
                    new StringReader(text.substring(0, end)));
            ac = r.read(BUILDER.newAtomContainer());
            r.close();
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Malformed molfile: "
                                         + e.getMessage(), e);
        }
        Molecule mol = new Molecule(ac);

        // The limit -1 keeps trailing empty strings, so a blank line that ends a value is still
        // seen.
        String[] lines = text.substring(end).split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher m = SDF_FIELD.matcher(lines[i]);
            if (!m.find())
                continue;
            // a molfile value has its counts line 4 lines below
            boolean molValue = i + 4 < lines.length
                               && lines[i + 4].contains("V2000");
            StringBuilder v = new StringBuilder();
            int j = i + 1;
            for (; j < lines.length; j++) {
                // A plain value ends at a blank line or "$$$$"; a molfile value may hold blank
                // header lines and runs through its "M  END" line.
                if (lines[j].startsWith("$$$$")
                    || !molValue && lines[j].isEmpty())
                    break;
                if (j > i + 1)
                    v.append('\n');
                v.append(lines[j]);
                if (molValue && lines[j].startsWith("M  END")) {
                    j++;
                    break;
                }
            }
            // Scanning goes on after the value, so value lines are never taken as field headers.
            i = j - 1;
            // A molfile value is parsed recursively; the added newline ends its "M  END" line.
            mol.setPropertyObject(m.group(1), molValue
                                  ? parseMolfile(v.toString() + "\n")
                                  : v.toString());
        }
        return mol;
    }

    /* a SMILES string with 2D coordinates computed */
    private static Molecule parseSmiles(String line)
            throws MolFormatException {
        try {
            IAtomContainer ac = new SmilesParser(BUILDER).parseSmiles(line);
            // SMILES carries no coordinates, so a 2D layout is computed for display.
            new StructureDiagramGenerator().generateCoordinates(ac);
            return new Molecule(ac);
        } catch (CDKException e) {
            throw new MolFormatException("Malformed SMILES \"" + line
                                         + "\": " + e.getMessage(), e);
        }
    }

    /* an MRV <MDocument> or <molecule> element */
    private static MDocument parseMrv(String text) throws MolFormatException {
        try {
            DocumentBuilder b =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // malformed XML surfaces as a SAXException.
            b.setErrorHandler(new DefaultHandler());
            Element e = b.parse(new InputSource(new StringReader(text)))
                         .getDocumentElement();
            if (e.getTagName().equals("molecule"))
                return new MDocument(mrvMolecule(e));

            Vector<Molecule> mols = new Vector<Molecule>();
            for (Element m : children(e, "molecule"))
                mols.add(mrvMolecule(m));
            // An MDocument without molecules still gets one empty molecule as its primary
            // molecule.
            if (mols.isEmpty())
                mols.add(new Molecule());
            MDocument doc = new MDocument(mols.toArray(new Molecule[0]));

            if (e.hasAttribute("multipage")) {
                PageSettings ps = new PageSettings();
                // Only the exact string "true" enables multiple pages; any other value disables
                // them.
                ps.setMultiPageEnabled(
                        "true".equals(e.getAttribute("multipage")));
                if (e.hasAttribute("rows"))
                    ps.setRowCount(Integer.parseInt(e.getAttribute("rows")));
                if (e.hasAttribute("cols"))
                    ps.setColumnCount(Integer.parseInt(e.getAttribute("cols")));
                if (e.hasAttribute("pageWidth"))
                    ps.setPageWidth(
                            Double.parseDouble(e.getAttribute("pageWidth")));
                if (e.hasAttribute("pageHeight"))
                    ps.setPageHeight(
                            Double.parseDouble(e.getAttribute("pageHeight")));
                if (e.hasAttribute("selectedPage"))
                    ps.setSelectedPage(
                            Integer.parseInt(e.getAttribute("selectedPage")));
                doc.setPageSettings(ps);
            }
            return doc;
        } catch (ParserConfigurationException | SAXException | IOException
                 | CDKException | IllegalArgumentException e) {
            throw new MolFormatException("Malformed MRV record: "
                                         + e.getMessage(), e);
        }
    }

    private static Molecule mrvMolecule(Element m)
            throws CDKException, MolFormatException {
        IAtomContainer ac = BUILDER.newAtomContainer();
        if (m.hasAttribute("title"))
            ac.setTitle(m.getAttribute("title"));
        // Maps each atom id to its atom so bonds can refer to atoms by id; with duplicate ids the
        // later atom wins.
        Map<String, IAtom> ids = new HashMap<String, IAtom>();
        Map<IAtom, Integer> hcounts = new HashMap<IAtom, Integer>();
        for (Element aa : children(m, "atomArray")) {
            for (Element a : children(aa, "atom")) {
                IAtom atom = new Atom(a.getAttribute("elementType"));
                // 3D coordinates take precedence over 2D; a missing y or z attribute makes num
                // throw.
                if (a.hasAttribute("x3"))
                    atom.setPoint3d(new Point3d(num(a, "x3"), num(a, "y3"),
                                                num(a, "z3")));
                else if (a.hasAttribute("x2"))
                    atom.setPoint2d(new Point2d(num(a, "x2"), num(a, "y2")));
                atom.setFormalCharge(a.hasAttribute("formalCharge")
                        ? Integer.parseInt(a.getAttribute("formalCharge")) : 0);
                if (a.hasAttribute("hydrogenCount"))
                    hcounts.put(atom,
                            Integer.parseInt(a.getAttribute("hydrogenCount")));
                ids.put(a.getAttribute("id"), atom);
                ac.addAtom(atom);
            }
        }
        for (Element ba : children(m, "bondArray")) {
            for (Element be : children(ba, "bond")) {
                // atomRefs2 holds two ids separated by whitespace, e.g. "a1 a2".
                String[] ref = be.getAttribute("atomRefs2").trim().split("\\s+");
                IAtom a1 = ids.get(ref[0]);
                IAtom a2 = (ref.length > 1) ? ids.get(ref[1]) : null;
                if (a1 == null || a2 == null)
                    throw new MolFormatException("Bond to an unknown atom: "
                                                 + be.getAttribute("atomRefs2"));
                String order = be.getAttribute("order");
                IBond bond;
                switch (order) {
                case "1": bond = new Bond(a1, a2, IBond.Order.SINGLE); break;
                case "2": bond = new Bond(a1, a2, IBond.Order.DOUBLE); break;
                case "3": bond = new Bond(a1, a2, IBond.Order.TRIPLE); break;
                // An aromatic bond gets no order and marks both of its atoms aromatic.
                case "A":
                    bond = new Bond(a1, a2, IBond.Order.UNSET);
                    bond.setIsAromatic(true);
                    a1.setIsAromatic(true);
                    a2.setIsAromatic(true);
                    break;
                default:
                    throw new MolFormatException("Unknown bond order: "
                                                 + order);
                }
                Vector<Element> st = children(be, "bondStereo");
                // Only the first bondStereo child is read: "W" becomes a wedge (UP), "H" a hash
                // (DOWN), and other text leaves the stereo unchanged.
                String w = st.isEmpty() ? "" : st.get(0).getTextContent();
                if (w.equals("W") || w.equals("H"))
                    bond.setStereo(w.equals("W") ? IBond.Stereo.UP
                                                 : IBond.Stereo.DOWN);
                ac.addBond(bond);
            }
        }
        // CDK computes counts for all atoms only when some atom lacks an explicit count; the
        // explicit counts are applied afterwards, so they always win.
        if (hcounts.size() < ac.getAtomCount())
            addImplicitHydrogens(ac);
        for (Map.Entry<IAtom, Integer> e : hcounts.entrySet())
            e.getKey().setImplicitHydrogenCount(e.getValue());

        Molecule mol = new Molecule(ac);
        for (Element pl : children(m, "propertyList")) {
            for (Element p : children(pl, "property")) {
                Vector<Element> v = children(p, "molecule");
                Object value;
                if (!v.isEmpty())
                    value = mrvMolecule(v.get(0));
                else {
                    Vector<Element> s = children(p, "scalar");
                    value = s.isEmpty() ? "" : s.get(0).getTextContent();
                }
                mol.setPropertyObject(p.getAttribute("title"), value);
            }
        }
        return mol;
    }

    /*
     * CDK's hydrogen counts; its atom types need the aromatic bonds as
     * single bonds of aromatic atoms
     */
    private static void addImplicitHydrogens(IAtomContainer ac)
            throws CDKException {
        // Aromatic bonds are single only while atom types and hydrogen counts are computed, then
        // set back to no order.
        for (IBond b : ac.bonds()) {
            if (b.isAromatic())
                b.setOrder(IBond.Order.SINGLE);
        }
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        CDKHydrogenAdder.getInstance(BUILDER).addImplicitHydrogens(ac);
        for (IBond b : ac.bonds()) {
            if (b.isAromatic())
                b.setOrder(IBond.Order.UNSET);
        }
    }

    private static double num(Element e, String attr) {
        // getAttribute returns "" for an absent attribute, which parseDouble rejects with a
        // NumberFormatException.
        return Double.parseDouble(e.getAttribute(attr));
    }

    /* the child elements with the given name */
    private static Vector<Element> children(Element e, String name) {
        Vector<Element> v = new Vector<Element>();
        // Only direct children are collected, so molecules inside property lists are not taken as
        // the document's molecules.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name))
                v.add((Element) n);
        }
        return v;
    }
}
