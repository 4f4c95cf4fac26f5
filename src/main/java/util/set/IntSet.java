/*
 * Declares a set of primitive int keys with membership, insertion, removal, bulk add, clearing and
 * array export.
 */
package util.set;

public interface IntSet {

    public abstract int size();

    public abstract boolean isEmpty();

    public abstract boolean contains(int key);

    public abstract void addAll(IntSet c);

    public abstract boolean add(int key);

    public abstract boolean remove(int key);
    
    public int[] keys();

    public void clear();

}
