/*
 * Reads and edits one level of the ROM through KiddEd: its descriptor fields, its compressed
 * screens with their pointer table, and its entity screens. A layout edit decodes every screen,
 * changes one, re-encodes them all and rewrites them where they were. When they no longer fit, the
 * layout moves to a free block, together with a linked bonus level's layout. Entity screens are
 * rewritten in the same way. Writes come with calls to KiddEd.addTransactionObject, whose code
 * marks the change: a negative number, a meta tile index, or 192 plus an entity slot. getSAT runs
 * the game's entity routine on an emulated Z80 and remembers its screen, which the entity methods
 * without a column and row then edit.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mastersystem.OutputListener;
import mastersystem.Z80;

/**
 * A level: its descriptor, its screens of 16x12 meta tiles and its entity screens.
 * <p>
 * The descriptor starts like the code that loads it, LD HL,layout / LD DE,layout / LD BC,max
 * start (the form BonusLevel reads), followed by the entity table pointer and the values below.
 * A screen is a stream of blocks: a byte with bit 7 set is followed by that many literal meta
 * tiles (low 7 bits), any other non-zero byte by one meta tile repeated that often, and 0 ends
 * it. An entity screen is a list of records: 0x81 brings a hidden tile (name table position word,
 * meta tile, 0), 0x84 four other bytes, 0x82 one byte standing for 8 entities, 0x80 or 0x88 a
 * count and that many bytes; the first byte without bit 7 is the number of entities that follow
 * as slot, type, vpos, hpos, extra.
 */
public class Level implements Changable {
	/** The table of the 17 descriptor addresses. */
	public static final int ADDRESS_LEVELS = 0x6000;
	/** The music byte of each level (0x80 | song). */
	public static final int ADDRESS_MUSIC = 0x0DB3;
	/** The game's routine that runs the entities, and the RAM it uses. */
	public static final int ADDRESS_UPDATE_ENTITIES = 0x2694;
	/**
	 * Emulated RAM that getSAT fills and reads: the entity table, the little-endian word that
	 * points at the current entity, and the sprite table.
	 */
	static final int RAM_ENTITIES = 0xC300, RAM_CURRENT_ENTITY = 0xC0F9, RAM_SAT = 0xC700;
	/**
	 * An entity takes 32 bytes from RAM_ENTITIES, so slot n starts at 0xC300 + 32n. countEntities
	 * is held below MAX_ENTITIES_ON_SCREEN.
	 */
	static final int ENTITY_SIZE = 32, NUMBER_OF_ENTITIES = 30, MAX_ENTITIES_ON_SCREEN = 10;
	public static final int TYPE_OCTOPUS_TENTACLE = 0x2E;
	/**
	 * Limit for the max column and row numbers in isValid, and for the screen count in
	 * canAddScreen.
	 */
	static final int MAX_SCREENS = 32;
	/** Room a moved layout keeps for the screen being edited to grow: one screen of literals. */
	static final int GROWTH = 195;
	/**
	 * Descriptor offsets. The layout pointers at 1 and 4 and the max and start columns at 7 and 8
	 * are used as literals below.
	 */
	public static final int OFFSET_ENTITIES = 9, OFFSET_BANK = 11, OFFSET_ENTITIES_BANK = 12,
			OFFSET_SCROLLABILITY = 13, OFFSET_START_ROW = 14, OFFSET_MAX_ROW = 15, OFFSET_META_TILESET = 16,
			OFFSET_PALETTE = 18, OFFSET_START_HPOS = 20, OFFSET_START_VPOS = 21, OFFSET_START_VEHICLE = 22,
			OFFSET_SHOP_HPOS = 23, OFFSET_SHOP_POS = 24, OFFSET_JAR_VPOS = 26, OFFSET_JAR_HPOS = 27,
			OFFSET_COLORS_CODE = 28, OFFSET_LEVEL_TILES_CODE = 30, OFFSET_SHOP_DATA = 32, OFFSET_SHOP_TEXTS = 34;

	/**
	 * Zero-based: it indexes the descriptor table and the music bytes, and output adds 1 to it.
	 */
	protected final int level;
	/**
	 * moveTo moves this level's screens along with its own, and calcRequiredSize counts them.
	 */
	private BonusLevel bonusLevel;
	/**
	 * True only while moveTo, or writeEntityScreens with a new start, is writing, so code reacting
	 * to those writes can tell them from edits.
	 */
	private boolean moving, movingEntityData;
	/**
	 * The screen last passed to getSAT, which the entity methods without coordinates edit.
	 */
	private int column, row;
	private EntityScreen screen = new EntityScreen();
	/**
	 * For each of the 64 bytes from RAM_SAT, the slot of the entity that was current when getSAT's
	 * run wrote that byte.
	 */
	private int[] spriteOwners = new int[64];
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Level(int number) {
		level = number;
	}

	/** The records of one entity screen. */
	private static final class EntityScreen {
		/**
		 * Records of any other marker, kept whole with their marker byte.
		 */
		final List<int[]> others = new ArrayList<int[]>();
		/**
		 * Each entry is {name table position, meta tile}.
		 */
		final List<int[]> hiddenTiles = new ArrayList<int[]>();
		/**
		 * Each entry is {slot, type, vpos, hpos, extra}.
		 */
		final List<int[]> entities = new ArrayList<int[]>();
		/**
		 * Set by parseEntityScreen to the offset after the last entity; readEntityScreen makes it
		 * relative to the screen's start.
		 */
		int end;

		int[] getEntity(int slot) {
			// Finds the first entity whose slot matches, or null.
			for (int[] entity : entities)
				if (entity[0] == slot)
					return entity;
			return null;
		}

		int countEntities() {
			int n = entities.size();
			// A 0x82 record counts as 8 entities.
			for (int[] other : others)
				if (other[0] == 0x82)
					n += 8;
			return n;
		}

		int[] encode() {
			// Hidden tiles come first, then the other records, then the count and the entities,
			// whatever the order in the ROM. For example, position 0x0123 with meta tile 5 becomes
			// 81 23 01 05 00.
			List<Integer> data = new ArrayList<Integer>();
			for (int[] hidden : hiddenTiles)
				for (int b : new int[] { 0x81, hidden[0] & 0xFF, hidden[0] >> 8, hidden[1], 0 })
					data.add(b);
			for (int[] other : others)
				for (int b : other)
					data.add(b);
			// The count must stay below 0x80, or parsing would read it as a record marker.
			data.add(entities.size());
			for (int[] entity : entities)
				for (int b : entity)
					data.add(b & 0xFF);
			int[] result = new int[data.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = data.get(i);
			return result;
		}
	}

