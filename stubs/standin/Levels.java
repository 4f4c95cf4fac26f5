package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import data.Level;

/**
 * STAND-IN, not the game: the levels of the stand-in ROM (their descriptors, layouts, entities,
 * tiles, meta tiles, palettes and sprites) and the small Z80 routines that the editor runs on
 * them, at the places StandInRom.LAYOUT lists.
 */
public final class Levels {
	/** scrollability, last column, last row, start column (1-based), start row; level 4 lacks screen (2, 1). */
	static final int[][] DESIGNS = {
		{ 0x08, 5, 0, 1, 0 }, { 0x01, 0, 3, 1, 0 }, { 0x08, 2, 0, 1, 0 }, { 0x80, 2, 1, 1, 0 }, { 0x04, 3, 0, 4, 0 },
	};
	static final int DESCRIPTORS = 0x6030, DESCRIPTOR_SIZE = 36, PALETTES = 0x8000, MAIN_TILESETS = 0xC480;
	static final int TILES = 0xC500, META_TILESETS = 0x14000, LEVEL_DATA = 0x18000, BANK_LEVEL_DATA = 6;
	static final int SPRITE_ROUTINES = 0x3000, LEVEL_SPRITE_CODE = 0x3080, TYPE_DESCRIPTORS = 0x6600, DESCRIPTORS_SPRITES = 0x6680;
	static final int SHOP_ENTRANCE = 16;

	private Levels() {
	}

	static void write(int[] rom) {
		writeRoutines(rom);
		writeTiles(rom);
		writeMetaTiles(rom);
		writeSprites(rom);
		int data = LEVEL_DATA;
		for (int level = 0; level < 17; level++) {
			int[] design = level < DESIGNS.length ? DESIGNS[level] : level == 16 ? new int[] { 0x08, 1, 0, 1, 0 } : new int[] { 0x08, 2, 0, 1, 0 };
			int descriptor = DESCRIPTORS + level * DESCRIPTOR_SIZE;
			word(rom, Level.ADDRESS_LEVELS + 2 * level, descriptor);
			int columns = design[1] + 1, rows = design[2] + 1;
			List<int[]> screens = new ArrayList<>();
			for (int i = 0; i < columns * rows; i++)
				screens.add(level == 3 && i == 5 ? null : screen(level, i));
			int layout = data;
			data = writeLayout(rom, screens, data);
			// level 2 has room to grow after its layout, the others none
			if (level == 1)
				data += 0x100;
			int[] bonus = level == 2 ? new int[] { 0x6300, 1, 1 } : level == 16 ? new int[] { 0x6310, 1, 1 } : null;
			int bonusLayout = data;
			if (bonus != null)
				data = writeLayout(rom, List.of(screen(level, 10), screen(level, 11)), data);
			int entities = data;
			data = writeEntities(rom, level, screens.size(), data);
			int[] d = { 0x21, 0, 0, 0x11, 0, 0, 0x01, design[1], design[3], 0, 0, 0x80 | BANK_LEVEL_DATA, 0x80 | BANK_LEVEL_DATA,
					design[0], design[4], design[2], 0, 0, 0, 0, 0x20, 0x90, 0, 0x70, 0, 0, 0x80, 0x60, 0xB0, 0x10, 0, 0, 0, 0, 0, 0 };
			System.arraycopy(d, 0, rom, descriptor, d.length);
			word(rom, descriptor + 1, 0x8000 | layout & 0x3FFF);
			word(rom, descriptor + 4, 0x8000 | layout & 0x3FFF);
			word(rom, descriptor + Level.OFFSET_ENTITIES, 0x8000 | entities & 0x3FFF);
			word(rom, descriptor + Level.OFFSET_META_TILESET, level % 2 == 0 ? 0x8000 : 0x8200);
			word(rom, descriptor + Level.OFFSET_PALETTE, 0x8000 | PALETTES + level * 32 & 0x3FFF);
			word(rom, descriptor + Level.OFFSET_SHOP_POS, 0x0290);
			word(rom, descriptor + Level.OFFSET_COLORS_CODE, level == 2 ? 0x1089 : 0x10B0);
			word(rom, descriptor + Level.OFFSET_LEVEL_TILES_CODE, 0x15D2);
			rom[Level.ADDRESS_MUSIC + level] = new int[] { 0x82, 0x83, 0x84, 0x85, 0x88 }[level % 5];
			if (bonus != null) {
				int entitiesBonus = data;
				data = writeEntities(rom, level + 20, 2, data);
				int[] b = { 0x21, 0, 0, 0x11, 0, 0, 0x01, bonus[1], bonus[2], 0, 0 };
				System.arraycopy(b, 0, rom, bonus[0], b.length);
				word(rom, bonus[0] + 1, 0x8000 | bonusLayout & 0x3FFF);
				word(rom, bonus[0] + 4, 0x8000 | bonusLayout & 0x3FFF);
				word(rom, bonus[0] + 9, 0x8000 | entitiesBonus & 0x3FFF);
				rom[0xDC5 + level + 1] = 0x88;
			}
			writePalette(rom, PALETTES + level * 32, level);
			writeLevelTilesetCode(rom, level);
			writeLevelSprites(rom, level);
		}
		rom[0x17BE] = 0x08;
		rom[0x17E2] = 0;
		System.arraycopy(new int[] { 0x18, 0, 0, 0, 0x90 }, 0, rom, 0x181B, 5);
		System.arraycopy(new int[] { 0x18, 0, 0, 0, 0x90 }, 0, rom, 0x183E, 5);
		rom[0x3CD5] = 0x20;
		if (data > 0x1B000)
			throw new IllegalStateException("Level data overflows its area.");
	}

