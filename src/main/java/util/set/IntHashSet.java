/*
 * Stores a set of ints in an open-addressed table probed linearly, where zero marks a free slot,
 * so the key zero itself is tracked by a separate flag and still counted in size. Lookups, inserts
 * and removals hash the key, mask it into the power-of-two table and walk forward until they reach
 * the key or a free slot. Inserts double the table once size passes threshold, and each change
 * drops the cached key array that keys() builds lazily.
 */
package util.set;

import java.util.Arrays;

public class IntHashSet implements IntSet {

    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final int MAXIMUM_CAPACITY = 1 << 30;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private static final int  KEY_FREE = 0;
    
    private int[] keys;
    private boolean hasFreeKey;
    private int size;
    private int threshold;
    private int mask;
    private final float loadFactor;
    /**
     * Snapshot built by keys() and reused until the next change.
     */
    private int[] cachedKeys;

    public IntHashSet(final int initialCapacity, final float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " +
                    initialCapacity);
        }
        
        int capacity = initialCapacity;
        if (capacity > MAXIMUM_CAPACITY) {
            capacity = MAXIMUM_CAPACITY;
        }
        
        if (loadFactor <= 0 || loadFactor >= 1) {
            throw new IllegalArgumentException("Illegal load factor: " +
                    loadFactor);
        }
        
        // Rounds capacity up to a power of two so mask can replace a modulo; 100 becomes 128 with
        // threshold 96 at load 0.75, and 0 becomes 1.
        int s;
        for (s = 1; s < capacity; s <<= 1) {}
        this.mask = s - 1;
        this.loadFactor = loadFactor;
        threshold = (int) (s * loadFactor);
        keys = new int[s];
        clear();
    }
    
    public IntHashSet(final int initialCapacity) { this(initialCapacity,
            DEFAULT_LOAD_FACTOR); }
    
    public IntHashSet() { this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    private final static int hash(final int key) {
        // Multiplies by a fixed odd constant and folds the high 16 bits into the low ones, since
        // only the low bits survive the mask.
        int hashCode = key * -1640531527;
        return hashCode ^ (hashCode >> 16);
    }
    
    @Override
	public int size() { return size; }

    @Override
    public boolean isEmpty() { return (size == 0) ? true : false; }

    @Override
    public boolean contains(final int key) {
        if (key == KEY_FREE) {
            return hasFreeKey;
        }
        
        int h = hash(key);
        int index = h & mask;
        int k = keys[index];
        while(k != KEY_FREE) {
            if (k == key) {
                return true;
            }
            
            index = (index + 1) & mask;
            k = keys[index];
        }
        
        return false;
    }

    @Override
    public void addAll(final IntSet c) {
        for (int k: c.keys()) { add(k);
        }
    }

    @Override
    public boolean add(final int key) {
        if (key == KEY_FREE) {
            return addFreeKey();
        }
        
        int h = hash(key);
        int index = h & mask;
        int k = keys[index];
        while(k != KEY_FREE) {
            if (k == key) {
                return false;
            }
            
            index = (index + 1) & mask;
            k = keys[index];
        }
        
        addKey(key, index);
        return true;
    }
    
    private final void addKey(final int key, final int index) {
        keys[index] = key;
        size++;
        // size includes the flagged zero key, so growth can come one insert earlier than the
        // table's own occupancy would call for.
        if (size > threshold) {
            resize(keys.length << 1);
        }
        
        cachedKeys = null;
    }
    
    private final boolean addFreeKey() {
        if (hasFreeKey) {
            return false;
        }
        
        size++;
        hasFreeKey = true;
        cachedKeys = null;
        return true;
    }
    
    private final void resize(final int newCapacity) {      
        // At the largest table size the set stops growing and keeps filling the current table.
        if (keys.length == MAXIMUM_CAPACITY) {
            return;
        }
        
        // Rehashes by re-adding each nonzero old key through add, so size is first reset to count
        // only the flagged zero key and is then recounted.
        int[] oldKeys = keys;
        keys = new int[newCapacity];        
        threshold = (int) (newCapacity * loadFactor);
        mask = newCapacity - 1;
        if (hasFreeKey) {
            size = 1;
        } else {
            size = 0;
        }
        
        for (int i = 0; i < oldKeys.length; i++) {
            int k = oldKeys[i];
            if(k != KEY_FREE) {
                add(k);
            }
        }
    }
    
    @Override
    public boolean remove(final int key) {
        if(key == KEY_FREE) {
            return removeFreeKey();
        }
        
        int h = hash(key);
        int index = h & mask;
        int k = keys[index];
        while(k != KEY_FREE) {
            if (k == key) {
                // Shift following keys of the probe chain back into the freed slot
                int nextIndex = (index + 1) & mask;
                int nextKey = keys[nextIndex];
                while(k != KEY_FREE && nextKey != KEY_FREE) {
                    int idealIndex = hash(nextKey) & mask;
                    boolean condition = ((nextIndex - idealIndex) & mask) >=
                            ((nextIndex - index) & mask);
                    
                    if (condition) {
                        keys[index] = nextKey;
                        index = nextIndex;
                        k = nextKey;
                    }
                    
                    nextIndex = (nextIndex + 1) & mask;
                    nextKey = keys[nextIndex];
                }
                
                keys[index] = KEY_FREE;
                size--;
                cachedKeys = null;
                return true;
            }

            index = (index + 1) & mask;
            k = keys[index];
        }
        
        return false;
    }
    
    private final boolean removeFreeKey() {
        if(!hasFreeKey) {
            return false;
        }
        
        hasFreeKey = false;
        size--;
        cachedKeys = null;
        return true;
    }
    
    @Override
    public void clear() {
        Arrays.fill(keys, KEY_FREE);
        hasFreeKey = false;
        size = 0;
        cachedKeys = null;
    }
    
    @Override
    public int[] keys() {
        // The returned array is the cache itself, so writes to it change what later calls return;
        // the zero key, if present, comes first, then the keys in table order.
        if (cachedKeys == null) {
            cachedKeys = new int[size];
            int n = 0;
            if (hasFreeKey) { cachedKeys[n++] = KEY_FREE;
            }
            for (int i = 0; i < keys.length; i++) {
                int k = keys[i];
                if (k != KEY_FREE) {
                    cachedKeys[n++] = k;
                }
            }
        }
        
        return cachedKeys;
    }
    
    @Override
    public String toString() {
        return Arrays.toString(keys());
    }
}
