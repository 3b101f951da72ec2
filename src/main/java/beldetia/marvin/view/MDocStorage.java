package beldetia.marvin.view;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.prop.MMoleculeProp;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the documents of a record-based input as records indexed from 0, where index i is record
 * offset+i of the docSource. Each record keeps its main document, its molecule-valued fields as
 * further documents, and display data per document. With a cache, the least recently used records
 * are dropped when it is full and are read again on demand if the source is rewindable.
 */
public class MDocStorage {
    /**
     * This is the capacity allocated by the no-argument constructor.
     */
    private static int DEFAULT_SIZE = 10;

    /* What to do with Sgroups */
    private static int SGROUP_FLAG = 1;

    /* What to do with Hydrogens */
    private static int HYDROGENIZE_FLAG = 2;

    /* What to do with arom. */
    private static int AROMATIZE_FLAG = 4;

    /* What to do with cleaning */
    private static int CLEAN_FLAG = 8;

    /**
     * This is the number of records the storage shows. The capacity may be larger.
     */
    private int size;
    /**
     * False while the size is an estimate from the source. True once the end is reached or a final
     * size is set.
     */
    private boolean sizeFinal = true;

    /* the size of the cache is this.cacheSlots.length.
     * It contains the doc number+1 at each index, 0 if the cell is empty.
     * The lastly accessed document is at cacheHead - 1.
     */
    private int cacheSlots[] = null;
    private int cacheHead = 0;

    private StoredRecordArray records;


    /* the docSource with offset+index as the record position
     * or null if there was no input source
     */
    private MDocSource docSource = null;

    /* The default field accessor is the one that gets the fields
     * from the molecules themselves.
     */
    private MFieldAccessor fieldAccessor =
        new MoleculeFieldAccessor();

    /* position of the first record in the docSource and the maximum
     * number of records, 0 for no limit
     */
    private int offset = 0;
    private int limit = 0;


    private List listeners;


    /* which ops should get applied to the read docs */
    private int pendingFlags = 0;

    private boolean contractSgroupsFlag = true;
    private boolean hydrogenizeAdd = true;
    private boolean aromatizeOn = true;
    private int aromatizeType = 0;
    private int cleanOption = 2;
    private String cleanOptionString = null;

    /**
     * Guards cacheSlots, cacheHead and the structure of records. getCacheLock hands it out to
     * callers that need a consistent view.
     */
    private Object cacheLock = new Object();


    /**
     * Initializes an empty storage with a default array size.
     */
    public MDocStorage() {
        // The records array gets DEFAULT_SIZE capacity, but the storage starts with no records.
        this(DEFAULT_SIZE);
        this.size = 0;
    }


    public MDocStorage(int n) {
        // The storage reports n records at once. They stay empty until stored or read.
        size = n;
        records = new StoredRecordArray(n);
    }



    public MDocSource getDocSource() {
        return docSource;
    }

    public void setDocSource(MDocSource docSource, int offset, int limit) {
        this.docSource = docSource;


        int oldOffset = this.offset; // 0 initially
        this.offset = offset;
        this.limit = limit;

        // From here on the size is only an estimate from the source, until its end is reached or a
        // size is fixed.
        sizeFinal = false;


        // shift the documents in the storage
        // into an array with the new offset
        synchronized (cacheLock) {
            shiftRecords(offset - oldOffset);
        }
    }

    public MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    public void setFieldAccessor(MFieldAccessor fAccessor) {
        this.fieldAccessor = fAccessor;
    }

    // moves the stored records and the cache entries by the offset change
    private void shiftRecords(int shift) {
        // A positive shift means the new offset lies later in the source. Storage index i becomes
        // i-shift, and the first shift records fall off. Example: size 10, shift 3. Records 3..9
        // move to 0..6, and 7..9 are cleared.
        if (shift > 0) { // move back
            // The number of documents that get moved back.
            int backMoves = size - shift;

            // move the data
            if (backMoves > 0) {
                records.move(shift, 0, backMoves);
            }

            // clear the last "shift" places
            records.clear(Math.max(backMoves, 0), Math.min(shift, size));

            if (cacheSlots != null) {
                for (int slot = 0; slot < cacheSlots.length; slot++) {
                    // 1. first calculate the docIdx for this cache slot
                    int docIdx = cacheSlots[slot] - 1;
                    // skip empty cache slots
                    if (docIdx < 0)
                        continue;

                    // 2. Check whether the slot belongs to a valid doc
                    // (backmove it) or not (free the cache slot)
                    docIdx -= shift;

                    if (docIdx >= 0) {
                        // 3. if so, set the slot to the moved doc
                        cacheSlots[slot] = docIdx + 1;
                    } else {
                        // 4. if not, then remove it from the cache
                        clearCacheSlot(slot);
                        slot--; // because .clearCacheSlot(k) backmoves the array
                    }
                }
            }

        } else if (shift < 0) {
            // A negative shift means an earlier offset. Records move up by -shift, the first slots
            // are emptied, and records pushed past size are lost. Example: size 10, shift -3.
            // Records 0..6 move to 3..9, and 0..2 are cleared.
            int newsize;

            // the number of places the documents are moved forward
            int frontMoves = -shift;

            // the number of documents that remain in the storage
            newsize = size - frontMoves;

            if (newsize > 0)
                records.move(0, frontMoves, newsize);


            // clear the first frontMoves elements
            records.clear(0, Math.min(frontMoves, size));


            // now check the cache, and set the cache indices
            if (cacheSlots != null) {
                for (int slot = 0; slot < cacheSlots.length; slot++) {
                    // 1. first calculate the docIdx for this cache slot
                    int docIdx = cacheSlots[slot] - 1;

                    // docIdx==-1 means that this cache slot is empty
                    if (docIdx < 0)
                        continue;

                    // 2. Check whether the slot belongs to a valid doc
                    // (move it) or not (free the cache slot)
                    docIdx += frontMoves;


                    if (docIdx < size)
                        // 2a. set the cache slot to the moved doc
                        cacheSlots[slot] = docIdx + 1;
                    else {
                        // 2b. free the cache slot
                        clearCacheSlot(slot);
                        slot--; // because clearCacheSlot(k) backmoves the array
                    }
                }
            }

        }
    }

    /**
     * Returns the position of the first doc of the docsource that is
     * recognized by this object as mol[0].
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Returns the record count of the docSource, or -1 if there is no
     * docSource.
     */
    public int getDocSourcePosition() {
        // This is the source's own count, not reduced by offset.
        MDocSource docSrc = docSource;
        return (docSrc != null)
                               ? docSrc.getRecordCount()
                               : -1;
    }


    public void addListener(Listener l) {
        // Adding the same listener twice has no effect.
        if (listeners == null)
            listeners = new ArrayList();
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public Listener[] getListeners() {
        if (listeners == null) {
            // Returns null, not an empty array, when no listener list exists.
            return null;
        } else {
            Listener[] ls = new Listener[listeners.size()];
            listeners.toArray(ls);
            return ls;
        }
    }

    public void setListeners(Listener[] ls) {
        if (ls == null) {
            listeners = null;
        } else {
            listeners = new ArrayList();
            for (int i = 0; i < ls.length; i++)
                listeners.add(ls[i]);
        }
    }


    /**
     * Returns the number of records/molecules/entries in this storage.
     */
    public int getSize() {
        return size;
    }


    /**
     * Sets the size of this storage.
     * The <code>records</code> array grows if its capacity is smaller
     * than <code>n</code>.
     * If <code>n</code> is smaller than the current <code>size</code>,
     * then the records with an index larger than or equal to
     * <code>n</code> will be erased.
     */
    public void setSize(int n) {
        // The size is set as given, and sizeFinal is not changed.
        ensureCapacity(n, true);
        applySize(n);
    }

    /**
     * Tells whether the size of this storage is final.
     */
    public boolean isSizeFinal() {
        return sizeFinal;
    }

    // sets the size and notifies the listeners, does not touch sizeFinal
    private void applySize(int newSize) {
        int oldSize = size;

        if (oldSize == newSize)
            return;

        size = newSize;

        if (newSize < oldSize) {
            // there will be "oldSize-newSize" less molecules

            synchronized (cacheLock) {            // fast anyway, no I/O

                // Records past the new size are cleared, and cache slots pointing at them are
                // emptied.
                records.clear(newSize, oldSize - newSize);

                // fill the gaps in the cache
                if (cacheSlots != null) {
                    for (int k = 0; k < cacheSlots.length; k++) {
                        int idx = cacheSlots[k] - 1;
                        if (idx >= newSize) {
                            clearCacheSlot(k);
                            k--;           // the cacheslot k contains a new MDocument, check this index again
                        }
                    }
                }
            }
        }

        // Listeners hear of every change, including growth, after the storage is updated.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++)
                ((Listener) listeners.get(i)).storageSizeChanged(this, oldSize,
                                                                 newSize);
        }

    }


    /**
     * sets the final size (records will be trimmed if necessary)
     */
    private void setFinalSize(int finalSize) {
        // modify capacity (trim) if necessary
        int currentCapacity = getCapacity();
        // Capacity is left alone while it lies in [finalSize, 1.5*finalSize]. For finalSize 10
        // that is 10..15.
        if (currentCapacity < finalSize
            || currentCapacity > (3 * finalSize + 1) / 2) {
            resizeCapacity(finalSize);
        }

        // modify size if necessary
        if (getSize() != finalSize) {
            applySize(finalSize);
        }

        // The capacity always ends equal to finalSize.
        if (records.capacity() != finalSize)
            records.setCapacity(finalSize);

        sizeFinal = true;
    }

    private int availableRecordCount() {
        // This is an absolute count in the source, not reduced by offset, and it requires a
        // docSource. A limit caps it at offset+limit. Example: offset 5, limit 10, estimate 100
        // gives 15, and callers subtract the offset to get 10.
        int avail = docSource.estimateNumRecords();

        if (limit == 0)
            return avail;

        int cutOff = offset + limit;
        return (cutOff < avail)
                               ? cutOff
                               : avail;
    }

    // updates size from the estimated number of records of the docSource
    private void updateSize() {
        int avail = availableRecordCount() - offset;
        // A negative value, meaning the offset lies past the estimated end, leaves the size
        // unchanged.
        if (avail >= 0) {
            ensureCapacity(avail, true);
            applySize(avail);
        }
    }

    public int getCapacity() {
        return records.capacity();
    }

    private void resizeCapacity(int newCapacity) {
        synchronized (cacheLock) {
            records.setCapacity(newCapacity);

            if (cacheSlots != null) {
                for (int k = 0; k < cacheSlots.length; k++) {
                    int idx = cacheSlots[k] - 1;
                    // Slots pointing past the new capacity are emptied, since those records no
                    // longer exist.
                    if (idx >= newCapacity) {
                        clearCacheSlot(k);
                        k--;           // handle new mol at same position
                    }
                }

            }
        }

        // if (size > newCapacity), size will be set
        // to newCapacity (inner records are erased).
        if (size > newCapacity)
            applySize(newCapacity);
    }