	/**
	 * Reads records while the marker has bit 7 set. The length after the marker is 4 when bit 0 or
	 * bit 2 is set, 1 when bit 1 is set, and otherwise the count byte plus that many bytes. For
	 * example, 80 03 a b c gives 4 and a 5-byte record.
	 */
	private static EntityScreen parseEntityScreen(int[] data, int offset) {
		EntityScreen s = new EntityScreen();
		int e = data[offset++];
		while ((e & 0x80) != 0) {
			int length = (e & (4 | 1)) != 0 ? 4 : (e & 2) != 0 ? 1 : data[offset] + 1;
			// The copy starts at offset - 1, so each record keeps its marker.
			int[] record = Arrays.copyOfRange(data, offset - 1, offset + length);
			// The trailing 0 of a hidden tile is dropped here, and encode adds it back.
			if (e == 0x81)
				s.hiddenTiles.add(new int[] { record[1] | record[2] << 8, record[3] });
			else
				s.others.add(record);
			offset += length;
			e = data[offset++];
		}
		// Each entity takes 5 bytes. Reading past the data throws, which isValid turns into false.
		for (int i = 0; i < e; i++, offset += 5)
			s.entities.add(Arrays.copyOfRange(data, offset, offset + 5));
		s.end = offset;
		return s;
	}

	private static EntityScreen readEntityScreen(int address) {
		EntityScreen s = parseEntityScreen(KiddEd.getROM()[0], address);
		s.end -= address;
		return s;
	}

	/* * * * *
	 * Descriptor
	 * * * * */

	protected int getAddress() {
		// The table holds one word per level. For example, level 2 reads the word at 0x6004, used
		// as it is, without bank resolution.
		return KiddEd.readWord(ADDRESS_LEVELS + level * 2);
	}

