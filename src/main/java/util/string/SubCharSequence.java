/*
 * Presents the window from beginIndex up to endIndex of another char sequence as a CharSequence
 * without copying its characters. Slicing a view makes a new view on the same source with absolute
 * offsets, and append merges two views that touch on the same source object. toString and hashCode
 * cache their results in string and hash, and equals compares views by content.
 */
package util.string;

public class SubCharSequence implements CharSequence {
	private final CharSequence value;
	private final int beginIndex;
	private final int endIndex;
	private final int length;
	protected String string;
	private int hash;

	private SubCharSequence(final CharSequence value) {
		this(value, 0, value.length());
		// The whole-sequence view caches the source's string at once, so a later toString needs no
		// copy.
		this.string = value.toString();
	}

	protected SubCharSequence(final int beginIndex, final int endIndex) {
		// For subclasses that supply their own characters: value is empty and the indexes go
		// unchecked, serving only to give length.
		this.value = "";
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		length = endIndex - beginIndex;
	}

	protected SubCharSequence(final CharSequence value, final int beginIndex,
	        final int endIndex) {

		if(beginIndex < 0) {
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		if(endIndex > value.length()) {
			throw new StringIndexOutOfBoundsException(endIndex);
		}
		int subLen = endIndex - beginIndex;
		if(subLen < 0) {
			throw new StringIndexOutOfBoundsException(subLen);
		}

		this.value = value;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		length = endIndex - beginIndex;
	}

	public static SubCharSequence from(final CharSequence sequence) {
		if(sequence instanceof SubCharSequence) {
			return (SubCharSequence) sequence;
		}
		return new SubCharSequence(sequence);
	}

	public static SubCharSequence from(final CharSequence sequence,
	        final int beginIndex, final int endIndex) {

		if(sequence instanceof SubCharSequence) {
			SubCharSequence sub = (SubCharSequence) sequence;
			if((sub.beginIndex == 0) && (beginIndex == 0) &&
			        (endIndex == sequence.length())) {
				return sub;
			}
		}

		return new SubCharSequence(sequence, beginIndex, endIndex);
	}

	public SubCharSequence append(final CharSequence sequence2) {
		if(sequence2.length() <= 0) {
			return this;
		} else if(this.length() == 0) {
			return from(sequence2);
		} else if(sequence2 instanceof SubCharSequence) {
			SubCharSequence sub = (SubCharSequence) sequence2;
			// Merges only views of the identical source object where this one ends exactly where
			// the other begins; for source "hello world", the ranges 0 to 5 and 5 to 11 become 0
			// to 11.
			if((sub.value == value) && (sub.beginIndex == this.endIndex)) {
				return new SubCharSequence(value, this.beginIndex, sub.endIndex);
			}
		}

		return new ConcatenatedCharSequence(this, sequence2);
	}

	public SubCharSequence substring(final int beginIndex) {
		return substring(beginIndex, length());
	}

	public SubCharSequence substring(final int beginIndex,
	        final int endIndex) {

		return (SubCharSequence) subSequence(beginIndex, endIndex);
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(final int index) {
		// The index is relative to the view, is checked against the window, and is then shifted by
		// beginIndex into the source.
		if((index < 0) || (beginIndex + index >= endIndex)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return value.charAt(beginIndex + index);
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		int subBegin = beginIndex + start;
		int subEnd = beginIndex + end;

		// The full range returns this before any bound checks run.
		if((subBegin == beginIndex) && (subEnd == endIndex)) {
			return this;
		}

		if(start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if(subEnd > endIndex) {
			throw new StringIndexOutOfBoundsException(end);
		}
		int subLen = subEnd - subBegin;
		if(subLen < 0) {
			throw new StringIndexOutOfBoundsException(subLen);
		}

		// The new view points at the same source with absolute indexes, so nested slices never
		// chain: over "abcdef", the view 1 to 5 sliced at (1, 3) becomes 2 to 4, "cd".
		return new SubCharSequence(value, subBegin, subEnd);
	}

	@Override
	public String toString() {
		if(string == null) {
			string = value.subSequence(beginIndex, endIndex).toString();
		}

		return string;
	}

	@Override
	public int hashCode() {
		// Zero means not yet computed, so a sequence whose hash really is zero is hashed again on
		// each call.
		if(hash != 0) {
			return hash;
		}

		if(string != null) {
			hash = string.hashCode();
		} else {
			// Uses the same 31-based polynomial as String.hashCode, so a view hashes the same
			// whether or not its string is cached.
			int h = 0;
			final int prime = 31;
			int end = length();
			for(int i = 0; i < end; i++) {
				h = prime * h + charAt(i);
			}

			hash = h;
		}

		return hash;
	}
	
	@Override
    public boolean equals(final Object other) {
		if(this == other) {
			return true;
		}
		// Only other SubCharSequence instances can be equal; cached strings are compared when both
		// exist, otherwise lengths and then chars from the end.
		if(other instanceof SubCharSequence) {
			SubCharSequence that = (SubCharSequence) other;

			if(string != null && that.string != null) {
				return this.string.equals(that.string);
			} else {
				if(this.length() != that.length()) {
					return false;
				} else {
					for(int i = this.length() - 1; i >= 0; i--) {
						if(this.charAt(i) != that.charAt(i)) {
							return false;
						}
					}
				}

				return true;
			}
		}

		return false;
	}
}
