package util.map;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Open-addressing map from int to int taking all int data as keys and values.
 * Stores all data in primitive int array, keys at even and values at odd
 * indices; the zero key is kept in separate fields.
 */
public class IntHashMap implements IntMap {

	/**
	 * The default initial capacity - MUST be a power of two.
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	/***
	 * The maximum capacity, used if a higher value is implicitly specified by either of the
	 * constructors with arguments. MUST be a power of two <= 1<<30.
	 */
	private static final int MAXIMUM_CAPACITY = 1 << 30;
	/***
	 * The load factor used when none specified in constructor.
	 */
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	/**
	 * Zero marks an empty key slot, so key 0 is kept in hasFreeKey and freeValue instead of the
	 * table.
	 */
	private static final int KEY_FREE = 0;
	/**
	 * Returned for absent keys, so a stored Integer.MIN_VALUE is indistinguishable from no mapping
	 * and makes containsKey return false.
	 */
	public static final int NO_VALUE = Integer.MIN_VALUE;
	int[] table;
	boolean hasFreeKey;
	/**
	 * Starts as NO_VALUE, so the first put of key 0 returns the sentinel.
	 */
	int freeValue = NO_VALUE;
	int size;
	private int threshold;
	private int mask;
	private final float loadFactor;
	private Set<IntMap.Entry> entrySet;
	
