package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.Vector;

/**
 * One record of an <code>MDocStorage</code>: the main document, the
 * molecule valued field documents and the per-record display state.
 * The arrays of painters, centers, selections and set sequences are
 * indexed by 0 for the main document and i+1 for field i.
 * The one-letter member names are those that <code>MDocStorage</code> calls.
 */
class StoredRecord {
    private MDocument mainDoc;
    private int cachePos = 0;
    private boolean fixed = false;
    private MDocument[] fieldDocs;
    private String[] fieldKeys;
    private MolPainter[] painters;
    private DPoint3[] molCenters;
    private int[][] selectedAtoms;
    private int[][] atomSetSeqs;
    private Vector[] bondSetSeqs;
    private String[] labels;
    private String[] texts;
    private boolean[] enabledT;

    public StoredRecord(MDocument mainDoc) {
        this.mainDoc = mainDoc;
    }

    /** isEmpty: nothing is stored, the record may be dropped. */
    public boolean a() {
        return mainDoc == null && cachePos == 0 && !fixed
            && fieldDocs == null && fieldKeys == null && painters == null
            && molCenters == null && selectedAtoms == null
            && atomSetSeqs == null && bondSetSeqs == null
            && labels == null && texts == null && enabledT == null;
    }

    /** getCachePos: 1-based cache slot, 0 if not cached. */
    public int b() {
        return cachePos;
    }

    /** setCachePos. */
    public void a(int cachePos) {
        this.cachePos = cachePos;
    }

    /** isFixed. */
    public boolean c() {
        return fixed;
    }

    /** setFixed. */
    public void d() {
        fixed = true;
    }

    /** getMainDoc. */
    public MDocument e() {
        return mainDoc;
    }

    /** setMainDoc. */
    public void a(MDocument mainDoc) {
        this.mainDoc = mainDoc;
    }

    /** getFieldDocs. */
    public MDocument[] f() {
        return fieldDocs;
    }

    /** setFieldDocs. */
    public void a(MDocument[] fieldDocs) {
        this.fieldDocs = fieldDocs;
    }

    /** getFieldKeys. */
    public String[] g() {
        return fieldKeys;
    }

    /** setFieldKeys. */
    public void a(String[] fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    /** getPainters. */
    public MolPainter[] h() {
        return painters;
    }

    /** setPainters. */
    public void a(MolPainter[] painters) {
        this.painters = painters;
    }

    /** getMolCenters. */
    public DPoint3[] i() {
        return molCenters;
    }

    /** setMolCenters. */
    public void a(DPoint3[] molCenters) {
        this.molCenters = molCenters;
    }

    /** getSelectedAtoms. */
    public int[][] j() {
        return selectedAtoms;
    }

    /** setSelectedAtoms. */
    public void a(int[][] selectedAtoms) {
        this.selectedAtoms = selectedAtoms;
    }

    /** getAtomSetSeqs. */
    public int[][] k() {
        return atomSetSeqs;
    }

    /** setAtomSetSeqs. */
    public void b(int[][] atomSetSeqs) {
        this.atomSetSeqs = atomSetSeqs;
    }

    /** getBondSetSeqs: int[]{set, atom1, atom2} or int[]{set} elements. */
    public Vector[] l() {
        return bondSetSeqs;
    }

    /** setBondSetSeqs. */
    public void a(Vector[] bondSetSeqs) {
        this.bondSetSeqs = bondSetSeqs;
    }

    /** getLabels. */
    public String[] m() {
        return labels;
    }

    /** setLabels. */
    public void b(String[] labels) {
        this.labels = labels;
    }

    /** getTexts. */
    public String[] n() {
        return texts;
    }

    /** setTexts. */
    public void c(String[] texts) {
        this.texts = texts;
    }

    /** getEnabledT. */
    public boolean[] o() {
        return enabledT;
    }

    /** setEnabledT. */
    public void a(boolean[] enabledT) {
        this.enabledT = enabledT;
    }
}