	/**
	 * Decodes every screen and parses every entity screen as a test. Any RuntimeException, such as
	 * decode's error for more than 192 meta tiles or an index past the ROM, makes the level
	 * invalid.
	 */
	public boolean isValid() {
		try {
			if (getScrollability() == 0xFF || getMaxHorizontalScreenNumber() >= MAX_SCREENS
					|| getMaxVerticalScreenNumber() >= MAX_SCREENS)
				return false;
			for (int pointer : getScreenPointers())
				if (pointer != 0)
					getLayout(pointer);
			for (int address : getEntityScreenAddresses())
				readEntityScreen(address);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Passed to KiddEd.RESOLVE_ADDRESS with every layout pointer. moveTo stores 0x80 | bank
	 * number.
	 */
	public int getBank() {
		return KiddEd.readByte(getBankAddress());
	}

	protected void setBank(int bank) {
		writeByte(getBankAddress(), bank, -1);
	}

	public int getBankAddress() {
		return getAddress() + OFFSET_BANK;
	}

	/**
	 * Only the low 6 bits are taken as a bank number when a free block is looked for.
	 */
	protected int getEntitiesBank() {
		return KiddEd.readByte(getAddress() + OFFSET_ENTITIES_BANK);
	}

	/**
	 * The operand of the descriptor's first LD HL. moveTo sets it and getLayoutPointer2 to the
	 * same value.
	 */
	public int getLayoutPointer() {
		return KiddEd.readWord(getAddress() + 1);
	}

	protected void setLayoutPointer(int pointer) {
		writeWord(getAddress() + 1, pointer);
	}

	public int getLayoutPointer2() {
		return KiddEd.readWord(getAddress() + 4);
	}

	protected void setLayoutPointer2(int pointer2) {
		writeWord(getAddress() + 4, pointer2);
	}

	public int getMetaTilesetPointerAddress() {
		return getAddress() + OFFSET_META_TILESET;
	}

	/**
	 * Stored as the start column plus 1: calcScreenIndex and canRemoveScreen subtract 1, and
	 * setStartScreen adds 1.
	 */
	public int getStartHorizontalScreenNumber() {
		return KiddEd.readByte(getAddress() + 8);
	}

	protected void setStartHorizontalScreenNumber(int column) {
		writeByte(getAddress() + 8, column, -1);
	}

	public int getStartVerticalScreenNumber() {
		return KiddEd.readByte(getAddress() + OFFSET_START_ROW);
	}

	protected void setStartVerticalScreenNumber(int row) {
		writeByte(getAddress() + OFFSET_START_ROW, row, -1);
	}

	public int getMaxHorizontalScreenNumber() {
		return KiddEd.readByte(getAddress() + 7);
	}

	protected void setMaxHorizontalScreenNumber(int column) {
		writeByte(getAddress() + 7, column, -1);
	}

	public int getMaxVerticalScreenNumber() {
		return KiddEd.readByte(getAddress() + OFFSET_MAX_ROW);
	}

	protected void setMaxVerticalScreenNumber(int row) {
		writeByte(getAddress() + OFFSET_MAX_ROW, row, -1);
	}

	public int getScrollability() {
		return KiddEd.readByte(getAddress() + OFFSET_SCROLLABILITY);
	}

	protected void setScrollability(int scrollability) {
		writeByte(getAddress() + OFFSET_SCROLLABILITY, scrollability, -1);
	}

	protected int getAddressStartPositionHpos() {
		return getAddress() + OFFSET_START_HPOS;
	}

	protected int getAddressStartPositionVpos() {
		return getAddress() + OFFSET_START_VPOS;
	}

	protected int getAddressStartVehicle() {
		return getAddress() + OFFSET_START_VEHICLE;
	}

	public int getShopEntranceHpos() {
		return KiddEd.readByte(getAddress() + OFFSET_SHOP_HPOS);
	}

	public int getShopEntranceNameTablePos() {
		return KiddEd.readWord(getAddress() + OFFSET_SHOP_POS);
	}

	/** Takes the pixel position LevelPanel works out; the name table has 0x40 bytes a row. */
	public void setShopEntrancePos(int vpos, int hpos) {
		// Example: vpos 40 and hpos 100 store the byte 100 and the name table word 5 * 0x40 + 12 *
		// 2 = 0x158.
		writeByte(getAddress() + OFFSET_SHOP_HPOS, hpos, -2);
		writeWord(getAddress() + OFFSET_SHOP_POS, (vpos / 8) * 0x40 + (hpos / 8) * 2);
	}

	public void setJarEntrancePos(int vpos, int hpos) {
		writeByte(getAddress() + OFFSET_JAR_VPOS, vpos, -2);
		writeByte(getAddress() + OFFSET_JAR_HPOS, hpos, -2);
	}

	public int getUpdateColorsCodeAddress() {
		return KiddEd.readWord(getAddress() + OFFSET_COLORS_CODE);
	}

	/**
	 * Registers code -5 first, and writeWord then adds its own -1 for the same write.
	 */
	public void setUpdateColorsCodeAddress(int address) {
		if (getUpdateColorsCodeAddress() != address) {
			KiddEd.addTransactionObject(this, -5);
			writeWord(getAddress() + OFFSET_COLORS_CODE, address);
		}
	}

	public int getUpdateLevelTilesCodeAddress() {
		return KiddEd.readWord(getAddress() + OFFSET_LEVEL_TILES_CODE);
	}

	public void setUpdateLevelTilesCodeAddress(int address) {
		if (getUpdateLevelTilesCodeAddress() != address) {
			KiddEd.addTransactionObject(this, -4);
			writeWord(getAddress() + OFFSET_LEVEL_TILES_CODE, address);
		}
	}

	public int getShopDataAddress() {
		return KiddEd.readWord(getAddress() + OFFSET_SHOP_DATA);
	}

	public void setShopDataAddresses(int shopItems, int shopTexts) {
		// The two addresses are compared and written as one change, so a difference in either one
		// rewrites both.
		if (getShopDataAddress() != shopItems || KiddEd.readWord(getAddress() + OFFSET_SHOP_TEXTS) != shopTexts) {
			KiddEd.addTransactionObject(this, -1);
			writeWord(getAddress() + OFFSET_SHOP_DATA, shopItems);
			writeWord(getAddress() + OFFSET_SHOP_TEXTS, shopTexts);
		}
	}

	public int getSoundControlValue() {
		// One byte per level, indexed by the zero-based level.
		return KiddEd.readByte(ADDRESS_MUSIC + level);
	}

	/** The stored value always has the high bit set, as in BonusLevel. */
	public void setSoundControlValue(int value) {
		writeByte(ADDRESS_MUSIC + level, value | 0x80, -5);
	}

	public boolean hasOctopusTentacle() {
		// Parses every entity screen of the level and stops at the first entity of type 0x2E.
		for (int address : getEntityScreenAddresses())
			for (int[] entity : readEntityScreen(address).entities)
				if (entity[1] == TYPE_OCTOPUS_TENTACLE)
					return true;
		return false;
	}

	public void setBonusLevel(BonusLevel bonusLevel) {
		this.bonusLevel = bonusLevel;
	}

	/* * * * *
	 * Screens
	 * * * * */

	protected int calcScreenNumber(int xpos, int ypos) {
		// Row-major numbering with max column + 1 screens a row. For example, with a max column of
		// 3, (1, 2) is 2 * 4 + 1 = 9.
		return ypos * (getMaxHorizontalScreenNumber() + 1) + xpos;
	}

	public int calcScreenCount() {
		return calcScreenCount(getMaxHorizontalScreenNumber(), getMaxVerticalScreenNumber(), 0);
	}

	/** The screens a layout needs to reach both (column, row) as its last screen and screen screenNumber. */
	protected int calcScreenCount(int column, int row, int screenNumber) {
		// Example: column 3, row 0 and screenNumber 5 give max(4, 6) = 6 screens.
		return Math.max((column + 1) * (row + 1), screenNumber + 1);
	}

	protected int calcPointersSize(int column, int row, int screenNumber) {
		return 2 * calcScreenCount(column, row, screenNumber);
	}

	public boolean isValidScreen(int xpos, int ypos) {
		// With scrollability 0x80, a screen whose pointer is 0 counts as absent.
		return xpos >= 0 && ypos >= 0 && xpos <= getMaxHorizontalScreenNumber() && ypos <= getMaxVerticalScreenNumber()
				&& (getScrollability() != 0x80 || getScreenPointer(xpos, ypos) != 0);
	}

	protected int getScreenPointer(int column, int row) {
		// Each entry of the resolved pointer table is 2 bytes, so the entry is at table + 2 *
		// screen number.
		return KiddEd.readWord(KiddEd.RESOLVE_ADDRESS(getLayoutPointer(), getBank()) + 2 * calcScreenNumber(column, row));
	}

	protected int[] getScreenPointers() {
		int[] pointers = new int[calcScreenCount()];
		int table = KiddEd.RESOLVE_ADDRESS(getLayoutPointer(), getBank());
		for (int i = 0; i < pointers.length; i++)
			pointers[i] = KiddEd.readWord(table + 2 * i);
		return pointers;
	}

	protected int[] getScreenAddresses() {
		int[] pointers = getScreenPointers();
		int[] addresses = new int[pointers.length];
		for (int i = 0; i < pointers.length; i++)
			addresses[i] = KiddEd.RESOLVE_ADDRESS(pointers[i], getBank());
		return addresses;
	}

	public int[] getLayout(int column, int row) {
		return getLayout(getScreenPointer(column, row));
	}

	protected int[] getLayout(int pointer) {
		// The offset that decode also returns is dropped here.
		return decode(KiddEd.getROM()[0], KiddEd.RESOLVE_ADDRESS(pointer, getBank()))[0];
	}

	/** Decodes a screen; returns {meta tiles, {offset after the terminator}}. */
	private static int[][] decode(int[] data, int offset) {
		// A byte with bit 7 set copies that many following bytes; any other byte repeats the next
		// byte that often. For example, 83 01 02 03 05 07 00 gives 1, 2, 3 and then five 7s. Tiles
		// that the stream never reaches stay 0.
		int[] screen = new int[192];
		int n = 0;
		// The returned offset is just past the 0 terminator, which getLayoutExtent uses to find
		// where the screen ends.
		for (int c = data[offset++]; c != 0; c = data[offset++]) {
			if (n + (c & 0x7F) > screen.length)
				throw new IllegalArgumentException("Screen at " + Integer.toHexString(offset) + " has more than 192 meta tiles.");
			if ((c & 0x80) != 0)
				for (int i = 0; i < (c & 0x7F); i++)
					screen[n++] = data[offset++];
			else
				Arrays.fill(screen, n, n += c, data[offset++]);
		}
		return new int[][] { screen, { offset } };
	}

	/**
	 * Runs of three or more equal tiles become run blocks, capped at 0x7F. Other tiles are grouped
	 * into literal blocks that end before the next triple. Example: 1, 1, 1, 1, 2, 3 gives 04 01
	 * 82 02 03 00, and 192 zeros give 7F 00 41 00 00.
	 */
	private static int[] encode(int[] screen) {
		List<Integer> out = new ArrayList<Integer>();
		int i = 0;
		while (i < screen.length) {
			int run = 1;
			while (i + run < screen.length && run < 0x7F && screen[i + run] == screen[i])
				run++;
			if (run >= 3) {
				out.add(run);
				out.add(screen[i]);
				i += run;
				continue;
			}
			// This point is reached only when no triple starts at i, so every literal block holds
			// at least one tile.
			int start = i;
			while (i < screen.length && i - start < 0x7F
					&& !(i + 2 < screen.length && screen[i] == screen[i + 1] && screen[i] == screen[i + 2]))
				i++;
			out.add(0x80 | i - start);
			for (int j = start; j < i; j++)
				out.add(screen[j]);
		}
		out.add(0);
		int[] result = new int[out.size()];
		for (int j = 0; j < result.length; j++)
			result[j] = out.get(j);
		return result;
	}

	/** The screens as literal blocks (BonusLevel's format) and their pointers; 0 for no screen. */
	protected int[][] decompressLayout() {
		// Each present screen is stored as 195 bytes: FE and 126 tiles, C2 and 66 tiles, then 0.
		// Its pointer keeps the offset into this array in the low 14 bits.
		int[] pointers = getScreenPointers();
		int[] layout = new int[pointers.length * 195];
		int[] screenPointers = new int[pointers.length];
		int offset = 0;
		for (int i = 0; i < pointers.length; i++) {
			if (pointers[i] == 0)
				continue;
			int[] screen = getLayout(pointers[i]);
			screenPointers[i] = 0x8000 | offset & 0x3FFF;
			layout[offset++] = 0xFE;
			System.arraycopy(screen, 0, layout, offset, 0x7E);
			offset += 0x7E;
			layout[offset++] = 0x80 | screen.length - 0x7E;
			System.arraycopy(screen, 0x7E, layout, offset, screen.length - 0x7E);
			offset += screen.length - 0x7E;
			layout[offset++] = 0;
		}
		return new int[][] { layout, screenPointers };
	}

	/** The screens in pointer order, null where there is none. */
	private int[][] readScreens() {
		// Decodes decompressLayout's copy, so every present screen comes back as a full 192-tile
		// array.
		int[][] layout = decompressLayout();
		int[][] screens = new int[layout[1].length][];
		for (int i = 0; i < screens.length; i++)
			if (layout[1][i] != 0)
				screens[i] = decode(layout[0], layout[1][i] & 0x3FFF)[0];
		return screens;
	}

	/** The ROM bytes the stored layout takes: pointer table and screens. */
	private int[] getLayoutExtent() {
		// The extent runs from the table to the latest screen terminator, so bytes between screens
		// count as part of it.
		int start = KiddEd.RESOLVE_ADDRESS(getLayoutPointer(), getBank());
		int end = start + 2 * calcScreenCount();
		for (int pointer : getScreenPointers())
			if (pointer != 0)
				end = Math.max(end, decode(KiddEd.getROM()[0], KiddEd.RESOLVE_ADDRESS(pointer, getBank()))[1][0]);
		return new int[] { start, end };
	}

	private static int calcSize(int[][] screens) {
		// 2 bytes for each pointer, including null screens, plus each screen's encoded length.
		int size = 2 * screens.length;
		for (int[] screen : screens)
			if (screen != null)
				size += encode(screen).length;
		return size;
	}

	/** Whether size bytes from start stay in one bank and are free or part of the old extent. */
	private static boolean fits(int start, int size, int[] extent) {
		// The block must lie in one 16 KB bank. For example, 0x20 bytes from 0x7FF0 end at 0x800F
		// in the next bank and fail. Outside the extent, a byte is free only when it holds 0xFF.
		if (start < 0 || start + size > KiddEd.getROM()[0].length || (start + size - 1) / 0x4000 != start / 0x4000)
			return false;
		for (int a = start; a < start + size; a++)
			if ((a < extent[0] || a >= extent[1]) && KiddEd.readByte(a) != 0xFF)
				return false;
		return true;
	}

	/** Writes the pointer table and the screens from start; returns the end. */
	private static int writeScreens(int[][] screens, int start) {
		// Screens follow the table directly. Pointers keep the offset within the bank in the low
		// 14 bits with bit 15 set, and 0 marks a null screen.
		int address = start + 2 * screens.length;
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) {
				KiddEd.writeWord(start + 2 * i, 0);
				continue;
			}
			KiddEd.writeWord(start + 2 * i, 0x8000 | address & 0x3FFF);
			int[] data = encode(screens[i]);
			KiddEd.writeBytes(data, address);
			address += data.length;
		}
		return address;
	}

