/*
 * Tests how MDocStorage reads records from a MolImporter: lazily, with an offset and limit, by
 * fraction, and through a cache of bounded capacity that rereads evicted records when the source
 * is rewindable. Further tests cover field documents, which are stored as molecule-valued
 * properties of a record's main molecule, and per-record state such as labels and set sequences.
 * Input files come from chains, which writes SDF through Panels.sdf.
 */
package beldetia.marvin.view;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.swing.Panels;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading, caching and per-record state of the document storage. */
class MDocStorageTest {
    @TempDir
    Path dir;

    /** An SDF file of n records, record i being a chain of i+1 carbons. */
    private File chains(int n) throws Exception {
        // Record i gets i + 1 carbons, so a record's atom count reveals its index.
        String[] chains = new String[n];
        for (int i = 0; i < n; i++)
            chains[i] = "C".repeat(i + 1);
        return new File(Panels.sdf(dir, chains));
    }

    private static int atoms(MDocument doc) {
        return doc.getPrimaryMolecule().getAtomCount();
    }

    @Test
    void readsLazilyWithOffsetAndLimit() throws Exception {
        File f = chains(6);
        MDocStorage st = new MDocStorage();
        st.setDocSource(new MolImporter(f, null), 0, 0);
        // Reading index 2 returns 3 atoms; the size is expected to cover at least what was read
        // but not to be final until a read goes past the end.
        assertEquals(3, atoms(st.getMainDoc(2, null)));
        assertTrue(st.getSize() >= 3);
        assertFalse(st.isSizeFinal());
        // Asking for index 6 of six records fails, which fixes the size at 6.
        assertThrows(MDocStorage.RecordUnavailableException.class,
                     () -> st.getMainDoc(6, null));
        assertTrue(st.isSizeFinal());
        assertEquals(6, st.getSize());

        MDocStorage cut = new MDocStorage();
        // Offset 2 and limit 3 map storage indices 0 to 2 onto records 2 to 4, so index 0 has 3
        // atoms, index 2 has 5, and index 3 lies past the limit.
        cut.setDocSource(new MolImporter(f, null), 2, 3);
        assertEquals(3, atoms(cut.getMainDoc(0, null)));
        assertEquals(5, atoms(cut.getMainDoc(2, null)));
        assertThrows(MDocStorage.RecordUnavailableException.class,
                     () -> cut.getMainDoc(3, null));
        // an offset beyond the records read leaves none of them
        cut.setDocSource(new MolImporter(f, null), 6, 0);
        assertThrows(MDocStorage.RecordUnavailableException.class,
                     () -> cut.getMainDoc(0, null));

        MDocStorage frac = new MDocStorage();
        frac.setDocSource(new MolImporter(f, null), 0, 0);
        // A full fraction is not quickly available until counting it has read the whole file; for
        // six records, fraction 0.3 is expected to count 2.
        assertFalse(frac.isFractionQuicklyAvailable(1));
        assertEquals(6, frac.countRecordsInFraction(1.0, 1, null));
        assertTrue(frac.isFractionQuicklyAvailable(1));
        assertEquals(2, frac.countRecordsInFraction(0.3, 2, null));
    }

    @Test
    void cacheKeepsAtMostItsCapacityAndRereads() throws Exception {
        MDocStorage st = new MDocStorage();
        st.setDocSource(new MolImporter(chains(5), null), 0, 0);
        // With capacity 2, reading indices 0 to 4 is expected to leave only the two most recent, 3
        // and 4, in the cache.
        st.setCacheCapacity(2);
        for (int i = 0; i < 5; i++)
            st.getMainDoc(i, null);
        int[] cached = st.getCachedDocIndices();
        Arrays.sort(cached);
        assertArrayEquals(new int[] {3, 4}, cached);
        assertNull(st.getCachedDoc(0, null));
        assertTrue(st.isRewindable());
        // Index 0 was evicted but is reread from the rewindable file, and the cache still holds
        // only two documents.
        assertEquals(1, atoms(st.getMainDoc(0, null)));
        assertEquals(2, st.getCachedDocIndices().length);

        MDocStorage stream = new MDocStorage();
        // A source over an input stream with an explicit format name is expected not to be
        // rewindable, even after reading index 3.
        stream.setDocSource(new MolImporter(new ByteArrayInputStream(
            Files.readAllBytes(chains(5).toPath())), "sdf"), 0, 0);
        stream.setCacheCapacity(2);
        stream.getMainDoc(3, null);
        assertFalse(stream.isRewindable());
    }

    @Test
    void fieldDocuments() throws Exception {
        // The record's ring property holds a Molecule and is available as a field document by that
        // name; a string property gives null.
        Molecule main = MolImporter.importMol("CCO");
        main.setPropertyObject("ring", MolImporter.importMol("c1ccccc1"));
        main.setPropertyObject("note", "text");
        MDocStorage st = new MDocStorage();
        st.storeMainDoc(new MDocument(main), 0);
        assertEquals(6, atoms(st.getDoc(0, "ring", null)));
        assertNull(st.getDoc(0, "note", null));

        MDocument field = new MDocument(MolImporter.importMol("N"));
        st.storeDoc(field, 0, "amine");
        // storeDoc is expected to return the same document object and also to set it as a property
        // of the main molecule.
        assertSame(field, st.getDoc(0, "amine", null));
        Molecule m = (Molecule) st.getMainDoc(0, null).getMainMoleculeGraph();
        assertEquals(1, ((Molecule) m.getPropertyObject("amine")).getAtomCount());

        // A storage sized 2 without a main document at index 1 is still expected to hold a field
        // document there.
        MDocStorage bare = new MDocStorage(2);
        bare.storeDoc(field, 1, "amine");
        assertSame(field, bare.getDoc(1, "amine", null));
    }

    @Test
    void perRecordStateIsKeptAndFreed() throws Exception {
        MDocStorage st = new MDocStorage(3);
        // Setting a label to null is expected to clear it.
        st.setL(2, 0, "only");
        st.setL(2, 0, null);
        assertNull(st.getL(2, 0));

        Molecule mol = MolImporter.importMol("CCCO");
        st.storeMainDoc(new MDocument(mol), 0);
        // Expected result: atom 2 gets set sequence 3 and atom 1 keeps 0, while bond 1 gets 5 and
        // bond 2 keeps 0; doSetSetSeqs copies the stored values onto the molecules passed in.
        st.setAtomSetSeq(0, null, "0,2", 3);
        st.setBondSetSeq(0, null, "0-1-2", 5);
        st.doSetSetSeqs(new Molecule[] {mol}, 0, null);
        assertEquals(3, mol.getAtom(2).getSetSeq());
        assertEquals(0, mol.getAtom(1).getSetSeq());
        assertEquals(5, mol.getBond(1).getSetSeq());
        assertEquals(0, mol.getBond(2).getSetSeq());
        assertTrue(st.isFixed(0));
    }
}
