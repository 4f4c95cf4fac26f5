/*
 * Edits a set of 256 meta-tiles stored in the byte image that KiddEd reads and writes. A word at
 * `address` points to a 512-byte table of 256 word pointers; each pointer, resolved with the
 * current bank, leads to eight bytes holding four sub-tiles as tile-byte/flags-byte pairs. Reads
 * and writes walk that chain again through getSource and getMetaTileAddress, so only the bank is
 * cached. Editing methods check KiddEd.moveMetaTilesets(), register this object via
 * addTransactionObject (meta-tile index, or -1 for set-wide changes) and then write.
 * fireChangeOccurred reloads the bank for -1 changes, and moveTo relocates the whole set while the
 * moving flag freezes the bank.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;

public class MetaTileset implements Changable {
	/**
	 * Location of the two-byte pointer (low byte first, as setMetaTilesetAddress compares) to this
	 * set's pointer table.
	 */
	private final int address;
	/**
	 * Byte whose value is the bank used to resolve every pointer when meta-tilesets are per level.
	 */
	private final int addressLevelBank;
	/**
	 * Cached bank, refreshed by updateBank; getBank keeps it fixed while a move is running.
	 */
	private int bank;
	/**
	 * True only inside moveTo's try block, while the old and the new copies coexist.
	 */
	private boolean moving;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/**
	 * The bank is loaded immediately, so getSource and the meta-tile accessors resolve addresses
	 * from the first call.
	 */
	public MetaTileset(int address, int addressLevelBank) {
		this.address = address;
		this.addressLevelBank = addressLevelBank;

		updateBank();
	}

	/**
	 * Returns the bank, reloading it from the image on each call except during a move.
	 */
	private int getBank() {
		// the bank can only change if the address has changed (in which case updateBank()
		// will be called and this methods bank won't be needed any longer)
		if (!moving)
			updateBank();
		return bank;
	}

	/**
	 * Moves this meta-tileset to the specified address.
	 * This includes moving the tiles as well.
	 * 
	 * @param newAddress
	 *            the new address
	 * @return true if the operation succeeded, false otherwise
	 */
	public boolean moveTo(int newAddress) {
		// exit, if there already is an operation running
		if (moving || !KiddEd.moveMetaTilesets())
			return false;

		// this meta-tileset must be totally free
		int freeByte = KiddEd.readByte(newAddress);
		// All 2560 bytes must equal the first byte of the target block; any other byte throws
		// instead of returning false, and nothing has been written yet at that point.
		for (int i = 0; i < getSize(); i++)
			if (KiddEd.readByte(newAddress + i) != freeByte)
				throw new RuntimeException("moveMetaTileset: " + Integer.toHexString(newAddress + i)
					+ " isn't free: " + Integer.toHexString(KiddEd.readByte(newAddress + i)) + " expected: "
					+ Integer.toHexString(freeByte));

		// The finally block clears the flag on every exit, including an exception thrown by a
		// write.
		try {
			// in this time the old and new meta-tileset exist at the same time
			moving = true;

			// endA walks the new 512-byte pointer table and endB walks the 8-byte records right
			// after it, so the layout is exactly getSize() bytes.
			int endA = newAddress;
			int endB = newAddress + 256 * 2;
			// getMetaTile still resolves through the old table here, because the address is only
			// rewritten after the loop.
			for (int i = 0; i < 256; i++) {
				// read the meta-tile
				int[] metaTile = getMetaTile(i);
				// if the meta-tile contains invalid data, write default values
				if (!isValid(i))
					Arrays.fill(metaTile, 0);

				// write the pointer to the first subtile
				KiddEd.writeWord(endA, 0x8000 | (endB & 0x3FFF));
				// For example, endB = 0x12345 gives 0x8000 | 0x2345 = 0xA345; the bank is not
				// stored in the pointer but is supplied by getBank when it is resolved.
				endA += 2;

				// write the meta-tile as data (so use real address, without
				// offset)
				KiddEd.writeBytes(metaTile, endB);
				// For index i the record lands at newAddress + 512 + 8 * i.
				endB += 4 * 2;
			}

			// clear the tiles if they're not global
			if (getSource() != 0x14000 && getSource() != 0x14200)
				clear();

			// correct the address
			setMetaTilesetAddress(0x8000 | (newAddress & 0x3FFF));
			// clear() has to run before setMetaTilesetAddress: afterwards getSource would point at
			// the new copy and clear would erase it.
			return true;
		}
		finally {
			moving = false;
		}
	}

	/**
	 * Fills the current data records and pointer table with 0xFF.
	 */
	private void clear() {
		for (int i = 0; i < 256; i++) {
			// The records are cleared before the pointer table, because once the table is 0xFF its
			// entries no longer lead to the records.
			int metaTileAddress = getMetaTileAddress(i);
			// clear the 8 data bytes of each meta-tile
			KiddEd.fill(metaTileAddress, metaTileAddress + 8, 0xFF);
		}
		// clear the 512 bytes of the pointer table
		int source = getSource();
		KiddEd.fill(source, source + 512, 0xFF);
	}

	/**
	 * Writes the table pointer only if either byte differs, recording the change with -1 so
	 * fireChangeOccurred reloads the bank on undo or redo.
	 */
	private void setMetaTilesetAddress(int val) {
		// write the address
		if (KiddEd.readByte(address + 1) != (val >> 8) || KiddEd.readByte(address) != (val & 0xFF)) {
			KiddEd.addTransactionObject(this, -1);
			KiddEd.writeWord(address, val);
		}
		// Runs even when nothing was written, so the cached bank always matches the level byte
		// after a move.
		updateBank();
	}

	/**
	 * Compares the cached field, not getBank(), so the result reflects the last updateBank call.
	 */
	public boolean isLevelBank() {
		// check, if bank values are equal
		if (bank == KiddEd.readByte(addressLevelBank))
			return true;
		return false;
	}

	public void updateBank() {
		// we might not use banks at all
		if (KiddEd.hasMetaTilesetsPerLevel())
			bank = KiddEd.readByte(addressLevelBank);
		else
			// fixed bank
			bank = 0x85;
	}

	/**
	 * Resolves the word at `address` with the bank to the start of the 256-entry pointer table.
	 */
	public int getSource() {
		return KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(address), getBank());
	}

	/**
	 * 256 entries of 2 pointer bytes plus 8 data bytes: 0x100 * 10 = 2560.
	 */
	public static int getSize() {
		return 0x100 * 10;
	}

	/**
	 * Only the outer length and the length of the first row are checked; each row is written only
	 * where the current record passes isValid.
	 */
	public void setMetaTiles(int[][] tiles) {
		// TILEs must have correct length
		if (tiles.length != 0x100 || tiles[0].length != 4 * 2 || !KiddEd.moveMetaTilesets())
			return;

		// Registered with -1 as a change to the whole set, before any byte is written.
		KiddEd.addTransactionObject(this, -1);
		for (int i = 0; i < tiles.length; i++)
			if (isValid(i))
				KiddEd.writeBytes(tiles[i], getMetaTileAddress(i));
	}

	/**
	 * Entries that fail isValid are left as eight zeros in the result.
	 */
	public int[][] getMetaTiles() {
		int[][] tiles = new int[0x100][4 * 2];
		for (int i = 0; i < tiles.length; i++)
			if (isValid(i))
				KiddEd.readBytes(tiles[i], getMetaTileAddress(i));
		return tiles;
	}

	public void setMetaTile(int index, int[] data) {
		if (data.length != 4 * 2 || !KiddEd.moveMetaTilesets())
			return;

		KiddEd.addTransactionObject(this, index);
		if (isValid(index))
			KiddEd.writeBytes(data, getMetaTileAddress(index));
	}

	/**
	 * Returns tile byte, flags byte for sub-tiles 0 to 3 in that order.
	 */
	public int[] getMetaTile(int index) {
		return KiddEd.readBytes(new int[4 * 2], getMetaTileAddress(index));
	}

	/**
	 * The pointer table is resolved on every call because moveTo can change its address.
	 */
	private int getMetaTileAddress(int index) {
		// the pointer table is resolved on every access, since its address may change
		return KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(getSource() + index * 2), getBank());
	}

	private int getMetaTileSubTileAddress(int index, int subTileIndex) {
		return getMetaTileAddress(index) + subTileIndex * 2;
	}

	/**
	 * The flags byte follows each tile byte.
	 */
	private int getMetaTileSubTileFlagsAddress(int index, int subTileIndex) {
		return getMetaTileSubTileAddress(index, subTileIndex) + 1;
	}

	/**
	 * Each sub-tile number takes bit 0 of the flags byte as bit 8; e.g. bytes 0x20, 0x01 give
	 * 0x120 and fail, so bit 0 must be clear in all four sub-tiles.
	 */
	public boolean isValid(int index) {
		int[] subTiles = getMetaTile(index);
		for (int i = 0; i < subTiles.length; i += 2) {
			int subTile = ((subTiles[i + 1] & 1) << 8) | subTiles[i];
			if (subTile >= 0x100)
				return false;
			// the attributes 'out of index' error
			if ((subTiles[i + 1] & 0xE0) == 0xE0 && subTiles[i] > 0x0C)
				return false;
		}
		return true;
	}

	/**
	 * Same two checks as isValid, but the number has to be contained in the given tileset instead
	 * of being below 0x100.
	 */
	public boolean isUsable(int index, Tileset tileset) {
		int[] subTiles = getMetaTile(index);
		for (int i = 0; i < subTiles.length; i += 2) {
			int subTile = ((subTiles[i + 1] & 1) << 8) | subTiles[i];
			if (!tileset.contains(subTile))
				return false;
			// the attributes 'out of index' error
			if ((subTiles[i + 1] & 0xE0) == 0xE0 && subTiles[i] > 0x0C)
				return false;
		}
		return true;
	}

	/**
	 * True if any sub-tile has flags >> 5 equal to 3 and a tile byte at least the value stored at
	 * 0x3CD5.
	 */
	public boolean isShopEntrance(int index) {
		int[] subTiles = getMetaTile(index);
		for (int i = 0; i < subTiles.length; i += 2)
			if ((subTiles[i + 1] >> 5) == 3 && subTiles[i] >= KiddEd.readByte(0x3CD5))
				return true;
		return false;
	}

	/**
	 * True if any sub-tile has flags >> 5 equal to 5 and a tile byte above 0x3F.
	 */
	public boolean isJarEntrance(int index) {
		int[] subTiles = getMetaTile(index);
		for (int i = 0; i < subTiles.length; i += 2)
			if ((subTiles[i + 1] >> 5) == 5 && subTiles[i] > 0x3F)
				return true;
		return false;
	}

	/**
	 * Only the low eight bits are written; bit 8 in the flags byte is left untouched, and negative
	 * numbers are ignored.
	 */
	public void setSubTile(int index, int subTileIndex, int no) {
		if (no < 0)
			return;

		if (KiddEd.readByte(getMetaTileSubTileAddress(index, subTileIndex)) != (no & 0xFF)
			&& KiddEd.moveMetaTilesets()) {
			KiddEd.addTransactionObject(this, index);
			KiddEd.writeByte(getMetaTileSubTileAddress(index, subTileIndex), no & 0xFF);
		}
	}

	/**
	 * Only bits 5 to 7 are compared and replaced, so the value is expected already shifted, e.g.
	 * 0x60 for type 3; a negative subTileIndex applies it to all four sub-tiles.
	 */
	public void setFlags(int index, int subTileIndex, int flags) {
		flags &= 0xFF;

		if (subTileIndex >= 0) {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & 0xE0) != flags
				&& KiddEd.moveMetaTilesets()) { // change?
				KiddEd.addTransactionObject(this, index);
				KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, subTileIndex),
					(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & ~0xE0) | flags);
			}
		}
		else {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & 0xE0) != flags
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & 0xE0) != flags
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & 0xE0) != flags
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & 0xE0) != flags) { // change?
				// When any of the four differs, all four are rewritten under one transaction
				// entry.
				if (KiddEd.moveMetaTilesets()) {
					KiddEd.addTransactionObject(this, index);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 0),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & ~0xE0) | flags);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 1),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & ~0xE0) | flags);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 2),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & ~0xE0) | flags);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 3),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & ~0xE0) | flags);
				}
			}
		}
	}

	/**
	 * Controls bit 3: palette 1 becomes 0x08 and palette 0 clears it; other bits of the flags byte
	 * are kept.
	 */
	public void setPalette(int index, int subTileIndex, int palette) {
		palette &= 0xFF;

		if (subTileIndex >= 0) {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & 0x08) != palette * 8
				&& KiddEd.moveMetaTilesets()) { // change?
				KiddEd.addTransactionObject(this, index);
				KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, subTileIndex),
					(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & ~0x08) | palette * 8);
			}
		}
		else {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & 0x08) != palette * 8
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & 0x08) != palette * 8
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & 0x08) != palette * 8
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & 0x08) != palette * 8) { // change?
				if (KiddEd.moveMetaTilesets()) {
					KiddEd.addTransactionObject(this, index);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 0),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & ~0x08) | palette * 8);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 1),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & ~0x08) | palette * 8);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 2),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & ~0x08) | palette * 8);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 3),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & ~0x08) | palette * 8);
				}
			}
		}
	}

	/**
	 * Controls bit 4 (0x10) in the same single or all-four way as setFlags.
	 */
	public void setPriority(int index, int subTileIndex, boolean priority) {
		int pri = 0;
		if (priority)
			pri = 1 << 4;

		if (subTileIndex >= 0) {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & 0x10) != pri
				&& KiddEd.moveMetaTilesets()) { // change?
				KiddEd.addTransactionObject(this, index);
				KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, subTileIndex),
					(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, subTileIndex)) & ~0x10) | pri);
			}
		}
		else {
			// nothing to do?
			if ((KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & 0x10) != pri
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & 0x10) != pri
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & 0x10) != pri
				|| (KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & 0x10) != pri) { // change?
				if (KiddEd.moveMetaTilesets()) {
					KiddEd.addTransactionObject(this, index);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 0),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 0)) & ~0x10) | pri);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 1),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 1)) & ~0x10) | pri);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 2),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 2)) & ~0x10) | pri);
					KiddEd.writeByte(getMetaTileSubTileFlagsAddress(index, 3),
						(KiddEd.readByte(getMetaTileSubTileFlagsAddress(index, 3)) & ~0x10) | pri);
				}
			}
		}
	}

	/**
	 * Records a transaction and flips without checking for a change, since a flip always alters
	 * the data.
	 */
	public void flipH(int index, int subTileIndex) {
		if (KiddEd.moveMetaTilesets()) {
			KiddEd.addTransactionObject(this, index);
			if (subTileIndex >= 0)
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, subTileIndex), 1);
			else {
				// For the whole meta-tile, each sub-tile's flag is flipped and the tile bytes of 0
				// and 1, then 2 and 3, are swapped; the flags bytes, including bit 8 of the
				// number, stay at their positions.
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 0), 1);
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 1), 1);
				int tile = KiddEd.readByte(getMetaTileSubTileAddress(index, 0));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 0), KiddEd.readByte(getMetaTileSubTileAddress(index, 1)));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 1), tile);

				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 2), 1);
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 3), 1);
				tile = KiddEd.readByte(getMetaTileSubTileAddress(index, 2));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 2), KiddEd.readByte(getMetaTileSubTileAddress(index, 3)));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 3), tile);
			}
		}
	}

	/**
	 * Like flipH, but swaps sub-tiles 0 with 2 and 1 with 3.
	 */
	public void flipV(int index, int subTileIndex) {
		if (KiddEd.moveMetaTilesets()) {
			KiddEd.addTransactionObject(this, index);
			if (subTileIndex >= 0)
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, subTileIndex), 2);
			else {
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 0), 2);
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 2), 2);
				int tile = KiddEd.readByte(getMetaTileSubTileAddress(index, 0));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 0), KiddEd.readByte(getMetaTileSubTileAddress(index, 2)));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 2), tile);

				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 1), 2);
				KiddEd.flipBitInByte(getMetaTileSubTileFlagsAddress(index, 3), 2);
				tile = KiddEd.readByte(getMetaTileSubTileAddress(index, 1));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 1), KiddEd.readByte(getMetaTileSubTileAddress(index, 3)));
				KiddEd.writeByte(getMetaTileSubTileAddress(index, 3), tile);
			}
		}
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeMetatileset");
	}

	@Override
	public final void fireChangeOccurred(Change e) {
		// -1 marks a set-wide change, after which the pointer's bank may differ.
		if (e.getData(this) == -1)
			updateBank();
		for (ChangeListener listener : listeners)
			listener.changeOccurred(e);
	}

	@Override
	public final void addChangeListener(ChangeListener l) {
		// Duplicates are ignored; new listeners go to the front and are notified first.
		if (!listeners.contains(l))
			listeners.addFirst(l);
	}

	@Override
	public final void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
}
