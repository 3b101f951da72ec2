/*
 * Exposes a molecule's properties as the fields of its record. The keys come from the molecule,
 * getFields converts each property to an MProp, and setField stores a value back; the record index
 * is never used.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

/**
 * Accesses the properties of the molecule as the fields of its record.
 */
public class MoleculeFieldAccessor implements MFieldAccessor {

    public String[] getKeys(int recordIndex, Molecule mol) {
        return mol.getPropertyKeys();
    }

    public void getFields(int recordIndex, Molecule mol, String[] keys,
                          MProp[] values) {
        for (int i = 0; i < keys.length; i++) {
            // A Molecule value is wrapped in MMoleculeProp, any other object becomes an MProp of
            // its toString text, and a missing key gives null; values must be at least as long as
            // keys.
            Object v = mol.getPropertyObject(keys[i]);
            if (v == null)
                values[i] = null;
            else if (v instanceof Molecule)
                values[i] = new MMoleculeProp((Molecule) v);
            else
                values[i] = new MProp(v.toString());
        }
    }

    public void setField(int recordIndex, Molecule mol, String key,
                         MProp value) {
        // A null molecule is skipped without error, and a null value stores null under the key.
        if (mol != null)
            mol.setPropertyObject(key, (value != null) ? value.getPropValue() : null);
    }
}
