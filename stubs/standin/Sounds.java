package standin;

import static standin.Levels.asm;
import static standin.Levels.hex;
import static standin.Levels.word;

/**
 * STAND-IN, not the game: a small sound engine where data.Sound looks for the game's (bank 2 from
 * 0x984F) and four sounds it plays. 0x984F is called once a frame: it takes the request at 0xC110
 * (0x80 | number) through the table at 0x993D into a channel block at 0xC118 + 32 * channel, then
 * plays every block's PSGlib-like stream one frame on: latch and data bytes to port 0x7F up to a
 * wait byte (0x38-0x3F), 0 stops the channel, 1 loops through the routine at (0x9CEE).
 */
final class Sounds {
	static final int NUMBER_OF_SOUNDS = 52, DATA = 0xA000;

	private Sounds() {
	}

	static void write(int[] rom) {
		asm(rom, 0x984F, "CD =$9860 CD =$98A0 C9");
		asm(rom, 0x9860, "3A =$C110 B7 F0 FE " + hex(0x80 + 1 + 3 + NUMBER_OF_SOUNDS).substring(2) + " D0 00 00 D6 81 21 =$993D E7 C9");
		int end = asm(rom, 0x98A0, "DD 21 =$C118 06 07 @ch DD CB 00 7E 28 >next C5 DD 7E 05 B7 28 >run DD 35 05 18 >done"
				+ " @run DD 6E 01 DD 66 02 @byte 7E 23 B7 28 >stop FE 01 28 >loop FE 38 38 >out FE 40 30 >out"
				+ " D6 38 DD 77 05 DD 75 01 DD 74 02 18 >done"
				+ " @out FE 80 30 >latch E6 3F @latch D3 7F 18 >byte"
				+ " @loop 2A =$9CEE E9"
				+ " @stop DD 36 00 00 DD 36 0A 00 DD 36 0B 00"
				+ " @done C1 @next 11 =$0020 DD 19 10 >ch C9"
				// where music starts again, the routine 0x9CEE points to
				+ " @restart DD 6E 03 DD 66 04 18 >byte");
		word(rom, 0x9CEE, end - 8);
		// four sounds: two pieces of music on channels 0 and 1, two effects on channels 4 and 5
		int[][] sounds = {
			{ 0x80, 0x4A, 0x90, 0x3A, 0x85, 0x46, 0x3A, 0x9F, 0x38, 0x01 },
			{ 0xA3, 0x52, 0xB2, 0x3B, 0xA7, 0x4C, 0x39, 0xBF, 0x38, 0x01 },
			{ 0xC1, 0x45, 0xD0, 0x38, 0xC8, 0x38, 0xDF, 0x00 },
			{ 0xE4, 0xF0, 0x39, 0xF6, 0x38, 0xFF, 0x00 },
		};
		int[] blocks = { 0xC118, 0xC138, 0xC198, 0xC1B8 };
		for (int s = 0, data = DATA; s < sounds.length; data += sounds[s].length, s++) {
			System.arraycopy(sounds[s], 0, rom, data, sounds[s].length);
			asm(rom, 0x9910 + 9 * s, "11 =$" + hex(blocks[s]) + " 21 =$" + hex(data) + " C3 =$99B0");
		}
		for (int i = 0; i < NUMBER_OF_SOUNDS + 3; i++)
			word(rom, 0x993D + 2 * i, 0x9910 + 9 * (i % 4));
		// a sound's channel block: playing (0x80), where it is, where it starts, no wait, byte 10 set
		asm(rom, 0x99B0, "3E 80 12 EB 23 73 23 72 23 73 23 72 23 36 00 23 23 23 23 23 36 01 AF 32 =$C110 C9");
	}

	/**
	 * The sound code as a ROM that already holds the PSGlib engine has it, in place of the game's
	 * (0x984F to 0xB305): each sound's request routine, its play routine (LD A,bank / LD
	 * (0xC118 or 0xC119),A / LD HL,stream [/ LD C,channels] / JP entry) and its PSGlib stream,
	 * the tables Sound finds through the code, the four entry points at 0x99D4, and the tempo
	 * routine. The engine's own playing is the PSGlib runtime's, which the editor doesn't run.
	 */
	static void writePSGlib(int[] rom) {
		java.util.Arrays.fill(rom, 0x984F, 0xB305, 0xFF);
		int sounds = NUMBER_OF_SOUNDS + 3;
		asm(rom, 0x984F, "C3 =$9860 CD =$99F0 CD =$9880 C9");
		asm(rom, 0x9860, "3A =$C110 B7 F0 FE " + hex(0x80 + 1 + 3 + NUMBER_OF_SOUNDS).substring(2) + " D0 00 00 D6 81 21 =$9A00 E7 C9");
		asm(rom, 0x9880, "3A =$C111 B7 C4 =$9BB0 C9");
		rom[0x99D3] = 0xC9;
		for (int i = 0; i < 4; i++) {
			word(rom, 0x99D4 + 2 * i, 0x99E0 + 4 * i);
			asm(rom, 0x99E0 + 4 * i, "22 =$" + hex(0xC120 + 2 * i) + " C9");
		}
		asm(rom, 0x99F0, "21 =$C11A C9");
		asm(rom, 0x9BA0, "21 =$9C40 01 =$0020 E7 C9");
		asm(rom, 0x9BB0, "21 =$9BC0 01 =$0020 E7 C9");
		int[][] streams = { { 0x80, 0x4A, 0x90, 0x3A, 0x85, 0x46, 0x3A, 0x9F, 0x38, 0 }, { 0xA3, 0x52, 0xB2, 0x3B, 0xA7, 0x4C, 0x39, 0xBF, 0x38, 0 },
				{ 0xC1, 0x45, 0xD0, 0x38, 0xC8, 0x38, 0xDF, 0 }, { 0xE4, 0xF0, 0x39, 0xF6, 0x38, 0xFF, 0 } };
		for (int i = 0, routine = 0x9D00, stream = DATA; i < sounds; i++) {
			word(rom, 0x9A00 + 2 * i, 0x9A80 + 5 * i);
			asm(rom, 0x9A80 + 5 * i, "3E " + hex(i).substring(2) + " C3 =$9BA0");
			word(rom, 0x9BC0 + 2 * i, 0x9BA8);
			word(rom, 0x9C40 + 2 * i, routine);
			int[] data = streams[i % 4];
			boolean effect = i % 4 >= 2;
			routine = asm(rom, routine, "3E 02 32 =$" + (effect ? "C119" : "C118") + " 21 =$" + hex(0x4000 | stream & 0x3FFF)
					+ (effect ? " 0E 03" : "") + " C3 =$" + hex(0x99E0 + (effect ? 8 : 0)));
			System.arraycopy(data, 0, rom, stream, data.length);
			stream += data.length;
		}
	}
}
