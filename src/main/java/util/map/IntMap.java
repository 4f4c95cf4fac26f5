package util.map;

import java.util.Set;

/**
 * IntMap iterface - basic interface for open-addressing map from int to int taking all int data as keys and values.
 *
 */
public interface IntMap {
	
	// Begin Std. Map wrappers:
	
	/**
	 * Returns the number of Key-Value mappings in this map.
	 * 
	 * @return the number of Key-Value mappings in this map
	 */
	int size();
	
	/**
	 * Returns true if this map contains no Key-Value mappings.
	 * 
	 * @return true if this map contains no Key-Value mappings
	 */
	boolean isEmpty();
	
	/**
	 * Returns true if this map contains a mapping for the specified key.
	 * 
	 * @param key
	 *        The key to look for
	 * @return True if the key is in the map, false otherwise.
	 */
	boolean containsKey(final int key);
	
	/**
	 * Returns true if this map maps one or more keys to the specified value.
	 * 
	 * @param value
	 *        The value look for
	 * @return True if the value is in the map, false otherwise.
	 */
	boolean containsValue(final int value);
	
	/**
	 * Returns the value to which this map maps the specified key. Returns a
	 * sentinel value if the map contains no mapping for this key.
	 * 
	 * @param key
	 *        The key to look for
	 * @return The value mapped to, if any. The sentinel value otherwise.
	 */
	int get(final int key);
	
	/**
	 * Associates the specified value with the specified key in this map. If the
	 * map previously contained a mapping for this key, the old value is
	 * replaced.
	 * 
	 * @param key
	 *        key with which the specified value is to be associated
	 * @param value
	 *        value to be associated with the specified key
	 * @return the previous value associated with key, or a sentinel value if
	 *         there was no mapping for key.
	 */
	int put(final int key, final int value);
	
	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key
	 *        The key to remove
	 * @return the previous value associated with the removed key, or a
	 *         sentinel value if there was no mapping for this key.
	 */
	int remove(final int key);
	
	/**
	 * Removes all mappings from this map.
	 */
	void clear();
	
	// Custom Methods
	
	/**
	 * Entry interface for representing standard key-value association.
	 */
	interface Entry {
		/**
		 * Get the key associated with this entry.
		 * 
		 * @return The key.
		 */
		int getKey();
		
		/**
		 * Get the value assicated with this entry.
		 * 
		 * @return The value.
		 */
		int getValue();
	}
	
	/**
	 * Set of the mappings. Every int is a valid key and value, so implementations signal absence
	 * with a sentinel such as IntHashMap.NO_VALUE rather than null.
	 */
	Set<Entry> entrySet();
}
