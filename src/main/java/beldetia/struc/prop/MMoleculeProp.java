/*
 * Wraps a Molecule as a property value, so an SDF data field can hold a structure.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * A molecule-valued property.
 */
public class MMoleculeProp extends MProp {

    public MMoleculeProp(Molecule mol) {
        super(mol);
    }

    public Molecule getMolecule() {
        // The cast holds because the only constructor stores a Molecule.
        return (Molecule) getPropValue();
    }
}
