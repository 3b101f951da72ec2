package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolLoaderTest {

    @TempDir
    File dir;

    private MolLoader read(String source) {
        MolLoader ml = new MolLoader(null, source, null, 0, false);
        ml.read();
        return ml;
    }

    @Test
    void readsSmilesText() {
        MolLoader ml = read("c1ccccc1O");
        assertNull(ml.getError());
        assertEquals(7, ml.getMols()[0].getAtomCount());
        assertFalse(ml.isAnimated());
    }

    @Test
    void readsEveryRecordOfAFile() throws Exception {
        File f = new File(dir, "mols.smi");
        Files.writeString(f.toPath(), "CCO\nOCC\nCCN\n");
        MolLoader ml = read(f.getPath());
        assertEquals(3, ml.getMols().length);
        assertFalse(ml.isAnimated());
        Files.writeString(f.toPath(), "CCO\nCCO\n");
        assertTrue(read(f.getPath()).isAnimated());
    }

    @Test
    void unreadableSourceSetsTheError() {
        MolLoader ml = read("C1CC(");
        assertNotNull(ml.getError());
        assertNull(ml.getMols());
    }
}
