package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import data.GameSettings;
import data.Physics;
import data.Physics.CharacterPhysics;

/**
 * STAND-IN, not the game: writes a 128 KiB Master System ROM that holds, at the addresses the
 * editor's code names, plain data in the formats its classes read and small Z80 routines doing
 * what the code says the game's routines do. Everything else is 0xFF, which the editor takes as
 * free space. Run after a build: java -cp target/classes stubs/standin/StandInRom.java standin.sms
 */
public final class StandInRom {
	public static final int SIZE = 0x20000;

	/** What lies where: {start, end (exclusive), what}. Nothing may overlap. */
	static final Object[][] LAYOUT = {
		{ 0x5000, 0x51B0, "physics: LD HL,nn / LD A,n per value (data.Physics.BASES)" },
		{ 0x5200, 0x5216, "game settings: the start-up code's loads (data.GameSettings)" },
		{ 0x7FF0, 0x8000, "Master System header" },
	};

	private StandInRom() {
	}

	public static int[] build() {
		checkLayout();
		int[] rom = new int[SIZE];
		java.util.Arrays.fill(rom, 0xFF);
		writePhysics(rom);
		writeGameSettings(rom);
		writeHeader(rom);
		return rom;
	}

	/** Each value after the instruction that loads it: left and up move negative. */
	private static void writePhysics(int[] rom) {
		for (Class<?> group : Physics.BASES.keySet())
			for (Object constant : group.getEnumConstants()) {
				CharacterPhysics physics = (CharacterPhysics) constant;
				int address = Physics.getAddress(physics);
				int value = 0x20 + 0x08 * ((Enum<?>) constant).ordinal();
				if (physics.getSize() == 1)
					value = 0x10 + ((Enum<?>) constant).ordinal();
				else if (constant.toString().contains("LEFT") || constant.toString().contains("UP"))
					value = -value & 0xFFFF;
				rom[address - 1] = Physics.getOpcode(physics);
				rom[address] = value & 0xFF;
				if (physics.getSize() == 2)
					rom[address + 1] = value >> 8;
			}
	}

	/** Score 0, level 1, 3 lives, money 400, 3 lives after a continue that costs 1000. */
	private static void writeGameSettings(int[] rom) {
		loadBCD(rom, GameSettings.ADDRESS_SCORE_LOW, GameSettings.ADDRESS_SCORE_HIGH, 0x000000);
		load(rom, GameSettings.ADDRESS_LEVEL, 1);
		load(rom, GameSettings.ADDRESS_LIVES, 0x03);
		loadBCD(rom, GameSettings.ADDRESS_MONEY_LOW, GameSettings.ADDRESS_MONEY_HIGH, 0x000040);
		load(rom, GameSettings.ADDRESS_CONTINUE_LIVES, 0x03);
		loadBCD(rom, GameSettings.ADDRESS_CONTINUE_COST_LOW, GameSettings.ADDRESS_CONTINUE_COST_HIGH, 0x000100);
	}

	/** LD A,n */
	private static void load(int[] rom, int address, int value) {
		rom[address - 1] = 0x3E;
		rom[address] = value;
	}

	/** LD HL,nn with the low BCD bytes, LD A,n with the high one. */
	private static void loadBCD(int[] rom, int low, int high, int value) {
		rom[low - 1] = 0x21;
		rom[low] = value & 0xFF;
		rom[low + 1] = value >> 8 & 0xFF;
		load(rom, high, value >> 16);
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
