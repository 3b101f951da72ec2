package beldetia.struc.graphics;

import beldetia.struc.Molecule;

/**
 * An animation whose frames are molecules; one frame is the current one.
 */
public class MMoleculeMovie {
    private final Molecule[] frames;
    private int current = 0;

    public MMoleculeMovie(Molecule[] frames) {
        this.frames = frames;
    }

    public int getCurrentFrameIndex() {
        return current;
    }

    public void setCurrentFrameIndex(int index) {
        current = index;
    }

    /** The number of frames. */
    public int getMoleculeCount() {
        return frames.length;
    }

    /** The molecule of frame i. */
    public Molecule getMolecule(int i) {
        return frames[i];
    }
}
