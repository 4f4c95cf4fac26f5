package standin;

import static standin.Levels.asm;
import static standin.Levels.hex;
import static standin.Levels.word;

import data.Level;

/**
 * STAND-IN, not the game: the name tables of the title screen, shop, shop exit, map and Hirotta
 * stone, the title screen's code and entities, the three shops with their items and prices, and
 * the routines the editor runs for them.
 */
final class Screens {
	static final int TITLE_NAME_TABLES = 0x15400, SHOP_NAME_TABLE = 0x15A00, OTHER_NAME_TABLES = 0x16100;
	static final int SHOP_DATA = 0x1B000, SHOP_WINDOWS = 0x1B040, ITEMS = 0x1B080;

	private Screens() {
	}

	static void write(int[] rom) {
		writeNameTables(rom);
		writeTitleScreen(rom);
		writeShops(rom);
	}

	/** A structure: page in bank 5, LD HL source, LD BC rows and bytes a row (none when compressed), LD DE, JP loader. */
	static void structure(int[] rom, int address, int source, int dimension, int destination, int loader) {
		asm(rom, address, "3E 05 32 =$FFFF 21 =$" + hex(0x8000 | source & 0x3FFF) + (dimension == 0 ? "" : " 01 =$" + hex(dimension))
				+ " 11 =$" + hex(destination) + " C3 =$" + hex(loader));
	}

	static void writeNameTables(int[] rom) {
		// name table rows: B rows of C bytes from HL to VRAM DE, 0x40 bytes a row
		asm(rom, 0x0193, "@row 7B D3 BF 7A D3 BF C5 41 @b 7E D3 BE 23 10 >b C1 EB C5 01 =$0040 09 C1 EB 10 >row C9");
		// a compressed name table to RAM DE: the tiles to the even bytes, then the flags to the odd ones
		asm(rom, 0x0E41, "0E 02 @stream D5 @block 7E B7 28 >end 47 23 CB 78 CB B8 20 >copy"
				+ " @run 7E 12 13 13 10 >run 23 18 >block @copy 7E 12 13 13 23 10 >copy 18 >block @end 23 D1 13 0D 20 >stream C9");
		for (int i = 0; i < 8; i++) {
			int source = TITLE_NAME_TABLES + i * 192;
			for (int n = 0; n < 96; n++) {
				rom[source + 2 * n] = (n + i * 7) % 16;
				rom[source + 2 * n + 1] = 0;
			}
			structure(rom, 0x7C00 + 0x12 * i, source, 0x0340, 0x7800 + i % 4 * 0xC0, 0x0193);
		}
		// the shop's: 768 tiles, the top four rows blank, then 768 flags, each stream with its runs as run blocks
		int[][] streams = new int[2][768];
		for (int n = 128; n < 768; n++)
			streams[0][n] = (n / 32 + n % 32) % 16;
		int address = SHOP_NAME_TABLE;
		for (int[] stream : streams)
			address = Levels.compress(rom, stream, address);
		structure(rom, 0x7CA0, SHOP_NAME_TABLE, 0, 0xC800, 0x0E41);
		for (int k = 0; k < 3; k++) {
			int source = OTHER_NAME_TABLES + k * 0x180;
			for (int n = 0; n < 192; n++)
				rom[source + 2 * n] = (n / 32 + n + k) % 8;
			for (int n = 0; n < 192; n++)
				rom[source + 2 * n + 1] = 0;
			structure(rom, 0x7CB2 + 0x12 * k, source, 0x0640, 0x7800, 0x0193);
		}
	}

