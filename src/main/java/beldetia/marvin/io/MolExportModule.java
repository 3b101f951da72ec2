package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

/**
 * Writes molecules in a file format: the header, one text per record,
 * and the trailer.
 */
public abstract class MolExportModule {

    /** Starts the output and returns its header text. */
    public abstract Object open(String format) throws MolFormatException;

    /** Returns the text of one record holding the molecule. */
    public abstract Object convert(Molecule mol) throws MolFormatException;

    /** Ends the output and returns its trailer text. */
    public abstract Object close() throws MolFormatException;
}
