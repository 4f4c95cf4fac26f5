package psg;

import java.util.ArrayList;
import java.util.List;

import vgm.VGMInterpreter;

/**
 * PSGlib streams: 0x80-0xFF latch bytes, 0x40-0x7F data bytes, 0x38-0x3F the end of a frame and a
 * wait of one to eight frames, 0x08-0x37 followed by a word a reference to 4 to 51 bytes earlier in
 * the stream, and 0 the end.
 */
public final class PSGTools {
	/**
	 * Lengths 4 to 51 map onto the command bytes 0x08 to 0x37, since 0x37 - 0x08 + 4 = 51.
	 */
	private static final int MIN_REFERENCE = 4, MAX_REFERENCE = 0x37 - 0x08 + MIN_REFERENCE;

	private PSGTools() {
	}

	/** The writes of each frame of samplesPerFrame samples, each frame ended by its wait. */
	public static int[] getPSGdata(VGMInterpreter interpreter, int samplesPerFrame) {
		List<Integer> stream = new ArrayList<>();
		int samples = 0;
		for (int event = interpreter.next(); event != VGMInterpreter.END; event = interpreter.next()) {
			if (event >= 0) {
				// Data bytes keep their low six bits and get 0x40 set, so they never fall in the
				// wait, reference or end ranges.
				stream.add((event & 0x80) != 0 ? event : 0x40 | event & 0x3F);
				continue;
			}
			// A wait event is negative, so subtracting it adds samples; what is under a frame
			// carries over. For example, with 735 samples a frame, a wait of 1000 ends one frame
			// and leaves 265.
			for (samples -= event; samples >= samplesPerFrame; samples -= samplesPerFrame) {
				int last = stream.isEmpty() ? 0 : stream.get(stream.size() - 1);
				// A wait just written is lengthened up to 0x3F (eight frames) before another 0x38
				// starts; the end byte 0 of an empty stream never matches.
				if ((last & 0xF8) == 0x38 && last < 0x3F)
					stream.set(stream.size() - 1, last + 1);
				else
					stream.add(0x38);
			}
		}
		stream.add(0);
		int[] data = new int[stream.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = stream.get(i);
		return data;
	}

	/**
	 * Replaces repeated runs by references to where they first stand as they are; a stream that
	 * already holds references is given back as it is.
	 */
	public static int[] compressPSG(int[] data) {
		// A byte in the reference range means the stream is already compressed; a copy is
		// returned.
		for (int b : data)
			if (b >= 0x08 && b <= 0x37)
				return data.clone();
		List<Integer> out = new ArrayList<>();
		// where each input byte stands in the output, -1 when it went into a reference
		int[] at = new int[data.length];
		int i = 0;
		while (i < data.length) {
			int bestLength = 0, bestStart = -1;
			// The end byte 0 is never replaced by a reference.
			for (int j = 0; j < i && data[i] != 0; j++) {
				int length = 0;
				// A match stays before i, leaves out the last byte and must be literal bytes lying
				// back to back in the output, so the reference copies them as they stand there.
				while (length < MAX_REFERENCE && i + length < data.length - 1 && j + length < i && data[j + length] == data[i + length]
						&& at[j + length] >= 0 && at[j + length] == at[j] + length)
					length++;
				if (length > bestLength) {
					bestLength = length;
					bestStart = j;
				}
			}
			// Runs shorter than four bytes stay literal.
			if (bestLength >= MIN_REFERENCE) {
				// For example, a run of 4 gives 0x08 and a run of 51 gives 0x37, followed by the
				// output offset low byte first.
				out.add(0x08 + bestLength - MIN_REFERENCE);
				out.add(at[bestStart] & 0xFF);
				out.add(at[bestStart] >> 8);
				// Bytes covered by a reference get -1, so no later match can start or run through
				// them.
				for (int k = 0; k < bestLength; k++)
					at[i + k] = -1;
				i += bestLength;
			} else {
				at[i] = out.size();
				out.add(data[i++]);
			}
		}
		int[] result = new int[out.size()];
		for (int k = 0; k < result.length; k++)
			result[k] = out.get(k);
		return result;
	}
}
