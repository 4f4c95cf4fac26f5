/*
 * Joins two char sequences lazily, reading each character from whichever part covers the index.
 */
package util.string;

public class ConcatenatedCharSequence extends SubCharSequence {
	private final CharSequence sequence1;
	private final CharSequence sequence2;
	
	public ConcatenatedCharSequence(final CharSequence sequence1,
	        final CharSequence sequence2) {
	    
		// The inherited length is endIndex minus beginIndex, so for "ab" and "cde" it is 3 - (-2)
		// = 5.
		super(-sequence1.length(), sequence2.length());
		this.sequence1 = sequence1;
		this.sequence2 = sequence2;
	}
	
	@Override
    public char charAt(final int index) {
		if(index >= sequence1.length()) {
			return sequence2.charAt(index - sequence1.length());
		}
		
		return sequence1.charAt(index);
	}
	
	@Override
    public CharSequence subSequence(final int start, final int end) {
		
		// A range wholly inside one part is delegated to that part; a range that crosses the
		// boundary, or ends exactly at it while starting in the first part, is cut from the full
		// joined string.
		if(start >= sequence1.length() && end >= sequence1.length()) {
			return sequence2.subSequence(start - sequence1.length(), end - sequence1.length());
		}
		else if(start < sequence1.length() && end < sequence1.length()) {
			return sequence1.subSequence(start, end);
		} 
		
		return new SubCharSequence(toString(), start, end);
	}
	
	private StringBuilder buildString(StringBuilder builder) {
		// Nested concatenations append into one shared builder instead of each building its own
		// string.
		if(sequence1 instanceof ConcatenatedCharSequence) {
			((ConcatenatedCharSequence)sequence1).buildString(builder);
		} else {
			builder.append(sequence1.toString());
		}
		
		if(sequence2 instanceof ConcatenatedCharSequence) {
			((ConcatenatedCharSequence)sequence2).buildString(builder);
		} else {
			builder.append(sequence2.toString());
		}
		
		return builder;
	}
	
	@Override
    public String toString() { return buildString(new StringBuilder()).toString(); }
}
