package data;

import java.util.ArrayList;
import java.util.List;

/**
 * The sprite tiles of a level: its code calls the routines of the sprite tilesets it uses, CALL
 * after CALL up to a RET, with room for MAX_SUB_TILESETS of them.
 */
public class LevelSpriteTileset extends SpriteTileset {
	public static final int MAX_SUB_TILESETS = 6;
	private final SpriteTileset[] tilesets;

	public LevelSpriteTileset(int address, SpriteTileset[] tilesets) {
		super(address);
		this.tilesets = tilesets;
	}

	private List<SpriteTileset> getSubTilesets() {
		List<SpriteTileset> list = new ArrayList<SpriteTileset>();
		// Each CALL is 0xCD and a little-endian target. The scan stops at the first other byte,
		// and CALLs to routines not in tilesets are passed over.
		for (int p = getAddress(); memory[p] == 0xCD; p += 3)
			for (SpriteTileset tileset : tilesets)
				if (tileset.getAddress() == (memory[p + 2] << 8 | memory[p + 1]))
					list.add(tileset);
		return list;
	}

	private void setSubTilesets(List<SpriteTileset> list) {
		int p = getAddress();
		for (SpriteTileset tileset : list) {
			writeByte(p, 0xCD);
			writeWord(p + 1, tileset.getAddress());
			p += 3;
		}
		// The closing RET (0xC9). Bytes past it are left as they were. Six CALLs and the RET take
		// 3 * 6 + 1 = 19 bytes.
		writeByte(p, 0xC9);
	}

	public void addSubTileset(SpriteTileset tileset) {
		List<SpriteTileset> list = getSubTilesets();
		if (!list.contains(tileset) && canAddMoreTilesets()) {
			list.add(tileset);
			setSubTilesets(list);
		}
	}

	public void removeSubTileset(SpriteTileset tileset) {
		List<SpriteTileset> list = getSubTilesets();
		if (list.remove(tileset))
			setSubTilesets(list);
	}

	public boolean isSubTileset(SpriteTileset tileset) {
		return getSubTilesets().contains(tileset);
	}

	public boolean canAddMoreTilesets() {
		return getSubTilesets().size() < MAX_SUB_TILESETS;
	}

	/** The tiles at that place come from the last sub-tileset that loads any there. */
	@Override
	public Tiles getTilesAt(int index) {
		Tiles tiles = null;
		for (SpriteTileset tileset : getSubTilesets())
			if (tileset.getTilesAt(index) != null)
				tiles = tileset.getTilesAt(index);
		return tiles;
	}
}
