/*
 * Keeps a fixed ring of ints whose length is a power of two, so positions wrap with a bitwise AND
 * against MASK. Each add moves head one slot backwards and writes there, so logical index 0 is
 * always the newest value and older values sit at higher indices until overwritten. Lookups and
 * the shared iterator walk forward from head through the slots.
 */
package util.queue;

import java.util.Arrays;
import java.util.Iterator;

public class CyclicIntBuffer implements Iterable<Integer> {

	final int[] elements;
	final int MASK;
	private final CyclicIntBufferIterator
	        ITERATOR = new CyclicIntBufferIterator();
	int head;
	
	public CyclicIntBuffer(final int requestedCapacity) {
		// Rounds the request up to a power of two by smearing the highest set bit rightward and
		// then adding one; for 5, n goes 4, then 7, then 8.
		int n = requestedCapacity - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        n++;
        // Turn it into a positive number if it's negative
        if (n < 0) {
            n >>>= 1;
        }
        
        elements = new int[n];
        MASK = elements.length - 1;
	}
	
	public void fill(int o) { Arrays.fill(elements, o); }
	
	public void add(int element) {
		// With 4 slots and head 0, the first add writes slot 3, and get(0) then returns it.
		head = (head - 1) & MASK;
		elements[head] = element;
	}
	
	public int indexOf(int element, int start) {
		// Scans from logical index start up to the slot just before head; a hit is turned back
		// into a logical index relative to head.
		int index = (head + start) & MASK;
		
		do {
			if(elements[index] == element)
				return (index - head) & MASK;
			
			index = (index + 1) & MASK;
		} while(index != head);
		
		return -1;
	}
	
	public int indexOf(int element) { return indexOf(element, 0); }
	
	public int get(int i) { return elements[(head + i) & MASK]; }
	
	@Override
    public Iterator<Integer> iterator() { return ITERATOR.reset(); }
	
	/**
	 * Reports capacity, not the number of adds; unwritten slots hold whatever fill set, or zero.
	 */
	public int size() { return elements.length; }
	
	class CyclicIntBufferIterator implements Iterator<Integer> {
		
		private int cursor;
		private boolean isFirst;
		
		CyclicIntBufferIterator() {
			this.cursor = head;
			this.isFirst = true;
		}
		
		@Override
        public boolean hasNext() {
			// isFirst lets the first check succeed even though cursor starts equal to head; after
			// that, iteration ends once cursor wraps back to head.
			if(isFirst || cursor != head)
				return true;
			
			return false;
		}
		
		@Override
        public Integer next() {
			int element = elements[cursor];
			
			isFirst = false;
			cursor = (cursor + 1) & MASK;
			
			return element;
		}
		
		public Iterator<Integer> reset() {
			cursor = head;
			isFirst = true;
			return this;
		}
		
		@Override
        public void remove() { throw new UnsupportedOperationException(); }
	}
}