    private void ensureCapacity(int minSize, boolean exceed) {
        if (records.capacity() < minSize) {
            // exceed grows the capacity by half again to leave room for later records. Example:
            // minSize 10 gives 15, and minSize 1 gives 2.
            resizeCapacity(exceed
                           ? ((3 * minSize + 1) / 2)
                           : minSize);
        }
    }

    /**
     * Returns the capacity of the cache, that is
     * the number of MDocuments that can be cached.
     */
    public int getCacheCapacity() {
        return (cacheSlots != null)
                                   ? cacheSlots.length
                                   : 0;
    }


    /**
     * Sets the size of the cache. The capacity of the storage is increased
     * to the cache size if it is smaller.
     */
    public void setCacheCapacity(int cacheSize) {
        // An unchanged size returns early, so an existing cache is not rebuilt.
        if (getCacheCapacity() == cacheSize)
            return;

        // the records must have enough capacity
        if (getCapacity() < cacheSize)
            resizeCapacity(cacheSize);

        synchronized (cacheLock) {
            // A size of 0 turns the cache off. touchCache then does nothing, so no record is
            // evicted.
            if (cacheSize == 0) {
                cacheSlots = null;
                cacheHead = 0;
                records.setCacheMode(false);
            } else if (cacheSlots != null)  // size changes
            {
                int difference = cacheSize - cacheSlots.length;
                if (difference > 0) {
                    // make the array bigger, the new empty slots are inserted at the head
                    growCache(difference);
                } else if (difference < 0) {
                    // smaller array
                    shrinkCache(-difference);
                }
            } else {
                // A new cache starts with all slots empty and the head at 0.
                cacheSlots = new int[cacheSize];
                cacheHead = 0;
                records.setCacheMode(true);
            }
        }
    }

    /**
     * The new empty slots go in at the head, where the oldest entries sit, so they are filled
     * before any cached doc is evicted. Example: 4 slots, head 1, grow by 2. Slot 0 stays, slots
     * 1..3 move to 3..5, and slots 1 and 2 are empty. The head index stays 1.
     */
    private void growCache(int difference) {
        // new array
        int grown[] = new int[cacheSlots.length + difference];

        //element idx:    0   ...    cacheHead   .... end
        System.arraycopy(cacheSlots, 0, grown, 0, cacheHead);
        System.arraycopy(cacheSlots, cacheHead,
                         grown, cacheHead + difference,
                         cacheSlots.length - cacheHead);

        cacheSlots = grown;

        // now correct the cache positions in the records
        for (Iterator i = records.iterator(); i.hasNext();) {
            StoredRecord r = (StoredRecord) i.next();
            // Uncached records (cachePos 0) and null entries give -1, which is always below
            // cacheHead, so r is never null when setCachePos is reached.
            int cpos = ((r != null)
                                 ? r.getCachePos()
                                 : 0);
            // do not correct
            if (cpos - 1 < cacheHead)
                continue;
            r.setCachePos(cpos + difference);
        }
    }

    private void shrinkCache(int difference) // cacheHead <= cacheSlots.length
    {
        // The dropped slots are the oldest ones, counted from the head, and their records are
        // removed from the storage.
        int sz = cacheSlots.length - difference;
        int shrunk[] = new int[sz];

        //element idx:    0   ...    cacheHead......   ...  sz
        if (cacheHead < sz) // the slots after the head are dropped
        {
            // Example: 6 slots, head 2, drop 2. Slots 0 and 1 stay, slots 4 and 5 move to 2 and 3,
            // and the records in old slots 2 and 3 are dropped. The head index stays 2.
            System.arraycopy(cacheSlots, 0, shrunk, 0, cacheHead);
            System.arraycopy(cacheSlots, cacheHead + difference,
                             shrunk, cacheHead,
                             sz - cacheHead);


            // drop the records whose cache slots will be lost
            for (int i = cacheHead; i < cacheHead + difference; i++) {
                int docIdx = cacheSlots[i] - 1;
                if (docIdx >= 0)
                    records.set(docIdx, null);
            }

            // now correct the entries in the records
            for (Iterator i = records.iterator(); i.hasNext();) {
                StoredRecord r = (StoredRecord) i.next();
                int cpos = ((r != null)
                            ? r.getCachePos()
                            : 0);
                // Kept entries after the removed block move down by difference. Entries that were
                // in the removed block lose their position.
                if (cpos - 1 >= cacheHead + difference) // the first slot which is kept after the head
                    r.setCachePos(cpos - difference);
                else if (cpos - 1 >= cacheHead) {
                    // the slot it refers to does not exist anymore
                    r.setCachePos(0);
                }
            }

        } else {
            // the slots [cacheHead - sz, cacheHead) are kept,
            // they go to the beginning of the new array
            int h_sz = cacheHead - sz;
            // Only the newest sz entries, those just before the head, survive. Example: 6 slots,
            // head 5, keep 3. Slots 2, 3 and 4 become 0, 1 and 2, and the records in slots 0, 1
            // and 5 are dropped.
            System.arraycopy(cacheSlots, h_sz, shrunk, 0, sz);

            // drop the records in the unused cache region
            // [0; h-sz-1] and [h;end]
            for (int i = 0; i < h_sz; i++) {
                int docIdx = cacheSlots[i] - 1;
                if (docIdx >= 0)
                    records.set(docIdx, null);
            }
            for (int i = cacheHead; i < cacheSlots.length; i++) {
                int docIdx = cacheSlots[i] - 1;
                if (docIdx >= 0)
                    records.set(docIdx, null);
            }


            for (Iterator i = records.iterator(); i.hasNext();) {
                StoredRecord r = (StoredRecord) i.next();

                int cpos = ((r != null)
                            ? r.getCachePos()
                            : 0);

                if ((cpos - 1 < h_sz) || (cpos - 1 >= cacheHead)) {
                    if (r == null)
                        continue;

                    /* the element was not selected to be in the new cache,
                     * or its cache value was already 0
                     */
                    r.setCachePos(0);
                    if (r.isEmpty())
                        i.remove();
                } else
                    r.setCachePos(cpos - h_sz);
            }

            // The kept entries fill the new array, so slot 0, holding the oldest of them, is the
            // next to be replaced.
            cacheHead = 0;
        }

        cacheSlots = shrunk;

    }

    /**
     * Returns an array of document numbers (which are indices
     * to the main molecule doc in the <code>records</code> array)
     * that are in the cache.
     */
    public int[] getCachedDocIndices() {
        int[] ints;
        if (cacheSlots != null) {
            synchronized (cacheLock) {
                int count = 0;
                // calculate the number of non-empty cache entries
                for (int slot = 0; slot < cacheSlots.length; slot++) {
                    if (cacheSlots[slot] - 1 >= 0)
                        count++;
                }
                ints = new int[count];
                int idx = 0;
                // Indices come in slot order, not in order of use.
                for (int slot = 0; slot < cacheSlots.length; slot++) {
                    int docIdx = cacheSlots[slot] - 1;
                    if (docIdx >= 0)
                        ints[idx++] = docIdx;
                }
            }
        } else {
            // Without a cache every record up to size is kept, so all indices are reported.
            ints = new int[getSize()];
            for (int i = 0; i < ints.length; i++)
                ints[i] = i;


        }
        return ints;
    }


    /**
     * Returns whether all molecules in the MDocStorage are readable any
     * number of times. If return value is false, there is at least one
     * molecule that is not readable any more, for example,
     * when reading a non rewindable InputStream, and thus is not
     * cached (<code>getCacheCapacity() < getCapacity()</code>).
     */
    public boolean isRewindable() {
        return (this.docSource == null
                                      || this.docSource.isRewindable()
                                      || getCacheCapacity() >= getCapacity());
    }


    /**
     * Gets the document at a specific position.
     *
     * @param index The position of the record, starting at 0. This is an
     *              index within this storage array.
     *
     * @param key   The name of a molecule valued field of the record,
     *              or <code>null</code> for the main document.
     *
     * @return the document, or <code>null</code> if it is not available
     *
     * @exception RecordUnavailableException if it is not possible to go beyond
     *                                       the current bounds of the input source.
     */
    public MDocument getDoc(int index, String key, MProgressMonitor monitor)
                     throws RecordUnavailableException,
                            MDocStorage.CancellationException,
                            IOException {


        if (key == null)
            return getMainDoc(index, monitor);


        /* get the field */
        MDocument molDoc = null;

        StoredRecord r = records.get(index);

        String keys[] = null;
        if (r != null) {
            keys = r.getFieldKeys();
        }


        // Field docs exist only after the main doc was stored, because storeMoleculeFields builds
        // them from it.
        if (keys != null) {


            synchronized (cacheLock) {
                if ((molDoc = findDocument(index, key)) != null)
                    touchCache(index);
            }
        } else if ((r != null && r.getMainDoc() != null) || docSource == null) {
            // no field doc, main doc was non-null,
            // do nothing    ... just return
            molDoc = null;
        } else {
            // only load the main doc

            // this may throw EOF/RecordUnavailableException
            // this might set the size too
            molDoc = getMainDoc(index, monitor);


            // get the field
            synchronized (cacheLock) {
                // Loading the main doc built its field docs. The key may still be absent, which
                // gives null.
                molDoc = findDocument(index, key);
            }
        }

        return molDoc;
    }

    public MDocument getMainDoc(int index, MProgressMonitor monitor)
                         throws RecordUnavailableException,
                                MDocStorage.CancellationException,
                                IOException {
        MDocument molDoc = null;
        StoredRecord r;


        // Fixed records are returned as stored and never reread, so edits made to them are kept.
        if (isFixed(index)) {
            // fixed records are not read again from the docSource
            r = records.get(index);
            molDoc = ((index < size)
                                     ? r.getMainDoc()
                                     : null);
        }

        else if (index < size && (r = records.get(index)) != null
                 && r.getMainDoc() != null) {
            // A stored main doc counts as accessed and becomes the newest cache entry.
            synchronized (cacheLock) {
                touchCache(index);
            }
            molDoc = r.getMainDoc();
        } else if (docSource != null
                           && index >= docSource.getRecordCountMax() - offset) {
            // the record has not been read yet
            readUpTo(index + 1, monitor); // this might set the size too

            // readUpTo throws at the end of input. Even when it returns, the record may have no
            // main doc.
            if ((r = records.get(index)) != null)
                molDoc = r.getMainDoc();   // may be null


        } else if (docSource != null && docSource.isRewindable()) {
            // the record was read before but it is not stored,
            // the docSource is rewindable, so seek to it
            docSource.seekRecord(offset + index, null); // seek

            // After the seek, the next read stores the record at index. The read is skipped if the
            // record is already present.
            if ((r = records.get(index)) == null
                || r.getMainDoc() == null) {
                readNextDocument();
                r = records.get(index);
            }

            if (r != null)
                molDoc = r.getMainDoc();
        }


        // This is null when there is no source, or when nothing is stored and the source cannot
        // produce the record again.
        return molDoc;
    }