	/** Rewrites the layout in its place; false, with nothing written, when it no longer fits. */
	private boolean writeScreens(int[][] screens) {
		// fits is checked before the fill, so on failure the old layout is left as it was. The new
		// data may run past the old extent into free bytes.
		int[] extent = getLayoutExtent();
		if (!fits(extent[0], calcSize(screens), extent))
			return false;
		KiddEd.fill(extent[0], extent[1], 0xFF);
		writeScreens(screens, extent[0]);
		return true;
	}

	/**
	 * Returns true without writing when the tile is unchanged. On false nothing is written, and
	 * the caller has to move the layout first.
	 */
	public boolean setMetaTile(int column, int row, int index, int metaTile) {
		int[][] screens = readScreens();
		int[] screen = screens[calcScreenIndex(column, row)];
		if (screen[index] == metaTile)
			return true;
		screen[index] = metaTile;
		if (!writeScreens(screens))
			return false;
		// Registers after the write, with the meta tile index as the code.
		KiddEd.addTransactionObject(this, index);
		return true;
	}

	public boolean setLayout(int column, int row, int[] layout) {
		int[][] screens = readScreens();
		// A clone is stored, so later changes to the caller's array don't reach the list.
		screens[calcScreenIndex(column, row)] = layout.clone();
		if (!writeScreens(screens))
			return false;
		KiddEd.addTransactionObject(this, -2);
		return true;
	}