	/** Sky, a platform, a pillar whose height counts the screen, and ground. */
	public static int[] screen(int level, int n) {
		int[] s = new int[192];
		for (int x = 0; x < 16; x++) {
			s[9 * 16 + x] = 3;
			s[10 * 16 + x] = 1;
			s[11 * 16 + x] = 2;
		}
		for (int x = 0; x < 5; x++)
			s[5 * 16 + (2 + n * 3) % 11 + x] = 4;
		for (int y = 8 - n % 6; y < 9; y++)
			s[y * 16 + 12] = 5 + level % 6;
		s[2 * 16 + 1] = 12 + n % 4;
		if (level == 0 && n == 1)
			for (int y = 7; y < 9; y++)
				s[y * 16 + 7] = s[y * 16 + 8] = SHOP_ENTRANCE;
		return s;
	}

	static int writeLayout(int[] rom, List<int[]> screens, int start) {
		int address = start + 2 * screens.size();
		for (int i = 0; i < screens.size(); i++) {
			word(rom, start + 2 * i, screens.get(i) == null ? 0 : 0x8000 | address & 0x3FFF);
			if (screens.get(i) == null)
				continue;
			address = compress(rom, screens.get(i), address);
		}
		return address;
	}

	/** Runs of three or more as count and value, the rest as literal blocks, then 0: a layout's screen, a plane of tiles or a stream of a name table. */
	static int compress(int[] rom, int[] screen, int address) {
		for (int i = 0; i < screen.length; ) {
			int run = 1;
			while (i + run < screen.length && run < 0x7F && screen[i + run] == screen[i])
				run++;
			if (run >= 3) {
				rom[address++] = run;
				rom[address++] = screen[i];
				i += run;
			} else {
				int header = address++, n = 0;
				while (i < screen.length && n < 0x7F && !(i + 2 < screen.length && screen[i] == screen[i + 1] && screen[i] == screen[i + 2])) {
					rom[address++] = screen[i++];
					n++;
				}
				rom[header] = 0x80 | n;
			}
		}
		rom[address++] = 0;
		return address;
	}

