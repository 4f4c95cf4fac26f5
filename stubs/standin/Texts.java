package standin;

import static standin.Levels.asm;
import static standin.Levels.hex;
import static standin.Levels.word;

/**
 * STAND-IN, not the game: the messages and their code. A message is a list of records: a count
 * (bit 7: one tile repeated), a direction byte (top three bits: 1 right, 2 left, 4 down, 6 up; 0
 * ends the message) and the tiles, 0xB0 for a space and on in ASCII order. 0x7EF1 looks message
 * (0xC011) up in the table that 0x7EFA points to (bank in 0x7EF2) and 0x7F29 draws one record a
 * call. The ending text is lines of a count, an indent byte ((spaces + 1) * 2) and the tiles, 0 or
 * 0xFE a line break and 0xFF the end; 0x1735 picks it by the money (0xC030-0xC032) and 0x16A6 draws
 * a line a call, each paging in the ending's bank with LD A,n / LD (0xFFFF),A. 0x6DC9 draws GAME OVER from 0x6E8B, and Alex's name for the Janken match is at
 * 0x76A3.
 */
final class Texts {
	static final int POINTERS = 0xA200, MESSAGES = 0xA240;
	static final String[][] MESSAGES_TEXT = { { "HELLO", "WELCOME TO", "THE STAND-IN" }, { "BUY SOMETHING" }, { "THANK YOU" },
			{ "GOOD LUCK", "ON YOUR WAY" } };

	private Texts() {
	}

	static int[] encode(String s) {
		int[] tiles = new int[s.length()];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = s.charAt(i) - 0x20 + 0xB0;
		return tiles;
	}

	static void write(int[] rom) {
		// messages 1 to 4: each line to the right, then down a row and back
		int address = MESSAGES;
		word(rom, POINTERS, 0);
		for (int m = 0; m < MESSAGES_TEXT.length; m++) {
			word(rom, POINTERS + 2 * (m + 1), 0x8000 | address & 0x3FFF);
			for (String line : MESSAGES_TEXT[m]) {
				rom[address++] = line.length();
				rom[address++] = 0x20;
				for (int tile : encode(line))
					rom[address++] = tile;
				System.arraycopy(new int[] { 0x80 | 1, 0x80, 0xB0, line.length(), 0x40, }, 0, rom, address, 5);
				address += 5;
				for (int k = 0; k < line.length(); k++)
					rom[address++] = 0xB0;
			}
			rom[address++] = 0;
			rom[address++] = 0;
		}
		word(rom, POINTERS + 2 * (MESSAGES_TEXT.length + 1), 0);
		int messagesEnd = address;
		asm(rom, 0x7EF1, "3E 82 32 =$FFFF 3A =$C011 21 =$" + hex(0x8000 | POINTERS & 0x3FFF)
				+ " 87 85 6F 30 >skip 24 @skip 7E 23 66 6F 22 =$C038 21 =$7884 22 =$C03A 3E E0 32 =$C07E C9");
		// one record: its tiles to the cursor (0xC03A), which moves 2, -2, 0x40 or -0x40 a tile
		asm(rom, 0x7F29, "2A =$C038 7E 23 4F 7E 23 E6 E0 20 >go 32 =$C07E C9"
				+ " @go 11 =$0002 FE 40 38 >ok 11 =$FFFE FE 80 38 >ok 11 =$0040 FE C0 38 >ok 11 =$FFC0"
				+ " @ok 79 E6 7F 47 @tile E5 2A =$C03A 7D D3 BF 7C D3 BF 19 22 =$C03A E1 7E D3 BE AF D3 BE"
				+ " CB 79 20 >same 23 @same 10 >tile CB 79 28 >save 23 @save 22 =$C038 C9");
		rom[0x7DD4] = 0xC9;
		// GAME OVER
		asm(rom, 0x6DC9, "C3 =$6E60");
		asm(rom, 0x6E60, "21 =$6E8B 22 =$C038 21 =$7A4C 22 =$C03A 3E E0 32 =$C07E @loop CD =$7F29 3A =$C07E B7 20 >loop C9");
		int[] over = encode("GAME OVER");
		rom[0x6E8B] = over.length;
		rom[0x6E8C] = 0x20;
		System.arraycopy(over, 0, rom, 0x6E8D, over.length);
		rom[0x6E8D + over.length] = rom[0x6E8E + over.length] = 0;
		// Alex's name
		System.arraycopy(encode("ALEX    "), 0, rom, 0x76A3, 8);
		// the ending right behind the messages: one text with money, another without
		int rich = messagesEnd, poor = writeEnding(rom, rich, new String[] { "YOU SAVED", "", "THE KINGDOM" });
		int end = writeEnding(rom, poor, new String[] { "YOU SAVED", "", "THE KINGDOM", "BUT YOU ARE POOR" });
		if (end > 0xA500)
			throw new IllegalStateException("The ending texts overflow their area.");
		asm(rom, 0x1735, "3E 82 32 =$FFFF 3A =$C030 21 =$C031 B6 23 B6 20 >rich 21 =$" + hex(0x8000 | poor & 0x3FFF)
				+ " 22 =$C094 18 >go @rich 21 =$" + hex(0x8000 | rich & 0x3FFF) + " 22 =$C094 @go 21 =$7800 22 =$C096 C9");
		// each line pages the ending's bank in again, as the interrupt that draws it does
		asm(rom, 0x16A6, "3E 82 32 =$FFFF 2A =$C094 7C B7 C8 7E 23 FE FF 20 >line 21 =$0000 22 =$C094 C9"
				+ " @line B7 28 >next FE FE 28 >next 47 7E 23 E5 2A =$C096 D6 02 85 6F 30 >same 24 @same 7D D3 BF 7C D3 BF E1"
				+ " @tile 7E D3 BE AF D3 BE 23 10 >tile"
				+ " @next 22 =$C094 2A =$C096 11 =$0040 19 7C FE 7F 38 >keep 21 =$7800 @keep 22 =$C096 C9");
	}

	static int writeEnding(int[] rom, int address, String[] lines) {
		for (String line : lines) {
			if (line.isEmpty()) {
				rom[address++] = 0xFE;
				continue;
			}
			rom[address++] = line.length();
			rom[address++] = 2 * (1 + 1);
			for (int tile : encode(line))
				rom[address++] = tile;
		}
		rom[address++] = 0xFF;
		return address;
	}
}