	/** Two screens, each drawn from four name tables and showing two entities. */
	static void writeTitleScreen(int[] rom) {
		rom[0x084C] = 2;
		asm(rom, 0x0850, "AF 32 =$C0F0 C9");
		asm(rom, 0x0866, "B7 CA =$7A00 C3 =$7A80");
		for (int screen = 0; screen < 2; screen++) {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 4; i++)
				code.append(" CD =$" + hex(0x7C00 + 0x12 * (4 * screen + i)));
			for (int k = 0; k < 2; k++) {
				int descriptor = Levels.DESCRIPTORS_SPRITES + (2 * screen + k) * 14;
				code.append(" DD 21 =$" + hex(0xC300 + 32 * (k + 1)) + " DD 36 00 " + hex(0x10 + 2 * screen + k).substring(2)
						+ " DD 36 03 00 00 00 DD 36 0E " + hex(0x40 + 0x30 * k).substring(2) + " DD 36 0C " + hex(0x50 + 0x60 * k).substring(2)
						+ " DD 36 07 " + hex(descriptor & 0xFF).substring(2) + " DD 36 08 " + hex(descriptor >> 8).substring(2));
			}
			asm(rom, 0x7A00 + 0x80 * screen, code + " C9");
		}
	}

	/**
	 * Three shops of three items. 0x1D04 draws the shop's window and reports its description
	 * through 0xD7D1; 0x1BEE calls the items' routine with HL at the shop's items, the call's
	 * return address landing at the top of the stack (0xDFEF). Both take the shop from the
	 * level's descriptor (level in C023).
	 */
	static void writeShops(int[] rom) {
		int[][] items = { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 1, 2 } };
		for (int k = 0; k < 3; k++)
			for (int j = 0; j < 3; j++) {
				int x = 4 + 8 * j, y = 10, value = items[k][j];
				System.arraycopy(new int[] { value, 0, 0, 2 * x, y }, 0, rom, SHOP_DATA + 16 * k + 5 * j, 5);
				word(rom, SHOP_WINDOWS + 12 * k + 4 * j, 0x4000 | 0x3800 + y * 64 + x * 2);
				word(rom, SHOP_WINDOWS + 12 * k + 4 * j + 2, 0x8000 | ITEMS + (value - 1) * 18 & 0x3FFF);
			}
		for (int value = 1; value <= 12; value++) {
			int price = 0x10 + value, entries = ITEMS + (value - 1) * 18;
			rom[0x1F6B + 3 * value] = price;
			rom[entries] = 0xC0 + price / 16;
			rom[entries + 2] = 0xC0 + price % 16;
			for (int n = 6; n < 18; n += 2)
				rom[entries + n] = value + n / 2;
		}
		for (int level = 0; level < 17; level++) {
			int descriptor = Levels.DESCRIPTORS + level * Levels.DESCRIPTOR_SIZE;
			word(rom, descriptor + Level.OFFSET_SHOP_DATA, 0x8000 | SHOP_DATA + 16 * (level % 3) & 0x3FFF);
			word(rom, descriptor + Level.OFFSET_SHOP_TEXTS, 0x8000 | SHOP_WINDOWS + 12 * (level % 3) & 0x3FFF);
		}
		String shopOfLevel = "3A =$C023 3D 87 6F 26 60 5E 23 56 21 =$00";
		asm(rom, 0x1C20, "CD =$1160 CD =$7CA0 21 =$C800 11 =$7800 7B D3 BF 7A D3 BF 01 =$0600 @copy 7E D3 BE 23 0B 78 B1 20 >copy C9");
		asm(rom, 0x1D04, "CD =$1C20 " + shopOfLevel.replace("=$00", "=$" + hex(Level.OFFSET_SHOP_TEXTS))
				+ " 19 5E 23 56 EB 3E 06 32 =$FFFF 32 =$D7D1 00 00 18 FE"
				+ " 06 03 @item C5 5E 23 56 23 4E 23 46 23 E5 60 69 0E 03 @row 7B D3 BF 7A D3 BF 06 06 @b 7E D3 BE 23 10 >b"
				+ " EB C5 01 =$0040 09 C1 EB 0D 20 >row E1 C1 10 >item C9");
		asm(rom, 0x1BEE, shopOfLevel.replace("=$00", "=$" + hex(Level.OFFSET_SHOP_DATA))
				+ " 19 5E 23 56 EB 3E 06 32 =$FFFF CD =$1C12 C9 C9");
	}
}
