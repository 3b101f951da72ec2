/*
 * Holds one record's main document, its field documents and per-document display state as plain
 * fields behind getters and setters. The only logic is the emptiness test. A record starts with
 * just its main document. Callers fill in the arrays, mark the record fixed or give it a cache
 * slot, and set fields back to null when they no longer need them. Once every field is back at its
 * initial value, isEmpty lets the record be dropped.
 */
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
 */
class StoredRecord {
    private MDocument mainDoc;
    /**
     * Zero means no slot. Any positive value is a slot number, and it alone keeps isEmpty false.
     */
    private int cachePos = 0;
    /**
     * Only setFixed changes this, and nothing sets it back to false.
     */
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

    /**
     * The main document may be null. All other state starts as null, zero or false.
     */
    public StoredRecord(MDocument mainDoc) {
        this.mainDoc = mainDoc;
    }

    /** Nothing is stored: the record may be dropped. */
    public boolean isEmpty() {
        // Every field must be at its initial value. For example, a record whose documents were set
        // to null but whose cachePos is still 3 is not empty and is kept.
        return mainDoc == null && cachePos == 0 && !fixed
            && fieldDocs == null && fieldKeys == null && painters == null
            && molCenters == null && selectedAtoms == null
            && atomSetSeqs == null && bondSetSeqs == null
            && labels == null && texts == null && enabledT == null;
    }

    /** The 1-based cache slot, 0 if not cached. */
    public int getCachePos() {
        return cachePos;
    }

    public void setCachePos(int cachePos) {
        this.cachePos = cachePos;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * This is a one-way switch, so a fixed record never reports itself empty again.
     */
    public void setFixed() {
        fixed = true;
    }

    public MDocument getMainDoc() {
        return mainDoc;
    }

    /**
     * Passing null here is one of the steps needed before isEmpty can return true.
     */
    public void setMainDoc(MDocument mainDoc) {
        this.mainDoc = mainDoc;
    }

    public MDocument[] getFieldDocs() {
        return fieldDocs;
    }

    /**
     * Field i's document belongs at index i here but at index i+1 in the per-document arrays.
     */
    public void setFieldDocs(MDocument[] fieldDocs) {
        this.fieldDocs = fieldDocs;
    }

    public String[] getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(String[] fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public MolPainter[] getPainters() {
        return painters;
    }

    public void setPainters(MolPainter[] painters) {
        this.painters = painters;
    }

    public DPoint3[] getMolCenters() {
        return molCenters;
    }

    public void setMolCenters(DPoint3[] molCenters) {
        this.molCenters = molCenters;
    }

    public int[][] getSelectedAtoms() {
        return selectedAtoms;
    }

    public void setSelectedAtoms(int[][] selectedAtoms) {
        this.selectedAtoms = selectedAtoms;
    }

    public int[][] getAtomSetSeqs() {
        return atomSetSeqs;
    }

    public void setAtomSetSeqs(int[][] atomSetSeqs) {
        this.atomSetSeqs = atomSetSeqs;
    }

    /** Elements are int[]{set, atom1, atom2} or int[]{set}. */
    public Vector[] getBondSetSeqs() {
        return bondSetSeqs;
    }

    public void setBondSetSeqs(Vector[] bondSetSeqs) {
        this.bondSetSeqs = bondSetSeqs;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public String[] getTexts() {
        return texts;
    }

    public void setTexts(String[] texts) {
        this.texts = texts;
    }

    public boolean[] getEnabledT() {
        return enabledT;
    }

    public void setEnabledT(boolean[] enabledT) {
        this.enabledT = enabledT;
    }
}