    /**
     * Without a source, labels are 1-based record numbers.
     */
    public String getDocLabel(int recordIndex, MDocument doc) {
        return (docSource != null)
                                 ? docSource.getDocLabel(recordIndex, doc)
                                 : String.valueOf(recordIndex + 1);
    }

    /**
     * Make sure that there is at least count number of records
     * in the storage, parse them if necessary.
     * Does nothing if docSource is null.
     * @throws RecordUnavailableException when not enough records were
     * found in the storage or in the docSource
     */
    private void readUpTo(int count, MProgressMonitor monitor)
                   throws RecordUnavailableException,
                          MDocStorage.CancellationException,
                          IOException {


        if (docSource == null)
            return; // fulfilled


        // the index of the last record we should read: midx
        int midx = count - 1;

        // midx and endPos are storage indices. A limit caps both, so a request past the limit
        // reads at most up to the last allowed record.
        int endPos = docSource.getRecordCountMax() - offset; // read to the end or size
        if (limit != 0) {
            if (midx >= limit)
                midx = limit - 1;
            if (endPos > limit)
                endPos = limit;
        }


        try {
            // The check below expects the source to be at record midx+offset after this call.
            // Running out of input is not an error here, whether it shows up as an EOFException or
            // as the final cause of a MolFormatException. Other format errors propagate.
            docSource.seekRecord(midx + offset, monitor);
        }
        catch (MolFormatException e) {
            // ignore (if caused by EOF)
            if (!(e.getFinalCause() instanceof EOFException))
                throw e;
        }
        catch (EOFException e) {
            // ignored/expected
        }

        // check whether we stopped right before the requested record
        if (docSource.getRecordCount() == midx + offset)
        {
            // - either the limit was set and we tried to expand beyond it, or
            // - the end was reached

            if (midx >= endPos && isSizeFinal()
                || limit != 0 && count - 1 >= limit)

            {
                // This throws without reading when the record lies past a source whose size is
                // final, or past the limit.
                int recordCountMax = docSource.getRecordCountMax();
                throw new RecordUnavailableException(midx + offset,
                                                         "Cannot extend storage beyond end of input source. ("
                                                         + (midx + offset) +
                                                         " is out of range ["
                                                         + offset + ", "
                                                         + (recordCountMax +
                                                            offset - 1)
                                                         + "])");
            } else {
                // The source stopped just before the requested record, so one more read produces
                // it. A read past the end finalises the size there.
                readNextDocument();
            }
        }


        if (docSource.getRecordCount() != midx + offset + 1) {

            // reading was not successful

            if (monitor != null && monitor.isCanceled()) {
                // Cancellation is reported before the size is touched. finishCancel updates it
                // afterwards.
                throw new MDocStorage.CancellationException(
                                     "Reading canceled");
            }

            // Any other shortfall means the source holds fewer records than requested. The size is
            // fixed to what the source has, never below 0.
            int truncatedSize = docSource.getRecordCountMax() - offset;
            if (truncatedSize < 0)
                truncatedSize = 0;
            setFinalSize(truncatedSize);


            throw new RecordUnavailableException(midx + offset,
                                                     "Cannot extend storage beyond end of input source. ("
                                                     + (midx + offset) +
                                                     " is out of range ["
                                                     + offset + ", "
                                                     + (truncatedSize +
                                                        offset - 1)
                                                     + "])");

        }

        // On success the size follows the source estimate, which may be larger than the number of
        // records read so far.
        updateSize();

    }

    /**
     * Counts the records in a given fraction of the input source.
     *
     * @param fraction A floating point value between 0 and 1. The fraction of the
     * length of the file.
     * @param roundTo the number of records the result must be divisible by.
     * @param monitor a progress monitor that allows this
     * operation to be canceled.
     * @return the number of records in the fraction, or -1 if canceled.
     */
    public int countRecordsInFraction(double fraction, int roundTo,
                                      MProgressMonitor monitor)
                throws IOException {
        if (docSource == null)
            return getSize();
        else if (docSource.isEndReached()) {
            // Example: 95 records, roundTo 10, fraction 0.5. (int)(0.5*104/10) = 5, times 10 gives
            // 50. Fraction 1 gives 100, which is capped to 95.
            int docSrcSize = docSource.getRecordCountMax();
            // round up to a multiple of roundTo
            int count = (int) (fraction * (docSrcSize + roundTo - 1)
                               / roundTo)
                        * roundTo;
            if (count > docSrcSize)
                count = docSrcSize;
            return count;
        }

        // The current position is saved so the scan does not change where the next read starts.
        int recordIdx = docSource.getRecordCount();

        docSource.seekRecordAtFraction(fraction, offset, limit,
                                       roundTo, monitor);

        int nrecsAtFrac = docSource.getRecordCount();

        // On cancel the source is left where the scan stopped and -1 is returned, but the size
        // still takes the latest estimate.
        if (monitor != null && monitor.isCanceled()) {
            setSize(availableRecordCount() - offset);
            // return an invalid value to tell the client we were canceled
            return -1;
        } else {
            // reset the docSource to its previous state
            docSource.seekRecord(recordIdx, null);
        }

        // The scan may have reached the end, in which case the exact count is known.
        if (docSource.isEndReached()) {
            // set size to that precise value
            int desiredSize = docSource.getRecordCountMax() - offset;
            setFinalSize(desiredSize);
        } else {
            // set size to an estimated value
            setSize(availableRecordCount() - offset);
        }

        return nrecsAtFrac;
    }

    public boolean isFractionQuicklyAvailable(double fraction) {
        if (docSource == null)
            return true;

        // True when the records already read cover the given fraction of the estimated total.
        // Example: 40 read of 100 estimated, fraction 0.3. 40 >= 30 gives true.
        int availableSize = availableRecordCount() - offset;
        return (docSource.getRecordCountMax() - offset) >= fraction
                                                          * availableSize;
    }


    public Object getCacheLock() {
        return cacheLock;
    }


    public int getMaxDimCached() // returns 0 if no doc was found
    {
        int dim = 0;
        synchronized (cacheLock) {
            // Only stored main docs count, and field docs are ignored.
            for (Iterator i = records.iterator(); i.hasNext();) {
                StoredRecord r = (StoredRecord) i.next();
                MDocument molDoc = ((r != null)
                                                ? r.getMainDoc()
                                                : null);
                dim = maxDimOf(molDoc, dim);
            }
        }
        return dim;
    }

    private static int maxDimOf(MDocument molDoc, int currMaxDim) {
        if (molDoc != null) {
            Molecule aMols[] = molDoc.getAllNonEmptyMolecules();
            for (int i = 0; i < aMols.length; i++) {
                int dim = aMols[i].getDim();
                if (dim > currMaxDim)
                    currMaxDim = dim;
            }
        }

        return currMaxDim;
    }


    public MDocument getCachedDoc(int docNo, String fieldName) {
        synchronized (cacheLock) {

            // return null
            if (docNo >= records.capacity())
                return null;

            // This only looks at what is stored, and nothing is read.
            MDocument doc = findDocument(docNo, fieldName);

            if (doc != null)
                touchCache(docNo);

            return doc;
        }
    }


    private MDocument findDocument(int docIdx, String fieldName) {
        if (fieldName == null) {
            StoredRecord r = records.get(docIdx);
            return ((r != null)
                                ? r.getMainDoc()
                                : null);
        }

        // Field names match case-insensitively. A missing record or field gives null, and nothing
        // is read from the source.
        int fIdx = findFieldIndex(docIdx, fieldName);
        if (fIdx >= 0)
            return records.get(docIdx).getFieldDocs()[fIdx];
        return null;
    }


    /**
     * Stores this doc as the given field of record <code>molIdx</code>.
     * The main molecule of the record also gets the property
     * <code>fieldName</code> containing doc.getMainMoleculeGraph().
     */
    public void storeDoc(MDocument doc, int molIdx, String fieldName) {

        if (fieldName == null) {
            storeMainDoc(doc, molIdx);
            return;
        }


        // get the main doc
        MDocument fDoc = null;
        Molecule mol = null;
        try {
            // The main doc is fetched, possibly read from the source, so its molecule property can
            // follow the field. A failure is only logged, and the field doc is still stored.
            fDoc = getMainDoc(molIdx, null);

            mol = ((fDoc != null)
                                 ? (Molecule) fDoc.getMainMoleculeGraph()
                                 : null);
        } catch (Exception e) {
            System.err.println("storeDoc(doc, " + molIdx + ", " + fieldName
                               + "): cannot getMainDoc("
                               + molIdx + ")");
        }

        // An unknown field is appended to the record's field arrays.
        int docPos = fieldIndexOrAdd(molIdx, fieldName);
        StoredRecord r = records.get(molIdx);
        String keys[] = r.getFieldKeys();
        MDocument docs[] = r.getFieldDocs();
        keys[docPos] = fieldName;
        docs[docPos] = doc;

        // set the value of the molecule field
        if (fDoc != null)
            mol.setPropertyObject(fieldName,
                                  (doc != null)
                                              ? doc.getMainMoleculeGraph()
                                              : null);
    }


    /**
     * Stores the main document of record <code>molIdx</code>,
     * or removes the record if <code>doc</code> is null.
     */
    public void storeMainDoc(MDocument doc, int molIdx) {
        if (doc == null) {
            // A null doc removes the whole record, including field docs and display data, and
            // frees its cache slot.
            synchronized (cacheLock) {
                StoredRecord r = records.get(molIdx);
                records.set(molIdx, null);
                if (cacheSlots != null && r != null) {
                    int cpos = r.getCachePos() - 1;
                    if (cpos != -1) {
                        removeFromCache(cpos);
                        cpos--;
                    }
                }
            }
            return;
        }

        StoredRecord r;
        synchronized (cacheLock) {
            // Fixed records are kept out of the cache, so only unfixed ones are touched here.
            // Touching may evict the oldest cached record.
            if (!isFixed(molIdx)) {
                ensureCapacity(molIdx + 1, true);     // make room for it
                touchCache(molIdx);
            }

            // An existing record keeps its display data. Its field docs and keys are rebuilt below
            // from the new main molecule.
            r = records.get(molIdx);
            if (r == null) {
                r = new StoredRecord(doc);
                records.set(molIdx, r);
            } else
                r.setMainDoc(doc);
        }


        // store the field docs according to the main molecule
        storeMoleculeFields(r, molIdx);

        // if the user adds a molecule that is "out of bounds" (at the end),
        if (molIdx >= size) {
            // Storing past the end grows the size so the record becomes reachable.
            applySize(molIdx + 1);
        }


    }


