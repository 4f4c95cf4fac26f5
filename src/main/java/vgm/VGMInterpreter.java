package vgm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a VGM log (or a gzip'd .vgz) of sound chip writes: the SN76489 writes (command 0x50) and
 * the waits between them, skipping every command for other chips.
 */
public class VGMInterpreter {
	/** What next() gives at the end of the log (command 0x66, or the end of the file). */
	public static final int END = Integer.MIN_VALUE;
	/**
	 * These are frame waits at the 44100 Hz sample rate VGM uses: 44100 / 60 = 735 and 44100 / 50
	 * = 882.
	 */
	private static final int SAMPLES_NTSC = 735, SAMPLES_PAL = 882;
	private byte[] data;
	private int position;

	public VGMInterpreter(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// 0x1F is the first gzip magic byte. The file is reopened because this read used up a
			// byte.
			if (in.read() == 0x1F) {
				in.close();
				in = new GZIPInputStream(new FileInputStream(file));
			} else {
				in.close();
				in = new FileInputStream(file);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[0x4000];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			data = out.toByteArray();
		} finally {
			in.close();
		}
		// A header needs at least 0x40 bytes and starts with "Vgm ".
		if (data.length < 0x40 || data[0] != 'V' || data[1] != 'g' || data[2] != 'm' || data[3] != ' ')
			throw new IOException(file.getName() + " is not a VGM file.");
		// from version 1.50 on, the data starts at 0x34 plus the offset stored there
		int version = readInt(0x08), offset = readInt(0x34);
		position = version >= 0x150 && offset != 0 ? 0x34 + offset : 0x40;
	}

	private int readInt(int at) {
		// This reads a little-endian 32-bit value.
		return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
	}

	private int read() {
		// Past the end this gives -1, which next() turns into END.
		return position < data.length ? data[position++] & 0xFF : -1;
	}

	/** The next SN76489 write (0 to 255), a wait of -n samples, or END. */
	public int next() {
		while (true) {
			int command = read();
			if (command < 0 || command == 0x66)
				return END;
			if (command == 0x50)
				return read();
			if (command == 0x61) {
				// This is a 16-bit little-endian sample count; a wait of zero is skipped.
				int samples = read() | read() << 8;
				if (samples > 0)
					return -samples;
			} else if (command == 0x62)
				return -SAMPLES_NTSC;
			else if (command == 0x63)
				return -SAMPLES_PAL;
			else if (command >= 0x70 && command <= 0x7F)
				return -(command - 0x6F);
			else if (command >= 0x80 && command <= 0x8F) {
				// 0x81 to 0x8F wait 1 to 15 samples; 0x80 waits none and is skipped.
				if (command > 0x80)
					return -(command - 0x80);
			} else if (command == 0x67) {
				// a data block: 0x66, its type, its size, then the data
				read();
				read();
				// The size is 32-bit little-endian; both it and the data it counts are skipped.
				position += readInt(position) + 4;
			} else
				position += command >= 0x30 && command <= 0x3F || command == 0x4F || command == 0x94 ? 1
						: command >= 0x40 && command <= 0x5F || command >= 0xA0 && command <= 0xBF ? 2
						: command >= 0xC0 && command <= 0xDF ? 3
						: command >= 0xE0 || command == 0x90 || command == 0x91 || command == 0x95 ? 4
						: command == 0x92 ? 5 : command == 0x93 ? 10 : command == 0x68 ? 11 : 0;
		}
	}

	public void close() {
		// With no data left, every later next() gives END.
		data = new byte[0];
		position = 0;
	}
}
