package beldetia.marvin.common;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * The atom selection that the viewer's user of a cell asked for: all atoms
 * selected or not, with exceptions. It is applied to the cell's molecules.
 */
public class AtomSelectionHandler {

    /** Whether the atoms not in <code>flipped</code> are selected. */
    private boolean all = false;

    /** The atoms whose selection differs from <code>all</code>. */
    private BitSet flipped = new BitSet();

    /**
     * Selects or unselects an atom.
     * @param atomIndex the atom's index, -2 for all atoms
     * @param selected  selected or not
     */
    public void selectAtom(int atomIndex, boolean selected) {
        if (atomIndex == -2) {
            all = selected;
            flipped.clear();
        } else {
            flipped.set(atomIndex, selected != all);
        }
    }

    /** Marks the molecule's atoms as this selection says. */
    public void apply(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSelected(all != flipped.get(i));
        }
    }
}
