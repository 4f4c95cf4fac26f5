package data;

import editors.KiddEd;

/**
 * The palette of one level, found through the level's descriptor.
 */
public class LevelPalette extends Palette {
	private final int level;
	private int address = -1;

	public LevelPalette(int level) {
		super(0);
		this.level = level;
	}

	/** The palette pointer in the level's descriptor, looked up again after clearDirty. */
	@Override
	protected int getAddress() {
		// -1 means not looked up yet; the descriptor word plus OFFSET_PALETTE gives the palette
		// pointer's address.
		if (address < 0)
			address = KiddEd.readWord(Level.ADDRESS_LEVELS + level * 2) + Level.OFFSET_PALETTE;
		return address;
	}

	/** Forgets where the palette is, for when the level's descriptor has changed. */
	public void clearDirty() {
		address = -1;
	}
}
