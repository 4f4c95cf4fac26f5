/*
 * Checks PSGTools in two ways. First, a small VGM log read through VGMInterpreter must become a
 * PSG stream frame by frame. Second, compressPSG must turn repeated runs into back references that
 * expand back to the input. A second compression pass must leave the result unchanged.
 */
package psg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vgm.VGMInterpreter;

public class PSGToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A version 1.50 log: a YM2413 write to skip, two PSG writes, a frame, two frames, an end. */
	private File writeVGM(String name, boolean gzip) throws Exception {
		// The log is a 0x40-byte header followed by the 14 command bytes.
		byte[] log = new byte[0x40 + 14];
		System.arraycopy("Vgm ".getBytes("US-ASCII"), 0, log, 0, 4);
		// The version 0x150 is stored little-endian at 0x08.
		log[0x08] = 0x50;
		log[0x09] = 0x01;
		// The data offset is relative to 0x34, so 0x34 + 0x0C puts the commands at 0x40.
		log[0x34] = 0x0C;
		// 0x66 ends the data, so the 0x50 0x11 after it must not show up in the output.
		byte[] commands = { 0x51, 0x10, 0x20, 0x50, (byte) 0x8A, 0x50, 0x05, 0x62, 0x61, (byte) 0xDE, 0x05, 0x66, 0x50, 0x11 };
		System.arraycopy(commands, 0, log, 0x40, commands.length);
		File file = folder.newFile(name);
		try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
			out.write(log);
		}
		return file;
	}

	@Test
	public void aVGMLogBecomesAPSGStreamFrameByFrame() throws Exception {
		// The same log is tested plain and gzipped, and both must give the same stream.
		for (File file : new File[] { writeVGM("a.vgm", false), writeVGM("a.vgz", true) }) {
			VGMInterpreter interpreter = new VGMInterpreter(file);
			assertArrayEquals(new int[] { 0x8A, 0x45, 0x3A, 0 }, PSGTools.getPSGdata(interpreter, 735));
			interpreter.close();
		}
	}

	@Test
	public void repeatsBecomeReferencesAndACompressedStreamStaysAsItIs() {
		int[] data = { 0x80, 0x41, 0x90, 0x38, 0x81, 0x42, 0x80, 0x41, 0x90, 0x38, 0x81, 0x42, 0x9F, 0 };
		int[] compressed = PSGTools.compressPSG(data);
		// The six bytes at offset 6 repeat offset 0, so they become 0x08 + 6 - 4 = 0x0A with
		// offset 0 as two bytes. That takes 14 bytes down to 11.
		assertArrayEquals(new int[] { 0x80, 0x41, 0x90, 0x38, 0x81, 0x42, 0x08 + 6 - 4, 0, 0, 0x9F, 0 }, compressed);
		assertArrayEquals(compressed, PSGTools.compressPSG(compressed));
		// read back as the engine does: a reference repeats 4 + (byte - 8) bytes from its offset
		java.util.List<Integer> read = new java.util.ArrayList<>();
		for (int i = 0; i < compressed.length; i++)
			if (compressed[i] >= 0x08 && compressed[i] <= 0x37) {
				for (int k = 0; k < compressed[i] - 0x08 + 4; k++)
					read.add(compressed[(compressed[i + 1] | compressed[i + 2] << 8) + k]);
				// This skips the two offset bytes that follow the reference byte.
				i += 2;
			} else
				read.add(compressed[i]);
		assertArrayEquals(data, read.stream().mapToInt(Integer::intValue).toArray());
		assertTrue(compressed.length < data.length);
	}
}
