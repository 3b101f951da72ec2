package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * A source of documents read one record after the other.
 */
public abstract class MDocSource {

    /** Returns the index of the record that the next nextDoc() reads. */
    public abstract int getRecordCount();

    /** Returns the number of records known to exist so far. */
    public abstract int getRecordCountMax();

    /** Estimates the total number of records. */
    public abstract int estimateNumRecords();

    /** Returns whether the source can go back to records already read. */
    public abstract boolean isRewindable();

    /** Returns whether the end of the input has been seen. */
    public abstract boolean isEndReached();

    /**
     * Positions the source so that the next nextDoc() returns the given
     * record.
     * @exception java.io.EOFException if the input ends before that record
     * @exception IOException if the source cannot go back to it
     */
    public abstract void seekRecord(int index, MProgressMonitor monitor)
            throws IOException;

    /**
     * Reads forward until the given fraction of the input is passed.
     * @param fraction the fraction of the input, between 0 and 1
     * @param offset   the index of the first record counted
     * @param limit    the maximum number of records counted, 0 for no limit
     * @param roundTo  the number of counted records is rounded up to a
     *                 multiple of this
     * @param monitor  lets the operation be canceled, may be null
     */
    public abstract void seekRecordAtFraction(double fraction, int offset,
                                              int limit, int roundTo,
                                              MProgressMonitor monitor)
            throws IOException;

    /** Reads the next record, or returns null at the end of the input. */
    public abstract MDocument nextDoc() throws IOException;

    /** Returns a label for the record. */
    public abstract String getDocLabel(int recordIndex, MDocument doc);
}
