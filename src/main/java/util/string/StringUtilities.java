/*
 * Static helpers that search, compare, trim, count and slice any CharSequence without first
 * turning it into a String. The case-insensitive variants compare Character.toUpperCase of each
 * character on both sides. concat and subSequence hand off to SubCharSequence and
 * ConcatenatedCharSequence, so their results share the source characters instead of copying them.
 * Searches for a sequence return -1 both when nothing matches and when the search text is empty.
 */
package util.string;

public class StringUtilities {
    
	private static final String EMPTY_STRING = "";

	private StringUtilities() {};
	
    public static CharSequence concat(final CharSequence seq1,
            final CharSequence seq2) {
        
        // An empty side returns the other side unchanged; a SubCharSequence on the left goes
        // through append, which can merge adjacent slices of the same source into one view.
        if (seq2.length() <= 0) {
            return seq1;
        }
        
        if (seq1.length() == 0) {
            return seq2;
        }
        
        if (seq1 instanceof SubCharSequence) {
            return ((SubCharSequence) seq1).append(seq2);
        }
        
        return new ConcatenatedCharSequence(seq1, seq2);
    }
    
    public static boolean isEmpty(final CharSequence sequence) {
        if(sequence.length() == 0)
            return true;
        
        return false;
    }

	/**
	 * Trim space characters from the beginning and end of a char sequence.
	 * Space characters are defined as characters having a value less than or
	 * equal to 0x20.
	 *
	 * @param sequence that needs trimming
	 *
	 * @return trimmed char sequence
	 */
	public static CharSequence trim(final CharSequence sequence) {
		// off is always zero here. The first loop skips leading chars at or below space and the
		// second drops trailing ones; for "  ab \n", st becomes 2 and len 4, giving subSequence(2,
		// 4) = "ab", while an all-blank input yields an empty range at its end.
		int len = sequence.length();
		int st = 0;
		int off = st;

		// Parse in both directions, stopping once we find a char that is not empty
		while ((st < len) && (sequence.charAt(off + st) <= ' ')) {
			st++;
		}
		while ((st < len) && (sequence.charAt(off + len - 1) <= ' ')) {
			len--;
		}

		return sequence.subSequence(st, off + len);
	}
	
	public static boolean equalsIgnoreCase(final CharSequence seq1,
            final CharSequence seq2) {

		int count = seq1.length();

		if(count != seq2.length())
			return false;

		for(int i = count - 1; i >= 0; i--) {
			// Compares from the last char back to the first; the length check above keeps both
			// indexes in range.
			if(Character.toUpperCase(seq1.charAt(i)) != Character.toUpperCase(seq2.charAt(i)))
				return false;
		}

		return true;
	}

	public static boolean startsWith(final CharSequence sequence,
	        final CharSequence prefix) {
	    
		return startsWith(sequence, prefix, 0);
	}

    public static boolean startsWith(final CharSequence sequence,
            final CharSequence prefix, final int offset) {

        int pc = prefix.length();
        int oc = sequence.length();
        int po = 0;
        int oo = offset;

        // Rejects offsets that leave too little room for the prefix, so the loop below never reads
        // past either sequence.
        if((offset < 0) || (offset > oc - pc))
            return false;

        // pc is decremented before each comparison, and going negative means every prefix char
        // matched; for prefix "ab" at offset 1 of "xab", 'a' and 'b' match and the third decrement
        // returns true, while an empty prefix returns true at once.
        do {
            if(--pc < 0)
                return true;
        } while(sequence.charAt(oo++) == prefix.charAt(po++));

        return false;
    }

    public static int indexOf(final CharSequence sequence, final char ch) {
        return indexOf(sequence, ch, 0);
    }

    public static int lastIndexOf(final CharSequence sequence, final char ch) {
        return lastIndexOf(sequence, ch, sequence.length() - 1);
    }

    public static int indexOf(final CharSequence sequence, final char ch,
            int fromIndex) {

        int max = sequence.length();
        // A negative start is clamped to zero; a start at or past the end finds nothing.
        if(fromIndex < 0)
            fromIndex = 0;
        else if(fromIndex >= max)
            return -1;

        for(int i = fromIndex; i < max; i++)
            if(sequence.charAt(i) == ch)
                return i;

        return -1;
    }
    
	public static int indexOfIgnoreCase(final CharSequence sequence,
	        final char ch) {
	    
        return indexOfIgnoreCase(sequence, ch, 0);
    }