	/***
	 * Constructs an empty <tt>int-&gt;int</tt> hash map with the specified
	 * capacity value and the specified load factor value.
	 * 
	 * @param initialCapacity
	 *        The initial capacity
	 * @param loadFactor
	 *        The load factor
	 */
	public IntHashMap(final int initialCapacity, final float loadFactor) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		}
		int capacity = initialCapacity;
		if (capacity > MAXIMUM_CAPACITY) {
			capacity = MAXIMUM_CAPACITY;
		}
		if (loadFactor <= 0 || loadFactor >= 1) {
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}
		// Find a power of 2 >= initialCapacity
		int c = 1;
		while (c < capacity) {
			c <<= 1;
		}
		// Each pair takes two ints, so c pairs need 2c ints, and mask covers every index. For
		// example, capacity 16 gives a table of 32 ints, mask 31 and threshold 12 pairs.
		mask = (c << 1) - 1;
		this.loadFactor = loadFactor;
		// threshold counts pairs, not ints.
		threshold = (int) (c * loadFactor);
		table = new int[c << 1];
		clear();
	}
	
	/***
	 * Constructs an empty <tt>int-&gt;int</tt> hash map with the specified
	 * capacity value and the default load factor value.
	 * 
	 * @param initialCapacity
	 *        The initial capacity
	 */
	public IntHashMap(final int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}
	
	/***
	 * Constructs an empty <tt>int-&gt;int</tt> hash map with the default
	 * capacity (16) and the default load factor (0.75).
	 */
	public IntHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}
	
	/***
	 * Applies a supplemental hash function to a given hashCode, which defends
	 * against poor quality hash functions. This is critical because HashMap
	 * uses power-of-two length hash tables, that otherwise encounter collisions
	 * for hash-Object that do not differ in lower bits.
	 * 
	 * @param h
	 *        The hashable item
	 * @return The representing hash
	 */
	private static final int hash(final int h) {
		final int h2 = h * 0x9e3779b9;
		return h2 ^ (h2 >> 16);
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return size;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		
		return false;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(final int key) {
		if (get(key) == NO_VALUE) {
			return false;
		}
		
		return true;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsValue(final int value) {
		if (hasFreeKey && freeValue == value) {
			return true;
		}
		for (int i = 0; i < table.length; i += 2) {
			// i | 1 is the value slot that follows the even key slot i.
			if (table[i] != KEY_FREE && table[i | 1] == value) {
				return true;
			}
		}
		
		return false;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public int get(final int key) {
		if (key == KEY_FREE) {
			return hasFreeKey ? freeValue : NO_VALUE;
		}
		// Shifting left makes the offset even, so it always lands on a key slot; the value sits at
		// ptr | 1, and probing steps by 2.
		int ptr = (hash(key) << 1) & mask;
		int k = table[ptr];
		while (k != KEY_FREE) {
			if (k == key) {
				return table[ptr | 1];
			}
			ptr = (ptr + 2) & mask;
			k = table[ptr];
		}
		return NO_VALUE;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public int put(final int key, final int value) {
		if (key == KEY_FREE) {
			return putFreeKey(value);
		}
		int ptr = (hash(key) << 1) & mask;
		int k = table[ptr];
		while (k != KEY_FREE) {
			if (k == key) {
				final int oldvalue = table[ptr | 1];
				table[ptr | 1] = value;
				return oldvalue;
			}
			ptr = (ptr + 2) & mask;
			k = table[ptr];
		}
		addEntry(key, value, ptr);
		// A new key gives NO_VALUE.
		return NO_VALUE;
	}
	
	/***
	 * Adds a key-value pair to the underlying array.
	 * 
	 * @param key
	 *        The key to add
	 * @param value
	 *        The value to add
	 * @param ptr
	 *        Index position where the entry is to be added
	 */
	private final void addEntry(final int key, final int value, final int ptr) {
		table[ptr] = key;
		table[ptr | 1] = value;
		// Post-increment compares the count before this entry, so the 13th pair in a 16-pair table
		// triggers growth.
		if (size++ >= threshold) {
			// Doubling the int length doubles the number of pairs.
			resize(table.length << 1);
		}
	}
	
	/***
	 * Stores the value for the zero key.
	 * 
	 * @param value
	 *        The value to store
	 * @return The previous value of the zero key
	 */
	private final int putFreeKey(final int value) {
		final int oldValue = freeValue;
		if (!hasFreeKey) {
			++size;
		}
		hasFreeKey = true;
		freeValue = value;
		return oldValue;
	}
	
	/***
	 * Resizes the internal data structures.
	 * 
	 * @param newLength
	 *        New length of the internal table
	 */
	private final void resize(final int newLength) {
		final int[] oldTable = table;
		// table.length counts ints, so growth stops at half that many pairs.
		if (table.length == MAXIMUM_CAPACITY) {
			return;
		}
		table = new int[newLength];
		// newLength counts ints. For example, 64 ints hold 32 pairs, giving a threshold of 24 at
		// 0.75.
		threshold = (int) ((newLength >> 1) * loadFactor);
		mask = newLength - 1;
		
		// The zero key stays in its fields, so size restarts at 1 for it, and put recounts the
		// rest.
		if (hasFreeKey) {
			size = 1;
		}
		else {
			size = 0;
		}
		for (int i = 0; i < oldTable.length; i += 2) {
			final int key = oldTable[i];
			if (key != KEY_FREE) {
				put(key, oldTable[i | 1]);
			}
		}
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public int remove(final int key) {
		if (key == KEY_FREE) {
			return removeFreeKey();
		}
		int ptr = (hash(key) << 1) & mask;
		int k = table[ptr];
		while (k != KEY_FREE) {
			if (k == key) {
				final int value = table[ptr | 1];
				int ptr2 = (ptr + 2) & mask;
				int k2 = table[ptr2];
				// Moves later pairs of the cluster back into the gap, so probe chains that passed
				// through the removed slot stay unbroken; it stops at the first free key slot.
				while (k != KEY_FREE && k2 != KEY_FREE) {
					final int ideal = (hash(k2) << 1) & mask;
					if (ptr2 != ideal) {
						if ((ptr2 - ideal & mask) >= (ptr2 - ptr & mask)) {
							table[ptr] = k2;
							table[ptr | 1] = table[ptr2 | 1];
							ptr = ptr2;
							k = k2;
						}
					}
					ptr2 = (ptr2 + 2) & mask;
					k2 = table[ptr2];
				}
				table[ptr] = KEY_FREE;
				--size;
				return value;
			}
			
			ptr = (ptr + 2) & mask;
			k = table[ptr];
		}
		
		return NO_VALUE;
	}
	
	private final int removeFreeKey() {
		if (!hasFreeKey) {
			return NO_VALUE;
		}
		hasFreeKey = false;
		--size;
		return freeValue;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		Arrays.fill(table, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public Set<IntMap.Entry> entrySet() {
		if (entrySet == null) {
			entrySet = new EntrySet();
		}
		return entrySet;
	}
	
	@Override
	public String toString() {
		return this.entrySet ().toString (); 
	}
	
	/***
	 * An iterator for itereating the IntMap.Entry entries of the IntHashMap.
	 */
	final class EntryIterator implements Iterator<IntMap.Entry> {
		private int knownSize;
		private int cursor;
		private int counter;
		private boolean canRemove;
		
		EntryIterator() {
			knownSize = size;
		}
		
		@Override
		public boolean hasNext() {
			if (counter < size) {
				return true;
			}
			return false;
		}
		
		@Override
		public IntMap.Entry next() {
			if (size != knownSize) {
				throw new ConcurrentModificationException();
			}
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// The zero key, if present, is always returned first.
			if (hasFreeKey) {
				if (counter == 0) {
					++counter;
					canRemove = true;
					return new IntHashMapEntry(KEY_FREE, freeValue);
				}
			}
			// cursor advances over even key slots only.
			while (table[cursor] == KEY_FREE) {
				cursor += 2;
			}
			++counter;
			final IntHashMapEntry ret = new IntHashMapEntry(table[cursor], table[cursor | 1]);
			cursor += 2;
			canRemove = true;
			return ret;
		}
		
		@Override
		public void remove() {
			if (size != knownSize) {
				throw new ConcurrentModificationException();
			}
			if (!canRemove) {
				throw new IllegalStateException();
			}
			canRemove = false;
			if (cursor == 0) {
				removeFreeKey();
			}
			else {
				// Steps back so that a pair shifted into the freed slot is still visited.
				cursor -= 2;
				IntHashMap.this.remove(table[cursor]);
			}
			--counter;
			knownSize = size;
		}
		
	}
	
	final class EntrySet extends AbstractSet<IntMap.Entry> {
		
		@Override
		public Iterator<IntMap.Entry> iterator() {
			return new EntryIterator();
		}
		
		@Override
		public int size() {
			return size;
		}
		
		@Override
		public void clear() {
			IntHashMap.this.clear();
		}
		
	}
	
	public static class IntHashMapEntry implements IntMap.Entry {
		
		private final int key;
		private final int value;
		
		public IntHashMapEntry(final int key, final int value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public int getKey() {
			return key;
		}
		
		@Override
		public int getValue() {
			return value;
		}
		
		@Override
		public String toString () {
			// Both key and value are printed in hexadecimal.
			return Integer.toHexString (key) + "=" + Integer.toHexString (value);
		}
		
	}
	
}
