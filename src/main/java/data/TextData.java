/*
 * Renders the game's text screens by running the ROM's drawing code on an emulated Z80 and
 * TMS9918A, and records for each screen cell the ROM address of its tile byte so text can be
 * patched in place. Regular messages are found by rendering IDs upward from 1 until a table
 * pointer falls outside 0x8000–0xBFFF; three extra IDs cover screens drawn by dedicated routines.
 * getVRAM leaves its results in shared fields that getText, isCharacter, TextHandle naming and
 * setEndingSequenceAddress read later, so a render must come first. The raw-text methods convert
 * byte records to and from an escaped string, and defrag and relocate keep regular texts packed
 * behind the pointer table.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class TextData implements Changable {

	/**
	 * IDs above the one-byte range of regular messages; getVRAM branches on them, and only their
	 * low byte is written to 0xC011.
	 */
	private static final int MESSAGE_ID_JANKEN_MATCH_ALEX_NAME = 0x100,
			MESSAGE_ID_GAME_OVER = 0x101, MESSAGE_ID_ENDING_SEQUENCE = 0x102;

	private final int address;
	private int[] vram;
	/**
	 * ROM address of the tile byte drawn into each cell by the last render, or 0 when it came from
	 * RAM; the array length also tells isCharacter which kind of screen was rendered.
	 */
	private int[] characterSources;
	/**
	 * Set by the last regular render: whether its table pointer lay in 0x8000–0xBFFF, and whether
	 * the pointer the game stored at 0xC038 matched the one from the render before.
	 */
	private boolean wasValid, wasDuplicate;
	private int previousPointer;
	private int verticalScroll;
	private boolean canScrollDown;
	private int maxTextScroll;
	/**
	 * True when the last render used y == 0; only then does TextHandle.updateName take a name from
	 * the screen.
	 */
	private boolean showsTopLine;

	/**
	 * ROM addresses of operands found while running the ending: the word loaded into HL, and the
	 * immediate bytes of the first and of any later LD A,n written to 0xFFFF.
	 * setEndingSequenceAddress patches all three.
	 */
	private int sourceEndingSequenceAddress, sourceBank, sourceBankINT;
	/**
	 * Encoded into 0xC030–0xC032 before the ending runs; getTextHandles compares the results for
	 * 10000 and 0.
	 */
	private int money;

	private Vector<TextHandle> textHandles;
	/**
	 * View of the leading part of textHandles, relying on getTextHandles adding every regular
	 * message before the special IDs.
	 */
	private final List<TextHandle> REGULAR_TEXT_HANDLES = new AbstractList<TextData.TextHandle>() {

		private int size = -1;

		@Override
		public TextHandle get(int index) {
			if (index >= size)
				throw new ArrayIndexOutOfBoundsException(index);

			return textHandles.get(index);
		}

		@Override
		public int size() {
			// Counted on first use and then cached.
			if (size < 0) {
				size = 0;
				for (TextHandle textHandle : textHandles)
					if (textHandle.getMessageID() < MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
						size++;
			}

			return size;
		}

	};

	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public TextData(int address) {
		this.address = address;
	}

	protected TextData(TextData other) {
		this(other.address);
	}

	/**
	 * A null handle means the first known message. Sets money to 0 for a MaKaiTextHandle and 10000
	 * otherwise before rendering; y is used only by the ending, to skip 36 runs of its scroll
	 * routine per unit, and elsewhere just decides showsTopLine.
	 */
	public int[] getVRAM(TextHandle textHandle, int y) {
		if (textHandle == null)
			textHandle = getTextHandles().firstElement();

		if (textHandle instanceof MaKaiTextHandle)
			money = 0;
		else
			money = 10000;

		return getVRAM(textHandle.messageID, y);
	}

	private int[] getVRAM(int messageID) {
		return getVRAM(messageID, 0);
	}

	/**
	 * Builds a fresh 64 KB address space from the first 0xC000 ROM bytes, writes the ID to 0xC011
	 * and puts 0xC9 (RET) at routine entries so they return at once, then runs the routine for the
	 * ID. Returns the VDP's VRAM and updates characterSources, wasValid and the operand addresses;
	 * a regular ID whose pointer is out of range returns the previous VRAM and leaves
	 * characterSources as it was.
	 */
	private int[] getVRAM(int messageID, int y) {
		final int[] memory = new int[0x10000];
		KiddEd.copyFromROM(0x00000, memory, 0x0000, 0xC000);
		memory[0xFFFF] = 0x82;
		memory[0xC011] = messageID & 0xFF;
		memory[0x0311] = 0xC9; // Fake out the text animation.
		memory[0x7E3F] = 0xC9; // Fake out the text animation.

		final Z80 cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		final int[] vram = vdp.getVRAM();

		wasValid = false;
		sourceBank = -1;

		// Writes to 0xFFFF and 0xFFFE are passed to KiddEd.loadBank2 and loadBank1, and ports
		// 0x80–0xBF go to the VDP.
		cpu.addOutputListener(new OutputListener() {

			@Override
			public void outputAvailable(int port, int value, int cycles) {

				if (port == 0xFFFF) {
					KiddEd.loadBank2(memory, value);

					// Remember where the bank number written by "LD A,n / LD (nn),A" comes from.
					int pc = cpu.getPC() - 3;

					// 0x32 is the three-byte LD (nn),A, so the write must come from the
					// instruction just before PC.
					if (!(KiddEd.readByte(pc) == 0x32))
						return;

					// Step back over the two-byte LD A,n; its operand must equal A, so the bank
					// number is a literal stored at pc + 1.
					pc = pc - 2;

					if (!(KiddEd.readByte(pc) == 0x3E && KiddEd.readByte(pc + 1) == cpu.getA()))
						return;

					// The first such write goes to sourceBank and any later one to sourceBankINT,
					// so both copies of the bank number can be patched.
					if (sourceBank < 0)
						sourceBank = pc + 1;
					else {
						sourceBankINT = pc + 1;
					}
				} else if (port == 0xFFFE) {
					KiddEd.loadBank1(memory, value);
				} else if ((port >> 6) == 2) { // VDP
					// A negative value marks a port read, and the VDP's answer is fed back as CPU
					// input.
					if (value < 0)
						cpu.setInput(vdp.readByte(port & 0x01, cycles));
					else
						vdp.processInput(port & 0x01, value, cycles);
				}
			}
		});

		// For each VRAM write at an even address from 0x3800, takes HL as the source of the tile
		// byte for that cell.
		final OutputListener characterListener = new OutputListener() {

			@Override
			public void outputAvailable(int port, int value, int cycles) {
				if (port == 0x03 && (value & 0x3FFF) >= 0x3800 && ((value & 0x01) == 0)) {
					// Each cell takes two bytes: address 0x3842 gives 0x42 / 2 = 33, row 1, column
					// 1 of a 32-column screen.
					final int index = ((value & 0x3FFF) - 0x3800) / 2;

					if (index < characterSources.length) {
						// HL in 0x8000–0xBFFF becomes a ROM offset using the bank at 0xFFFF: bank
						// 5 and HL 0x9234 give 5 * 0x4000 + 0x1234 = 0x15234. Below 0x8000 HL is
						// already a ROM address; RAM sources become 0.
						if (cpu.getHL() >= 0x8000 && cpu.getHL() < 0xC000)
							characterSources[index] = ((memory[0xFFFF] & 0x3F) * 0x4000) + (cpu.getHL() & 0x3FFF);
						else if (cpu.getHL() < 0x8000)
							characterSources[index] = cpu.getHL();
						else
							characterSources[index] = 0;
					}
				}
			}
		};

		verticalScroll = 0;
		maxTextScroll = 0;
		canScrollDown = false;
		showsTopLine = y == 0;

		if (messageID == MESSAGE_ID_ENDING_SEQUENCE) {
			cpu.setIX(0xC6C0);
			memory[cpu.getIX() | 0x1A] = 2; // text speed = fast
			memory[0xD800] = 1; // MESSAGE_ID_HELLO
			memory[0x09D9] = 0xC9; // Fake out the mystery text animation.
			memory[0x2694] = 0xC9; // Fake out the text animation.
			// Two BCD digits per byte: for 10000, money / 10 % 100 is 0 giving 0x00, money / 1000
			// % 100 is 10 giving 0x10, and money / 100000 % 100 is 0, so 0xC030–0xC032 read 00 10
			// 00.
			memory[0xC030] = money / 10 % 100 / 10 * 0x10 + money / 10 % 100 % 10;
			memory[0xC031] = money / 1000 % 100 / 10 * 0x10 + money / 1000 % 100 % 10;
			memory[0xC032] = money / 100000 % 100 / 10 * 0x10 + money / 100000 % 100 % 10;

			// When HL is stored at 0xC094, looks for the LD (nn),HL at PC - 3, then an LD HL,nn
			// with operand equal to HL either 3 or 8 bytes earlier, and records that operand's
			// address.
			final OutputListener endingListener = new OutputListener() {

				@Override
				public void outputAvailable(int port, int value, int cycles) {
					if (port == 0xC094) {
						int pc = cpu.getPC() - 3;

						if (!(KiddEd.readByte(pc) == 0x22))
							return;

						pc = pc - 3;

						if (!(KiddEd.readByte(pc) == 0x21 && KiddEd.readWord(pc + 1) == cpu.getHL())) {
							pc = pc - 5;

							if (!(KiddEd.readByte(pc) == 0x21 && KiddEd.readWord(pc + 1) == cpu.getHL()))
								return;
						}

						sourceEndingSequenceAddress = pc + 1;
					}
				}
			};

			cpu.addOutputListener(endingListener);
			// The listener is attached only for this setup call, so later writes to 0xC094 do not
			// move the recorded address.
			cpu.execute(0x1735);
			cpu.removeOutputListener(endingListener);

			// Full 28-row name table; its length also keeps isCharacter's 768-cell space rules
			// off.
			characterSources = new int[32 * 28];

			canScrollDown = true;
			// Lines beyond 24 rows are scroll range; see countEndingSequenceLines.
			maxTextScroll = Math.max(0, countEndingSequenceLines() - 24);

			// Recording starts after y * 36 steps, so for y = 2 cells drawn in the first 72 steps
			// stay 0. A zero at 0xC095 stops the loop and clears canScrollDown.
			for (int i = 0; i < 0x390 + y * 36; i++) {
				if (i == y * 36)
					vdp.addOutputListener(characterListener);
				cpu.execute(0x16A6);

				if (memory[0xC095] == 0) {
					canScrollDown = false;
					break;
				}
			}

			verticalScroll = vdp.getVerticalScroll();

			// undo automatic scrolling
			final int scrolled[] = new int[32 * 28];

			// Undoes the VDP scroll row-wise: verticalScroll 16 shifts by 2 rows, so screen row 0
			// comes from name table row 2 and row 27 wraps to row 1.
			for (int i = 0; i < scrolled.length; i++)
				scrolled[i] = characterSources[((i / 32) + (verticalScroll / 8)) % 28 * 32 + (i % 32)];

			characterSources = scrolled;

			this.vram = vram;

			return vram;
		} else {
			vdp.addOutputListener(characterListener);

			// Game over runs from 0x6DC9 with routine bytes replaced and fixed values at
			// 0xC030–0xC032 instead of the money digits.
			if (messageID == MESSAGE_ID_GAME_OVER) {
				memory[0x02F6] = 0xC9; // don't change the screen mode and start drawing
				memory[0x0311] = 0xC9;
				memory[0x6DCE] = 0x00;
				memory[0x6DCF] = 0x00;
				memory[0x6DD0] = 0x00;
				memory[0x6E1D] = 0x00;
				memory[0x6E1E] = 0x00;
				memory[0x6E1F] = 0x00;
				memory[0x6E25] = 0xC3;
				memory[0x6E34] = 0x00;
				memory[0x6E35] = 0x00;
				memory[0x6E36] = 0x00;
				memory[0x6E3E] = 0xC3;
				memory[0xC030] = 0x01;
				memory[0xC031] = 0x03;
				memory[0xC032] = 0x05;

				// One short of 24 * 32, which keeps isCharacter's 768-cell space rules off for
				// this screen.
				characterSources = new int[24 * 32 - 1];

				cpu.execute(0x6DC9); // Game Over
				this.vram = vram;
				return vram;
			} else if (messageID == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) {
				characterSources = new int[24 * 32];

				cpu.setBC(0x800);
				cpu.setDE(0x7908);
				cpu.setHL(0x76A3);
				cpu.execute(0x0030);
				this.vram = vram;
				return vram;
			} else {
				cpu.execute(address);

				// Only pointers into 0x8000–0xBFFF count as messages; anything else ends the ID
				// scan in getTextHandles.
				int pointer = getPointer(messageID);

				if (pointer >= 0x8000 && pointer < 0xC000) {

					// IDs whose stored pointer equals the previous render's share one text, and
					// getTextHandles lists them once.
					this.wasDuplicate = ((memory[0xC039] << 8) | memory[0xC038]) == previousPointer;
					this.previousPointer = (memory[0xC039] << 8) | memory[0xC038];
					characterSources = new int[24 * 32];

					// Keeps drawing while any of the top three bits at 0xC07E is set, so the whole
					// message is on screen before capture.
					while ((memory[0xC07E] & 0xE0) != 0) {
						cpu.execute(0x7F29); // The following two calls render
						cpu.execute(0x7DD4); // the previous frame of text.
					}

					this.wasValid = true;
					this.vram = vram;

					return vram;
				} else
					return this.vram;
			}
		}
	}

	/**
	 * Reads the table address from 0x7EFA and resolves it with the bank from getBank; the entry
	 * for ID k lies at this address plus 2 * k.
	 */
	private static int getAddressOfPointers() {
		return KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(0x7EFA), getBank());
	}

	private static void setAddressOfPointers(int addressOfPointers) {
		KiddEd.writeWord(0x7EFA, addressOfPointers);
	}

	/**
	 * Table entries hold window addresses, so they are resolved with the table's bank.
	 */
	protected int getPointer(TextHandle textHandle) {
		return KiddEd.RESOLVE_ADDRESS(getPointer(textHandle.getMessageID()), getBank());
	}

	/**
	 * The ending pointer is not in the table: its setup routine runs on a throwaway machine, and
	 * the word left at 0xC094–0xC095 is resolved with the bank then in 0xFFFF. The result depends
	 * on money.
	 */
	private int getPointer(int messageID) {
		if (messageID == MESSAGE_ID_ENDING_SEQUENCE) {
			final int[] memory = new int[0x10000];
			KiddEd.copyFromROM(0x00000, memory, 0x0000, 0xC000);
			memory[0xFFFF] = 0x82;
			memory[0xC011] = messageID & 0xFF;
			memory[0x0311] = 0xC9; // Fake out the text animation.
			memory[0x7E3F] = 0xC9; // Fake out the text animation.

			final Z80 cpu = new Z80(memory);

			cpu.addOutputListener(new OutputListener() {

				@Override
				public void outputAvailable(int port, int value, int cycles) {
					if (port == 0xFFFF)
						KiddEd.loadBank2(memory, value);
					else if (port == 0xFFFE)
						KiddEd.loadBank1(memory, value);
				}
			});

			cpu.setIX(0xC6C0);
			memory[cpu.getIX() | 0x1A] = 2; // text speed = fast
			memory[0xD800] = 1; // MESSAGE_ID_HELLO
			memory[0x09D9] = 0xC9; // Fake out the mystery text animation.
			memory[0x2694] = 0xC9; // Fake out the text animation.
			memory[0xC023] = 0x11;
			memory[0xC030] = money / 10 % 100 / 10 * 0x10 + money / 10 % 100 % 10;
			memory[0xC031] = money / 1000 % 100 / 10 * 0x10 + money / 1000 % 100 % 10;
			memory[0xC032] = money / 100000 % 100 / 10 * 0x10 + money / 100000 % 100 % 10;

			cpu.execute(0x1735);

			return KiddEd.RESOLVE_ADDRESS(((memory[0xC095] << 8) | memory[0xC094]), memory[0xFFFF]);
		} else if (messageID == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
			return 0x76A3;
		else if (messageID == MESSAGE_ID_GAME_OVER)
			return 0x6E8B;
		else
			return KiddEd.readWord(getAddressOfPointers() + messageID * 2);
	}

	/**
	 * IDs without their own text repeat the previous entry (see relocate), so each following entry
	 * still equal to the old value is rewritten too: if entries 3, 4 and 5 all hold 0x9000, moving
	 * text 3 updates all three.
	 */
	private static void setPointer(TextHandle textHandle, int pointer) {
		final int initialPointer = getAddressOfPointers() + textHandle.getMessageID() * 2,
				oldValue = KiddEd.readWord(initialPointer);
		int cursor = initialPointer;

		while (KiddEd.readWord(cursor) == oldValue) {
			KiddEd.writeWord(cursor, pointer);
			cursor += 2;
		}
	}

	/**
	 * Renders the ending first so sourceBank points at the bank operand.
	 */
	public int getEndingSequenceBank() {
		getVRAM(MESSAGE_ID_ENDING_SEQUENCE);
		return KiddEd.readByte(sourceBank) & 0x3F;
	}

	/**
	 * setBank stores the bank with bit 7 set, so only the low six bits are the bank.
	 */
	public static int getBank() {
		return KiddEd.readByte(0x7EF2) & 0x3F;
	}

	private static void setBank(int bank) {
		KiddEd.writeByte(0x7EF2, 0x80 | bank);
	}

	/**
	 * The room is the gap up to the nearest regular text starting after this one, at most 0x4000;
	 * the last text may also grow into the 0xFF bytes after it. A span crossing a 16 KB boundary
	 * gives 0: pointer 0x13F00 with room 0x200 ends at offset 0x00FF, below 0x3F00.
	 */
	private int getMaxSize(TextHandle textHandle) {
		if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE)
			return getMaxSizeEndingSequence();

		int pointer = getPointer(textHandle);
		int maxSize = 0x4000, pointer2;
		boolean last = true;

		for (TextHandle other : getRegularTextHandles()) {
			pointer2 = getPointer(other);

			int size = pointer2 - pointer;

			if (pointer < pointer2)
				last = false;

			if (size > 0 && size < maxSize)
				maxSize = size;
		}

		if (last) {
			pointer2 = pointer + getSize(textHandle);

			// Stops before stepping from offset 0x3FFF into the next bank.
			while (KiddEd.readByte(pointer2) == 0xFF && (((pointer2 + 1) & 0x3FFF) > (pointer2 & 0x3FFF)))
				pointer2++;

			maxSize = pointer2 - pointer;
		}

		// The pointer MUST fit within the address space somehow.
		if ((pointer + maxSize - 1 & 0x3FFF) < (pointer & 0x3FFF))
			return 0;

		return maxSize;
	}

	private int getMaxSizeEndingSequence() {
		final int initialPointer = getPointer(MESSAGE_ID_ENDING_SEQUENCE);
		int pointer2 = initialPointer + getSizeEndingSequence();

		while (KiddEd.readByte(pointer2) == 0xFF && (((pointer2 + 1) & 0x3FFF) > (pointer2 & 0x3FFF)))
			pointer2++;

		return pointer2 - initialPointer;
	}

	/**
	 * Entry 0 is not counted; relocate reserves its two bytes separately. Highest ID 0x2A gives
	 * 0x54 bytes.
	 */
	private int calcPointersSize() {
		int maxId = 0;

		for (TextHandle textHandle : getRegularTextHandles()) {
			if (textHandle.getMessageID() > maxId)
				maxId = textHandle.getMessageID();
		}

		return maxId * 2;
	}

	/**
	 * Table plus every regular text; shared texts are counted once because duplicate IDs have no
	 * handle.
	 */
	private int getSize() {
		int size = 0;

		for (TextHandle textHandle : getRegularTextHandles())
			size += getSize(textHandle);

		return calcPointersSize() + size;
	}

	/**
	 * Regular texts are records of a count byte, a byte whose top three bits give the direction,
	 * and a payload of one tile when bit 7 of the count is set, count tiles otherwise. Direction 0
	 * ends the text and the two end bytes are included: "AB" is 02 20 D1 D2 00 00, size 6. Returns
	 * 0 if the walk leaves the bank or the last byte read is not 0.
	 */
	protected int getSize(TextHandle textHandle) {
		if (textHandle.getMessageID() == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
			return 8;
		else if (textHandle.getMessageID() == MESSAGE_ID_GAME_OVER)
			return 35;
		else if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE)
			return getSizeEndingSequence();

		final int initialPointer = getPointer(textHandle);
		int pointer = initialPointer;
		final int bank = pointer / 0x4000;

		while (pointer / 0x4000 == bank) {
			final int control = KiddEd.readByte(pointer++);
			final int size = control & ~0x80;
			final int direction = KiddEd.readByte(pointer++) >> 5;

			if (direction == 0)
				break;

			if ((control & 0x80) != 0)
				pointer++;
			else
				pointer += size;
		}

		if (KiddEd.readByte(pointer - 1) != 0)
			return 0;

		return pointer - initialPointer;
	}

	/**
	 * Records are 0x00 or 0xFE for a line break, 0xFF for the end (counted in the size), or a
	 * length n followed by an indentation byte and n tiles, n + 2 bytes in all.
	 */
	private int getSizeEndingSequence() {
		final int initialPointer = getPointer(MESSAGE_ID_ENDING_SEQUENCE);
		int pointer = initialPointer;
		final int bank = pointer / 0x4000;

		while (pointer / 0x4000 == bank) {
			final int control = KiddEd.readByte(pointer++);

			switch (control) {
			case 0x00:
			case 0xFE:
				// new line
				break;
			case 0xFF:
				return pointer - initialPointer;
			default:
				pointer += 1 + control;
			}
		}

		throw new IllegalStateException("Could not find end of ending sequence.");
	}

	/**
	 * Tile 0xB0 + k is shown as character 0x20 + k. Single-tile records and space-only runs not
	 * going right become escapes such as \r12 or \d3. A newline follows each record except the one
	 * right after a rightward or leftward single-tile record. Janken and game over return null.
	 */
	public String getRawText(TextHandle textHandle) {
		if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE)
			return getRawTextEndingSequence();
		else if (textHandle.getMessageID() >= MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
			return null;

		int pointer = getPointer(textHandle);
		final int bank = pointer / 0x4000;
		final StringBuilder text = new StringBuilder();
		boolean wasActionSkipped = false;

		while (pointer / 0x4000 == bank) {
			final int control = KiddEd.readByte(pointer++);
			final int count = control & ~0x80;
			final int direction = KiddEd.readByte(pointer++) >> 5;

			if (direction == 0)
				break;

			if ((control & 0x80) == 0) {
				// A space-only run in any direction but right is shown as a movement escape with
				// its count.
				if (direction != 1 && isSpacesOnly(pointer, count)) {
					text.append('\\');

					switch (direction) {
					case 1:
						text.append('r');
						break;
					case 2:
					case 3:
						text.append('l');
						break;
					case 4:
					case 5:
						text.append('d');
						break;
					case 6:
					case 7:
						text.append('u');
						break;
					}

					while (KiddEd.readByte(pointer) == 0xB0)
						pointer++;

					text.append(count);
					wasActionSkipped = false;
				} else {
					for (int i = 0; i < count; i++) {
						final int value = KiddEd.readByte(pointer++);

						if (value >= 0xB0)
							text.append((char) (value - 0xB0 + 0x20));
						else
							throw new IllegalArgumentException(
									"Illegal value encountered: " + Integer.toHexString(value));
					}
				}
			} else {
				text.append('\\');

				switch (direction) {
				case 1:
					text.append('r');
					break;
				case 2:
				case 3:
					text.append('l');
					break;
				case 4:
				case 5:
					text.append('d');
					break;
				case 6:
				case 7:
					text.append('u');
					break;
				}

				pointer++;
				text.append(count);
				wasActionSkipped = false;
			}

			if (!wasActionSkipped)
				text.append('\n');

			wasActionSkipped = (control & 0x80) != 0 && direction <= 3;
		}

		return text.toString();
	}

	/**
	 * An indentation byte b gives b / 2 - 1 spaces, so 8 gives 3; tile bytes below 0x90 fall
	 * outside the character range and are dropped.
	 */
	private String getRawTextEndingSequence() {
		int pointer = getPointer(MESSAGE_ID_ENDING_SEQUENCE);
		final int bank = pointer / 0x4000;
		final StringBuilder text = new StringBuilder();

		while (pointer / 0x4000 == bank) {
			final int control = KiddEd.readByte(pointer++);

			switch (control) {
			case 0x00:
			case 0xFE:
				// new line
				text.append('\n');
				break;
			case 0xFF:
				return text.toString();
			default:
				final int indentation = KiddEd.readByte(pointer++) / 2 - 1;

				for (int i = 0; i < indentation; i++)
					text.append(' ');

				for (int i = 0; i < control; i++) {
					final int value = KiddEd.readByte(pointer++) - 0xB0 + 0x20;

					if (value >= 0 && value < 0x100)
						text.append((char) value);
				}
			}
		}

		throw new IllegalStateException("Could not find end of ending sequence.");
	}

	/**
	 * A size of 0 gives true.
	 */
	private static boolean isSpacesOnly(int pointer, int size) {
		while (size-- > 0) {
			if (KiddEd.readByte(pointer++) != 0xB0)
				return false;
		}

		return true;
	}

	/**
	 * Characters below space, newlines included, are ignored. Each escape flushes pending text as
	 * a rightward run and adds a single-tile record, and after a rightward or leftward escape the
	 * next character goes out alone with direction byte 0x80. Unchanged bytes are not rewritten;
	 * if the text outgrows its room, later texts shift up, with the whole block relocated first
	 * when the space after the last text is not free.
	 */
	public void setRawText(TextHandle textHandle, String string) {
		if (textHandle.getMessageID() == MESSAGE_ID_ENDING_SEQUENCE) {
			setRawTextEndingSequence(string);
			return;
		} else if (textHandle.getMessageID() >= MESSAGE_ID_JANKEN_MATCH_ALEX_NAME)
			throw new IllegalArgumentException("Cannot set raw text of this message.");

		final ArrayList<Integer> addedBytes = new ArrayList<Integer>();
		int cursor = 0;
		String stringCursor = "";
		boolean wasActionSkipped = false;

		while (cursor < string.length()) {
			final char chari = string.charAt(cursor++);

			if (chari == '\\') {
				if (wasActionSkipped && !stringCursor.isEmpty()) {
					addedBytes.add(1); // length
					addedBytes.add(0x80); // draw a single character
					addedBytes.add(stringCursor.charAt(0) - 0x20 + 0xB0); // tile
					stringCursor = stringCursor.substring(1);
				}

				if (!stringCursor.isEmpty()) {
					addedBytes.add(stringCursor.length());
					addedBytes.add(0x20); // right

					for (int i = 0; i < stringCursor.length(); i++)
						addedBytes.add(stringCursor.charAt(i) - 0x20 + 0xB0);

					stringCursor = "";
				}

				if (cursor >= string.length())
					throw new IllegalArgumentException("Missing direction at position " + cursor + ".");

				char c = string.charAt(cursor++);
				int direction;

				switch (c) {
				case 'r':
					direction = 1;
					break;
				case 'l':
					direction = 2;
					break;
				case 'd':
					direction = 4;
					break;
				case 'u':
					direction = 6;
					break;
				default:
					throw new IllegalArgumentException(
							"Illegal direction '" + c + "' at position " + cursor + ".");
				}

				// One to four digits with a value of 1 to 127: \r12 gives 0x8C 0x20 0xB0, while
				// \d128 fails once the third digit passes 0x7F.
				int size = 0;

				for (int i = 0; i < 4; i++) {
					if (cursor >= string.length())
						break;

					c = string.charAt(cursor);

					if (!Character.isDigit(c))
						break;

					cursor++;
					size = size * 10 + (c - '0');

					if (size > 0x7F)
						throw new IllegalArgumentException("Illegal count '" + c + "' at position " + cursor + ".");
				}

				if (size == 0)
					throw new IllegalArgumentException("Illegal count at position " + cursor + ".");

				addedBytes.add(0x80 | size);
				addedBytes.add(direction << 5);
				addedBytes.add(0xB0); // tile
				wasActionSkipped = direction <= 3;
			} else if (chari >= ' ') {
				stringCursor += chari;
			}
		}

		if (wasActionSkipped && !stringCursor.isEmpty()) {
			addedBytes.add(1); // length
			addedBytes.add(0x80); // draw a single character
			addedBytes.add(stringCursor.charAt(0) - 0x20 + 0xB0); // tile
			stringCursor = stringCursor.substring(1);
		}

		if (!stringCursor.isEmpty()) {
			addedBytes.add(stringCursor.length());
			addedBytes.add(0x20); // right

			for (int i = 0; i < stringCursor.length(); i++)
				addedBytes.add(stringCursor.charAt(i) - 0x20 + 0xB0);

			stringCursor = "";
		}

		// getSize stops at this zero direction byte.
		addedBytes.add(0);
		addedBytes.add(0);

		final int pointer = getPointer(textHandle);
		cursor = pointer;
		boolean differ = false;

		// Stops at the first differing byte; if none differ nothing is written and no change is
		// recorded.
		for (int value : addedBytes) {
			if (value != KiddEd.readByte(cursor++)) {
				differ = true;
				break;
			}
		}

		if (!differ)
			return;

		final int maxSize = getMaxSize(textHandle);

		// Packing first leaves the space after the last text as the only room to grow into.
		if (addedBytes.size() > maxSize) {
			defrag();

			// Texts at the same address compare equal and count as one.
			final TreeSet<TextHandle> movedOrdered = new TreeSet<TextHandle>(new Comparator<TextHandle>() {

				@Override
				public int compare(TextHandle o1, TextHandle o2) {
					return getPointer(o1) - getPointer(o2);
				}
			});
			movedOrdered.addAll(getRegularTextHandles());

			final TextHandle last = movedOrdered.last();
			// The room is recomputed after defrag. Those missing bytes must be 0xFF after the last
			// text without reaching a bank start; otherwise the block is relocated with that much
			// padding.
			int missing = addedBytes.size() - getMaxSize(textHandle), cursor2 = getPointer(last) + getSize(last);

			// Move all texts elsewhere if the space behind the last one is not free.
			for (int i = 0; i < missing; i++) {
				if ((cursor2 & 0x3FFF) < ((cursor2 - 1) & 0x3FFF) || KiddEd.readByte(cursor2++) != 0xFF) {
					relocate(missing);
					break;
				}
			}

			// Checked again after a relocation; if space is still short the text is left
			// unchanged.
			int expectedCursor = getPointer(last) + getSize(last);

			for (int i = 0; i < missing; i++) {
				if ((expectedCursor & 0x3FFF) < ((expectedCursor - 1) & 0x3FFF)
						|| KiddEd.readByte(expectedCursor++) != 0xFF) {
					System.err.println("Not enough space.");
					return;
				}
			}

			movedOrdered.clear();
			movedOrdered.addAll(getRegularTextHandles());

			// Later texts move up by missing bytes, highest address first, so each lands on bytes
			// already freed or on filler.
			final int firstPointer = getPointer(textHandle);

			// Shift every text behind this one to make room.
			for (TextHandle textHandle2 : movedOrdered.descendingSet()) {
				final int pointer2 = getPointer(textHandle2);

				if (pointer2 <= firstPointer)
					break;

				moveText(textHandle2, pointer2 + missing);
			}
		}

		// The old span is filled with 0xFF before writing, so a longer old text leaves no tail,
		// and defrag then closes any gap left by a shorter one.
		KiddEd.fill(getPointer(textHandle), getPointer(textHandle) + getSize(textHandle), 0xFF);

		cursor = getPointer(textHandle);

		for (int value : addedBytes)
			KiddEd.writeByte(cursor++, value);

		defrag();

		KiddEd.addTransactionObject(this, -1);
	}

	/**
	 * Each line becomes a length byte, an indentation byte (spaces + 1) * 2 and its tiles, lines
	 * joined by 0xFE and closed by 0xFF. A line of only 2 leading spaces is stored as one space
	 * tile with byte 4, which reads back as 1 space plus that tile. Lines over 255 characters are
	 * refused.
	 */
	private void setRawTextEndingSequence(String string) {
		final ArrayList<Integer> addedBytes = new ArrayList<Integer>();
		int cursor = 0;
		String stringCursor = "";
		int ind = 0;
		boolean mustIndent = true;

		while (cursor < string.length()) {
			final char chari = string.charAt(cursor++);

			if (chari == '\n') {
				if (!stringCursor.isEmpty()) {
					addedBytes.add(stringCursor.length());
					addedBytes.add((ind + 1) * 2);

					for (int i = 0; i < stringCursor.length(); i++)
						addedBytes.add(stringCursor.charAt(i) - 0x20 + 0xB0);

					stringCursor = "";
				} else if (ind != 0) {
					addedBytes.add(1);
					addedBytes.add(((ind - 1) + 1) * 2);
					addedBytes.add(0xB0);
				}

				addedBytes.add(0xFE);
				mustIndent = true;
				ind = 0;
			} else if (chari == ' ' && mustIndent) {
				// Steps back to the first space, counts the run of leading spaces into ind and
				// skips it.
				cursor--;

				do
					ind++;
				while (cursor + ind < string.length() && string.charAt(cursor + ind) == ' ');

				cursor += ind;
			} else {
				mustIndent = false;

				if (stringCursor.length() >= 0xFF)
					throw new IllegalArgumentException(
							"The line starting with '" + stringCursor.substring(0, 20) + "' is too long.");

				stringCursor += chari;
			}
		}

		if (!stringCursor.isEmpty()) {
			addedBytes.add(stringCursor.length());
			addedBytes.add((ind + 1) * 2);

			for (int i = 0; i < stringCursor.length(); i++)
				addedBytes.add(stringCursor.charAt(i) - 0x20 + 0xB0);

			stringCursor = "";
		}

		addedBytes.add(0xFF);

		int pointer = getPointer(MESSAGE_ID_ENDING_SEQUENCE);
		cursor = pointer;
		boolean differ = false;

		for (int value : addedBytes) {
			if (value != KiddEd.readByte(cursor++)) {
				differ = true;
				break;
			}
		}

		if (!differ)
			return;

		// If the new text fits, it is written back at its old address over the cleared bytes.
		final int maxSize = getMaxSizeEndingSequence();

		KiddEd.fill(pointer, pointer + getSizeEndingSequence(), 0xFF);

		if (addedBytes.size() > maxSize) {
			final int address = KiddEd.findFreeBlock(addedBytes.size());

			if (address < 0)
				throw new IllegalStateException("Not enough space for ending sequence.");

			pointer = address;
			setEndingSequenceAddress(address);
		}

		cursor = pointer;

		for (int value : addedBytes)
			KiddEd.writeByte(cursor++, value);

		KiddEd.addTransactionObject(this, -1);
	}

	/**
	 * Needs a prior ending render for the three operand addresses. Address 0x2A123 writes bank
	 * byte 0x8A twice and word 0xA123.
	 */
	private void setEndingSequenceAddress(int address) {
		KiddEd.writeByte(sourceBank, 0x80 | address / 0x4000);
		KiddEd.writeByte(sourceBankINT, 0x80 | address / 0x4000);
		KiddEd.writeWord(sourceEndingSequenceAddress, 0x8000 | address & 0x3FFF);
	}

	/**
	 * Packs texts down to the lowest one's address in address order, so moves only go downward and
	 * never onto a text not yet moved.
	 */
	private void defrag() {
		final TreeSet<TextHandle> movedOrdered = new TreeSet<TextHandle>(new Comparator<TextHandle>() {

			@Override
			public int compare(TextHandle o1, TextHandle o2) {
				return getPointer(o1) - getPointer(o2);
			}
		});
		movedOrdered.addAll(getRegularTextHandles());

		int cursor = getPointer(movedOrdered.first());

		for (TextHandle textHandle : movedOrdered) {
			final int pointer = getPointer(textHandle);
			final int size = getSize(textHandle);

			if (pointer != cursor)
				moveText(textHandle, cursor);

			cursor += size;
		}
	}

	/**
	 * Renders first to learn where the ending's pointer and bank operands lie, then moves the text
	 * with its 0xFF terminator.
	 */
	public void relocateEndingSequence() {
		getVRAM(MESSAGE_ID_ENDING_SEQUENCE);
		final int size = getSizeEndingSequence();
		final int last = KiddEd.findFreeBlock(size);

		if (last < 0)
			throw new IllegalArgumentException("Couldn't find free space.");

		final int pointer = getPointer(MESSAGE_ID_ENDING_SEQUENCE);
		KiddEd.copyBytes(pointer, last, size);
		KiddEd.fill(pointer, pointer + size, 0xFF);

		setEndingSequenceAddress(last);
	}

	public int getLastByteOfEndingSequenceText() {
		return getPointer(MESSAGE_ID_ENDING_SEQUENCE) + getSizeEndingSequence() - 1;
	}

	public void relocate() {
		relocate(0);
	}

	/**
	 * Lays out two bytes for entry 0, the table, then each regular text back to back, with padding
	 * spare bytes after them.
	 */
	private void relocate(int padding) {
		final int size = getSize();
		final int last = KiddEd.findFreeBlock(2 + size + padding);

		if (last < 0)
			throw new IllegalArgumentException("Couldn't find free space.");

		final int pointersSize = calcPointersSize();
		int pointerCursor = last + 2; // skip the padded pointer
		int cursor = pointerCursor + pointersSize;
		// The first increment already passes any ID, so the first text gets its entry without
		// filling; later gaps repeat the previous text's pointer, e.g. IDs 1, 2 and 5 give entries
		// 3 and 4 holding text 2's pointer.
		int nextExpectedId = 0x3FFFFFFF, previousPointer = 0;

		for (TextHandle textHandle : getRegularTextHandles()) {
			final int size2 = getSize(textHandle);

			// moveText still updates the old table, since the table address changes only at the
			// end.
			moveText(textHandle, cursor);

			while (true) { // fill in blank spaces and missing routine pointers
				nextExpectedId++;

				if (nextExpectedId >= textHandle.getMessageID()) {
					KiddEd.writeWord(pointerCursor, 0x8000 | cursor & 0x3FFF);
					pointerCursor += 2;
					nextExpectedId = textHandle.getMessageID();
					previousPointer = cursor;
					cursor += size2;
					break;
				} else {
					KiddEd.writeWord(pointerCursor, 0x8000 | previousPointer & 0x3FFF);
					pointerCursor += 2;
				}
			}
		}

		// The old table is wiped only after every text has been moved through it.
		KiddEd.fill(getAddressOfPointers() + 2, getAddressOfPointers() + 2 + pointersSize, 0xFF);
		setAddressOfPointers(0x8000 | last & 0x3FFF);
		setBank(last / 0x4000);
	}

	public void printTexts() {
		for (TextHandle textHandle : getTextHandles())
			System.out.println("\t" + Integer.toHexString(getPointer(textHandle)) + " - "
					+ Integer.toHexString(getPointer(textHandle) + getSize(textHandle)));
	}

	/**
	 * Reading into an array before filling lets old and new spans overlap. Only the 14-bit offset
	 * is stored, so the target must lie in the table's bank.
	 */
	private void moveText(TextHandle textHandle, int address) {
		// Copy bytes.
		final int size = getSize(textHandle);
		final int oldAddress = getPointer(textHandle);
		final int[] bytes = KiddEd.readBytes(new int[size], oldAddress);

		// Clear out location in bank.
		KiddEd.fill(oldAddress, oldAddress + size, 0xFF);

		// Insert bytes into the new location.
		KiddEd.writeBytes(bytes, address);

		// Write new location.
		setPointer(textHandle, 0x8000 | address & 0x3FFF);

		KiddEd.addTransactionObject(this, -1);
	}

	public String getText() {
		return getText(characterSources.length);
	}

	/**
	 * Reads characters from the ROM bytes recorded by the last render; each gap of non-character
	 * cells between characters becomes one newline. Once the string reaches max characters, "..."
	 * is appended and reading stops.
	 */
	private String getText(int max) {
		String string = "";
		boolean wasSpace = true;

		for (int j = 0; j < characterSources.length; j++) {
			if (isCharacter(j)) {
				if (!wasSpace)
					string += '\n';

				final int i = KiddEd.readByte(characterSources[j]) - 0xB0 + 0x20;

				if (i >= 0 && i < 0x100)
					string += (char) i;

				wasSpace = true;
			} else if (!string.isEmpty() && !string.endsWith("\n"))
				wasSpace = false;

			if (string.length() >= max) {
				string += "...";
				break;
			}
		}

		return string;
	}

	/**
	 * Returns null for an unknown ID; for the ending ID the handle added before any
	 * MaKaiTextHandle is found first.
	 */
	public TextHandle getTextHandle(int messageID) {
		if (textHandles == null)
			getTextHandles();

		for (TextHandle textHandle : textHandles) {
			if (textHandle.messageID == messageID)
				return textHandle;
		}

		return null;
	}

	public List<TextHandle> getRegularTextHandles() {
		if (textHandles == null)
			getTextHandles();

		return REGULAR_TEXT_HANDLES;
	}

	/**
	 * Scans once and caches; later calls return a copy.
	 */
	public Vector<TextHandle> getTextHandles() {
		if (textHandles != null)
			return new Vector<TextHandle>(textHandles);

		textHandles = new Vector<TextHandle>();
		getVRAM(1);

		// The condition tests the render of id - 1, and that handle is created before id is
		// rendered, so its name comes from its own screen.
		for (int id = 2; wasValid; id++) {
			if (!wasDuplicate)
				textHandles.add(new TextHandle(id - 1));

			getVRAM(id);
		}

		getVRAM(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME);
		textHandles.add(new TextHandle(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME));
		getVRAM(MESSAGE_ID_GAME_OVER);
		textHandles.add(new TextHandle(MESSAGE_ID_GAME_OVER));

		// The ending is rendered with money 10000 and then 0; if the two runs load HL from
		// different instructions, the second gets a MaKaiTextHandle.
		money = 10000;
		getVRAM(MESSAGE_ID_ENDING_SEQUENCE);
		final int previousEndingSequenceSrc = sourceEndingSequenceAddress;
		textHandles.add(new TextHandle(MESSAGE_ID_ENDING_SEQUENCE));

		money = 0;
		getVRAM(MESSAGE_ID_ENDING_SEQUENCE);

		if (sourceEndingSequenceAddress != previousEndingSequenceSrc)
			textHandles.add(new MaKaiTextHandle());

		return new Vector<TextHandle>(textHandles);
	}

	public int getVerticalScroll() {
		return verticalScroll;
	}

	public boolean canScrollDown() {
		return canScrollDown;
	}

	public int getMaxTextScroll() {
		return maxTextScroll;
	}

	public boolean supportsControlCodes(TextHandle textHandle) {
		return textHandle.getMessageID() < MESSAGE_ID_JANKEN_MATCH_ALEX_NAME;
	}

	/**
	 * Each text line takes two rows and each empty line one, counting only lines ended by a break:
	 * AB, an empty line and CD, each followed by a break, give 2 + 1 + 2 = 5.
	 */
	private int countEndingSequenceLines() {
		int rows = 0;
		final String rawText = getRawTextEndingSequence();
		boolean wasSpace = true;

		for (int i = 0; i < rawText.length(); i++) {
			if (rawText.charAt(i) == '\n') {
				if (!wasSpace)
					rows++;

				rows++;
				wasSpace = true;
			} else
				wasSpace = false;
		}

		return rows;
	}

	public boolean hasBlackBackground(TextHandle textHandle) {
		return textHandle.messageID >= MESSAGE_ID_GAME_OVER;
	}

	/**
	 * A cell whose source repeats in a horizontal or vertical neighbour is rejected. On 768-cell
	 * screens a space is also rejected next to a RAM cell or when the ROM byte before it is below
	 * 0xB0; sources of 0 never count.
	 */
	public boolean isCharacter(int j) {
		if (j >= 0 && j < characterSources.length) {
			if (j + 1 < characterSources.length && characterSources[j] == characterSources[j + 1])
				return false;
			if (j - 1 >= 0 && characterSources[j] == characterSources[j - 1])
				return false;
			if (j + 32 < characterSources.length && characterSources[j] == characterSources[j + 32])
				return false;
			if (j >= 32 && characterSources[j] == characterSources[j - 32])
				return false;

			if (characterSources.length == 24 * 32) {
				if (j - 1 >= 0 && characterSources[j - 1] == 0
						&& KiddEd.readByte(characterSources[j]) - 0xB0 + 0x20 == ' ')
					return false;
				if (j + 1 < characterSources.length && characterSources[j + 1] == 0
						&& KiddEd.readByte(characterSources[j]) - 0xB0 + 0x20 == ' ')
					return false;
				if (KiddEd.readByte(characterSources[j]) - 0xB0 + 0x20 == ' ' && KiddEd.readByte(characterSources[j] - 1) < 0xB0)
					return false;
			}

			if (characterSources[j] > 0)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * After upper-casing only 0x20–0x5F is written: 'a' becomes tile 0x41 - 0x20 + 0xB0 = 0xD1.
	 * The transaction is recorded before the write.
	 */
	public boolean setCharacter(int j, char c) {
		if (isCharacter(j)) {
			c = Character.toUpperCase(c);

			if (c >= 0x20 && c <= 0x5F) {
				KiddEd.addTransactionObject(this, j);
				KiddEd.writeByte(characterSources[j], Character.toUpperCase(c) - 0x20 + 0xB0);

				return true;
			}
		}

		return false;
	}

	/**
	 * Writes over character cells in screen order from startingIndex, a negative index meaning the
	 * first character cell; characters outside 0x20–0x5F after upper-casing are dropped. The count
	 * is limited by the filtered length and by getText's length for that span.
	 */
	public void setText(String text, int startingIndex) {
		String filteredString = "";

		for (char c : text.toCharArray()) {
			c = Character.toUpperCase(c);

			if (c >= 0x20 && c <= 0x5F)
				filteredString += (char) (c - 0x20 + 0xB0);
		}

		int max = Math.min(filteredString.length(), getText(filteredString.length() + startingIndex).length());
		int j = startingIndex;

		for (int j2 = 0; j2 < characterSources.length && j < 0; j2++) {
			if (isCharacter(j2))
				j = j2;
		}

		int[] tiles = new int[max];
		int cursor = j;

		// Non-character cells are skipped; a slot left 0 when the screen runs out is not written.
		for (int i = 0; i < max && cursor < characterSources.length; i++) {
			while (cursor < characterSources.length && !isCharacter(cursor))
				cursor++;

			if (cursor < characterSources.length)
				tiles[i] = characterSources[cursor++];
		}

		KiddEd.addTransactionObject(this, j);

		// Have to do at once because tile indices may not line up.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0)
				KiddEd.writeByte(tiles[i], filteredString.charAt(i));
		}
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeText");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener l : listeners)
			l.changeOccurred(change);
	}

	@Override
	public final void addChangeListener(ChangeListener l) {
		// Newest listener first; a listener already present is not added again.
		if (!listeners.contains(l))
			listeners.addFirst(l);
	}

	@Override
	public final void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * One message by ID, named from the screen rendered just before construction.
	 */
	public class TextHandle {
		private final int messageID;
		private String name;

		protected TextHandle(int messageID) {
			this.messageID = messageID;
			updateName();
		}

		public int getMessageID() {
			return messageID;
		}

		/**
		 * Joins the trimmed lines of the first 30 screen characters with spaces; when the last
		 * render was not at the top line the old name stays, which is null on a new handle.
		 */
		public void updateName() {
			if (showsTopLine) {
				final String[] split = getText(30).split("\n");
				name = split[0].trim();

				for (int i = 1; i < split.length; i++)
					name += " " + split[i].trim();
			} else
				return;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Same ID as the ending; getVRAM(TextHandle, int) renders it with money 0 instead of 10000.
	 */
	public class MaKaiTextHandle extends TextHandle {

		protected MaKaiTextHandle() {
			super(MESSAGE_ID_ENDING_SEQUENCE);
		}
	}
}
