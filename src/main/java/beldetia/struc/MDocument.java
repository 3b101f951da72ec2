package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldetia.struc.graphics.MMoleculeMovie;

/**
 * A document: one molecule, or several that are the frames of a movie
 * (the primary molecule is then the current frame), with its page settings,
 * its atom and bond set colours and the format it was read from.
 */
public class MDocument {
    private final Molecule[] molecules;
    private final MMoleculeMovie movie;
    private PageSettings pageSettings = new PageSettings();
    private String inputFormat;

    /* set colours: mode 0 = default colours, nonzero = use the RGB */
    private int[] atomSetModes = new int[0];
    private int[] atomSetRGBs = new int[0];
    private int[] bondSetModes = new int[0];
    private int[] bondSetRGBs = new int[0];

    public MDocument(Molecule mol) {
        this(new Molecule[] {mol});
    }

    /** A document of these molecules; more than one makes a movie. */
    public MDocument(Molecule[] mols) {
        molecules = mols.clone();
        movie = (mols.length > 1) ? new MMoleculeMovie(molecules) : null;
        for (Molecule m : molecules)
            m.setDocument(this);
    }

    /** The movie of the frames, null if the document holds one molecule. */
    public MMoleculeMovie getMoleculeMovie() {
        return movie;
    }

    /** The molecule shown: the current frame of a movie. */
    public Molecule getPrimaryMolecule() {
        return (movie != null) ? movie.getMolecule(movie.getCurrentFrameIndex())
                               : molecules[0];
    }

    /** The primary molecule. */
    public MoleculeGraph getMainMoleculeGraph() {
        return getPrimaryMolecule();
    }

    /** All primary molecules: the frames of a movie, else the molecule. */
    public Molecule[] getPrimaryMolecules() {
        return molecules.clone();
    }

    /** The molecules that have atoms. */
    public Molecule[] getAllNonEmptyMolecules() {
        List<Molecule> list = new ArrayList<>();
        for (Molecule m : molecules)
            if (!m.isEmpty())
                list.add(m);
        return list.toArray(new Molecule[0]);
    }

    /** True if no molecule has atoms. */
    public boolean isEmpty() {
        return getAllNonEmptyMolecules().length == 0;
    }

    /** A deep copy of the primary molecule. */
    public Molecule cloneMainMolecule() {
        return getPrimaryMolecule().cloneMolecule();
    }

    /** A deep copy of the document. */
    public MDocument cloneDocument() {
        Molecule[] mols = new Molecule[molecules.length];
        for (int i = 0; i < mols.length; i++)
            mols[i] = molecules[i].cloneMolecule();
        MDocument doc = new MDocument(mols);
        if (movie != null)
            doc.movie.setCurrentFrameIndex(movie.getCurrentFrameIndex());
        doc.pageSettings = new PageSettings(pageSettings);
        doc.inputFormat = inputFormat;
        doc.atomSetModes = atomSetModes.clone();
        doc.atomSetRGBs = atomSetRGBs.clone();
        doc.bondSetModes = bondSetModes.clone();
        doc.bondSetRGBs = bondSetRGBs.clone();
        return doc;
    }

    /**
     * The centre of the bounding box of the primary molecule's atoms,
     * transformed by t when t is not null.
     */
    public DPoint3 calcCenter(CTransform3D t) {
        Molecule mol = getPrimaryMolecule();
        DPoint3 c = new DPoint3();
        int n = mol.getAtomCount();
        if (n != 0) {
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                double[] p = {a.getX(), a.getY(), a.getZ()};
                for (int k = 0; k < 3; k++) {
                    min[k] = Math.min(min[k], p[k]);
                    max[k] = Math.max(max[k], p[k]);
                }
            }
            c.x = (min[0] + max[0]) / 2;
            c.y = (min[1] + max[1]) / 2;
            c.z = (min[2] + max[2]) / 2;
        }
        if (t != null)
            t.transform(c);
        return c;
    }

    /** The page settings; multipage is off unless the document set it. */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public void setPageSettings(PageSettings ps) {
        pageSettings = ps;
    }

    /** The format the document was read from, null if unknown. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String format) {
        inputFormat = format;
    }

    /** Mode of atom set colouring: 0 default colours, nonzero uses the set's RGB. */
    public int getAtomSetColorMode(int set) {
        return get(atomSetModes, set);
    }

    public void setAtomSetColorMode(int set, int mode) {
        atomSetModes = put(atomSetModes, set, mode);
    }

    public int getAtomSetRGB(int set) {
        return get(atomSetRGBs, set);
    }

    /** Sets the colour of an atom set and switches its colouring on (mode 1). */
    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGBs = put(atomSetRGBs, set, rgb);
        setAtomSetColorMode(set, 1);
    }

    public int getBondSetColorMode(int set) {
        return get(bondSetModes, set);
    }

    public void setBondSetColorMode(int set, int mode) {
        bondSetModes = put(bondSetModes, set, mode);
    }

    public int getBondSetRGB(int set) {
        return get(bondSetRGBs, set);
    }

    /** Sets the colour of a bond set and switches its colouring on (mode 1). */
    public void setBondSetRGB(int set, int rgb) {
        bondSetRGBs = put(bondSetRGBs, set, rgb);
        setBondSetColorMode(set, 1);
    }

    /* a[i], 0 beyond the end */
    private static int get(int[] a, int i) {
        return (i < a.length) ? a[i] : 0;
    }

    /* the array with a[i] = v, lengthened to hold index i */
    private static int[] put(int[] a, int i, int v) {
        int[] b = (i < a.length) ? a : Arrays.copyOf(a, i + 1);
        b[i] = v;
        return b;
    }
}
