/*
 * Exercises MDocStorage's structure operations (clean, aromatize, hydrogenize and S-group
 * contraction and expansion) on one record and on all records. Each operation returns a boolean,
 * and messages land in msg[0]. Molecules are built with the CDK SMILES parser and wrapped in
 * Molecule. Source is an in-memory MDocSource that delivers three records on demand, so the
 * all-record operations are checked both on records already read and on one read afterwards. Each
 * test sets a MolPainter for every record index before operating on it.
 */
package beldetia.marvin.view;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/** Structure operations on one record and on all records. */
class MDocStorageOpsTest {

    /** Kekule benzene + a chain that is a superatom group "R". */
    static Molecule mol(int chain) throws Exception {
        // The chain carbons follow atom 5 of the ring, so mol(1) is toluene with 7 heavy atoms and
        // atom 6 is the first chain carbon.
        IAtomContainer ac = new SmilesParser(SilentChemObjectBuilder.getInstance())
                .parseSmiles("C1=CC=CC=C1" + "C".repeat(chain));
        // The group covers every chain atom from index 6 and crosses the ring at bond 5-6; the
        // tests expect "R" as the contracted label of atom 6.
        Sgroup sg = new Sgroup();
        sg.setType(SgroupType.CtabAbbreviation);
        sg.setSubscript("R");
        for (int i = 6; i < ac.getAtomCount(); i++)
            sg.addAtom(ac.getAtom(i));
        sg.addBond(ac.getBond(ac.getAtom(5), ac.getAtom(6)));
        ac.setProperty(CDKConstants.CTAB_SGROUPS, List.of(sg));
        return new Molecule(ac);
    }

    /** Records mol(1), mol(2), mol(3). */
    static class Source extends MDocSource {
        /**
         * pos is both the number of records delivered and the index the next nextDoc returns; max
         * is the highest pos reached; n fixes the source at three records.
         */
        int pos, max, n = 3;
        public int getRecordCount() { return pos; }
        public int getRecordCountMax() { return max; }
        public int estimateNumRecords() { return n; }
        public boolean isRewindable() { return true; }
        public boolean isEndReached() { return pos >= n; }
        /**
         * Seeking only moves pos, so the following nextDoc yields mol(i + 1).
         */
        public void seekRecord(int i, MProgressMonitor m) {
            pos = i;
            max = Math.max(max, pos);
        }
        public void seekRecordAtFraction(double f, int o, int l, int r, MProgressMonitor m) {}
        /**
         * Pre-increment makes record 0 mol(1), so record i has a chain of i + 1 carbons. Checked
         * exceptions from mol are wrapped, and finally updates max even when null is returned at
         * the end.
         */
        public MDocument nextDoc() {
            try {
                return (pos < n) ? new MDocument(mol(++pos)) : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                max = Math.max(max, pos);
            }
        }
        public String getDocLabel(int i, MDocument d) { return null; }
    }

    static Molecule main(MDocStorage st, int i) throws Exception {
        return st.getMainDoc(i, null).getPrimaryMolecule();
    }

    /**
     * Counts bonds of type 4, which these tests treat as aromatic.
     */
    static int aromatic(Molecule m) {
        int k = 0;
        for (int i = 0; i < m.getBondCount(); i++)
            k += (m.getBond(i).getType() == 4) ? 1 : 0;
        return k;
    }

    static MolPainter painter() {
        return new MolPainter(new MolPainterCommon());
    }