    public static int indexOfIgnoreCase(final CharSequence sequence,
            final char ch, int fromIndex) {

        // The target is upper-cased once, so each char of the sequence needs only one conversion.
        final char upper = Character.toUpperCase(ch);
        int max = sequence.length();
        if(fromIndex < 0)
            fromIndex = 0;
        else if(fromIndex >= max)
            return -1;

        for(int i = fromIndex; i < max; i++)
            if(Character.toUpperCase(sequence.charAt(i)) == upper)
                return i;

        return -1;
    }

    public static int lastIndexOf(final CharSequence sequence, final char ch,
            int fromIndex) {

        // A start beyond the end is pulled back to the last index; a negative start skips the loop
        // and returns -1.
        int limit = -1;
        if(sequence.length() <= fromIndex)
            fromIndex = sequence.length() - 1;

        for(int i = fromIndex; i >= 0; i--)
            if(sequence.charAt(i) == ch)
                return i;

        return limit;
    }

	public static int indexOf(final CharSequence sequence,
	        final CharSequence search) {
	    
		return indexOf(sequence, search, 0);
	}

    public static int indexOf(final CharSequence sequence,
            final CharSequence search, final int fromIndex) {

        final char firstChar;
        int index = -1;
        final int iLen = search.length();
        // An empty search returns -1 rather than the start index.
        if(iLen == 0)
            return index;

        firstChar = search.charAt(0);
        int len = search.length();
        int max = sequence.length();

        // Each pass jumps to the next occurrence of the first char and checks the rest only if the
        // whole search text fits there; on a mismatch the for loop resumes one position later.
        // Searching "abcabd" for "abd", position 0 fails at 'c' and position 3 matches.
        for(int i = (0 > fromIndex) ? 0 : fromIndex; i < max; i++) {
            while((i < max) && (sequence.charAt(i) != firstChar)) {
                i++;
            }
            if(i + len <= max) {
                int x = i + 1;
                int j = 1;
                while(j < len && sequence.charAt(x++) == search.charAt(j))
                    j++;
                if(j == len)
                    return i;
            }
        }
        return index;
    }

	public static int indexOfIgnoreCase(final CharSequence sequence,
	        final CharSequence search) {
	    
		return indexOfIgnoreCase(sequence, search, 0);
	}

	public static int indexOfIgnoreCase(final CharSequence sequence,
	        final CharSequence search, final int fromIndex) {

        final char firstChar;
        int index = -1;
        final int iLen = search.length();
        if(iLen == 0)
            return index;

        // Same scan as the case-sensitive indexOf, with both sides upper-cased before each
        // comparison.
        firstChar = Character.toUpperCase(search.charAt(0));
        int len = search.length();
        int max = sequence.length();

        for(int i = (0 > fromIndex) ? 0 : fromIndex; i < max; i++) {
            while((i < max) &&
                    (Character.toUpperCase(sequence.charAt(i)) != firstChar)) {
                i++;
            }
            if(i + len <= max) {
                int x = i + 1;
                int j = 1;
                while(j < len && Character.toUpperCase(sequence.charAt(x++)) == Character.toUpperCase(search.charAt(j)))
                    j++;
                if(j == len)
                    return i;
            }
        }
        return index;
	}

    public static int lastIndexOf(final CharSequence sequence,
            final CharSequence search) {
        
        return lastIndexOf(sequence, search, sequence.length() - 1);
    }

    public static int lastIndexOf(final CharSequence sequence,
            final CharSequence search, int fromIndex) {

        char lastChar;
        final int iLen = search.length();
        int pos;
        int matchStartPos;
        int currMatchedLength;
        int limit = -1;
        if(iLen == 0)
            return limit;

        // Matching runs right to left: fromIndex limits where the match's last character may sit,
        // and each candidate is found by scanning back for the search text's last char.
        lastChar = search.charAt(search.length() - 1);
        matchStartPos = search.length() - 1;
        if(sequence.length() <= fromIndex)
            fromIndex = sequence.length() - 1;

        for(int i = fromIndex; i >= 0; i--) {
            while((i >= 0) && (sequence.charAt(i) != lastChar)) {
                i--;
            }
            // Fewer than search.length() - 1 chars lie before i, so no match can fit at or before
            // this point.
            if((i - matchStartPos) < 0) {
                break;
            }
            pos = i;
            currMatchedLength = matchStartPos - 1;
            // Moves pos back one char per matched search char, so once all chars match, pos is the
            // match's start; searching "abcabc" for "bc" from 5, i is 5 and pos ends at 4.
            while(currMatchedLength >= 0) {
                pos--;
                if(sequence.charAt(pos) != search.charAt(currMatchedLength)) {
                    break;
                } else {
                    currMatchedLength--;
                }
            }
            if(currMatchedLength < 0) {
                return pos;
            }
        }
        return limit;
    }	

