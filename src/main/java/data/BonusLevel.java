/*
 * A bonus stage attached to a parent Level. Its header is read from ROM through KiddEd. Normally
 * the header holds the layout pointers at +1 and +4, the maximum column at +7 and the start column
 * at +8. When byte +6 is 0xCD, the header is injected: the word at +7 points to a second block
 * that holds the max and start columns at +6 and +7 instead. Moving, entity relocation and size
 * checks are passed to the parent. Structural edits either throw or are reported as not possible.
 * The layout is a single row running from column start-1 to max.
 */
package data;

import editors.KiddEd;

public class BonusLevel extends Level {

	private final Level parent;
	private final int address;
	private boolean restoring;

	public BonusLevel(final Level parent, final int address, final int number) {
		super(number);
		this.address = address;
		this.parent = parent;
		// Registration happens during construction, so the parent knows its bonus level before any
		// other call is made on it.
		parent.setBonusLevel(this);
	}

	/* * * * *
	 * Accessors
	 * * * * */

	@Override
	protected int getAddress() {
		// On level 3, the bonus level data starts 7 bytes later unless the first byte is 0x21.
		if (level == 2 && KiddEd.readByte(address) != 0x21) {
			// Every header offset below is taken from this address, so with address 0x1000 and a
			// first byte other than 0x21, the layout pointer is read at 0x1008.
			return address + 7;
		} else {
			return address;
		}
	}

	/* * * * *
	 * Mutators
	 * * * * */