    @Test
    void oneRecordReportsWhenNothingChanges() throws Exception {
        MDocStorage st = new MDocStorage();
        Molecule m = mol(1);
        st.storeMainDoc(new MDocument(m), 0);
        st.setMolPainter(0, null, painter());
        String[] msg = new String[1];

        // Cleaning in 2D and then in 3D is expected to set the dimension each time and to mark the
        // record fixed.
        assertTrue(st.clean(0, null, 2, null, null, msg));
        assertEquals(2, m.getDim());
        assertTrue(st.isFixed(0));
        assertTrue(st.clean(0, null, 3, null, null, msg));
        assertEquals(3, m.getDim());

        // Each direction succeeds once; repeating it finds nothing to change and returns false
        // with a direction-specific message.
        assertTrue(st.aromatize(0, null, true, 0, msg));
        assertEquals(6, aromatic(m));
        assertFalse(st.aromatize(0, null, true, 0, msg));
        assertEquals("Cannot aromatize this structure", msg[0]);
        assertTrue(st.aromatize(0, null, false, 0, msg));
        assertEquals(0, aromatic(m));
        assertFalse(st.aromatize(0, null, false, 0, msg));
        assertEquals("Cannot dearomatize this structure", msg[0]);

        // Toluene C7H8 gains 8 explicit hydrogens, 7 + 8 = 15 atoms; removing them returns to 7.
        assertTrue(st.hydrogenizeAll(true, msg));
        assertEquals(15, m.getAtomCount());
        assertFalse(st.hydrogenize(0, null, true, msg));
        assertEquals("Cannot add more Hydrogens to this structure", msg[0]);
        assertTrue(st.hydrogenize(0, null, false, msg));
        assertEquals(7, m.getAtomCount());
        assertFalse(st.hydrogenize(0, null, false, msg));
        assertEquals("No explicit Hydrogens to remove", msg[0]);

        // The group starts contracted, so contracting again returns false; expanding clears the
        // label, a second expansion returns false, and contractOrExpandSgroupsAll restores it.
        assertEquals("R", m.getContractedLabel(6));
        assertFalse(st.contractOrExpandSgroups(0, null, true));
        assertTrue(st.contractOrExpandSgroups(0, null, false));
        assertNull(m.getContractedLabel(6));
        assertFalse(st.contractOrExpandSgroups(0, null, false));
        assertTrue(st.contractOrExpandSgroupsAll(true));
        assertEquals("R", m.getContractedLabel(6));
    }

    @Test
    void emptyStructureCannotBeChanged() {
        MDocStorage st = new MDocStorage();
        // An empty molecule is expected to make both clean and hydrogen addition fail; its message
        // differs from the non-empty case ("Cannot add Hydrogens" versus "Cannot add more
        // Hydrogens").
        st.storeMainDoc(new MDocument(new Molecule()), 0);
        st.setMolPainter(0, null, painter());
        String[] msg = new String[1];
        assertFalse(st.cleanAll(2, null, null, msg));
        assertEquals("Cannot clean this structure", msg[0]);
        assertFalse(st.hydrogenize(0, null, true, msg));
        assertEquals("Cannot add Hydrogens to this structure", msg[0]);
    }

    @Test
    void allRecordsAndThoseReadLater() throws Exception {
        MDocStorage st = new MDocStorage();
        st.setDocSource(new Source(), 0, 0);
        for (int i = 0; i < 3; i++)
            st.setMolPainter(i, null, painter());
        // Only records 0 and 1 are read before the all-record operations; record 2 is first read
        // in the loop below and is expected to show the same changes.
        main(st, 0);
        main(st, 1);
        String[] msg = new String[1];
        assertTrue(st.contractOrExpandSgroupsAll(false));
        assertTrue(st.hydrogenizeAll(true, msg));
        // All explicit hydrogens were added by the previous call, so a second call has nothing to
        // do.
        assertFalse(st.hydrogenizeAll(true, msg));
        assertTrue(st.aromatizeAll(true, 0, msg));
        assertTrue(st.cleanAll(3, null, null, msg));
        for (int i = 0; i < 3; i++) {
            Molecule m = main(st, i);
            // Record i is mol(i + 1), C6H5-(CH2)i-CH3: 7 + i heavy atoms plus 8 + 2i hydrogens, 15
            // + 3i in total (15, 18, 21).
            assertEquals(15 + 3 * i, m.getAtomCount());
            assertEquals(6, aromatic(m));
            assertEquals(3, m.getDim());
            assertNull(m.getContractedLabel(6));
        }
    }
}
