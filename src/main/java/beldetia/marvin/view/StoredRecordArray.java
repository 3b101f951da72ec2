package beldetia.marvin.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The records of an <code>MDocStorage</code> by index. Without a cache
 * they are kept in a plain array; in cache mode, when only a few records
 * are held, in a map by index.
 */
class StoredRecordArray {
    private int capacity;
    private StoredRecord[] array;
    private Map<Integer, StoredRecord> map;

    public StoredRecordArray(int capacity) {
        this.capacity = capacity;
        array = new StoredRecord[capacity];
    }

    public int capacity() {
        return capacity;
    }

    /** Grows or trims. */
    public void setCapacity(int newCapacity) {
        if (array != null) {
            StoredRecord[] na = new StoredRecord[newCapacity];
            // Growing leaves the new slots null. Trimming drops the records at the new capacity
            // and above.
            System.arraycopy(array, 0, na, 0, Math.min(capacity, newCapacity));
            array = na;
        } else {
            // Map keys must stay below the capacity, because switching back to an array puts each
            // key into an array of that length.
            for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext();) {
                if (it.next() >= newCapacity)
                    it.remove();
            }
        }
        capacity = newCapacity;
    }

    /** Records in a map (true) or in an array (false). */
    public void setCacheMode(boolean cacheMode) {
        // Switching to the mode already in use does nothing.
        if (cacheMode && array != null) {
            map = new HashMap<>();
            for (int i = 0; i < capacity; i++) {
                if (array[i] != null)
                    map.put(i, array[i]);
            }
            array = null;
        } else if (!cacheMode && array == null) {
            // Every key is below capacity, because set checks the bounds and setCapacity drops
            // larger keys.
            array = new StoredRecord[capacity];
            for (Map.Entry<Integer, StoredRecord> e : map.entrySet())
                array[e.getKey()] = e.getValue();
            map = null;
        }
    }

    public StoredRecord get(int index) {
        // Both modes use the same bounds, so an index the map lacks gives null only when it is
        // inside the capacity.
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);
        return (array != null) ? array[index] : map.get(index);
    }

    /** Sets the record; null removes it. */
    public void set(int index, StoredRecord r) {
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);
        if (array != null)
            array[index] = r;
        else if (r == null)
            map.remove(index);
        else
            map.put(index, r);
    }

    /** Copies count records from one position to another. */
    public void move(int from, int to, int count) {
        // Reading everything before writing lets the ranges overlap. For example, move(0, 1, 3)
        // shifts slots 0..2 to 1..3. The source slots keep their records.
        StoredRecord[] tmp = new StoredRecord[count];
        for (int i = 0; i < count; i++)
            tmp[i] = get(from + i);
        for (int i = 0; i < count; i++)
            set(to + i, tmp[i]);
    }

    /** Sets count records from start to null. */
    public void clear(int start, int count) {
        // The loop stops at the capacity. A negative start throws from set.
        for (int i = start; i < start + count && i < capacity; i++)
            set(i, null);
    }

    /** Iterator over the record slots; elements may be null. */
    public Iterator iterator() {
        // In map mode only the stored records are returned, in no index order, and remove takes
        // them out of the map.
        if (array == null)
            return map.values().iterator();
        return new Iterator() {
            private int next = 0;

            public boolean hasNext() {
                return next < capacity;
            }

            public Object next() {
                if (next >= capacity)
                    throw new NoSuchElementException();
                return array[next++];
            }

            public void remove() {
                // Clears the slot returned last by next().
                array[next - 1] = null;
            }
        };
    }

    /** Iterator over the non-empty slots as <code>Entry</code> objects, by index. */
    public Iterator entryIterator() {
        // A snapshot in index order for both modes, so later changes to the array are not seen by
        // it.
        List<Entry> l = new ArrayList<>();
        for (int i = 0; i < capacity; i++) {
            StoredRecord r = get(i);
            if (r != null)
                l.add(new Entry(i, r));
        }
        return l.iterator();
    }

    /** An index and its record. */
    public static class Entry {
        private final int index;
        private final StoredRecord value;

        Entry(int index, StoredRecord value) {
            this.index = index;
            this.value = value;
        }

        public int index() {
            return index;
        }

        public StoredRecord value() {
            return value;
        }
    }
}
