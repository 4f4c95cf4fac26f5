/*
 * Reads, builds, applies and writes IPS-style binary patches, held as a list of records that each
 * write raw bytes or repeat one byte value at a 24-bit offset. A patch comes either from parsing a
 * stream that starts with the PATCH header, or from diffing a modified int array against an
 * original file. In the diff, changed runs are grouped and then split into raw or run-length
 * records by their cost in output bytes. Bytes are held as ints from 0 to 255 throughout. The
 * record list drives apply, calculateSize, getAffectedLocations, writeToFile and toString, and an
 * optional truncation offset sets the output length.
 */
package patching;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import util.io.IOUtilities;

public class IPS {
	/**
	 * Indexed by byte value, so index 10 holds " $0A"; Record.toString uses it to list data bytes.
	 */
	static final String[] PREFIXED_HEX_STRINGS = new String[256];
	private final List<Record> records = new ArrayList<>();
	private int[] affectedLocations;
	/**
	 * Output length set by the patch; zero means none, so it is neither applied nor written.
	 */
	private int truncateOffset;
	static {
		for (int i = 0; i < PREFIXED_HEX_STRINGS.length; i++)
			PREFIXED_HEX_STRINGS[i] = " $" + String.format("%02X", i);
	}

	public IPS(File patchFile) throws IOException {
		InputStream in;
		ZipFile zip = null;
		String filePath = patchFile.getAbsolutePath();
		// The path is split at its last separator into zip file and entry name, so a/b.zip/p.ips
		// reads entry p.ips from a/b.zip.
		if (filePath.contains(".zip")) {
			int split = filePath.lastIndexOf(File.separatorChar);
			String zipPath = filePath.substring(0, split);
			String entryPath = filePath.substring(split + 1);
			zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryPath);
			in = zip.getInputStream(entry);
		} else
			in = new FileInputStream(patchFile);
		fromStream(in);
		if (zip != null)
			zip.close();
	}

	public IPS(InputStream in) throws IOException {
		fromStream(in);
	}

	private final void fromStream(InputStream in) throws IOException {
		byte[] file_b = IOUtilities.toByteArray(in);
		// Widening to unsigned ints lets offsets and sizes be shifted and ORed without sign
		// extension.
		int[] file = new int[file_b.length];
		for (int i = 0; i < file_b.length; i++)
			file[i] = file_b[i] & 0xff;
		int index = 0;
		// Input without the PATCH header leaves the record list empty.
		if (file[index++] != 'P' || file[index++] != 'A' || file[index++] != 'T' || file[index++] != 'C' || file[index++] != 'H')
			return;
		Record record = new Record(file, index);
		// Each parsed Record reports its encoded length, which moves index to the next record; the
		// loop stops at the EOF marker or the end of input, and the EOF record is not stored.
		while (index < file.length && record.type != Record.Type.EOF) {
			index += record.length;
			records.add(record);
			record = new Record(file, index);
		}
		// Skips the three EOF marker bytes; any three bytes after them are a big-endian truncation
		// offset.
		index += 3;
		if (index < file.length)
			truncateOffset = file[index++] << 16 | file[index++] << 8 | file[index++];
	}

	public IPS(int[] modified, File originalFile) throws IOException {
		if (originalFile.getName().contains(".zip"))
			throw new IOException("Creating IPS patches for zip files is not supported.");
		byte[] file_b = IOUtilities.toByteArray(new FileInputStream(originalFile));
		int[] original = new int[file_b.length];
		for (int i = 0; i < file_b.length; i++)
			original[i] = file_b[i] & 0xff;
		// Finds a changed byte, grows a run from it, hands the run to divideRange, then resumes
		// scanning after the run.
		for (int startRun = 0; startRun < modified.length; startRun++) {
			if (matches(modified, original, startRun))
				continue;
			if (startRun == 0x454F46) // char "EOF" at offset of 0x454F46 would cause problems, so the patch has to include it.
				startRun--;
			// Up to five unchanged bytes are kept inside a run, since a new record costs five
			// header bytes; a sixth one, or the end of modified, ends the run.
			int endRun = startRun + 1, sameData = 0; // count of consecutive unchanged bytes
			while (endRun <= modified.length) {
				if (endRun < modified.length && !matches(modified, original, endRun))
					sameData = 0;
				else if (endRun < modified.length && sameData < 5)
					sameData++;
				else { // end of run detected
					// If a run of repeated bytes continues from the unchanged bytes and more than 8 of
					// them differ, extend the range over that run.
					int runStart = endRun - sameData;
					int runLen = 0;
					int matches = 0;
					// Measures how far the byte before the unchanged tail keeps repeating, and
					// counts how many of those bytes already match the original.
					for (; runStart + runLen < modified.length && modified[runStart + runLen] == modified[runStart + runLen - 1]; runLen++)
						if (matches(modified, original, runStart + runLen))
							matches++;
					if (runLen - matches > 8) { // more efficient to include the RLE
						endRun += runLen - sameData;
						startRun = Math.max(startRun, divideRange(modified, original, startRun, endRun));
						break;
					}
					startRun = Math.max(startRun, divideRange(modified, original, startRun, endRun - sameData));
					break;
				}
				endRun++;
			}
			// Resumes at endRun, since the loop increment adds one.
			if (endRun > startRun)
				startRun = endRun - 1;
		}
		if (modified.length != original.length)
			truncateOffset = modified.length;
	}

	/**
	 * Bytes past the end of the original never match, so extra bytes in a longer modified array
	 * always get records.
	 */
	private static final boolean matches(int[] modified, int[] original, int location) {
		return location < original.length && modified[location] == original[location];
	}

	/** Adds a record for the given range. If an RLE is more efficient, adds that instead. Returns the last offset handled. */
	private int divideRange(int[] modified, int[] original, int startRun, int endRun) {
		// Length of the run of equal bytes ending at currentOffset - 1, capped so that one RLE
		// record can hold it.
		int rleSize = 1;
		for (int currentOffset = startRun + 1; currentOffset <= endRun; currentOffset++) {
			if (rleSize < 65535 && currentOffset < endRun && modified[currentOffset] == modified[currentOffset - 1])
				rleSize++;
			else {
				int rleOffset = currentOffset - rleSize;
				int offset = rleOffset;
				// Trims unchanged bytes from both ends of the run so that the RLE record covers
				// only offset to endOffset.
				while (offset < currentOffset && matches(modified, original, offset))
					offset++;
				int endOffset = currentOffset - 1;
				while (endOffset > offset && matches(modified, original, endOffset))
					endOffset--;
				int size = (endOffset - offset) + 1;
				// Determine which method is most efficient. Raw wins if equal.
				int rawVal = rleSize + 5 * ((rleSize - 1) / 65535 + 1);
				int rleVal = 8;
				if ((rleOffset - startRun) > 0) // add record for non-RLE portion of data, if there is any
					rleVal += 5;
				if (currentOffset < endRun) // add a second non-RLE record after the RLE portion of data, if there is any
					rleVal += 5;
				if (rleVal < rawVal) {
					if ((rleOffset - startRun) > 0) // encode the data before the RLE portion
						divideRange(modified, original, startRun, rleOffset);
					records.add(new Record(Record.Type.RLE, offset, size, new int[] { modified[currentOffset - 1] }));
					// Skips unchanged bytes after the run so that the next raw segment starts at a
					// changed byte.
					while (currentOffset < endRun && matches(modified, original, currentOffset))
						currentOffset++;
					startRun = currentOffset;
				} else if (currentOffset == endRun) { // if this is the end of the range, write out the raw data
					while (startRun < currentOffset) { // split into records of at most 0xFFFF bytes
						size = Math.min(currentOffset - startRun, 0xFFFF);
						int[] data = new int[size];
						System.arraycopy(modified, startRun, data, 0, data.length);
						records.add(new Record(Record.Type.Normal, startRun, data.length, data));
						startRun += size;
					}
				}
				rleSize = 1;
			}
		}
		return startRun - 1;
	}

	public int[] apply(int[] original) {
		// Starts at the truncation offset when one is set, then grows in 0x4000 steps until every
		// record fits; with length 100 and a record at 90 of size 50 it becomes 16484.
		int size = truncateOffset == 0 ? original.length : truncateOffset;
		int[] originalSizeFixed = original;
		Iterator<Record> it = records.iterator();
		while (it.hasNext()) {
			Record record = it.next();
			while (record.offset + record.size > size)
				size += 0x4000; // accommodate all the writes
		}
		original = new int[size];
		// A shorter length drops the input's tail; a longer one leaves zeros after it.
		System.arraycopy(originalSizeFixed, 0, original, 0, Math.min(original.length, originalSizeFixed.length));
		it = records.iterator();
		// Records apply in list order, so a later record overwrites bytes that an earlier one
		// wrote.
		while (it.hasNext()) {
			Record r = it.next();
			switch (r.type) {
			case Normal:
				System.arraycopy(r.data, 0, original, r.offset, r.size);
				break;
			case RLE:
				Arrays.fill(original, r.offset, r.offset + r.size, r.data[0]);
				break;
			case EOF:
				return original;
			}
		}
		return original;
	}

	public int calculateSize() {
		int size = new byte[] { 'P', 'A', 'T', 'C', 'H' }.length; //header
		Iterator<Record> it = records.iterator();
		while (it.hasNext()) {
			Record r = it.next();
			size += r.calcRequiredSize();
		}
		size += new byte[] { 'E', 'O', 'F' }.length; //EOF record
		if (truncateOffset > 0)
			size += 3; // truncation field
		return size;
	}

	public int[] getAffectedLocations() {
		// Computed once and cached: every offset each record writes, in record order, repeated
		// where records overlap.
		if (affectedLocations == null) {
			ArrayList<Integer> locations = new ArrayList<>();
			Iterator<Record> it = records.iterator();
			while (it.hasNext()) {
				Record r = it.next();
				switch (r.type) {
				case Normal:
					for (int i = 0; i < r.data.length; i++)
						locations.add(r.offset + i);
					break;
				case RLE:
					for (int i = 0; i < r.size; i++)
						locations.add(r.offset + i);
					break;
				}
			}
			affectedLocations = new int[locations.size()];
			for (int i = 0; i < affectedLocations.length; i++)
				affectedLocations[i] = locations.get(i);
		}
		return affectedLocations;
	}

	public void writeToFile(File toFile) throws IOException {
		OutputStream out = new FileOutputStream(toFile);
		out.write(new byte[] { 'P', 'A', 'T', 'C', 'H' });
		Iterator<Record> it = records.iterator();
		while (it.hasNext()) {
			Record r = it.next();
			r.writeToStream(out);
		}
		// The EOF record has no offset, so only its three marker bytes go out before the optional
		// truncation offset.
		Record.EOF.writeToStream(out);
		if (truncateOffset > 0)
			out.write(new byte[] { (byte) (truncateOffset >> 16), (byte) ((truncateOffset >> 8) & 0xFF), (byte) (truncateOffset & 0xFF) });
		out.close();
	}

	@Override
	public String toString() {
		String res = "";
		Iterator<Record> it = records.iterator();
		while (it.hasNext()) {
			Record r = it.next();
			res += r.toString() + "\n";
		}
		return res;
	}

	/**
	 * length is set only by parsing and counts the input bytes consumed; size counts the bytes
	 * written to the target.
	 */
	private static final class Record {
		final Type type;
		int length;
		int offset;
		int size;
		int[] data;

		private enum Type {
			Normal, RLE, EOF;
		}

		public static final Record EOF = new Record(Type.EOF);

		public Record(Type type) {
			this.type = type;
		}

		public Record(Type type, int offset, int size, int[] data) {
			if (size >= 65536)
				throw new IllegalArgumentException("The specified size of $" + Integer.toHexString(size) + " bytes is too large for a patch record.");
			this.type = type;
			this.offset = offset;
			this.size = size;
			this.data = data;
		}

		/**
		 * Past the end, or at the EOF marker, this yields an EOF record; otherwise a 3-byte offset
		 * and a 2-byte size follow, and a zero size marks RLE with a 2-byte count and one value
		 * byte.
		 */
		public Record(int[] file, int index) {
			if (index >= file.length) {
				type = Type.EOF;
				return;
			}
			int start = index;
			if (file[index] == 'E' && file[index + 1] == 'O' && file[index + 2] == 'F') {
				type = Type.EOF;
				length = 3;
			} else {
				offset = file[index++] << 16 | file[index++] << 8 | file[index++];
				size = file[index++] << 8 | file[index++];
				if (size == 0) {
					size = file[index++] << 8 | file[index++];
					data = new int[] { file[index++] };
					type = Type.RLE;
				} else {
					data = new int[size];
					// Input that ends early leaves the rest of data as zeros, and length counts
					// only the bytes read.
					for (int i = 0; i < data.length; i++) {
						if (index >= file.length)
							break;
						data[i] = file[index++];
					}
					type = Type.Normal;
				}
				length = index - start;
			}
		}

		public void writeToStream(OutputStream out) throws IOException {
			if (type != Type.EOF)
				out.write(new byte[] { (byte) (offset >> 16), (byte) ((offset >> 8) & 0xFF), (byte) (offset & 0xFF) });
			switch (type) {
			case Normal:
				out.write(new byte[] { (byte) ((size >> 8) & 0xFF), (byte) (size & 0xFF) });
				byte[] b = new byte[data.length];
				for (int i = 0; i < data.length; i++)
					b[i] = (byte) data[i];
				out.write(b);
				break;
			case RLE:
				out.write(new byte[] { 0, 0 });
				out.write(new byte[] { (byte) ((size >> 8) & 0xFF), (byte) (size & 0xFF) });
				out.write((byte) data[0]);
				break;
			case EOF:
				out.write(new byte[] { 'E', 'O', 'F' });
				break;
			}
		}

		public int calcRequiredSize() {
			switch (type) {
			case Normal:
				return 5 + data.length;
			case RLE:
				// 3 offset bytes, 2 zero bytes, 2 count bytes and 1 value byte.
				return 8;
			case EOF:
				return new byte[] { 'E', 'O', 'F' }.length;
			default:
				throw new IllegalStateException();
			}
		}

		@Override
		public String toString() {
			// The offset is shown in hex, then the encoded size in parentheses, then the repeat
			// count for RLE, then each data byte.
			String res = String.format("$%04X", offset) + " (" + calcRequiredSize() + ")" + (type == Type.RLE ? (" " + size) : "");
			for (int value : data)
				res += PREFIXED_HEX_STRINGS[value];
			return res;
		}
	}
}