	/** The position of (column, row) in getScreenPointers. */
	private int calcScreenIndex(int column, int row) {
		// A BonusLevel's table starts at its start column. For example, with a stored start of 3,
		// column 4 maps to index 4 - 2 = 2.
		if (this instanceof BonusLevel)
			return calcScreenNumber(column, row) - calcScreenNumber(getStartHorizontalScreenNumber() - 1, 0);
		return calcScreenNumber(column, row);
	}

	public int calcRequiredSize() {
		// GROWTH is added for this layout only; the bonus level's screens count without it.
		int size = calcSize(readScreens()) + GROWTH;
		if (bonusLevel != null)
			size += calcSize(((Level) bonusLevel).readScreens());
		return size;
	}

	public boolean isMoving() {
		return moving;
	}

	public boolean moveTo(int address) {
		return moveTo(address, address + calcRequiredSize());
	}

	/** Moves the layout to start and the bonus level's to the end of the block, leaving the room between; false when they don't fit. */
	public boolean moveTo(int start, int end) {
		// Every screen is read before the fills, because filling the old extents erases them. With
		// the extent {start, start}, every byte of the new block has to be 0xFF already.
		if (start + calcRequiredSize() > end)
			return false;
		int[][] screens = readScreens();
		int[][] bonusScreens = bonusLevel != null ? ((Level) bonusLevel).readScreens() : null;
		int[] extent = getLayoutExtent();
		int[] bonusExtent = bonusLevel != null ? ((Level) bonusLevel).getLayoutExtent() : null;
		if (!fits(start, end - start, new int[] { start, start }))
			return false;
		moving = true;
		try {
			KiddEd.addTransactionObject(this, -1);
			KiddEd.fill(extent[0], extent[1], 0xFF);
			if (bonusExtent != null)
				KiddEd.fill(bonusExtent[0], bonusExtent[1], 0xFF);
			int next = writeScreens(screens, start);
			// The pointers keep the offset within the bank, and the bank is 0x80 | start / 0x4000.
			// For example, 0x1C000 gives 0x87.
			setLayoutPointer(0x8000 | start & 0x3FFF);
			setLayoutPointer2(0x8000 | start & 0x3FFF);
			setBank(0x80 | start / 0x4000);
			if (bonusLevel != null) {
				// The bonus layout goes at the end of the block, or directly after this layout if
				// that is later. For example, a 1000-byte block whose bonus needs 200 places it at
				// start + 800.
				next = Math.max(next, end - calcSize(bonusScreens));
				bonusLevel.setLayoutPointer(0x8000 | next & 0x3FFF);
				writeScreens(bonusScreens, next);
			}
			return true;
		} finally {
			// Cleared in finally, so an exception during the writes doesn't leave the flag set.
			moving = false;
		}
	}

	/* * * * *
	 * Adding and removing screens
	 * * * * */

	private boolean isHorizontal() {
		// A single row with scrollability 0x08 or 0x04 counts as horizontal.
		return getMaxVerticalScreenNumber() == 0 && (getScrollability() == 0x08 || getScrollability() == 0x04);
	}

	private boolean isVertical() {
		return getMaxHorizontalScreenNumber() == 0 && getScrollability() == 0x01;
	}

	public boolean canAddScreen(int column, int row) {
		// Only single-row or single-column layouts can grow, and only while they have fewer than
		// MAX_SCREENS screens.
		return (isHorizontal() || isVertical()) && calcScreenCount() < MAX_SCREENS;
	}

	public boolean addScreen(int column, int row) {
		// {0} parses as an entity screen with no records and zero entities.
		return addScreen(column, row, new int[192], new int[] { 0 });
	}

	/** Inserts the screen after (column, row), with the entity records given. */
	public boolean addScreen(int column, int row, int[] screens, int[] metaTiles) {
		// By what the code does, screens is the new screen's 192 meta tiles and metaTiles is the
		// bytes of its entity screen, parsed from offset 0 as getEntityScreenData returns them.
		if (!canAddScreen(column, row))
			return false;
		// In a single row or column, the screen after (column, row) has the next screen number.
		int index = calcScreenNumber(column, row) + 1;
		List<int[]> layout = new ArrayList<int[]>(Arrays.asList(readScreens()));
		layout.add(index, screens.clone());
		int[][] newScreens = layout.toArray(new int[0][]);
		if (!writeScreens(newScreens)) {
			// The block has room for the current layout plus the new screen. After moveTo has
			// written the old screens there, the longer list is written in place.
			int size = calcRequiredSize() + calcSize(new int[][] { screens });
			int start = KiddEd.findFreeBlock(size, false);
			if (start < 0 || !moveTo(start, start + size)
					|| !writeScreens(newScreens))
				throw new IllegalStateException("No room for another screen.");
		}
		List<EntityScreen> entityScreens = readEntityScreens();
		// When there are fewer entity screens than screens, the new one is appended.
		entityScreens.add(Math.min(index, entityScreens.size()), parseEntityScreen(metaTiles, 0));
		writeEntityScreens(entityScreens);
		shiftScreens(index, 1);
		return true;
	}

	public boolean canRemoveScreen(int column, int row) {
		return (isHorizontal() || isVertical()) && calcScreenCount() > 1
				&& (column != getStartHorizontalScreenNumber() - 1 || row != getStartVerticalScreenNumber());
	}

	public boolean removeScreen(int column, int row) {
		if (!canRemoveScreen(column, row))
			return false;
		int index = calcScreenNumber(column, row);
		List<int[]> layout = new ArrayList<int[]>(Arrays.asList(readScreens()));
		layout.remove(index);
		// The return value is not checked here.
		writeScreens(layout.toArray(new int[0][]));
		List<EntityScreen> entityScreens = readEntityScreens();
		if (index < entityScreens.size())
			entityScreens.remove(index);
		writeEntityScreens(entityScreens);
		shiftScreens(index, -1);
		return true;
	}

