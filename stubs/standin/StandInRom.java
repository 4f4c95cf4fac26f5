/*
 * Builds the image in a fixed order: the LAYOUT table is checked pairwise for overlap, a
 * 0xFF-filled array is filled by the physics and settings writers and then by the Levels,
 * Graphics, Screens, Sounds and Texts writers, and the header and checksum are written once
 * everything else is in. checkListed then rejects any byte that is not 0xFF and lies outside every
 * LAYOUT area; a byte written as 0xFF passes unnoticed. buildWithPSGlib reuses build and
 * overwrites the sound area, so it has to recompute the header and repeat that check.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import data.GameSettings;
import data.Level;
import data.Physics;
import data.Physics.CharacterPhysics;

/**
 * STAND-IN, not the game: writes a 128 KiB Master System ROM that holds, at the addresses the
 * editor's code names, plain data in the formats its classes read and small Z80 routines doing
 * what the code says the game's routines do. Everything else is 0xFF, which the editor takes as
 * free space. Run after a build: java -cp target/classes:target/test-classes standin.StandInRom standin.sms
 */
public final class StandInRom {
	public static final int SIZE = 0x20000;

	/** What lies where: {start, end (exclusive), what}. Nothing may overlap. */
	static final Object[][] LAYOUT = {
		{ 0x0010, 0x0013, "RST 10H: JP to the main tileset loader" },
		{ 0x0020, 0x0023, "RST 20H: JP to the jump table routine" },
		{ 0x0030, 0x0033, "RST 30H: JP to the 1 bpp tiles loader" },
		{ 0x0145, 0x0155, "sprite tiles loader: BC bytes from HL to VRAM DE" },
		{ 0x0193, 0x01AD, "name table loader: B rows of C bytes from HL to VRAM DE" },
		{ 0x0200, 0x020B, "VDP address from DE, DE += 4 (for 0x0293)" },
		{ 0x0293, 0x02BF, "compressed tiles loader: four planes of blocks from HL to VRAM DE" },
		{ 0x084C, 0x084D, "number of title screens" },
		{ 0x0850, 0x0855, "title screen code (KiddEd.ADDRESS_TITLE_SCREEN)" },
		{ 0x0866, 0x086D, "title screen A: jumps to its code" },
		{ 0x0DB3, 0x0DC4, "music of levels 1-17 (data.Level.ADDRESS_MUSIC)" },
		{ 0x0DC8, 0x0DC9, "music of the bonus level of level 3 (0xDC5 + 3)" },
		{ 0x0DD6, 0x0DD7, "music of the bonus level of level 17 (0xDC5 + 17)" },
		{ 0x0E41, 0x0E69, "compressed name table to RAM DE" },
		{ 0x0E6C, 0x0E74, "level tileset loader (3692): LD A,(C023) / LD HL,0E7B / RST 20H, and its closing RET" },
		{ 0x0E7D, 0x0E9F, "level tileset code table (KiddEd.ADDRESS_LEVEL_TILESET_CODE)" },
		{ 0x0EA0, 0x0FE4, "level tileset code: additional tiles, then LD A,(C023) / LD DE / RST 10H / JP" },
		{ 0x105C, 0x1065, "clear tiles loader" },
		{ 0x106E, 0x1071, "main tileset loader: JP 0x0293" },
		{ 0x1089, 0x108A, "water colours code: RET" },
		{ 0x10B0, 0x10B1, "no colours code: RET" },
		{ 0x1100, 0x1103, "LD A,0x85 of the meta tilesets, Alex's shop entrance depth" },
		{ 0x1110, 0x111E, "main tileset loader behind RST 10H" },
		{ 0x1130, 0x113B, "jump table routine behind RST 20H" },
		{ 0x1140, 0x115F, "1 bpp tiles loader behind RST 30H" },
		{ 0x1160, 0x116E, "shop tiles loader (KiddEd.ADDRESS_LOAD_SHOP_TILES)" },
		{ 0x156D, 0x158F, "level tiles table (all 0: no animated tiles)" },
		{ 0x158F, 0x159C, "level tiles loader (0x158F)" },
		{ 0x17BE, 0x17BF, "bonus levels' scrollability" },
		{ 0x17E2, 0x17E3, "bonus levels' first screen number" },
		{ 0x1BEE, 0x1C13, "shop items: calls their routine (RET here) with HL at the level's shop data" },
		{ 0x1C20, 0x1C3F, "shop window background: the shop's tiles, and its name table through RAM" },
		{ 0x1D04, 0x1D54, "shop window: reports its description through 0xD7D1, then draws the items" },
		{ 0x1F6E, 0x1F90, "item prices, BCD, at 0x1F6B + 3 * item" },
		{ 0x1735, 0x1766, "ending (5941): the text for the money, the cursor" },
		{ 0x16A6, 0x16F9, "ending, a line a call (5798), paging in its bank" },
		{ 0x181B, 0x1820, "bonus level of level 3: start position" },
		{ 0x183E, 0x1843, "bonus level of level 17: start position" },
		{ 0x2694, 0x2697, "entity routine (9876): JP to its body" },
		{ 0x26D7, 0x2717, "sprite drawing routine: descriptor at (IX+7), hpos (IX+12), vpos (IX+14)" },
		{ 0x2720, 0x276C, "entity routine: sets up, then draws each entity" },
		{ 0x3000, 0x3065, "sprite tileset routines: [LD A / LD (FFFF),A] LD HL / LD DE / LD BC / JP 0x0145 (read below 0x4000)" },
		{ 0x3080, 0x31C3, "level sprite code: CALLs to sprite tileset routines, RET, room for 6" },
		{ 0x3CD5, 0x3CD6, "first tile of shop entrances" },
		{ 0x41C0, 0x41F8, "draws Alex's frame A into VRAM from 0x2000 (SpriteContainer runs it through AlexFrame)" },
		{ 0x437D, 0x437E, "Janken match follow-up loader (17277): RET" },
		{ 0x5000, 0x51B0, "physics: LD HL,nn / LD A,n per value (data.Physics.BASES)" },
		{ 0x5200, 0x5216, "game settings: the start-up code's loads (data.GameSettings)" },
		{ 0x6000, 0x6022, "level descriptor table (data.Level.ADDRESS_LEVELS)" },
		{ 0x6030, 0x62A4, "level descriptors, 36 bytes each" },
		{ 0x6300, 0x630B, "bonus level of level 3" },
		{ 0x6310, 0x631B, "bonus level of level 17" },
		{ 0x6380, 0x6390, "sprite tileset routines table" },
		{ 0x63A0, 0x63C2, "level sprite code table" },
		{ 0x6600, 0x6680, "sprite descriptor of each entity type" },
		{ 0x6680, 0x6700, "sprite descriptors" },
		{ 0x6700, 0x6711, "palette pointers of title screen, shop, map, Hirotta stone; LD HL of the palette cycles" },
		{ 0x6720, 0x6768, "box contents: an entity type each (KiddEd.ADDRESS_BOX_CONTENTS)" },
		{ 0x6770, 0x6781, "the box content of each level's boxes (KiddEd.ADDRESS_BOX_INDICES)" },
		{ 0x6DC9, 0x6DCC, "game over (28105): JP to its code" },
		{ 0x6E60, 0x6E7C, "game over: GAME OVER from 0x6E8B" },
		{ 0x6E8B, 0x6E98, "the GAME OVER message" },
		{ 0x745C, 0x74AA, "Janken match tiles loader (29788)" },
		{ 0x76A3, 0x76AB, "Alex's name for the Janken match" },
		{ 0x7A00, 0x7B00, "the code of the two title screens: name tables and entities" },
		{ 0x7C00, 0x7CE8, "name table structures (KiddEd.ADDRESS_NAME_TABLES)" },
		{ 0x7DD4, 0x7DD5, "message frame (32212): RET" },
		{ 0x7EF1, 0x7F29, "message setup (KiddEd.ADDRESS_MESSAGES): bank at 0x7EF2, the table's pointer at 0x7EFA" },
		{ 0x7F29, 0x7F80, "draws one record of a message (32553)" },
		{ 0x7FF0, 0x8000, "Master System header" },
		{ 0x8000, 0x8220, "level palettes (bank 2)" },
		{ 0x8220, 0x82AC, "other palettes and the palette cycles (bank 2)" },
		{ 0x8300, 0x84A4, "Alex's sprites, a frame each (bank 2)" },
		{ 0x91D0, 0x9210, "hitboxes: x, width, y, height (bank 2)" },
		{ 0x984F, 0x9859, "sound update (KiddEd.ADDRESS_UPDATE_SOUND): requests, then channels; PSGlib: JP, tempo and frame (bank 2)" },
		{ 0x9860, 0x9873, "sound requests: CP the highest number, SUB 0x81, the table at 0x993D (bank 2)" },
		{ 0x98A0, 0x9908, "sound channels: one frame of each playing block, and where music loops to (bank 2)" },
		{ 0x9910, 0x9934, "the four sounds' requests: LD DE block, LD HL data (bank 2)" },
		{ 0x993D, 0x99AB, "sound request table (bank 2)" },
		{ 0x99B0, 0x99CB, "starts a sound in its channel block (bank 2)" },
		{ 0x9CEE, 0x9CF0, "the pointer to the music loop (bank 2)" },
		{ 0xA200, 0xA500, "the messages: their pointers, records and the two ending texts (bank 2)" },
		{ 0xA000, 0xA200, "sound streams: the game's four, or one a sound with the PSGlib engine (bank 2)" },
		{ 0x9880, 0x9888, "PSGlib engine only: sound stopped: CALL NZ the stop dispatch (bank 2)" },
		{ 0x99D3, 0x99F4, "PSGlib engine only: RET, its four entry points and their code, the tempo routine (bank 2)" },
		{ 0x9A00, 0x9BAA, "PSGlib engine only: request table and routines, the play dispatch (bank 2)" },
		{ 0x9BB0, 0x9C2E, "PSGlib engine only: the stop dispatch and table (bank 2)" },
		{ 0x9C40, 0x9CAE, "PSGlib engine only: the play table (bank 2)" },
		{ 0x9D00, 0x9FCB, "PSGlib engine only: the play routines (bank 2)" },
		{ 0xC480, 0xC4A2, "main tileset table (bank 3, 0x8480)" },
		{ 0xC500, 0xE000, "level tiles (bank 3)" },
		{ 0xE000, 0xE088, "clear tiles (bank 3)" },
		{ 0x10000, 0x1013C, "Alex's frames: the characters of each (bank 4)" },
		{ 0x10341, 0x10641, "Alex's tiles, 3 bpp (bank 4)" },
		{ 0x14000, 0x15400, "meta tilesets: two pointer tables, then their meta tiles (bank 5)" },
		{ 0x15400, 0x16580, "name tables: title screen, shop (compressed), shop exit, map, Hirotta stone (bank 5)" },
		{ 0x18000, 0x1B000, "layouts and entity screens (bank 6)" },
		{ 0x1B000, 0x1B158, "shops: their items, windows and the items' name table entries (bank 6)" },
		{ 0x1B800, 0x1B900, "item tiles (bank 6, KiddEd.SOURCE_ITEM_TILES)" },
		{ 0x1C000, 0x1C800, "sprite tiles (bank 7)" },
		{ 0x1C800, 0x1D844, "boxes, liquids, digits, cloud, Alex eating, score, Hirotta, shop, shop exit, map, title, Janken (bank 7)" },
		{ 0x1E100, 0x1E900, "the font, from the space on (bank 7)" },
	};

