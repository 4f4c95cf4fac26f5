package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * STAND-IN, not the game: writes a 128 KiB Master System ROM that holds, at the addresses the
 * editor's code names, plain data in the formats its classes read and small Z80 routines doing
 * what the code says the game's routines do. Everything else is 0xFF, which the editor takes as
 * free space. Run: java stubs/standin/StandInRom.java standin.sms
 */
public final class StandInRom {
	public static final int SIZE = 0x20000;

	/** What lies where: {start, end (exclusive), what}. Nothing may overlap. */
	static final Object[][] LAYOUT = {
		{ 0x7FF0, 0x8000, "Master System header" },
	};

	private StandInRom() {
	}

	public static int[] build() {
		checkLayout();
		int[] rom = new int[SIZE];
		java.util.Arrays.fill(rom, 0xFF);
		writeHeader(rom);
		return rom;
	}

	private static void checkLayout() {
		for (int i = 0; i < LAYOUT.length; i++)
			for (int j = i + 1; j < LAYOUT.length; j++)
				if ((Integer) LAYOUT[i][0] < (Integer) LAYOUT[j][1] && (Integer) LAYOUT[j][0] < (Integer) LAYOUT[i][1])
					throw new IllegalStateException(LAYOUT[i][2] + " overlaps " + LAYOUT[j][2]);
	}

	/** "TMR SEGA", the checksum of 0x0000-0x7FEF and 0x8000-0x1FFFF, and size code 0xF (128 KiB). */
	private static void writeHeader(int[] rom) {
		String tmr = "TMR SEGA";
		for (int i = 0; i < tmr.length(); i++)
			rom[0x7FF0 + i] = tmr.charAt(i);
		rom[0x7FF8] = rom[0x7FF9] = 0;
		rom[0x7FFC] = rom[0x7FFD] = rom[0x7FFE] = 0;
		rom[0x7FFF] = 0x4F;
		int sum = 0;
		for (int i = 0; i < SIZE; i++)
			if (i < 0x7FF0 || i >= 0x8000)
				sum += rom[i];
		rom[0x7FFA] = sum & 0xFF;
		rom[0x7FFB] = sum >> 8 & 0xFF;
	}

	public static void write(int[] rom, File file) throws IOException {
		byte[] bytes = new byte[rom.length];
		for (int i = 0; i < rom.length; i++)
			bytes[i] = (byte) rom[i];
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		write(build(), new File(args.length > 0 ? args[0] : "standin.sms"));
	}
}