	/** Per screen: a hidden tile on the first, then two entities in slots 1 and 2. */
	static int writeEntities(int[] rom, int level, int count, int start) {
		int address = start + 2 * count;
		for (int n = 0; n < count; n++) {
			word(rom, start + 2 * n, 0x8000 | address & 0x3FFF);
			if (n == 0)
				for (int b : new int[] { 0x81, 0x43, 0x01, 4, 0 })
					rom[address++] = b;
			rom[address++] = 2;
			for (int b : new int[] { 1, 0x10 + level % 4, 0x70, 0x30 + 8 * n, 0, 2, 0x14 + level % 4, 0x40, 0xA0, n })
				rom[address++] = b;
		}
		return address;
	}

	/** Level tile code: the additional tiles, then the main tileset through RST 10H. */
	static void writeLevelTilesetCode(int[] rom, int level) {
		int code = 0x0EA0 + level * 19;
		word(rom, 0x0E7D + 2 * level, code);
		asm(rom, code, "21 =$" + hex(0x8000 | additionalTiles(level % 2) & 0x3FFF) + " 11 =$4800 CD =$0293 3A =$C023 11 =$4000 D7 C3 =$0E73");
		word(rom, MAIN_TILESETS + 2 * level, 0x8000 | mainTiles(level % 3) & 0x3FFF);
	}

	/** Where the level tilesets start, one right after another, as writeTiles writes them. */
	static final int[] TILESETS = { TILES, 0, 0, 0, 0, 0 };

	static int mainTiles(int set) {
		return TILESETS[set];
	}

	static int additionalTiles(int set) {
		return TILESETS[3 + set];
	}

	/** Three main tilesets of 48 tiles, the first (levels 1, 4, 7, ...) keeping its runs as run blocks, then two additional ones of 16. */
	static void writeTiles(int[] rom) {
		for (int set = 0; set < 5; set++)
			TILESETS[set + 1] = writeCompressedTiles(rom, TILESETS[set], set < 3 ? 48 : 16, set, set == 0);
	}

	static int writeCompressedTiles(int[] rom, int address, int count, int set) {
		return writeCompressedTiles(rom, address, count, set, false);
	}

	/** Every plane as copy blocks of at most 127 bytes, or with its runs as run blocks, each plane ended by 0. Returns the end. */
	static int writeCompressedTiles(int[] rom, int address, int count, int set, boolean runs) {
		for (int plane = 0; plane < 4; plane++) {
			int[] bytes = new int[count * 8];
			for (int n = 0; n < bytes.length; n++)
				bytes[n] = tileRow(n / 8, n % 8, set, plane);
			if (runs) {
				address = compress(rom, bytes, address);
				continue;
			}
			for (int n = 0; n < bytes.length; n++) {
				if (n % 127 == 0)
					rom[address++] = 0x80 | Math.min(127, bytes.length - n);
				rom[address++] = bytes[n];
			}
			rom[address++] = 0;
		}
		return address;
	}

	/** Tile 0 is blank; the others are framed blocks in two colours. */
	static int tileRow(int tile, int row, int set, int plane) {
		if (tile == 0)
			return 0;
		int frame = 1 + (tile + set) % 15, fill = 1 + (tile * 7 + set * 3) % 15, bits = 0;
		for (int x = 0; x < 8; x++) {
			int color = row == 0 || row == 7 || x == 0 || x == 7 || (x + row + tile) % 5 == 0 ? frame : fill;
			if ((color >> plane & 1) != 0)
				bits |= 0x80 >> x;
		}
		return bits;
	}

	/** Two tables of 256 meta tiles: each of four tiles, the second table turned around. */
	static void writeMetaTiles(int[] rom) {
		for (int table = 0; table < 2; table++)
			for (int m = 0; m < 256; m++) {
				int data = META_TILESETS + 0x400 + table * 0x800 + m * 8;
				word(rom, META_TILESETS + table * 0x200 + m * 2, 0x8000 | data & 0x3FFF);
				for (int k = 0; k < 4; k++) {
					int tile = m == 0 ? 0 : m < 12 || m > SHOP_ENTRANCE ? 1 + (m - 1) % 11 * 4 + (table == 0 ? k : 3 - k)
							: m < SHOP_ENTRANCE ? 64 + (m - 12) * 4 + k : 0x21 + k;
					rom[data + 2 * k] = tile;
					rom[data + 2 * k + 1] = m == SHOP_ENTRANCE ? 0x60 : m >= 128 ? 0x08 : 0;
				}
			}
	}