	/** Moves the size and the start screen by delta after a screen came or went at index. */
	private void shiftScreens(int index, int delta) {
		// Example: in a horizontal level with stored start 3 (column 2), inserting at index 1
		// stores 4, so the same screen stays the start.
		KiddEd.addTransactionObject(this, -1);
		if (isHorizontal()) {
			setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + delta);
			if (getStartHorizontalScreenNumber() - 1 >= index)
				setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() + delta);
		} else {
			setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + delta);
			if (getStartVerticalScreenNumber() >= index)
				setStartVerticalScreenNumber(getStartVerticalScreenNumber() + delta);
		}
	}

	public boolean canSetStartScreen() {
		// Checks the column and row from the last getSAT call, not arguments.
		return (isHorizontal() || isVertical()) && column <= getMaxHorizontalScreenNumber()
				&& row <= getMaxVerticalScreenNumber() && (column != getStartHorizontalScreenNumber() - 1 || row != getStartVerticalScreenNumber());
	}

	public void setStartScreen(int column, int row) {
		KiddEd.addTransactionObject(this, -1);
		setStartHorizontalScreenNumber(column + 1);
		// The stored column is always written, since setStartHorizontalScreenNumber itself writes
		// only a real change.
		if (row != getStartVerticalScreenNumber())
			setStartVerticalScreenNumber(row);
	}

	public boolean canConvertToScrollability(int scrollability) {
		return scrollability != getScrollability() && (scrollability == 0x01 || scrollability == 0x04
				|| scrollability == 0x08 || scrollability == 0x80);
	}

	/** Lays the screens out again, in order, on anchorX columns and anchorY rows. */
	public void convertToScrollability(int scrollability, int anchorX, int anchorY) {
		// Copies the screens in order onto the new grid, filling gaps with empty screens and
		// dropping extras. For example, 0x08 with anchorX 0 and 5 screens gives 5 columns and 1
		// row.
		int width = scrollability == 0x01 ? 1 : anchorX, height = scrollability == 0x80 ? anchorY : 1;
		if (scrollability == 0x01)
			height = anchorY > 0 ? anchorY : calcScreenCount();
		if (scrollability != 0x80 && scrollability != 0x01 && width <= 0)
			width = calcScreenCount();
		int[][] old = readScreens();
		int[][] screens = new int[width * height][];
		List<EntityScreen> entityScreens = readEntityScreens();
		List<EntityScreen> newEntityScreens = new ArrayList<EntityScreen>();
		for (int i = 0; i < screens.length; i++) {
			screens[i] = i < old.length && old[i] != null ? old[i] : new int[192];
			newEntityScreens.add(i < entityScreens.size() ? entityScreens.get(i) : new EntityScreen());
		}
		KiddEd.addTransactionObject(this, -1);
		if (!writeScreens(screens)) {
			// The block has room for the larger of the new layout plus the bonus level's, and
			// calcRequiredSize.
			int size = Math.max(calcSize(screens) + (bonusLevel != null ? calcSize(((Level) bonusLevel).readScreens()) : 0),
					calcRequiredSize());
			int start = KiddEd.findFreeBlock(size, false);
			if (start < 0 || !moveTo(start, start + size) || !writeScreens(screens))
				throw new IllegalStateException("No room for the converted layout.");
		}
		// The entity screens are written before the size fields change, because getEntityExtent
		// counts screens from those fields and so still covers the old table.
		writeEntityScreens(newEntityScreens);
		setScrollability(scrollability);
		setMaxHorizontalScreenNumber(width - 1);
		setMaxVerticalScreenNumber(height - 1);
		setStartHorizontalScreenNumber(1);
		setStartVerticalScreenNumber(0);
	}

	/* * * * *
	 * Entities and hidden tiles
	 * * * * */

	public int calcEntityIndex(int column, int row) {
		// Only the low 7 bits are kept, so screen numbers from 128 on wrap.
		return calcScreenNumber(column, row) & 0x7F;
	}

	protected int getNumberOfEntityScreens() {
		return calcScreenCount();
	}

	protected int[] getEntityScreenAddresses() {
		// The table's word sits at descriptor offset 9. It and each of its entries are resolved
		// with the entities bank.
		int table = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(getAddress() + OFFSET_ENTITIES), getEntitiesBank());
		int[] addresses = new int[getNumberOfEntityScreens()];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(table + 2 * i), getEntitiesBank());
		return addresses;
	}

	private List<EntityScreen> readEntityScreens() {
		List<EntityScreen> screens = new ArrayList<EntityScreen>();
		for (int address : getEntityScreenAddresses())
			screens.add(readEntityScreen(address));
		return screens;
	}

	private int[] getEntityExtent() {
		// The extent ends at whichever is later: the end of the table, or the end of the last
		// entity screen.
		int start = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(getAddress() + OFFSET_ENTITIES), getEntitiesBank());
		int end = start + 2 * getNumberOfEntityScreens();
		for (int address : getEntityScreenAddresses())
			end = Math.max(end, address + readEntityScreen(address).end);
		return new int[] { start, end };
	}

	private static int calcSize(List<EntityScreen> screens) {
		int size = 2 * screens.size();
		for (EntityScreen s : screens)
			size += s.encode().length;
		return size;
	}

	/** Rewrites all entity screens, in place or, when they no longer fit, in a free block of their bank. */
	private void writeEntityScreens(List<EntityScreen> screens) {
		// The current extent counts as free when fits checks whether the screens can be rewritten
		// in place.
		int[] extent = getEntityExtent();
		int start = extent[0];
		if (!fits(start, calcSize(screens), extent)) {
			// A free block is searched for in the bank from the low 6 bits of the entities bank.
			start = KiddEd.findFreeBlock(calcSize(screens), getEntitiesBank() & 0x3F);
			if (start < 0)
				throw new IllegalStateException("No room for the entities in bank " + (getEntitiesBank() & 0x3F) + ".");
		}
		writeEntityScreens(screens, extent, start);
	}

	private void writeEntityScreens(List<EntityScreen> screens, int[] extent, int start) {
		// The old extent is filled with 0xFF before writing. The descriptor pointer is updated
		// through writeWord, which registers -1 when it changes.
		movingEntityData = start != extent[0];
		try {
			KiddEd.fill(extent[0], extent[1], 0xFF);
			int address = start + 2 * screens.size();
			for (int i = 0; i < screens.size(); i++) {
				KiddEd.writeWord(start + 2 * i, 0x8000 | address & 0x3FFF);
				int[] data = screens.get(i).encode();
				KiddEd.writeBytes(data, address);
				address += data.length;
			}
			writeWord(getAddress() + OFFSET_ENTITIES, 0x8000 | start & 0x3FFF);
		} finally {
			movingEntityData = false;
		}
	}

	public boolean isMovingEntityData() {
		return movingEntityData;
	}

	/** Moves the entity data to availableSpace, where it must find free bytes. */
	protected boolean moveEntityData(int availableSpace) {
		List<EntityScreen> screens = readEntityScreens();
		// With the extent {0, 0}, every byte of the target must already be 0xFF.
		if (!fits(availableSpace, calcSize(screens), new int[] { 0, 0 }))
			return false;
		KiddEd.addTransactionObject(this, -1);
		writeEntityScreens(screens, getEntityExtent(), availableSpace);
		return true;
	}

	public boolean relocateEntityData() {
		int start = KiddEd.findFreeBlock(calcSize(readEntityScreens()), getEntitiesBank() & 0x3F);
		return start >= 0 && moveEntityData(start);
	}

	/**
	 * Appends empty entity screens until one exists for (column, row), and rewrites them only when
	 * any were added.
	 */
	public boolean ensureEntityScreens(int column, int row) {
		List<EntityScreen> screens = readEntityScreens();
		if (screens.size() > calcEntityIndex(column, row))
			return true;
		while (screens.size() <= calcEntityIndex(column, row))
			screens.add(new EntityScreen());
		KiddEd.addTransactionObject(this, -1);
		writeEntityScreens(screens);
		return true;
	}

	public int[] getEntityScreenData(int column, int row) {
		// Re-encoded, so hidden tiles come before other records whatever the order in the ROM.
		return readEntityScreen(getEntityScreenAddresses()[calcEntityIndex(column, row)]).encode();
	}

	/** Changes the entity screen of (column, row) and writes it back as one change with the code given. */
	private void changeEntityScreen(int column, int row, int code, java.util.function.Consumer<EntityScreen> change) {
		// Edits one screen of the full list in place, registers the code, then rewrites every
		// screen. If it is the screen getSAT last read, screen becomes the edited copy, so
		// getEntityData sees the change.
		List<EntityScreen> screens = readEntityScreens();
		EntityScreen s = screens.get(calcEntityIndex(column, row));
		change.accept(s);
		KiddEd.addTransactionObject(this, code);
		writeEntityScreens(screens);
		if (column == this.column && row == this.row)
			screen = s;
	}

	public boolean isEntityValid(int index) {
		// Looks only at the screen getSAT last read.
		return screen.getEntity(index) != null;
	}

	/** {type, vpos, hpos, extra} of the entity in that slot of the screen shown last. */
	public int[] getEntityData(int index) {
		int[] entity = screen.getEntity(index);
		return new int[] { entity[1], entity[2], entity[3], entity[4] };
	}

	public void setEntityData(final int index, final int[] data) {
		// data holds {type, vpos, hpos, extra}, copied to record positions 1 to 4.
		changeEntityScreen(column, row, 192 + index, s -> System.arraycopy(data, 0, s.getEntity(index), 1, 4));
	}

	public void setEntitySlot(int column, int row, final int oldIndex, final int newIndex) {
		if (oldIndex == newIndex)
			return;
		// Swaps slots when newIndex is taken. For example, moving 3 to 5 while 5 is used turns 3
		// into 5 and 5 into 3.
		changeEntityScreen(column, row, 192 + newIndex, s -> {
			int[] other = s.getEntity(newIndex);
			s.getEntity(oldIndex)[0] = newIndex;
			if (other != null)
				other[0] = oldIndex;
		});
	}

	public void startMovingEntity(int index) {
		// Only registers the change; setEntityPosition does the writing.
		KiddEd.addTransactionObject(this, 192 + index);
	}

	public void setEntityPosition(final int index, final int vpos, final int hpos) {
		changeEntityScreen(column, row, 192 + index, s -> {
			s.getEntity(index)[2] = vpos & 0xFF;
			s.getEntity(index)[3] = hpos & 0xFF;
		});
	}

	private int findFreeSlot(EntityScreen s, int slot) {
		// Searches from max(1, slot), so slot 0 is never handed out; -1 means slots 1 to 29 are
		// all taken.
		for (int i = Math.max(1, slot); i < NUMBER_OF_ENTITIES; i++)
			if (s.getEntity(i) == null)
				return i;
		return -1;
	}

	/** Whether the screen has room for one more entity, in a free slot from slot on. */
	public boolean canAddEntity(int column, int row, int slot) {
		// Screens past the entity table can take no entity.
		if (calcEntityIndex(column, row) >= getNumberOfEntityScreens())
			return false;
		EntityScreen s = readEntityScreen(getEntityScreenAddresses()[calcEntityIndex(column, row)]);
		return s.countEntities() < MAX_ENTITIES_ON_SCREEN && findFreeSlot(s, slot) >= 0;
	}

	/** Adds the entity in the first free slot from slot on; returns that slot. */
	public int addEntity(int column, int row, int slot, final int type, final int vpos, final int hpos, final int item) {
		// The slot is picked from the stored screen before changeEntityScreen reads the screens
		// again to add the entity.
		EntityScreen current = readEntityScreen(getEntityScreenAddresses()[calcEntityIndex(column, row)]);
		final int index = findFreeSlot(current, slot);
		changeEntityScreen(column, row, 192 + index,
				s -> s.entities.add(new int[] { index, type & 0xFF, vpos & 0xFF, hpos & 0xFF, item & 0xFF }));
		return index;
	}

	public void removeEntity(final int index) {
		// Removes the entity by slot, from the screen getSAT last read.
		changeEntityScreen(column, row, 192 + index, s -> s.entities.remove(s.getEntity(index)));
	}

	/** The name table row of meta tile row y on screen (column, row), as LevelPanel reads it back. */
	private int calcNameTableRow(int column, int row, int y) {
		// Result in 0 to 13. The second modulo turns a negative remainder positive. For example, y
		// 0 with an offset of 2 gives (-2 + 14) % 14 = 12.
		int offset;
		if (getScrollability() == 0x81)
			offset = ((column > 0 ? getMaxVerticalScreenNumber() : row) - getStartVerticalScreenNumber() + 1) * 2;
		else
			offset = (row - getStartVerticalScreenNumber()) * 2;
		return ((y - offset) % 14 + 14) % 14;
	}

	public void addHiddenTile(int column, int row, int x, int y, final int metaTile) {
		// Example: name table row 12 and x 5 give 12 * 32 + 5 = 389.
		final int position = calcNameTableRow(column, row, y) * 32 + x;
		changeEntityScreen(column, row, -1, s -> s.hiddenTiles.add(new int[] { position, metaTile }));
	}

	public void removeHiddenTile(int column, int row, final int index) {
		// index is the position in the list of hidden tiles, not a slot.
		changeEntityScreen(column, row, -1, s -> s.hiddenTiles.remove(index));
	}

	/**
	 * Runs the game's entity routine on the screen's entities, as EntityPanel does for one: a
	 * first pass lets each entity set itself up, the second draws it into the sprite table. Returns
	 * {sprite table, hidden tiles as (position, meta tile) pairs}.
	 */
	public int[][] getSAT(int column, int row) {
		// This column, row and screen become the target of the entity methods without coordinates.
		this.column = column;
		this.row = row;
		screen = calcEntityIndex(column, row) < getNumberOfEntityScreens()
				? readEntityScreen(getEntityScreenAddresses()[calcEntityIndex(column, row)])
				: new EntityScreen();
		// 64 KB of memory with the first 0xC000 bytes from the ROM. Each entity's slot fields are
		// set at offsets 0, 3, 9, 12 and 14.
		final int[] memory = new int[0x10000];
		KiddEd.copyFromROM(0, memory, 0, 0xC000);
		for (int[] entity : screen.entities) {
			int location = RAM_ENTITIES + entity[0] * ENTITY_SIZE;
			memory[location] = entity[1];
			memory[location + 3] = entity[4];
			memory[location + 9] = 0xFF;
			memory[location + 12] = entity[3];
			memory[location + 14] = entity[2];
		}
		// The check after the run stops at the first 0xD0 from index 6.
		memory[RAM_SAT + 6] = 0xD0;
		Arrays.fill(spriteOwners, 0);
		Z80 cpu = new Z80(memory);
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int port, int value, int cycles) {
				// A value to 0xFFFF goes to KiddEd.loadBank2. A value in the 64 bytes from RAM_SAT
				// records the current entity's slot. For example, a current pointer of 0xC340
				// gives (0x40) / 32 = 2.
				if (port == 0xFFFF)
					KiddEd.loadBank2(memory, value);
				else if (port >= RAM_SAT && port < RAM_SAT + 64)
					spriteOwners[port - RAM_SAT] = ((memory[RAM_CURRENT_ENTITY + 1] << 8 | memory[RAM_CURRENT_ENTITY])
							- RAM_ENTITIES) / ENTITY_SIZE;
			}
		});
		cpu.execute(ADDRESS_UPDATE_ENTITIES);
		// Byte 9, set to 0xFF for the first run, is cleared before the second run.
		for (int[] entity : screen.entities)
			memory[RAM_ENTITIES + entity[0] * ENTITY_SIZE + 9] = 0;
		cpu.execute(ADDRESS_UPDATE_ENTITIES);
		int[] sat = new int[0x100];
		System.arraycopy(memory, RAM_SAT, sat, 0, sat.length);
		// Every sprite byte before the first 0xD0 has to come from a slot on this screen;
		// otherwise it throws.
		for (int i = 6; i < 64; i++)
			if (sat[i] != 0xD0 && screen.getEntity(spriteOwners[i]) == null)
				throw new IllegalStateException("Sprite " + i + " belongs to no entity.");
			else if (sat[i] == 0xD0)
				break;
		// Flattened as position, meta tile, position, meta tile and so on.
		int[] hidden = new int[screen.hiddenTiles.size() * 2];
		for (int i = 0; i < screen.hiddenTiles.size(); i++) {
			hidden[2 * i] = screen.hiddenTiles.get(i)[0];
			hidden[2 * i + 1] = screen.hiddenTiles.get(i)[1];
		}
		return new int[][] { sat, hidden };
	}

	public int getEntityIndex(int spriteIndex) {
		// Only meaningful after getSAT has filled spriteOwners.
		return spriteOwners[spriteIndex];
	}

	/* * * * *
	 * Output
	 * * * * */

	public void printPointers(int column, int row) {
		System.out.printf("Level %d screen (%d, %d): layout %04X bank %02X, screen pointer %04X, entities %05X%n", level + 1,
				column, row, getLayoutPointer(), getBank(), getScreenPointer(column, row),
				getEntityScreenAddresses()[calcEntityIndex(column, row)]);
	}

	public void printLevelData() {
		System.out.printf("Level %d at %04X: scrollability %02X, start (%d, %d), max (%d, %d), start position %02X/%02X%n",
				level + 1, getAddress(), getScrollability(), getStartHorizontalScreenNumber(),
				getStartVerticalScreenNumber(), getMaxHorizontalScreenNumber(), getMaxVerticalScreenNumber(),
				KiddEd.readByte(getAddressStartPositionHpos()), KiddEd.readByte(getAddressStartPositionVpos()));
	}

	public void printEntityData(int column, int row) {
		System.out.println(Arrays.toString(getEntityScreenData(column, row)));
	}

	/* * * * *
	 * Changes
	 * * * * */

	private void writeByte(int address, int value, int code) {
		// The masked value is compared, so a value that differs only above bit 7 writes nothing.
		if (KiddEd.readByte(address) != (value & 0xFF)) {
			KiddEd.addTransactionObject(this, code);
			KiddEd.writeByte(address, value);
		}
	}

	private void writeWord(int address, int value) {
		// Registers -1 only when the word really changes.
		if (KiddEd.readWord(address) != value) {
			KiddEd.addTransactionObject(this, -1);
			KiddEd.writeWord(address, value);
		}
	}

	@Override
	public String getChangeName() {
		return TextProvider.get("ChangeLevel");
	}

	@Override
	public void fireChangeOccurred(Change change) {
		// Iterates over a copy, so listeners can add or remove listeners during a notification.
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners))
			listener.changeOccurred(change);
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		// A listener added twice is kept once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
