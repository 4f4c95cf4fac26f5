package util.map;

import java.util.Collection;
import java.util.Set;

/**
 * Map from primitive int keys to objects, so keys are never boxed. HashMap can be built with a
 * nullValue that get returns in place of null for absent keys.
 */
public interface Map<T> {
	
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
	boolean containsValue(final T value);
	
	/**
	 * Returns the value to which this map maps the specified key. Returns null
	 * if the map contains no mapping for this key.
	 * 
	 * @param key
	 *        The key to look for
	 * @return The value mapped to, if any. Null otherwise.
	 */
	T get(final int key);
	
	/**
	 * Associates the specified value with the specified key in this map. If the
	 * map previously contained a mapping for this key, the old value is
	 * replaced.
	 * 
	 * @param key
	 *        key with which the specified value is to be associated
	 * @param value
	 *        value to be associated with the specified key
	 * @return the previous value associated with key, or null if there was no
	 *         mapping for key.
	 */
	T put(final int key, final T value);
	
	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key
	 *        The key to remove
	 * @return the previous value associated with the removed key, or null if
	 *         there was no mapping for this key.
	 */
	T remove(final int key);
	
	/**
	 * Removes all mappings from this map.
	 */
	void clear();
	
	// Custom Methods
	
	/**
	 * Entry interface for representing standard key-value association.
	 * 
	 * @param <T>
	 *        the value Object type
	 */
	interface Entry<T> {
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
		T getValue();
	}
	
	/**
	 * HashMap returns a new array here, not a live view, so changing it does not affect the map.
	 */
	int[] keySet();
	
	/**
	 * HashMap returns a view that reads the map's fields live.
	 */
	Collection<T> values();
	
	/**
	 * In HashMap, each entry is an immutable snapshot of one mapping.
	 */
	Set<Entry<T>> entrySet();
}