	static void writePalette(int[] rom, int address, int level) {
		int[] sky = { 0x34, 0x30, 0x38, 0x15, 0x2A, 0x00 };
		rom[address] = sky[level % sky.length];
		for (int i = 1; i < 16; i++)
			rom[address + i] = (i * 11 + level * 5) % 64;
		rom[address + 16] = 0;
		for (int i = 17; i < 32; i++)
			rom[address + i] = (i * 13) % 63 + 1;
	}

	/**
	 * Eight sprite tilesets of eight tiles (the last from the item tiles, whose bank its routine
	 * pages in), one descriptor of 2x2 sprites for each of the entity types 0x10 to 0x17, and each
	 * level's code loading two.
	 */
	static void writeSprites(int[] rom) {
		for (int i = 0; i < 8; i++) {
			int source = i < 7 ? 0x1C000 + i * 0x100 : 0x1B800;
			int routine = SPRITE_ROUTINES + i * 12;
			word(rom, 0x6380 + 2 * i, routine);
			asm(rom, routine, (i < 7 ? "" : "3E 06 32 =$FFFF ") + "21 =$" + hex(0x8000 | source & 0x3FFF) + " 11 =$" + hex(0x6000 + i * 0x100) + " 01 =$0100 C3 =$0145");
			for (int n = 0; n < 0x100; n++) {
				int tile = n / 32, row = n % 32 / 4, plane = n % 4, color = 1 + (i * 2 + tile) % 15;
				int bits = row == 0 || row == 7 ? 0x3C : 0x7E;
				rom[source + n] = (color >> plane & 1) != 0 ? bits : plane == 3 && row > 2 && row < 5 ? 0x24 : 0;
			}
			int descriptor = DESCRIPTORS_SPRITES + i * 14;
			word(rom, TYPE_DESCRIPTORS + 2 * (0x10 + i), descriptor);
			int c = i * 8;
			System.arraycopy(new int[] { 4, 0, 0, 0, 8, 8, 0, c, 8, c + 1, 0, c + 2, 8, c + 3 }, 0, rom, descriptor, 14);
		}
	}

	static void writeLevelSprites(int[] rom, int level) {
		int code = LEVEL_SPRITE_CODE + level * 19;
		word(rom, 0x63A0 + 2 * level, code);
		asm(rom, code, "CD =$" + hex(SPRITE_ROUTINES + level % 4 * 12) + " CD =$" + hex(SPRITE_ROUTINES + (4 + level % 4) * 12) + " C9");
	}

