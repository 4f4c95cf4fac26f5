package standin;

import static standin.Levels.asm;
import static standin.Levels.hex;
import static standin.Levels.word;

/**
 * STAND-IN, not the game: the palettes and tiles of the stand-in ROM beside the levels' (those the
 * Tile Editor lists at the places KiddEd.TILES names), and the loaders run on them.
 */
final class Graphics {
	static final int PALETTES = 0x8220, ALEX_TILES = 0x10341, JANKEN_TILES = 0x1D540, CLEAR_TILES = 0xE000;

	private Graphics() {
	}

	static void write(int[] rom) {
		// title screen, shop, map and Hirotta stone; then the cycles of the title screen, water and invincibility
		for (int i = 0; i < 4; i++) {
			word(rom, 0x6700 + 2 * i, 0x8000 | PALETTES + 32 * i & 0x3FFF);
			Levels.writePalette(rom, PALETTES + 32 * i, 6 + i);
		}
		for (int i = 0; i < 3; i++) {
			asm(rom, 0x6708 + 3 * i, "21 =$" + hex(0x8000 | PALETTES + 0x80 + 4 * i & 0x3FFF));
			for (int c = 0; c < 4; c++)
				rom[PALETTES + 0x80 + 4 * i + c] = (i * 16 + c * 5) % 64;
		}
		// Alex: 32 tiles of three planes
		for (int n = 0; n < 32 * 24; n++)
			rom[ALEX_TILES + n] = Levels.tileRow(n / 24, n % 24 / 3, 5, n % 3);
		Levels.writeCompressedTiles(rom, 0x1C800, 8, 6);
		raw(rom, 0x1C910, 8, 7);
		oneBit(rom, 0x1CA10, 10);
		raw(rom, 0x1CA60, 8, 8);
		raw(rom, 0x1CB60, 4, 9);
		oneBit(rom, 0x1CBE0, 4);
		Levels.writeCompressedTiles(rom, 0x1CC00, 8, 10);
		Levels.writeCompressedTiles(rom, 0x1CD10, 16, 11);
		Levels.writeCompressedTiles(rom, 0x1CF20, 8, 12);
		Levels.writeCompressedTiles(rom, 0x1D030, 16, 13);
		// the font: 64 characters from the space on, each its code's bits as a pattern
		for (int n = 0; n < 64 * 32; n++) {
			int row = n % 32 / 4, code = n / 32;
			rom[0x1E100 + n] = n % 4 == 0 && row > 0 && row < 7 ? 0x81 | (code >> (row - 1) & 1) * 0x3C : 0;
		}
		Levels.writeCompressedTiles(rom, 0x1D330, 16, 14);
		raw(rom, JANKEN_TILES, 24, 15);
		java.util.Arrays.fill(rom, 0x1D840, 0x1D844, 0);
		Levels.writeCompressedTiles(rom, CLEAR_TILES, 4, 16);
		// RST 30H: B bytes of one plane from HL to VRAM DE, each in the planes that colour A has
		asm(rom, 0x0030, "C3 =$1140");
		asm(rom, 0x1140, "4F 7B D3 BF 7A D3 BF @byte 7E 51 1E 04 @plane CB 3A 30 >zero D3 BE 18 >next"
				+ " @zero F5 AF D3 BE F1 @next 1D 20 >plane 23 10 >byte C9");
		// the shop's tiles (bank 7) and the tiles a level may clear its tileset with (bank 3)
		asm(rom, 0x1160, "3E 07 32 =$FFFF 21 =$" + hex(0x8000 | 0x1CD10 & 0x3FFF) + " 11 =$4000 C3 =$0293");
		asm(rom, 0x105C, "21 =$" + hex(0x8000 | CLEAR_TILES & 0x3FFF) + " 11 =$5000 C3 =$0293");
		// the Janken match: six groups of four tiles from bank 7, each to its place
		StringBuilder janken = new StringBuilder("3E 07 32 =$FFFF");
		for (int i = 0; i < 6; i++)
			janken.append(" 21 =$" + hex(0x8000 | JANKEN_TILES + i * 128 & 0x3FFF) + " 11 =$" + hex(0x4000 + i * 0x80) + " 01 =$0080 CD =$0145");
		asm(rom, 0x745C, janken + " C9");
		rom[0x437D] = 0xC9;
		writeAlex(rom);
		// the box contents: entity types 0x10 to 0x17 in turn, and level n's boxes using content 4n
		for (int i = 0; i < 0x48; i++)
			rom[0x6720 + i] = 0x10 + i % 8;
		for (int i = 0; i < 17; i++)
			rom[0x6770 + i] = 4 * i;
	}

	static final int ALEX_SPRITES = 0x8300, ALEX_FRAMES = 0x10000, HITBOXES = 0x91D0;

	/**
	 * Alex's 28 frames: each a sprite record (0x80 | frame, count, hitbox, Ys, then X and the
	 * frame's character), a table in bank 4 of the characters of each frame, and the routine that
	 * draws frame A's characters into VRAM from 0x2000. Then sixteen hitboxes.
	 */
	static void writeAlex(int[] rom) {
		int record = ALEX_SPRITES, entries = ALEX_FRAMES + 0x40;
		for (int frame = 0; frame < 28; frame++) {
			int[] r = { 0x80 | frame, 4, 4 * (frame % 4), 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, 0, 0, 1, 0xF8, 2, 0, 3 };
			System.arraycopy(r, 0, rom, record, r.length);
			record += r.length;
			word(rom, ALEX_FRAMES + 2 * frame, 0x8000 | entries & 0x3FFF);
			rom[entries++] = 4;
			for (int k = 0; k < 4; k++, entries += 2)
				word(rom, entries, 0x8000 | ALEX_TILES + (4 * frame + k) % 32 * 24 & 0x3FFF);
		}
		asm(rom, 0x41C0, "F5 3E 04 32 =$FFFF F1 87 6F 26 80 7E 23 66 6F 46 23 11 =$6000 7B D3 BF 7A D3 BF"
				+ " @char 5E 23 56 23 E5 EB 0E 08 @row 7E D3 BE 23 7E D3 BE 23 7E D3 BE 23 AF D3 BE 0D 20 >row E1 10 >char C9");
		for (int i = 0; i < 16; i++)
			System.arraycopy(new int[] { 0xFC - i % 4, 8 + i, 0xF8, 12 + i % 8 }, 0, rom, HITBOXES + 4 * i, 4);
	}

	/** Four planes a row, as the sprite loader copies them. */
	static void raw(int[] rom, int address, int count, int set) {
		for (int n = 0; n < count * 32; n++)
			rom[address + n] = Levels.tileRow(n / 32, n % 32 / 4, set, n % 4);
	}

	/** One plane a row: a letter-like frame. */
	static void oneBit(int[] rom, int address, int count) {
		for (int n = 0; n < count * 8; n++)
			rom[address + n] = n % 8 == 7 ? 0 : n % 8 == 0 || n % 8 == 6 ? 0x7C : 0x44 | (n / 8 & 1) << 4;
	}
}