    public static int lastIndexOfIgnoreCase(final CharSequence sequence,
            final CharSequence search) {

        return lastIndexOfIgnoreCase(sequence, search, sequence.length() - 1);
    }

    public static int lastIndexOfIgnoreCase(final CharSequence sequence,
            final CharSequence search, int fromIndex) {

        char lastChar;
        final int iLen = search.length();
        int pos;
        int matchStartPos;
        int currMatchedLength;
        int limit = -1;
        if(iLen == 0)
            return limit;

        // Upper-cased form of the backward scan in lastIndexOf.
        lastChar = Character.toUpperCase(search.charAt(search.length() - 1));
        matchStartPos = search.length() - 1;
        if(sequence.length() <= fromIndex)
            fromIndex = sequence.length() - 1;

        for(int i = fromIndex; i >= 0; i--) {
            while((i >= 0) &&
                    (Character.toUpperCase(sequence.charAt(i)) != lastChar)) {

                i--;
            }
            if((i - matchStartPos) < 0) {
                break;
            }
            pos = i;
            currMatchedLength = matchStartPos - 1;
            while(currMatchedLength >= 0) {
                pos--;
                if(Character.toUpperCase(sequence.charAt(pos)) != Character.
                        toUpperCase(search.charAt(currMatchedLength))) {
                    break;
                } else {
                    currMatchedLength--;
                }
            }
            if(currMatchedLength < 0) {
                return pos;
            }
        }
        return limit;
    }

    public static boolean contains(final CharSequence sequence,
            final CharSequence sub) {

        if(indexOf(sequence, sub) >= 0) {
            return true;
        }
        return false;
    }

    public static boolean containsIgnoreCase(final CharSequence sequence,
            final CharSequence sub) {

        if(indexOfIgnoreCase(sequence, sub) >= 0) {
            return true;
        }
        return false;
    }

    public static int count(final CharSequence sequence, final char ch) {
        int count = 0;
        int max = sequence.length();
        for(int i = 0; i < max; i++) {
            if(sequence.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    public static int count(final CharSequence sequence,
            final CharSequence sub) {

        int count = 0;
        int max = sequence.length();
        int subMax = sub.length();
        boolean found;
        for(int i = 0; i < max; i++) {
            // Tests for a match at every start position, so overlapping occurrences count: "aa"
            // occurs twice in "aaa". sub must be non-empty whenever sequence is, since
            // sub.charAt(0) is read at each position.
            if(sequence.charAt(i) == sub.charAt(0)) {
                found = true;
                for(int x = 1; found && x < subMax; x++) {
                    // Ends the match attempt when it would run past the end of sequence.
                    if(i + x >= max || sequence.charAt(i + x) != sub.charAt(x)) {
                        found = false;
                    }
                }
                if(found) {
                    count++;
                }
            }
        }
        return count;
    }

    static public boolean startsWithIgnoreCase(final CharSequence sequence,
            final CharSequence prefix) {

        return startsWithIgnoreCase(sequence, prefix, 0);
    }

    /**
     * Same bound check and countdown as startsWith, comparing upper-cased chars.
     */
    static public boolean startsWithIgnoreCase(final CharSequence sequence,
            final CharSequence prefix, final int offset) {

        int pc = prefix.length();
        int oc = sequence.length();
        int po = 0;
        int oo = offset;

        if((offset < 0) || (offset > oc - pc))
            return false;

        do {
            if(--pc < 0)
                return true;
        } while(Character.toUpperCase(sequence.charAt(oo++)) == Character
                .toUpperCase(prefix.charAt(po++)));

        return false;
    }

    /**
     * If start and end index are not valid for <tt>sequence</tt>, the
     * returned object might be invalid!
     */
    public static CharSequence subSequence(final CharSequence sequence,
            final int beginIndex) {

        return subSequence(sequence, beginIndex, sequence.length());
    }

    public static CharSequence subSequence(final CharSequence sequence,
            final int beginIndex, final int endIndex) {

        // An empty range returns the shared empty string without checking the indexes, and the
        // full range returns the input itself; other ranges become views whose bounds
        // SubCharSequence checks.
        if(beginIndex == endIndex) {
            return EMPTY_STRING;
        } else if((beginIndex == 0) && (endIndex == sequence.length())) {
            return sequence;
        } else if(sequence instanceof SubCharSequence) {
            return sequence.subSequence(beginIndex, endIndex);
        }

        return SubCharSequence.from(sequence, beginIndex, endIndex);
    }
}