    private int findFieldIndex(int molIdx, String fieldName) {
        StoredRecord r = records.get(molIdx);
        String[] keys = ((r != null)
                                    ? r.getFieldKeys()
                                    : null);
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(fieldName))
                    return i;
            }
        }
        return -1;
    }


    /**
     * If fieldName exists, then its index is returned,
     * else the key is appended to the end of .keys,
     * a null is added to the .values array, and the index is returned.
     */
    private int fieldIndexOrAdd(int molIdx, String fieldName) {

        int idx = findFieldIndex(molIdx, fieldName);
        if (idx >= 0)    // found it
            return idx;

        // else add it


        // these are the arrays associated with molIdx
        StoredRecord r = records.get(molIdx);

        if (r == null)
            records.set(molIdx, r = new StoredRecord(null));

        String keys[] = r.getFieldKeys();
        MDocument docs[] = r.getFieldDocs();
        MolPainter renderData[] = r.getPainters();
        DPoint3 molCenters[] = r.getMolCenters();
        int[][] selAtoms = r.getSelectedAtoms();
        int[][] cpSeqs = r.getAtomSetSeqs();
        Vector[] selBonds = r.getBondSetSeqs();


        // In each record, keys and field docs hold one entry per field. Painters, centers,
        // selected atoms, atom set seqs and bond set seqs hold one more, with row 0 for the main
        // doc and row i+1 for field i. Adding a field appends a null slot to every array that
        // exists. Example: with 2 fields, keys has 2 entries and painters 3. Afterwards they have
        // 3 and 4, the new field has index 2, and its painter is in row 3.
        if (keys != null) {
            // add the fieldName --> fieldDoc pair to each array


            // 1.
            int old_nf = keys.length;
            String ukeys[] = new String[old_nf + 1];
            MDocument udocs[] = new MDocument[old_nf + 1];
            System.arraycopy(keys, 0, ukeys, 0, old_nf);
            System.arraycopy(docs, 0, udocs, 0, old_nf);
            ukeys[old_nf] = fieldName;
            udocs[old_nf] = null;         // new field

            // set updated
            r.setFieldKeys(ukeys);
            r.setFieldDocs(udocs);


            // 2.
            // update others too
            if (renderData != null) {
                MolPainter newRenderData[] = new MolPainter[old_nf + 2];
                System.arraycopy(renderData, 0, newRenderData, 0, old_nf + 1);
                // set updated
                r.setPainters(newRenderData);
            }


            // 3.
            if (molCenters != null) {
                DPoint3 newMolCenters[] = new DPoint3[old_nf + 2];
                System.arraycopy(molCenters, 0, newMolCenters, 0, old_nf + 1);
                // set updated
                r.setMolCenters(newMolCenters);
            }


            // 4.
            if (selAtoms != null) {
                int newSelected[][] = new int[old_nf + 2][];
                System.arraycopy(selAtoms, 0, newSelected, 0, old_nf + 1);
                // set updated
                r.setSelectedAtoms(newSelected);
            }


            // 5.
            if (cpSeqs != null) {
                int[][] newAtmsSetSq = new int[old_nf + 2][];
                System.arraycopy(cpSeqs, 0, newAtmsSetSq, 0, old_nf + 1);
                r.setAtomSetSeqs(newAtmsSetSq);
            }


            // 6.
            if (selBonds != null) {
                Vector newBondsSetSq[] = new Vector[old_nf + 2];
                System.arraycopy(selBonds, 0, newBondsSetSq, 0, old_nf + 1);
                // set updated
                r.setBondSetSeqs(newBondsSetSq);
            }

            return old_nf;

        }

        // else initialize


        // 1.
        String keys1[] = new String[1]; // 1 key
        // For the first field, each side array grows from the main-doc row alone to 2 rows,
        // keeping row 0.
        keys1[0] = fieldName;

        r.setFieldKeys(keys1);
        r.setFieldDocs(new MDocument[1]); // null element added

        // 2.
        if (renderData != null) {
            MolPainter renderData1[] = new MolPainter[2];
            renderData1[0] = renderData[0];
            r.setPainters(renderData1);
        }

        // 3.
        if (molCenters != null) {
            DPoint3 molCenters1[] = new DPoint3[2];
            molCenters1[0] = molCenters[0];
            r.setMolCenters(molCenters1);
        }

        // 4. selected atoms
        if (selAtoms != null) {
            int[][] selected = new int[2][];
            selected[0] = selAtoms[0];
            r.setSelectedAtoms(selected);
        }

        // 5.
        if (cpSeqs != null) {
            int[][] newAtmsSetSq = new int[2][];
            newAtmsSetSq[0] = cpSeqs[0];
            r.setAtomSetSeqs(newAtmsSetSq);
        }


        // 6.
        if (selBonds != null) {
            Vector selBonds2[] = new Vector[2];
            selBonds2[0] = selBonds[0];
            r.setBondSetSeqs(selBonds2);
        }

        return 0; // the index of the field

    }


    /**
     * Stores the molecule valued fields of the main molecule
     * as field documents of the record.
     */
    private void storeMoleculeFields(StoredRecord r, int molIdx) {


        // Only molecule-valued fields become field docs, in the accessor's key order. A key with
        // no value gets an empty molecule so it still has a slot.
        Molecule mol = (Molecule) r.getMainDoc().getMainMoleculeGraph();
        String[] key = fieldAccessor.getKeys(molIdx, mol);

        // objects accessed by the keys above
        MProp[] newEntries = new MProp[key.length];
        // fill the props[] array
        fieldAccessor.getFields(molIdx, mol, key, newEntries);


        // lists for field keys and docs
        // 2 lists because we don't know yet the no. of molecule fields
        List fKeysList = new ArrayList();
        List fMolsList = new ArrayList();

        for (int i = 0; i < newEntries.length; i++) {
            String pKey = key[i];
            MProp pVal = newEntries[i];

            if (pVal == null) {
                // the value doesn't exist:
                // add an empty mol as the field doc
                fKeysList.add(pKey);

                // make doc
                Molecule uMol = new Molecule();
                MDocument molDoc = new MDocument(uMol);
                fMolsList.add(molDoc);

            }
            // the value exists and is a molecule:
            // put a copy of it to the field array
            else if (pVal instanceof MMoleculeProp) {
                Molecule uMol =
                        ((MMoleculeProp) pVal).getMolecule().cloneMolecule();
                fKeysList.add(pKey);

                // make doc
                MDocument molDoc = new MDocument(uMol);
                fMolsList.add(molDoc);
            }

            // other fields are not stored as documents

        }

        int nf = fKeysList.size();
        // if found some
        if (nf != 0) {
            MDocument field_doc_arr[] = new MDocument[nf];
            String field_key_arr[] = new String[nf];
            fMolsList.toArray(field_doc_arr);
            fKeysList.toArray(field_key_arr);


            r.setFieldDocs(field_doc_arr);
            r.setFieldKeys(field_key_arr);

        } else {
            // With no molecule fields both arrays become null, which getDoc treats as a record
            // without fields.
            r.setFieldDocs(null);
            r.setFieldKeys(null);

        }

    }


    /**
     * Is this record fixed?
     *
     * @param molIdx Index of molecule in the storage.
     */
    public boolean isFixed(int molIdx) {
        // No record can exist beyond the capacity, so nothing there is fixed.
        if (molIdx >= records.capacity())
            return false;
        StoredRecord r = records.get(molIdx);
        return r != null && r.isFixed();
    }


    /**
     * Marks a record as fixed and removes it from the cache.
     *
     * @exception IndexOutOfBoundsException <code>index</code> is beyond the
     * capacity of the storage.
     */
    public void setFixed(int molIdx) {
        if (molIdx >= records.capacity())
            throw new IndexOutOfBoundsException("index " + molIdx
                                                + " is larger than the capacity ("
                                                + records.capacity() + ")");

        StoredRecord r = records.get(molIdx);
        // A record is created so that an index with nothing stored can still be marked fixed.
        if (r == null)
            records.set(molIdx, r = new StoredRecord(null));
        if (!r.isFixed()) // if not yet fixed
        {
            r.setFixed();

            // Taking the record out of the cache keeps touchCache's eviction from dropping it
            // while it stays out.
            if (cacheSlots != null) // if a cache defined, remove the record from it
            {
                synchronized (cacheLock) {
                    for (int i = 0; i < cacheSlots.length; i++)
                        if (cacheSlots[i] == molIdx + 1) {
                            removeFromCache(i);
                            break;
                        }
                }
            }
        }
    }


    public MolPainter getMolPainter(int molIdx, String fieldName) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        MolPainter mp[] = ((rd != null)
                                        ? rd.getPainters()
                                        : null);

        if (mp == null)
            return null;
        // Row 0 is the main doc, and field i is at row i+1.
        if (fieldName == null)
            return mp[0];

        // else
        synchronized (this) {
            int fidx = findFieldIndex(molIdx, fieldName);
            return (fidx >= 0)
                              ? mp[fidx + 1]
                              : null;
        }
    }

    /**
     * Removing a painter beyond the capacity does nothing. The capacity grows with headroom while
     * the size is not final and exactly otherwise. An unknown field is added to the record.
     */
    public void setMolPainter(int molIdx, String fieldName, MolPainter mp) {
        // if you want to delete, do not create new storage if none exists
        if (molIdx >= records.capacity() && mp == null)
            return;

        // else make room for it if necessary
        ensureCapacity(molIdx + 1, !isSizeFinal());

        StoredRecord rd = records.get(molIdx);

        if (rd == null) {
            synchronized (cacheLock) {
                records.set(molIdx, rd = new StoredRecord(null));
            }
        }

        MolPainter mps[] = rd.getPainters();
        if (mps == null)
            rd.setPainters(mps = new MolPainter[((rd.getFieldDocs() != null)
                                                       ? rd.getFieldDocs().length
                                                       : 0) + 1]);

        if (fieldName == null)
            mps[0] = mp;
        else {
            int nf = fieldIndexOrAdd(molIdx, fieldName);
            if (nf < 0)
                throw new IllegalArgumentException(
                                     "cannot set molecule painter in record " + molIdx +
                                     " for non-existent field " + fieldName);
            else
                rd.getPainters()[nf + 1] = mp;
        }
    }


    public DPoint3 getMolCenter(int molIdx, String fieldName) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        DPoint3 molCenters[] = ((rd != null)
                                         ? rd.getMolCenters()
                                         : null);

        if (molCenters == null)
            return null;
        if (fieldName == null)
            return molCenters[0];

        // else
        synchronized (this) {
            int idx = findFieldIndex(molIdx, fieldName);
            return (idx >= 0)
                             ? molCenters[idx + 1]
                             : null;
        }
    }

    /**
     * Writes the center, mapped through the painter's rotation transform, into point. point is
     * left as it was when no center is stored. A stored center needs a painter for the same field.
     */
    private void fillMolCenter(int molIdx, String fieldName, DPoint3 point) {
        MolPainter molPainter = getMolPainter(molIdx, fieldName);
        DPoint3 molCenter = getMolCenter(molIdx, fieldName);
        if (molCenter != null) {
            point.set(molCenter);
            molPainter.getRTransform().transform(point);
        }
    }


    /**
     * Unlike setMolPainter, the field must already exist, and an unknown field throws
     * IllegalArgumentException. The capacity is not grown here.
     */
    public void setMolCenter(int molIdx, String fieldName, DPoint3 molCenter) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        DPoint3 molCenters[] = ((rd != null)
                                         ? rd.getMolCenters()
                                         : null);
        if (molCenters == null) {
            if (rd == null) {
                synchronized (cacheLock) {
                    records.set(molIdx, rd = new StoredRecord(null));
                }
            }
            rd.setMolCenters(molCenters = new DPoint3[((rd.getFieldDocs() != null)
                                                          ? rd.getFieldDocs().length
                                                          : 0) + 1]);
        }
        if (fieldName == null)
            molCenters[0] = molCenter;
        else {
            int nf = findFieldIndex(molIdx, fieldName);
            if (nf < 0)
                throw new IllegalArgumentException(
                                     "cannot set molecule center in record " + molIdx +
                                     " for non-existent field " + fieldName);

            else
                molCenters[nf + 1] = molCenter;
        }
    }


    /**
     * Sets the selected atoms of a record or of one of its fields.
     *
     * @param molIdx the index of the record
     * @param fieldName the name of its field, or null for the main document
     * @param atoms the selected atoms
     */
    public void setSelectedAtoms(int molIdx, String fieldName, int[] atoms) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        // Clearing a selection that does not exist does nothing and creates no record.
        if (atoms == null && (rd == null || rd.getSelectedAtoms() == null))
            return;

        ensureCapacity(molIdx + 1, false); // not set size

        int selected[][] = (rd != null)
                                        ? rd.getSelectedAtoms()
                                        : null;
        MDocument docs[] = (rd != null)
                                        ? rd.getFieldDocs()
                                        : null;
        int nfields = ((docs != null)
                                   ? docs.length
                                   : 0);

        if (selected == null) {
            if (atoms == null) // setting new selection to null
                return;
            else if (rd == null) { // record doesn't exist, create
                synchronized (cacheLock) {
                    records.set(molIdx, rd = new StoredRecord(null));
                }
            }
            rd.setSelectedAtoms(selected = new int[nfields + 1][]);
        }

        if (fieldName == null)
            selected[0] = atoms;
        else {
            // the field is only added when setting a non-null selection
            int key = (atoms != null)
                                      ? fieldIndexOrAdd(molIdx, fieldName)
                                      : findFieldIndex(molIdx, fieldName);

            if (key >= 0)
                selected[key + 1] = atoms;
        }

        // discard the whole array if all rows were null
        if (atoms == null) {
            // When the last non-null row is cleared, the whole array is dropped, and so is the
            // record if it holds nothing else.
            for (int i = 0; i < selected.length; i++)
                if (selected[i] != null)
                    return;
            if (rd != null) {
                rd.setSelectedAtoms(null);
                if (rd.isEmpty()) {
                    // free the StoredRecord
                    synchronized (cacheLock) {
                        records.set(molIdx, null);
                    }
                }
            }
        }
    }


    /**
     * @see #setSelectedAtoms (int, String, int[])
     */
    public void setSelectedAtoms(int molIdx, String fieldName,
                                 String atoms) {
        // The input is comma-separated atom indices, with spaces around them allowed. A
        // non-numeric token throws NumberFormatException. An empty string gives an empty, non-null
        // selection.
        StringTokenizer st = new StringTokenizer(atoms, ",");
        Vector vec = new Vector();
        while (st.hasMoreTokens()) {
            vec.addElement(Integer.valueOf(st.nextToken().trim()));
        }

        int n = vec.size();
        int[] sel = new int[n];
        for (int i = 0; i < n; i++) {
            sel[i] = ((Integer) vec.elementAt(i)).intValue();
        }

        setSelectedAtoms(molIdx, fieldName, sel);
    }


    public int[] getSelectedAtoms(int molIdx, String fieldName) {
        StoredRecord rd = records.get(molIdx);
        int selected[][] = ((rd != null)
                                         ? rd.getSelectedAtoms()
                                         : null);
        if (selected != null) {
            // row 0 is the main doc, row i+1 is field i
            return ((fieldName == null)
                                        ? selected[0]
                                        : (findFieldIndex(molIdx, fieldName) >= 0)
                                        ? selected[findFieldIndex(molIdx, fieldName) + 1]
                                        : null);
        }
        return null;
    }


    public void setAtomSetSeqs(int molIdx, String fieldName, int[] sets) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        // Same rules as setSelectedAtoms: clearing what does not exist is a no-op, and clearing
        // the last row drops the array.
        if (sets == null && (rd == null || rd.getAtomSetSeqs() == null))
            return;

        ensureCapacity(molIdx + 1, false);

        int atmsSets[][] = (rd != null)
                                        ? rd.getAtomSetSeqs()
                                        : null;
        MDocument docs[] = (rd != null)
                                        ? rd.getFieldDocs()
                                        : null;
        int nfields = ((docs != null)
                                   ? docs.length
                                   : 0);

        if (atmsSets == null) {
            if (sets == null) // setting new sets to null
                return;
            else if (rd == null) { // record doesn't exist, create
                synchronized (cacheLock) {
                    records.set(molIdx, rd = new StoredRecord(null));
                }
            }
            rd.setAtomSetSeqs(atmsSets = new int[nfields + 1][]);
        }

        if (fieldName == null)
            atmsSets[0] = sets;
        else {
            // the field is only added when setting non-null sets
            int key = (sets != null)
                                     ? fieldIndexOrAdd(molIdx, fieldName)
                                     : findFieldIndex(molIdx, fieldName);

            if (key >= 0)
                atmsSets[key + 1] = sets;
        }

        // discard the whole array if all rows were null
        if (sets == null) {
            for (int i = 0; i < atmsSets.length; i++)
                if (atmsSets[i] != null)
                    return;
            if (rd != null) {
                rd.setAtomSetSeqs(null);
                if (rd.isEmpty()) {
                    // free the StoredRecord
                    synchronized (cacheLock) {
                        records.set(molIdx, null);
                    }
                }
            }
        }
    }


    public void setAtomSetSeq(int molIdx, String fieldName, String atoms,
                              int setNum) {
        // Every listed atom gets setNum, and the row grows to the largest index plus one. Example:
        // "3, 7" makes the row at least 8 long and sets entries 3 and 7. An empty string sets
        // nothing.
        StringTokenizer st = new StringTokenizer(atoms, ",");
        Vector vec = new Vector();
        int max = -1;
        while (st.hasMoreTokens()) {
            Integer inum = Integer.valueOf(st.nextToken().trim());
            int num = inum.intValue();
            if (num > max)
                max = num;
            vec.addElement(inum);
        }

        int sets[] = atomSeqsFor(molIdx, fieldName, max);

        int n = vec.size();
        for (int i = 0; i < n; i++) {
            sets[((Integer) vec.elementAt(i)).intValue()] = setNum;
        }

    }

    public void setAtomSetSeq(int molIdx, String fieldName, int atomIdx,
                              int setNum) {
        int sets[] = atomSeqsFor(molIdx, fieldName, atomIdx);
        sets[atomIdx] = setNum;
    }

    private int[] atomSeqsFor(int molIdx, String fieldName, int maxAtomIdx) {
        ensureCapacity(molIdx + 1, false);

        // Row 0 is the main doc and row i+1 is field i. A named field is added if absent. The row
        // is created or grown to hold maxAtomIdx, with new entries 0 and old ones kept.
        int fnum = 0;
        if (fieldName != null)
            fnum = fieldIndexOrAdd(molIdx, fieldName) + 1;

        StoredRecord r = records.get(molIdx);

        int atmsSets[][] = (r != null)
                                       ? r.getAtomSetSeqs()
                                       : null;
        MDocument docs[] = (r != null)
                                       ? r.getFieldDocs()
                                       : null;
        int nfields = ((docs != null)
                                   ? docs.length
                                   : 0);

        if (atmsSets == null) {
            if (r == null) { // record doesn't exist, create
                synchronized (cacheLock) {
                    records.set(molIdx, r = new StoredRecord(null));
                }
            }
            r.setAtomSetSeqs(atmsSets = new int[nfields + 1][]);

        }


        if (atmsSets[fnum] == null) {
            atmsSets[fnum] = new int[maxAtomIdx + 1];
        } else
            // grow the array if too small
            if (atmsSets[fnum].length <= maxAtomIdx)
        {
            int[] tmp = new int[maxAtomIdx + 1];
            System.arraycopy(atmsSets[fnum], 0, tmp, 0, atmsSets[fnum].length);
            atmsSets[fnum] = tmp;
        }

        return atmsSets[fnum];
    }

    public void setBondSetSeqs(int molIdx, String fieldName, Vector bonds) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        if (bonds == null && (rd == null || rd.getBondSetSeqs() == null))
            return;

        ensureCapacity(molIdx + 1, false);

        Vector bndsSets[] = ((rd != null)
                                         ? rd.getBondSetSeqs()
                                         : null);
        MDocument docs[] = (rd != null)
                                        ? rd.getFieldDocs()
                                        : null;
        int numOfFields = ((docs != null)
                                         ? docs.length
                                         : 0);

        if (bndsSets == null) {
            if (bonds == null) // setting new sets to null
                return;
            else if (rd == null) { // record doesn't exist, create
                synchronized (cacheLock) {
                    records.set(molIdx, rd = new StoredRecord(null));
                }
            }
            rd.setBondSetSeqs(bndsSets = new Vector[numOfFields + 1]);
        }

        if (fieldName == null)
            bndsSets[0] = bonds;
        else {
            // the field is only added when setting non-null sets
            int key = (bonds != null)
                                      ? fieldIndexOrAdd(molIdx, fieldName)
                                      : findFieldIndex(molIdx, fieldName);

            if (key >= 0)
                bndsSets[key + 1] = bonds;
        }

        // discard the whole array if all rows were null
        if (bonds == null) {
            for (int i = 0; i < bndsSets.length; i++)
                if (bndsSets[i] != null)
                    return;
            if (rd != null) {
                rd.setBondSetSeqs(null);
                if (rd.isEmpty()) {
                    // free the StoredRecord
                    synchronized (cacheLock) {
                        records.set(molIdx, null);
                    }
                }
            }
        }
    }


    public void setBondSetSeq(int molIdx, String fieldName, String sequence,
                              int setId) {
        Vector bSets = bondSetFor(molIdx, fieldName);

        // The input is comma-separated chains such as "1-2-3", meaning bonds 1-2 and 2-3. Each
        // bond becomes {setId, lower atom, higher atom} and is appended without checking for an
        // existing entry. Example: "1-2-3,5-4" adds {s,1,2}, {s,2,3} and {s,4,5}. A chain of one
        // atom adds nothing.
        StringTokenizer st1 = new StringTokenizer(sequence, ",");
        while (st1.hasMoreTokens()) {
            String bondStr = st1.nextToken();
            StringTokenizer st = new StringTokenizer(bondStr, "-");
            int atLow = -1;
            int atHigh;
            while (st.hasMoreTokens()) {
                atHigh = Integer.parseInt(st.nextToken());
                // atLow is -1 only before the first atom of each chain.
                if (atLow >= 0) {
                    int[] bond = new int[3];
                    bond[0] = setId;
                    if (atLow < atHigh) {
                        bond[1] = atLow;
                        bond[2] = atHigh;
                    } else {
                        bond[1] = atHigh;
                        bond[2] = atLow;
                    }
                    bSets.addElement(bond);
                }
                atLow = atHigh;
            }
        }
    }


    public void setBondSetSeq(int molIdx, String fieldName, int fromAtom,
                              int toAtom, int setId) {
        Vector bSets = bondSetFor(molIdx, fieldName);

        // Atoms are stored lower first, so an existing entry for the same bond is found and
        // updated in place instead of duplicated.
        if (toAtom < fromAtom) { // swap from and to
            int tmp = toAtom;
            toAtom = fromAtom;
            fromAtom = tmp;
        }

        for (int i = 0; i < bSets.size(); i++) {
            int[] bond = (int[]) bSets.elementAt(i);
            if (bond[1] == fromAtom && bond[2] == toAtom) {
                bond[0] = setId;
                return;
            }
        }

        // not found
        int[] bond = new int[3];
        bond[0] = setId;
        bond[1] = fromAtom;
        bond[2] = toAtom;
        bSets.addElement(bond);
    }

    public void setBondSetSeqAll(int molIdx, String fieldName, int setId) {
        Vector bSets = bondSetFor(molIdx, fieldName);
        // A one-element entry stands for every bond. doSetSetSeqs applies it to all bonds of each
        // molecule.
        bSets.removeAllElements();
        int[] bond = new int[1];
        bond[0] = setId;
        bSets.addElement(bond);
    }


    private Vector bondSetFor(int molIdx, String fieldName) {
        ensureCapacity(molIdx + 1, false);

        // Rows work as in atomSeqsFor, and a missing row is created empty.
        int fnum = 0;
        if (fieldName != null)
            fnum = fieldIndexOrAdd(molIdx, fieldName) + 1;

        StoredRecord r = records.get(molIdx);

        Vector bndsSets[] = ((r != null)
                                     ? r.getBondSetSeqs()
                                     : null);
        MDocument docs[] = (r != null)
                                       ? r.getFieldDocs()
                                       : null;
        int nfields = ((docs != null)
                                   ? docs.length
                                   : 0);

        if (bndsSets == null) {
            if (r == null) { // record doesn't exist, create
                synchronized (cacheLock) {
                    records.set(molIdx, r = new StoredRecord(null));
                }
            }
            r.setBondSetSeqs(bndsSets = new Vector[nfields + 1]);

        }

        if (bndsSets[fnum] == null)
            bndsSets[fnum] = new Vector();

        return bndsSets[fnum];
    }


    /**
     * Atom and bond set sequence numbers will be set at the molecules, and the
     * record kept in the storage at the molIdx position will
     * be set "fixed".
     */
    public void doSetSetSeqs(Molecule mols[], int molIdx, String fieldName) {
        int fnum = 0;

        // A named field that does not exist leaves everything untouched.
        if (fieldName != null) {
            fnum = findFieldIndex(molIdx, fieldName) + 1;
            if (fnum == 0) // field not found
                return;
        }

        StoredRecord r = records.get(molIdx);

        int atmsSets[][] = (r != null)
                                       ? r.getAtomSetSeqs()
                                       : null;

        // The same row is applied to every molecule. Atoms past the end of the row keep their set.
        if (atmsSets != null && atmsSets[fnum] != null) {
            int atoms[] = atmsSets[fnum];
            for (int idx = 0; idx < mols.length; idx++) {
                Molecule mol = mols[idx];
                int topatom = mol.getAtomCount();
                if (topatom > atoms.length)   // not all atoms may have sets
                    topatom = atoms.length;
                for (int i = 0; i < topatom; i++) {
                    mol.getAtom(i).setSetSeq(atoms[i]);
                }
            }
        }

        // reset
        setAtomSetSeqs(molIdx, fieldName, null);
        // r and atmsSets were taken before the reset above, which may drop the row or an emptied
        // record, so the values already collected are still used.
        Vector bonds[] = ((r != null)
                                      ? r.getBondSetSeqs()
                                      : null);

        if (bonds != null && bonds[fnum] != null) {
            Vector bnds = bonds[fnum];
            for (int idx = 0; idx < mols.length; idx++) {
                Molecule mol = mols[idx];

                int[][] bt = mol.getBtab();
                for (int i = 0; i < bnds.size(); i++) {
                    int[] b = (int[]) bnds.elementAt(i);

                    if (b.length == 1) {
                        for (int j = 0; j < mol.getBondCount(); j++) {
                            mol.getBond(j).setSetSeq(b[0]);
                        }
                    } else {
                        // Two-atom entries are looked up in the bond table to find the bond index.
                        mol.getBond(bt[b[1]][b[2]]).setSetSeq(b[0]);
                    }
                }
            }
        }
        // reset
        setBondSetSeqs(molIdx, fieldName, null);


        // Fixing the record keeps the molecules with their new set numbers from being reread.
        if (bonds != null || atmsSets != null)
            setFixed(molIdx);

    }

    public String getL(int molIdx, int crossIdx) {
        StoredRecord rd = records.get(molIdx);
        String labels[] = ((rd != null)
                                        ? rd.getLabels()
                                        : null);
        return ((labels != null)
                                 ? labels[crossIdx]
                                 : null);
    }


    /**
     * A label list indexed by crossIdx grows to crossIdx+1 on demand. Clearing a label that does
     * not exist does nothing. Clearing the last label drops the array, and also the record if it
     * holds nothing else.
     */
    public void setL(int molIdx, int crossIdx, String lbl) {
        StoredRecord rd = (molIdx < records.capacity())
                                                ? records.get(molIdx)
                                                : null;
        if (lbl == null && (rd == null || rd.getLabels() == null))
            return;

        ensureCapacity(molIdx + 1, false);

        String labels[] = ((rd != null)
                                        ? rd.getLabels()
                                        : null);

        if (labels == null) {
            if (lbl != null) {
                String tmp[] = new String[crossIdx + 1];
                tmp[crossIdx] = lbl;
                if (rd == null) {
                    synchronized (cacheLock) {
                        records.set(molIdx, rd = new StoredRecord(null));
                    }
                }
                rd.setLabels(tmp);
            }
        } else {
            // update or add
            if (lbl == null) {
                if (crossIdx < labels.length)
                    labels[crossIdx] = null;
                // check whether all labels are null
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i] != null)
                        return;
                }
                if (rd != null) {
                    rd.setLabels(null);
                    if (rd.isEmpty()) {
                        // free the StoredRecord
                        synchronized (cacheLock) {
                            records.set(molIdx, null);
                        }
                    }
                }
            } else if (crossIdx < labels.length) {
                labels[crossIdx] = lbl;
            } else {
                String tmp[] = new String[crossIdx + 1];
                System.arraycopy(labels, 0, tmp, 0, labels.length);
                tmp[crossIdx] = lbl;
                rd.setLabels(tmp);
            }
        }
    }


    public String getT(int molIdx, int crossIdx) {
        StoredRecord rd = records.get(molIdx);
        String texts[] = ((rd != null)
                                       ? rd.getTexts()
                                       : null);
        return ((texts != null)
                                ? texts[crossIdx]
                                : null);
    }


    /**
     * Same rules as setL, but without the capacity check.
     */
    public void setT(int molIdx, int crossIdx, String lbl) {
        StoredRecord rd = records.get(molIdx);
        String texts[] = ((rd != null)
                                       ? rd.getTexts()
                                       : null);

        if (texts == null) {
            if (lbl != null) {
                // create new
                String tmp[] = new String[crossIdx + 1];
                tmp[crossIdx] = lbl;
                if (rd == null) {
                    synchronized (cacheLock) {
                        records.set(molIdx, rd = new StoredRecord(null));
                    }
                }

                rd.setTexts(tmp);
            }
        } else {
            // update or add
            if (lbl == null) {
                if (crossIdx < texts.length)
                    texts[crossIdx] = null;
                // check whether all texts are null
                for (int i = 0; i < texts.length; i++) {
                    if (texts[i] != null)
                        return;
                }
                if (rd != null) {
                    rd.setTexts(null);
                    if (rd.isEmpty()) {
                        // free the StoredRecord
                        synchronized (cacheLock) {
                            records.set(molIdx, null);
                        }
                    }
                }
            } else if (crossIdx < texts.length) {
                texts[crossIdx] = lbl;
            } else {
                String tmp[] = new String[crossIdx + 1];
                System.arraycopy(texts, 0, tmp, 0, texts.length);
                tmp[crossIdx] = lbl;
                rd.setTexts(tmp);
            }
        }
    }


    public boolean isEnabledT(int molIdx, int crossIdx) {
        StoredRecord rd = records.get(molIdx);
        boolean enat[] = ((rd != null)
                                       ? rd.getEnabledT()
                                       : null);
        // Indices past the stored flags read as disabled.
        return enat != null && crossIdx < enat.length && enat[crossIdx];
    }


    /**
     * Same rules as setL for boolean flags, with false playing the part of null.
     */
    public void setEnabledT(int molIdx, int crossIdx, boolean enabled) {
        StoredRecord rd = records.get(molIdx);

        boolean enat[] = ((rd != null)
                                       ? rd.getEnabledT()
                                       : null);

        if (enat == null) {
            if (enabled) {
                // create new
                boolean tmp[] = new boolean[crossIdx + 1];
                tmp[crossIdx] = enabled;
                if (rd == null) {
                    synchronized (cacheLock) {
                        records.set(molIdx, rd = new StoredRecord(null));
                    }
                }
                rd.setEnabledT(tmp);
            }
        } else {
            // update or add
            if (!enabled) {
                if (crossIdx < enat.length)
                    enat[crossIdx] = false;
                // check whether all flags are false
                for (int i = 0; i < enat.length; i++) {
                    if (enat[i])
                        return;
                }
                if (rd != null) {
                    rd.setEnabledT(null);
                    if (rd.isEmpty()) {
                        // free the StoredRecord
                        synchronized (cacheLock) {
                            records.set(molIdx, null);
                        }
                    }
                }
            } else if (crossIdx < enat.length) {
                enat[crossIdx] = enabled;
            } else {
                boolean tmp[] = new boolean[crossIdx + 1];
                System.arraycopy(enat, 0, tmp, 0, enat.length);
                tmp[crossIdx] = enabled;
                rd.setEnabledT(tmp);
            }
        }
    }


    /**
     * Fills the whole capacity of the records array with null elements.
     */
    public void fillWithNulls() {
        // With a cache, only cached records are dropped. Each slot is emptied in place so the head
        // stays valid, and records outside the cache, such as those taken out by setFixed, are
        // kept. Without a cache every record is cleared.
        if (cacheSlots != null) {
            synchronized (cacheLock) {
                for (int k = 0; k < cacheSlots.length; k++) {
                    int docIdx = cacheSlots[k] - 1;

                    if (docIdx != -1) {
                        // empty the cache slot without moving the others
                        cacheSlots[k] = 0;
                        records.set(docIdx, null);
                    }
                }
            }
        } else
            records.clear(0, getCapacity());
    }

    public boolean contractOrExpandSgroupsAll(boolean contract) {

        boolean bOK = false;
        int size = getSize();
        StoredRecord r = records.get(0);
        // A storage with one record and no fields is treated as a single edit: the record is fixed
        // on change and nothing is remembered for later reads. Otherwise every stored record and
        // field is changed without fixing. The setting is also kept in pendingFlags so
        // readNextDocument applies it to docs read later.
        if (size == 1 && (r == null || r.getFieldDocs() == null)) {
            bOK = contractOrExpandSgroups(0, null, contract);
        } else {
            bOK = false;
            for (Iterator it = records.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) it.next();
                int molIdx = e.index();
                r = e.value();

                boolean bTmp = applySgroups(molIdx, null, contract, false);
                bOK |= bTmp;

                String[] keys = (r != null)
                                            ? r.getFieldKeys()
                                            : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        boolean bTmp1 = applySgroups(molIdx, keys[i], contract,
                                                     false);
                        bOK |= bTmp1;
                    }
                }
            }
            contractSgroupsFlag = contract;
            pendingFlags |= SGROUP_FLAG;
        }
        return bOK;
    }


    public boolean contractOrExpandSgroups(int molIdx, String fieldName,
                                           boolean contract) {
        return applySgroups(molIdx, fieldName, contract, true);
    }

    private boolean applySgroups(int molIdx, String fieldName, boolean contract,
                                 boolean fixit) {
        // This works only on docs already stored, and nothing is read. fixit marks the record
        // fixed when some molecule changed.
        MDocument doc = findDocument(molIdx, fieldName);
        Molecule[] mols = ((doc != null)
                                         ? doc.getAllNonEmptyMolecules()
                                         : null);
        boolean bOk = false;
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                if (contract) {
                    bOk |= mols[i].contractSgroups();
                } else {
                    bOk |= mols[i].expandSgroups();
                }
            }
            if (bOk && fixit) {
                setFixed(molIdx);
            }
        }
        return bOk;
    }


    public boolean hydrogenizeAll(boolean add, String[] message) {
        boolean bOK = false;
        int size = getSize();
        StoredRecord r = records.get(0);
        // Same pattern as contractOrExpandSgroupsAll. message is only filled in the single-record
        // case.
        if (size == 1 && (r == null || r.getFieldDocs() == null)) {
            bOK = hydrogenize(0, null, add, message);
        } else {
            bOK = false;
            for (Iterator it = records.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) it.next();
                int molIdx = e.index();
                r = e.value();

                boolean bTmp = applyHydrogenize(molIdx, null, add, null,
                                                false);
                bOK |= bTmp;

                String[] keys = (r != null)
                                            ? r.getFieldKeys()
                                            : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        boolean bTmp1 = applyHydrogenize(molIdx, keys[i], add,
                                                         null, false);
                        bOK |= bTmp1;
                    }
                }
            }
            hydrogenizeAdd = add;
            pendingFlags |= HYDROGENIZE_FLAG;
        }
        return bOK;

    }


    public boolean hydrogenize(int molIdx, String fieldName, boolean add,
                               String[] message) {
        return applyHydrogenize(molIdx, fieldName, add, message, true);
    }

    private boolean applyHydrogenize(int molIdx, String fieldName, boolean add,
                                     String[] message, boolean fixit) {
        MDocument doc = findDocument(molIdx, fieldName);
        Molecule[] mols = ((doc != null)
                                         ? doc.getAllNonEmptyMolecules()
                                         : null);
        if (mols != null) {
            int delta = 0;
            boolean hIsPresent = false;
            for (int i = 0; i < mols.length; i++) {
                int n = mols[i].getNodeCount();
                for (int j = 0; j < n; j++) {
                    hIsPresent |= (mols[i].getAtom(j).getAtno() == 1);
                }
                MoleculeGraph g = (MoleculeGraph) mols[i];
                g.hydrogenize(add);
                // A change is detected from the node count before and after.
                delta += g.getNodeCount() - n;
            }
            if (delta != 0) {
                if (fixit)
                    setFixed(molIdx);
                return true;
            } else if (message != null) {
                // message[0] is set only when nothing changed. It says "more" when the doc already
                // had atoms with atomic number 1.
                String mssge = null;
                if (add) {
                    mssge = "Cannot add ";
                    if (hIsPresent) {
                        mssge += "more ";
                    }
                    mssge += "Hydrogens to this structure";
                } else
                    mssge = "No explicit Hydrogens to remove";
                message[0] = mssge;
            }
        }
        return false;
    }


    public boolean aromatizeAll(boolean aromatize, int type, String[] message) {
        boolean bOK = false;
        int size = getSize();
        StoredRecord r = records.get(0);
        // Same pattern as contractOrExpandSgroupsAll. message is only filled in the single-record
        // case.
        if (size == 1 && (r == null || r.getFieldDocs() == null)) {
            bOK = aromatize(0, null, aromatize, type, message);
        } else {
            bOK = false;
            for (Iterator it = records.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) it.next();
                int molIdx = e.index();
                r = e.value();

                boolean bTmp = applyAromatize(molIdx, null, aromatize, type,
                                              null, false);
                bOK |= bTmp;

                String[] keys = (r != null)
                                            ? r.getFieldKeys()
                                            : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        boolean bTmp1 = applyAromatize(molIdx, keys[i],
                                                       aromatize, type, null,
                                                       false);
                        bOK |= bTmp1;
                    }
                }
            }
            aromatizeOn = aromatize;
            aromatizeType = type;
            pendingFlags |= AROMATIZE_FLAG;
        }
        return bOK;
    }


    public boolean aromatize(int molIdx, String fieldName, boolean aromatize,
                             int type, String[] message) {
        return applyAromatize(molIdx, fieldName, aromatize, type, message,
                              true);
    }

    private boolean applyAromatize(int molIdx, String fieldName,
                                   boolean aromatize, int type,
                                   String[] message, boolean fixit) {
        MDocument doc = findDocument(molIdx, fieldName);
        Molecule[] mols = ((doc != null)
                                         ? doc.getAllNonEmptyMolecules()
                                         : null);
        if (mols != null) {
            int delta = 0;
            for (int i = 0; i < mols.length; i++) {
                MoleculeGraph m = (MoleculeGraph) mols[i];
                int n = m.getBondCount();
                int aromOld = 0;
                for (int j = 0; j < n; j++) {
                    if (m.getBond(j).getType() == 4) { // aromatic bond
                        aromOld++;
                    }
                }
                if (aromatize) {
                    m.aromatize(type);
                } else
                    m.dearomatize();
                int aromNew = 0;
                for (int j = 0; j < n; j++) {
                    if (m.getBond(j).getType() == 4) { // aromatic bond
                        aromNew++;
                    }
                }
                // The change is how many type-4 bonds were gained or lost, summed over all
                // molecules.
                delta += Math.abs(aromNew - aromOld);
            }
            if (delta != 0) {
                if (fixit)
                    setFixed(molIdx);
                return true;
            } else if (message != null) {
                String mssge = null;
                if (aromatize) {
                    mssge = "Cannot aromatize this structure";
                } else
                    mssge = "Cannot dearomatize this structure";
                message[0] = mssge;
            }
        }
        return false;
    }


    public boolean cleanAll(int type, String param,
                            MProgressMonitor monitor, String[] message) {

        boolean success = false;
        int size = getSize();
        StoredRecord r = records.get(0);
        // Same pattern as contractOrExpandSgroupsAll. message is only filled in the single-record
        // case.
        if (size == 1 && (r == null || r.getFieldDocs() == null)) {
            success = clean(0, null, type, param, monitor, message);
        } else {
            success = false;
            for (Iterator it = records.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) it.next();
                int molIdx = e.index();
                r = e.value();

                boolean bTmp = applyClean(molIdx, null, type, param, monitor,
                                          null, false);
                success |= bTmp;

                String[] keys = (r != null)
                                            ? r.getFieldKeys()
                                            : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        boolean bTmp1 = applyClean(molIdx, keys[i], type, param,
                                                   monitor, null, false);
                        success |= bTmp1;
                    }
                }
            }
            cleanOption = type;
            cleanOptionString = param;
            pendingFlags |= CLEAN_FLAG;
        }
        return success;
    }


    public boolean clean(int molIdx, String fieldName, int type, String param,
                         MProgressMonitor monitor, String[] message) {
        return applyClean(molIdx, fieldName, type, param, monitor,
                          message, true);
    }


    private boolean applyClean(int molIdx, String fieldName, int type,
                               String param, MProgressMonitor monitor,
                               String[] message, boolean fixit) {
        MDocument doc = findDocument(molIdx, fieldName);
        Molecule[] mols = ((doc != null)
                                         ? doc.getAllNonEmptyMolecules()
                                         : null);
        // Without a painter nothing is cleaned and no message is given.
        MolPainter rd = getMolPainter(molIdx, fieldName);
        int delta = 0;
        if (mols != null && rd != null) {
            for (int i = 0; i < mols.length; i++) {
                MoleculeGraph m = (MoleculeGraph) mols[i];
                if (m.clean(type, param, monitor)) { // if success
                    CTransform3D trans = rd.getRTransform();
                    // The rotation transform is reset to identity with its scale kept, and it is
                    // centred on the molecule's center.
                    double scale = trans.getScale();
                    trans.setIdentity();
                    DPoint3 mc = new DPoint3();
                    fillMolCenter(molIdx, fieldName, mc);
                    trans.setScale(scale);
                    trans.setRotationCenter(mc);
                    rd.setRTransform(trans);
                    delta++;
                }
            }
            // Bounds are recomputed even when no molecule was cleaned.
            rd.setBoundsFor(doc);
            if (delta != 0) {
                if (fixit)
                    setFixed(molIdx);
                return true;
            } else if (message != null) {
                message[0] = (mols.length > 1)
                             ? "Cannot clean these structures"
                             : "Cannot clean this structure";
            }

        }
        return false;
    }


    /**
     * Reads the next document from the docSource and stores it.
     * @throws IOException when an I/O error occurs while reading
     */
    private MDocument readNextDocument()
            throws IOException, RecordUnavailableException {
        // index of the record within this storage
        int recordIdx = docSource.getRecordCount() - offset;
        // recordIdx is where the next read lands in the storage. With a limit, both recordIdx and
        // endIdx are clamped so nothing is stored past the last allowed record.
        int endIdx = docSource.getRecordCountMax() - offset;

        if (limit != 0)   // then check it
        {
            if (recordIdx >= limit)
                recordIdx = limit - 1;

            if (endIdx > limit)
                endIdx = limit;
        }

        MDocument molDoc = docSource.nextDoc();


        int recordCountMax = docSource.getRecordCountMax();

        // A null doc ends the input only when the source also reports its end. The size then
        // becomes final and the caller gets RecordUnavailableException.
        if (molDoc == null && docSource.getRecordCount() >= recordCountMax
            && docSource.isEndReached()) {
            // we exceeded the end of the file, now we have the
            // number of molecules in it
            setFinalSize(recordCountMax - offset);

            throw new RecordUnavailableException(recordIdx + offset,
                                                 "Cannot read document beyond end of input source. ("
                                                 + (recordIdx + offset) +
                                                 " is out of range [" + offset +
                                                 ", "
                                                 + recordCountMax + "])");


        }

        // Capacity grows ahead to the estimated end plus half again, not one record at a time.
        if (records.capacity() < endIdx)
            ensureCapacity(endIdx, true);

        int molIdx = recordIdx;
        StoredRecord r = records.get(molIdx);

        if ((r != null && r.getMainDoc() != null) || molDoc == null) {
            if (r != null && r.getMainDoc() != null && molDoc == null)
                throw new IOException(
                                     "Cannot read molecule in a previously readable position "
                                     + molIdx + " (file truncated?)");
        }

        // With a null doc this removes whatever record sits at molIdx.
        storeMainDoc(molDoc, molIdx);

        if (molDoc == null)
            return null;

        // Operations applied earlier to the whole storage are replayed on the new doc before
        // listeners see it.
        applyPendingOps(molIdx);


        int nr = docSource.getRecordCount() - offset;


        // Reading extends the size to the number of records read so far, but never past the limit.
        if (nr > size && (limit == 0 || nr <= limit)) {
            // the read record extends the storage
            applySize(nr);
        }


        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++)
                ((Listener) listeners.get(i)).docProduced(this, molDoc,
                                                          molIdx);
        }

        return molDoc;

    }


    private void applyPendingOps(int molIdx) {

        StoredRecord r = records.get(molIdx);
        String keys[] = ((r != null)
                                    ? r.getFieldKeys()
                                    : null);


        // Operations run in a fixed order: S-groups, hydrogens, aromatization, then clean,
        // whatever order they were set in. Each runs on the main doc first, then on each field.
        // Clean runs without a progress monitor.
        if ((pendingFlags & SGROUP_FLAG) != 0) {
            applySgroups(molIdx, null, contractSgroupsFlag, false);
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    applySgroups(molIdx, keys[i], contractSgroupsFlag, false);
                }
            }
        }

        if ((pendingFlags & HYDROGENIZE_FLAG) != 0) {
            applyHydrogenize(molIdx, null, hydrogenizeAdd, null, false);
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    applyHydrogenize(molIdx, keys[i], hydrogenizeAdd, null,
                                     false);
                }
            }
        }

        if ((pendingFlags & AROMATIZE_FLAG) != 0) {
            applyAromatize(molIdx, null, aromatizeOn, aromatizeType, null, false);
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    applyAromatize(molIdx, keys[i], aromatizeOn, aromatizeType,
                                   null, false);
                }
            }
        }


        if ((pendingFlags & CLEAN_FLAG) != 0) {
            applyClean(molIdx, null, cleanOption,
                       cleanOptionString, null, null, false);
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    applyClean(molIdx, keys[i], cleanOption,
                               cleanOptionString, null, null, false);
                }
            }
        }


    }

    /**
     * Moves the docNo'th mol to the head of the circular cache array.
     */
    private void touchCache(int docNo) {
        if (cacheSlots == null)
            return;

        // The cache is circular. cacheHead is the slot of the oldest entry, which is replaced
        // next, and cacheHead-1 holds the newest. Each slot holds docIdx+1, or 0 when empty. The
        // record's cachePos holds slot+1, or 0 when it is not cached. Both sides must always be
        // changed together.
        int cacheSize = cacheSlots.length;

        // the oldest document, in the slot at the head
        int lastDoc = cacheSlots[cacheHead] - 1;

        // it becomes the newest by moving the head
        if (docNo == lastDoc) {
            // The head slot holds the oldest doc, so advancing the head over it makes that doc the
            // newest without moving anything.
            cacheHead = (cacheHead + 1) % cacheSize;
            return;
        }

        if (docNo < records.capacity()) {
            StoredRecord r = records.get(docNo);
            int cpos = ((r != null)
                                 ? r.getCachePos()
                                 : 0);
            if (cpos != 0) {
                // molecule is in cache
                if ((cpos - 1 + 1) % cacheSize != cacheHead) {
                    // move the entries after this molecule one place down,
                    // and put the molecule right before the head
                    int moves = ((cacheHead - (cpos - 1) - 1)
                                         + cacheSize) % cacheSize;

                    // moves counts the slots from just after this one up to the slot before the
                    // head. Example: 4 slots, head 1, doc in slot 2. moves = (1-2-1+4)%4 = 2, so
                    // slot 3 goes to 2 and slot 0 goes to 3. The doc then lands in slot 0, right
                    // before the head. A doc already right before the head is the newest and is
                    // left where it is.
                    for (int i = 0; i < moves; i++) {
                        int mov_doc = cacheSlots[((cpos - 1) + 1 + i)
                                                 % cacheSize] - 1;
                        int newIdx = ((cpos - 1) + i) % cacheSize;
                        cacheSlots[newIdx] = mov_doc + 1;
                        if (mov_doc >= 0) {
                            records.get(mov_doc).setCachePos(newIdx + 1);
                        }
                    }

                    int newIdx = ((cacheHead - 1) + cacheSize) % cacheSize;

                    cacheSlots[newIdx] = docNo + 1;
                    records.get(docNo).setCachePos(newIdx + 1);
                }
                return;
            }
        }

        // molecule not in cache: drop the oldest one
        if (lastDoc >= 0) {
            // Evicting the oldest entry drops its whole record, including its field docs and
            // display data, not only the main doc.
            records.set(lastDoc, null);
        }


        StoredRecord r = records.get(docNo);
        int cpos = ((r != null)
                             ? r.getCachePos()
                             : 0);


        if (cpos != 0)
            removeFromCache(cpos - 1);


        // The freed head slot takes the new doc, and the head then advances so that this doc is
        // the newest.
        int newIdx = cacheHead;
        setCacheSlot(newIdx, docNo);
        cacheHead = (cacheHead + 1) % cacheSize;


    }

    // empties the cache slot cpos and moves the entries between it and the head
    private void removeFromCache(int cpos) {
        // Entries between the emptied slot and the head are shifted so that the empty slot ends up
        // at the head and the used slots stay contiguous in age order. Record cache positions are
        // rewritten before the array copy, using the slot each entry will move to: slot i becomes
        // i-1, stored 1-based as i.
        setCacheSlot(cpos, -1);

        if (cpos < cacheHead) {
            // shift the entries after cpos down by one

            int moveCount = cacheHead - cpos - 1;

            for (int i = cpos + 1; i < cacheHead; i++) {
                int movedDoc = cacheSlots[i] - 1;
                if (movedDoc != -1 && movedDoc < size)
                {
                    records.get(movedDoc).setCachePos(i);
                }
            }
            cacheHead--;



            System.arraycopy(cacheSlots, (cpos + 1), cacheSlots, cpos,
                             moveCount);

            cacheSlots[cacheHead] = 0;
        }
        // shift the entries from the head up to cpos up by one
        else if (cpos > cacheHead) {
            int moveCount = cpos - cacheHead;

            // Entries in [head, cpos) move up to i+1, which is stored 1-based as i+2.
            for (int i = cacheHead; i < cpos; i++) {
                int movedDoc = cacheSlots[i] - 1;
                if (movedDoc != -1)
                    records.get(movedDoc).setCachePos(i + 2);
            }


            System.arraycopy(cacheSlots, cacheHead,
                             cacheSlots, cacheHead + 1,
                             moveCount);

            cacheSlots[cacheHead] = 0;
        }
    }

    private void clearCacheSlot(int cpos) {
        // This does the same compaction as removeFromCache, but the old occupant is not uncached
        // and no StoredRecord cache position is updated.
        cacheSlots[cpos] = 0;

        if (cpos < cacheHead) {
            cacheHead--; // moving moves cacheHead
            System.arraycopy(cacheSlots, (cpos + 1), cacheSlots, cpos,
                             cacheHead - cpos);

            cacheSlots[cacheHead] = 0;
        } else if (cpos > cacheHead) {
            System.arraycopy(cacheSlots, cacheHead,
                             cacheSlots, cacheHead + 1,
                             cpos - cacheHead);

            cacheSlots[cacheHead] = 0;
        }
    }

    private void setCacheSlot(int cpos, int docNo) {
        // dealing with the oldDoc: oldDoc+1==cacheSlots[cpos]
        int oldDoc = cacheSlots[cpos] - 1;
        if (oldDoc >= 0 && oldDoc < records.capacity()) {
            StoredRecord r = records.get(oldDoc);
            if (r != null) {

                // uncache it
                r.setCachePos(0);
                // drop the record if it became empty
                if (r.isEmpty())
                    records.set(oldDoc, null);
            }
        }

        cacheSlots[cpos] = docNo + 1;
        if (docNo >= 0) { // put it in there
            StoredRecord r = records.get(docNo);
            // A record is created if needed so the cache position has somewhere to be kept.
            if (r == null)
                records.set(docNo, r = new StoredRecord(null));

            r.setCachePos(cpos + 1);
        }
    }

    /**
     * Gets the global properties of the importer.
     * @return the global properties as an MPropertyContainer, or null
     *         if the doc source is not a MolImporter.
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer global = null;

        if ((Object) docSource instanceof MolImporter) {
            global = ((MolImporter) (Object) docSource).getGlobalProperties();
        }
        return global;
    }


    public class RecordUnavailableException extends Exception {
        private int recordIndex;
        private final MDocStorage storage;

        /**
         * recordIndex is a source position with the offset included.
         */
        private RecordUnavailableException(int rIndex, String msg) {
            super(msg);
            storage = MDocStorage.this;
            recordIndex = rIndex;
        }

        public int getRecordIndex() {
            return recordIndex;
        }

        public int getRecordIndexMin() {
            return storage.offset;
        }

        /**
         * This requires a docSource.
         */
        public int getRecordIndexMax() {
            int recordCountMax = storage.docSource.getRecordCountMax();
            return storage.offset + recordCountMax - 1;
        }

        public boolean isEndReached() {
            // True only for the index one past the last record, and only once the size is final.
            return (getRecordIndex() == getRecordIndexMax() + 1)
                   && storage.sizeFinal;
        }
    }


    public class CancellationException extends Exception {
        private final MDocStorage storage;

        private CancellationException(String msg) {
            super(msg);
            this.storage = MDocStorage.this;
        }

        public void finishCancel() {
            // After a canceled read, the size follows the source estimate again.
            storage.updateSize();
        }
    }


    public interface Listener {
        /**
         * Called after pending operations were applied to the doc.
         */
        public void docProduced(MDocStorage storage, MDocument doc, int index);

        /**
         * Called after every size change, including growth while reading.
         */
        public void storageSizeChanged(MDocStorage storage,
                                       int oldSize, int sizeForAll);
    }

}
