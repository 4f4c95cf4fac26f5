package util.map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Open-addressing map from int to Object. Keys and values are stored in
 * parallel arrays; the zero key is kept in separate fields.
 */
public class HashMap<T> implements Map<T> {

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
	 * Zero marks an empty slot in keys, so key 0 itself is kept in hasFreeKey and freeValue
	 * instead of the arrays.
	 */
	private static final int KEY_FREE = 0;
	int[] keys;
	T[] values;
	boolean hasFreeKey;
	T freeValue;
	int size;
	private int threshold;
	private int mask;
	private final float loadFactor;
	/**
	 * get returns this for absent keys, and containsKey compares against it by identity, so a key
	 * mapped to this same object reads as absent.
	 */
	private final T nullValue;
	private Set<Map.Entry<T>> entrySet;
	private Collection<T> valuesCollection;

	/***
	 * Constructs an empty <tt>int-&gt;Object</tt> hash map with the specified
	 * capacity value and the specified load factor value.
	 * 
	 * @param initialCapacity
	 *        The initial capacity
	 * @param loadFactor
	 *        The load factor
	 * @param nullValue
	 *        The value to return when an int key has no associated map entry
	 */
	public HashMap(final int initialCapacity, final float loadFactor, final T nullValue) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		}
		int capacity = initialCapacity;
		if (capacity > MAXIMUM_CAPACITY) {
			capacity = MAXIMUM_CAPACITY;
		}
		// A factor strictly between 0 and 1 keeps threshold below the capacity, so growth happens
		// before the table fills and probe loops meet a free slot.
		if (loadFactor <= 0 || loadFactor >= 1) {
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}
		// Find a power of 2 >= initialCapacity
		int c = 1;
		while (c < capacity) {
			c <<= 1;
		}
		mask = c - 1;
		this.loadFactor = loadFactor;
		this.nullValue = nullValue;
		threshold = (int) (c * loadFactor);
		keys = new int[c];
		values = (T[]) new Object[c];
		clear();
	}

	/***
	 * Constructs an empty <tt>int-&gt;Object</tt> hash map with the specified
	 * capacity value and the specified load factor value.
	 * 
	 * @param initialCapacity
	 *        The initial capacity
	 * @param loadFactor
	 *        The load factor
	 */
	public HashMap(final int initialCapacity, final float loadFactor) {
		this(initialCapacity, loadFactor, null);
	}

	/***
	 * Constructs an empty <tt>int-&gt;Object</tt> hash map with the specified
	 * capacity value and the default load factor value.
	 * 
	 * @param initialCapacity
	 *        The initial capacity
	 */
	public HashMap(final int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/***
	 * Creates a copy of the given map.
	 * 
	 * @param map
	 *        The map to copy.
	 */
	public HashMap(final Map<T> map) {
		// Sized so the copy should not need to grow. For example, 12 entries give 12 / 0.75 + 1 =
		// 17, which rounds up to 32; the result is never below 16.
		this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
		final Iterator<Map.Entry<T>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry<T> e = iter.next();
			put(e.getKey(), e.getValue());
		}
	}

	/***
	 * Constructs an empty <tt>int-&gt;Object</tt> hash map with the default
	 * capacity (16) and the default load factor (0.75).
	 * 
	 * @param nullValue
	 *        The value to return when an int key has no associated map entry
	 */
	public HashMap(final T nullValue) {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, nullValue);
	}

	/***
	 * Constructs an empty <tt>int-&gt;Object</tt> hash map with the default
	 * capacity (16) and the default load factor (0.75).
	 */
	public HashMap() {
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
		// Only the low bits survive "& mask", so the product's high half is folded into them to
		// spread keys that differ only in high bits.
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
		// An absent key and a key whose value is nullValue both give false.
		if (get(key) == nullValue) {
			return false;
		}

		return true;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsValue(final Object value) {
		if (hasFreeKey && (value == null ? freeValue == null : value.equals(freeValue))) {
			return true;
		}
		if (value == null) {
			// Free slots are skipped because their values array entry can still hold an old
			// reference.
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] != KEY_FREE && values[i] == null) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < values.length; i++) {
				if (keys[i] != KEY_FREE && value.equals(values[i])) {
					return true;
				}
			}
		}

		return false;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public T get(final int key) {
		if (key == KEY_FREE) {
			return hasFreeKey ? freeValue : nullValue;
		}
		// Linear probing: start at the hashed slot and step by one, wrapping through mask, until
		// the key or a free slot turns up.
		int index = hash(key) & mask;
		int k = keys[index];
		while (k != KEY_FREE) {
			if (k == key) {
				return values[index];
			}
			index = (index + 1) & mask;
			k = keys[index];
		}
		return nullValue;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public T put(final int key, final T value) {
		if (key == KEY_FREE) {
			return putFreeKey(value);
		}
		int index = hash(key) & mask;
		int k = keys[index];
		while (k != KEY_FREE) {
			if (k == key) {
				final T oldvalue = values[index];
				values[index] = value;
				return oldvalue;
			}
			index = (index + 1) & mask;
			k = keys[index];
		}
		// index is the first free slot on this key's probe path, so a later get for the key
		// reaches it before stopping.
		addEntry(key, value, index);
		// A new key gives null here, not nullValue.
		return null;
	}

	/***
	 * Adds a key-value pair to the underlying array.
	 * 
	 * @param key
	 *        The key to add
	 * @param value
	 *        The value to add
	 * @param index
	 *        Index position where the entry is to be added
	 */
	private final void addEntry(final int key, final T value, final int index) {
		keys[index] = key;
		values[index] = value;
		// Post-increment compares the count before this entry. With capacity 16 and 0.75 the
		// threshold is 12, so adding the 13th entry doubles the table.
		if (size++ >= threshold) {
			resize(keys.length << 1);
		}
	}

	/***
	 * Stores the value for the zero key.
	 * 
	 * @param value
	 *        The value to store
	 * @return The previous value of the zero key
	 */
	private final T putFreeKey(final T value) {
		final T oldValue = freeValue;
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
	 * @param newCapacity
	 *        New size of the internal data structures
	 */
	private final void resize(final int newCapacity) {
		final int[] oldKeys = keys;
		final T[] oldValues = values;
		// At MAXIMUM_CAPACITY the table no longer grows.
		if (keys.length == MAXIMUM_CAPACITY) {
			return;
		}
		threshold = (int) (newCapacity * loadFactor);
		mask = newCapacity - 1;

		// The zero key stays in its own fields, so size restarts at 1 for it, and put counts each
		// re-inserted entry.
		if (hasFreeKey) {
			size = 1;
		} else {
			size = 0;
		}
		keys = new int[newCapacity];
		values = (T[]) new Object[newCapacity];
		for (int i = 0; i < oldKeys.length; i++) {
			final int key = oldKeys[i];
			if (key != KEY_FREE) {
				put(key, oldValues[i]);
			}
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public T remove(final int key) {
		if (key == KEY_FREE) {
			return removeFreeKey();
		}
		int index = hash(key) & mask;
		int k = keys[index];
		while (k != KEY_FREE) {
			if (k == key) {
				final T value = values[index];
				int nextIndex = (index + 1) & mask;
				int nextKey = keys[nextIndex];
				// Walks the cluster after the removed slot and moves entries back into the gap, so
				// lookups that probed through it do not stop early; the walk ends at the first
				// free slot.
				while (k != KEY_FREE && nextKey != KEY_FREE) {
					final int ideal = hash(nextKey) & mask;
					if (nextIndex != ideal) {
						if (((nextIndex - ideal) & mask) >= ((nextIndex - index) & mask)) {
							keys[index] = nextKey;
							values[index] = values[nextIndex];
							index = nextIndex;
							k = nextKey;
						}
					}
					nextIndex = (nextIndex + 1) & mask;
					nextKey = keys[nextIndex];
				}
				// The slot vacated last becomes free.
				keys[index] = KEY_FREE;
				size--;
				return value;
			}

			index = (index + 1) & mask;
			k = keys[index];
		}

		// An absent key gives null here, not nullValue.
		return null;
	}
	
	private final T removeFreeKey() {
		if (!hasFreeKey) {
			return null;
		}
		hasFreeKey = false;
		--size;
		return freeValue;
	}

	/**
	 * Removes the entry in the given slot and reports whether another entry was moved into it.
	 */
	private boolean removeSlot(final int index) {
		remove(keys[index]);
		return keys[index] != KEY_FREE;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// Only keys are reset; every reader checks a slot's key before its value.
		Arrays.fill(keys, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public int[] keySet() {
		// Returns a new array of exactly size keys. The zero key comes first if present, followed
		// by the others in table order.
		final int[] result = new int[size];
		int i = 0;

		if (hasFreeKey) {
			result[i++] = KEY_FREE;
		}
		for (final int key : keys) {
			if (key != KEY_FREE) {
				result[i++] = key;
			}
		}

		return result;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public Collection<T> values() {
		// Created once and reused; it reads this map's fields live.
		if (valuesCollection == null) {
			valuesCollection = new Values();
		}
		return valuesCollection;
	}
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public Set<Map.Entry<T>> entrySet() {
		if (entrySet == null) {
			entrySet = new EntrySet();
		}
		return entrySet;
	}
	
	@Override
	public String toString() {
	    return this.entrySet().toString();
	}

	/***
	 * An iterator for itereating the Map.Entry entries of the HashMap.
	 */
	final class EntryIterator implements Iterator<Map.Entry<T>> {
		/**
		 * knownSize is the size at creation; next throws ConcurrentModificationException if size
		 * has changed. counter counts entries returned, and cursor is the next slot to scan.
		 */
		private int knownSize;
		private boolean removable;
		private int cursor;
		private int counter;
		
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
		public Map.Entry<T> next() {
			if (size != knownSize) {
				throw new ConcurrentModificationException();
			}
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			removable = true;
			// The zero key, if present, is always returned first.
			if (hasFreeKey) {
				if (counter == 0) {
					++counter;
					return new HashMapEntry<T>(KEY_FREE, freeValue);
				}
			}
			// The scan stops at an occupied slot because hasNext allows it only while counter is
			// below size.
			while (keys[cursor] == KEY_FREE) {
				++cursor;
			}
			++counter;
			// Each call builds a new entry holding copies of the key and value reference.
			Map.Entry ret = new HashMapEntry(keys[cursor], values[cursor]);
			++cursor;
			return ret;
		}

		@Override
		public void remove() {
			if (size != knownSize) {
				throw new ConcurrentModificationException();
			}
			if (!removable) {
				throw new IllegalStateException();
			}
			removable = false;
			if (hasFreeKey && counter == 1) {
				removeFreeKey();
			} else if (removeSlot(cursor - 1)) {
				--cursor;
			}
			--counter;
			knownSize = size;
		}
		
	}
	
	final class EntrySet extends AbstractSet<Map.Entry<T>> {
		
		@Override
		public Iterator<Map.Entry<T>> iterator() {
			return new EntryIterator();
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void clear() {
			HashMap.this.clear();
		}
		
	}
	
	final class Values extends AbstractCollection<T> {
		
		@Override
		public Iterator<T> iterator() {
			return new Iterator<T>() {
				private int knownSize = size;
				private boolean removable;
				private int cursor;
				private int counter;
				
				@Override
				public boolean hasNext() {
					if (counter < size) {
						return true;
					}
					return false;
				}

				@Override
				public T next() {
					if (size != knownSize) {
						throw new ConcurrentModificationException();
					}
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					removable = true;
					if (hasFreeKey) {
						if (counter == 0) {
							++counter;
							return freeValue;
						}
					}
					while (keys[cursor] == KEY_FREE) {
						++cursor;
					}
					++counter;
					return values[cursor++];
				}

				@Override
				public void remove() {
					if (size != knownSize) {
						throw new ConcurrentModificationException();
					}
					if (!removable) {
						throw new IllegalStateException();
					}
					removable = false;
					if (hasFreeKey && counter == 1) {
						removeFreeKey();
					} else if (removeSlot(cursor - 1)) {
						--cursor;
					}
					--counter;
					knownSize = size;
				}
			};
		}

		@Override
		public int size() {
			return size;
		}
		
		@Override
		public boolean contains(Object v) {
			return containsValue(v);
		}

		@Override
		public void clear() {
			HashMap.this.clear();
		}
	}
	
	/**
	 * Immutable snapshot of one mapping; it does not write back to the map.
	 */
	public static class HashMapEntry<T> implements Map.Entry<T> {
		
		private final int key;
		private final T value;
		
		public HashMapEntry(final int key, final T value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public int getKey() {
			return key;
		}

		@Override
		public T getValue() {
			return value;
		}
		
		@Override
		public String toString() {
		    return key+"="+value;
		}
		
	}
	
}