	@Override
	public boolean isValidScreen(final int xpos, final int ypos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canConvertToScrollability(final int scrollability) {
		return false;
	}

	@Override
	public void convertToScrollability(final int scrollability, final int anchorX, final int anchorY) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canRemoveScreen(final int column, final int row) {
		return false;
	}

	@Override
	public boolean removeScreen(final int column, final int row) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isValid() {
		// While the parent is relocating data, the checks below are skipped and the level counts
		// as valid.
		if (isMoving() || isMovingEntityData()) {
			return true;
		}
		try {
			final int[] screenAddresses = getScreenAddresses();
			final int[] entityScreenAddresses = getEntityScreenAddresses();
			// The required entity screen count is the entity index of column start-1 plus the
			// number of layout screens; an index of 4 with 3 screens needs at least 7 entity
			// screens.
			int numberOfScreens = calcEntityIndex(getStartHorizontalScreenNumber() - 1, getStartVerticalScreenNumber()) + screenAddresses.length;
			if (entityScreenAddresses.length < numberOfScreens) {
				throw new IllegalArgumentException("The number of entity screens (" + entityScreenAddresses.length + ") is less than the number of screens (" + numberOfScreens + ").");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		return super.isValid();
	}

	@Override
	public boolean canAddEntity(final int column, final int row, final int type) {
		if (parent.getScrollability() != 0x80 && super.canAddEntity(column, row, type)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canAddScreen(final int column, final int row) {
		return false;
	}

	@Override
	public boolean ensureEntityScreens(final int column, final int row) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addScreen(final int column, final int row, final int[] screens, final int[] metaTiles) {
		throw new UnsupportedOperationException();
	}

	/* * * * *
	 * Calculators
	 * * * * */

	@Override
	protected int getNumberOfEntityScreens() {
		// Since calcScreenNumber maps column start-1 to the byte at 0x17E2, this is that byte's
		// low 7 bits plus the column count.
		return (calcScreenNumber(getStartHorizontalScreenNumber() - 1, 0) & 0x7F) + calcScreenCount();
	}

	@Override
	public boolean isMoving() {
		return parent.isMoving();
	}

	@Override
	public boolean isMovingEntityData() {
		return parent.isMovingEntityData();
	}

	@Override
	public boolean moveTo(final int availableSpace, final int freeSpaceEnd) {
		// The parent moves while the injected header is still in place; the injection is undone
		// afterwards and the parent's result is returned.
		if (isInjected()) {
			// Uninject after moving.
			final boolean result = parent.moveTo(availableSpace, freeSpaceEnd);
			uninject();
			return result;
		} else {
			return parent.moveTo(availableSpace, freeSpaceEnd);
		}
	}

	@Override
	protected boolean moveEntityData(final int availableSpace) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean relocateEntityData() {
		return parent.relocateEntityData();
	}

	@Override
	public int calcRequiredSize() {
		return parent.calcRequiredSize();
	}

	@Override
	protected int calcScreenNumber(final int xpos, final int ypos) {
		// Screen numbers run on from the base byte at 0x17E2. With a base of 0x20 and a start of
		// 5, column 4 maps to 0x20 and column 6 maps to 0x22.
		return KiddEd.readByte(0x17E2) + xpos - getStartHorizontalScreenNumber() + 1;
	}

	@Override
	protected int calcPointersSize(final int column, final int row, final int screenNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int calcScreenCount() {
		// Columns start-1 through max, inclusive; a start of 5 and a max of 7 give 4 columns.
		return getMaxHorizontalScreenNumber() - (getStartHorizontalScreenNumber() - 1) + 1;
	}

	@Override
	protected int calcScreenCount(final int column, final int row, final int screenNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBonusLevel(final BonusLevel bonusLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int[][] decompressLayout() {
		final int numberOfScreens = calcScreenCount();
		// Each screen takes 195 slots: 1 marker, 0x7E tiles, 1 count, 66 tiles and 1 terminator,
		// assuming 192 tiles.
		final int[] layout = new int[numberOfScreens * 195];
		final int[] screenPointers = new int[numberOfScreens];
		int offset = 0;
		int k = 0;
		for (int column = getStartHorizontalScreenNumber() - 1; column <= getMaxHorizontalScreenNumber(); column++) {
			// The offset is kept to 14 bits with bit 15 set; the second screen at offset 195 gets
			// 0x80C3.
			screenPointers[k++] = 0x8000 | offset & 0x3FFF;
			// If reading fails and there is no restore, this all-zero screen is written in its
			// place.
			int[] screen = new int[192];
			try {
				screen = getLayout(column, 0);
			} catch (final Exception e) {
				// On level 3 the screen may not be readable; restore it from fixed layout addresses.
				if (level == 2) {
					// While restoring is set, getBank returns 0x86, so the fallback read uses that
					// bank.
					restoring = true;
					try {
						// Only the first three columns have fixed addresses; a fourth column would
						// index past the array, the error is swallowed and the screen stays all
						// zero.
						screen = getLayout(new int[] { 0x8CFB, 0x8D3A, 0x8D7D }[column - (getStartHorizontalScreenNumber() - 1)]);
					} catch (final Exception e2) {
					}
					restoring = false;
				}
			}
			// Screen start marker.
			layout[offset++] = 0xFE;
			// Copy the first 0x7E tiles.
			System.arraycopy(screen, 0, layout, offset, 0x7E);
			offset += 0x7E;
			// Copy the remaining tiles, preceded by their count.
			layout[offset++] = 0x80 | screen.length - 0x7E;
			System.arraycopy(screen, 0x7E, layout, offset, screen.length - 0x7E);
			offset += screen.length - 0x7E;
			// Terminate.
			layout[offset++] = 0;
		}
		return new int[][] { layout, screenPointers };
	}

	@Override
	protected int[] getScreenPointers() {
		final int[] screenPointers = new int[calcScreenCount()];
		int k = 0;
		for (int column = getStartHorizontalScreenNumber() - 1; column <= getMaxHorizontalScreenNumber(); column++) {
			// Uses the same column range as decompressLayout, so the pointer counts match.
			screenPointers[k++] = getScreenPointer(column, 0);
		}
		return screenPointers;
	}

	public boolean isInjected() {
		if (KiddEd.readByte(getAddress() + 0x6) == 0xCD) {
			return true;
		} else {
			return false;
		}
	}

	public void uninject() {
		// Copies target+5 to target+7 back over header+6 to header+8, which replaces the marker
		// and pointer with the max and start columns. The target block is then filled with 0xFF
		// from its address up to target+9.
		final int originalLevelAddress = KiddEd.readWord(getAddress() + 0x7);
		KiddEd.copyBytes(originalLevelAddress + 0x5, getAddress() + 0x6, 0x3);
		KiddEd.fill(originalLevelAddress, originalLevelAddress + 9, 0xFF);
	}

	/* * * * *
	 * Getters
	 * * * * */

	@Override
	protected int getEntitiesBank() {
		return parent.getEntitiesBank();
	}

	@Override
	public int getBankAddress() {
		if (isInjected()) {
			// When injected, the bank address is one past the target block's address.
			return KiddEd.readWord(getAddress() + 0x7) + 1;
		} else {
			return parent.getBankAddress();
		}
	}

	@Override
	public int getBank() {
		// We might need to get the bank to restore the corrupted level.
		if (restoring) {
			return 0x86;
		} else {
			return super.getBank();
		}
	}

	@Override
	public int getLayoutPointer() {
		return KiddEd.readWord(getAddress() + 0x1);
	}

	@Override
	public int getLayoutPointer2() {
		return KiddEd.readWord(getAddress() + 0x4);
	}

	@Override
	public int getStartHorizontalScreenNumber() {
		if (isInjected()) {
			// The injected start and max columns sit at target+7 and target+6, the bytes that
			// uninject copies back to header+8 and header+7.
			return KiddEd.readByte(KiddEd.readWord(getAddress() + 0x7) + 0x7);
		} else {
			return KiddEd.readByte(getAddress() + 0x8);
		}
	}

	@Override
	public int getStartVerticalScreenNumber() {
		return 0;
	}

	@Override
	public int getMaxHorizontalScreenNumber() {
		if (isInjected()) {
			return KiddEd.readByte(KiddEd.readWord(getAddress() + 0x7) + 0x6);
		} else if (level == 0x10) {
			// Level 0x10 has a single column, so max equals start.
			return getStartHorizontalScreenNumber();
		} else {
			return KiddEd.readByte(getAddress() + 0x7);
		}
	}

	@Override
	public int getMaxVerticalScreenNumber() {
		return 0;
	}

	@Override
	public int getScrollability() {
		return KiddEd.readByte(0x17BE);
	}

	@Override
	public int getMetaTilesetPointerAddress() {
		return parent.getMetaTilesetPointerAddress();
	}

	@Override
	public int getShopEntranceHpos() {
		return parent.getShopEntranceHpos();
	}

	@Override
	public int getShopEntranceNameTablePos() {
		return parent.getShopEntranceNameTablePos();
	}

	@Override
	public int getUpdateColorsCodeAddress() {
		return parent.getUpdateColorsCodeAddress();
	}

	@Override
	public int getUpdateLevelTilesCodeAddress() {
		return parent.getUpdateLevelTilesCodeAddress();
	}

	@Override
	public int getShopDataAddress() {
		return parent.getShopDataAddress();
	}

	@Override
	public int getSoundControlValue() {
		// Indexed by the parent's level: parent level 2 reads 0xDC8.
		return KiddEd.readByte(0xDC5 + (parent.level + 1));
	}

	@Override
	protected int getAddressStartPositionHpos() {
		// Level 0x10 keeps its start position at different ROM addresses.
		return level == 0x10 ? 0x183E : 0x181B;
	}

	@Override
	protected int getAddressStartPositionVpos() {
		return level == 0x10 ? 0x1842 : 0x181F;
	}

	@Override
	protected int getAddressStartVehicle() {
		return -1;
	}

	/* * * * *
	 * Setters
	 * * * * */

	@Override
	public void setShopEntrancePos(final int hpos, final int nametablePos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJarEntrancePos(final int hpos, final int nametablePos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUpdateColorsCodeAddress(final int address) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUpdateLevelTilesCodeAddress(final int address) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setShopDataAddresses(final int shopItems, final int shopTexts) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSoundControlValue(final int value) {
		// The byte is stored with bit 7 set. Comparing against value | 0x80 skips both the
		// transaction and the write when nothing changes.
		if (KiddEd.readByte(0xDC5 + (parent.level + 1)) != (value | 0x80)) {
			KiddEd.addTransactionObject(this, -5);
			KiddEd.writeByte(0xDC5 + (parent.level + 1), value | 0x80);
		}
	}

	@Override
	protected void setBank(final int bank) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setLayoutPointer(final int pointer) {
		// The same pointer is written little-endian to both +1/+2 and +4/+5, so getLayoutPointer
		// and getLayoutPointer2 then return equal values; 0x8CFB is stored as FB 8C.
		KiddEd.writeByte(getAddress() + 0x1, pointer & 0xFF);
		KiddEd.writeByte(getAddress() + 0x2, pointer >> 8);
		KiddEd.writeByte(getAddress() + 0x4, pointer & 0xFF);
		KiddEd.writeByte(getAddress() + 0x5, pointer >> 8);
	}

	@Override
	protected void setLayoutPointer2(final int pointer2) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setStartHorizontalScreenNumber(final int column) {
		final int oldColumn = getStartHorizontalScreenNumber();
		// Computed from the column before the write, for the transaction record.
		final int offset = -8 - oldColumn;
		int address = getAddress() + 0x8;
		if (isInjected()) {
			address = KiddEd.readWord(getAddress() + 0x7) + 0x7;
		}
		// The transaction is recorded only when the byte changes. For level 0x10, column + 1 is
		// also written to 0x17A0.
		if (KiddEd.readByte(address) != column) {
			KiddEd.addTransactionObject(this, offset);
			KiddEd.writeByte(address, column);
			if (level == 0x10) {
				KiddEd.writeByte(0x17A0, column + 1);
			}
		}
	}

	@Override
	protected void setStartVerticalScreenNumber(final int row) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setMaxHorizontalScreenNumber(final int column) {
		int address = getAddress() + 0x7;
		if (isInjected()) {
			address = KiddEd.readWord(getAddress() + 0x7) + 0x6;
		}
		// Writes without comparing first and without recording a transaction.
		KiddEd.writeByte(address, column);
	}

	@Override
	protected void setMaxVerticalScreenNumber(final int row) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setScrollability(int scrollability) {
		throw new UnsupportedOperationException();
	}

}