	/** The routines the editor runs, as the Java code and its comments say the game's do. */
	static void writeRoutines(int[] rom) {
		asm(rom, 0x0010, "C3 =$1110");
		asm(rom, 0x0020, "C3 =$1130");
		// sprite tiles: VDP address from DE, then BC bytes from HL
		asm(rom, 0x0145, "7B D3 BF 7A D3 BF @loop 7E D3 BE 23 0B 78 B1 20 >loop C9");
		asm(rom, 0x0200, "7B D3 BF 7A D3 BF 13 13 13 13 C9");
		// compressed tiles: four planes, each a list of blocks ended by 0; bit 7 set: that many
		// bytes follow, else one byte repeated; plane bytes go to every fourth VRAM byte
		asm(rom, 0x0293, "0E 04 @plane D5 @block 7E B7 28 >end 47 23 CB 78 CB B8 20 >copy"
				+ " @run CD =$0200 7E D3 BE 10 >run 23 18 >block"
				+ " @copy CD =$0200 7E D3 BE 23 10 >copy 18 >block"
				+ " @end 23 D1 13 0D 20 >plane C9");
		// level tiles: the code of level (C023) from the table at 0x0E7D
		asm(rom, 0x0E6C, "3A =$C023 21 =$0E7B E7 C9");
		asm(rom, 0x106E, "C3 =$0293");
		rom[0x1089] = rom[0x10B0] = 0xC9;
		asm(rom, 0x1100, "3E 85 00");
		// RST 10H: the main tileset of level A from the table at 0x8480 (bank 3) to DE
		asm(rom, 0x1110, "3D 87 C6 80 6F 26 84 7E 23 66 6F C3 =$106E");
		// RST 20H: jumps to word A of the table at HL
		asm(rom, 0x1130, "87 85 6F 30 >skip 24 @skip 7E 23 66 6F E9");
		// animated level tiles: none when the level's pointer is 0, else DE and compressed tiles
		java.util.Arrays.fill(rom, 0x156D, 0x158F, 0);
		asm(rom, 0x158F, "2A =$C223 7C B5 C8 5E 23 56 23 C3 =$0293");
		// entities: slots of 32 bytes from C300; a slot with (IX+9) = FF takes the sprite
		// descriptor of its type, the others draw it; the sprite table ends with D0
		asm(rom, 0x2694, "C3 =$2720");
		asm(rom, 0x2720, "21 =$C706 22 =$C009 DD 21 =$C300 06 1E"
				+ " @loop DD 7E 00 B7 28 >next DD 22 =$C0F9 C5 DD 7E 09 3C 20 >draw"
				+ " DD 7E 00 E6 3F 87 6F 26 00 11 =$6600 19 7E DD 77 07 23 7E DD 77 08 18 >done"
				+ " @draw DD 7E 08 DD B6 07 C4 =$26D7"
				+ " @done C1 @next 11 =$0020 DD 19 10 >loop 2A =$C009 36 D0 C9");
		// one sprite: count, hitbox, Y of each, then X and character of each, placed at
		// (IX+12), (IX+14); Y goes to the table at (C009), X and character to C780 + 2 * slot
		asm(rom, 0x26D7, "DD 6E 07 DD 66 08 7E B7 C8 47 23 23 E5 5F 16 00 19 EB E1"
				+ " @loop C5 7E DD 86 0E 3D ED 4B =$C009 02 E5 60 69 29 C5 01 =$3980 09 C1"
				+ " 1A DD 86 0C 77 23 13 1A 77 13 03 ED 43 =$C009 E1 23 C1 10 >loop C9");
	}

	/** Hex bytes, "@label", ">label" (JR offset) and "=label" or "=$nnnn" (little-endian word). */
	static int asm(int[] rom, int org, String code) {
		String[] tokens = code.trim().split("\\s+");
		Map<String, Integer> labels = new HashMap<>();
		int pc = org;
		for (String t : tokens)
			if (t.startsWith("@"))
				labels.put(t.substring(1), pc);
			else
				pc += t.startsWith("=") ? 2 : 1;
		pc = org;
		for (String t : tokens) {
			if (t.startsWith("@"))
				continue;
			if (t.startsWith(">")) {
				int offset = labels.get(t.substring(1)) - (pc + 1);
				if (offset < -128 || offset > 127)
					throw new IllegalStateException("JR out of range at " + hex(pc));
				rom[pc++] = offset & 0xFF;
			} else if (t.startsWith("=")) {
				int value = t.charAt(1) == '$' ? Integer.parseInt(t.substring(2), 16) : labels.get(t.substring(1));
				word(rom, pc, value);
				pc += 2;
			} else
				rom[pc++] = Integer.parseInt(t, 16);
		}
		boolean listed = false;
		for (Object[] area : StandInRom.LAYOUT)
			listed |= (Integer) area[0] <= org && pc <= (Integer) area[1];
		if (!listed)
			throw new IllegalStateException("Code at " + hex(org) + "-" + hex(pc) + " lies outside StandInRom.LAYOUT.");
		return pc;
	}

	static void word(int[] rom, int address, int value) {
		rom[address] = value & 0xFF;
		rom[address + 1] = value >> 8 & 0xFF;
	}

	static String hex(int value) {
		return String.format("%04X", value);
	}
}
