package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Reads and writes the data fields of a record.
 */
public interface MFieldAccessor {

    /** Returns the names of the fields of the record's molecule. */
    String[] getKeys(int recordIndex, Molecule mol);

    /**
     * Fills <code>values[i]</code> with the value of the field
     * <code>keys[i]</code>, or null if it has no value.
     */
    void getFields(int recordIndex, Molecule mol, String[] keys,
                   MProp[] values);

    /** Sets a field of the record's molecule; a null value removes it. */
    void setField(int recordIndex, Molecule mol, String key, MProp value);
}