	private StandInRom() {
	}

	public static int[] build() {
		checkLayout();
		int[] rom = new int[SIZE];
		java.util.Arrays.fill(rom, 0xFF);
		writePhysics(rom);
		writeGameSettings(rom);
		Levels.write(rom);
		Graphics.write(rom);
		Screens.write(rom);
		Sounds.write(rom);
		Texts.write(rom);
		writeHeader(rom);
		checkListed(rom);
		return rom;
	}

	/** Everything written lies in an area of LAYOUT. */
	private static void checkListed(int[] rom) {
		for (int address = 0; address < rom.length; address++) {
			if (rom[address] == 0xFF)
				continue;
			boolean listed = false;
			for (Object[] area : LAYOUT)
				listed |= (Integer) area[0] <= address && address < (Integer) area[1];
			if (!listed)
				throw new IllegalStateException(Integer.toHexString(address) + " is written but lies outside LAYOUT.");
		}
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

	/** The ROM as it is once the PSGlib engine is in: its sound code instead of the game's. */
	public static int[] buildWithPSGlib() {
		int[] rom = build();
		Sounds.writePSGlib(rom);
		writeHeader(rom);
		checkListed(rom);
		return rom;
	}

	/** Writes standin.sms, or with a second argument psglib the same with the PSGlib engine in. */
	public static void main(String[] args) throws IOException {
		boolean psglib = args.length > 1 && args[1].equals("psglib");
		write(psglib ? buildWithPSGlib() : build(), new File(args.length > 0 ? args[0] : "standin.sms"));
	}
}
