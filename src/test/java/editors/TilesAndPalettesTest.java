package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import data.LevelSpriteTileset;
import data.LevelTileset;
import data.MetaTileset;
import data.Palette;
import data.SpriteTileset;
import data.Tiles;
import panels.PalettePanel;
import panels.TilesPanel;

public class TilesAndPalettesTest extends StandInTest {

	@Test
	public void aColourIsSetAndUndone() {
		final Palette palette = KiddEd.palettes[18];
		int old = palette.getColors()[3];
		KiddEd.startTransaction(() -> palette.setColor(3, 0x2A));
		assertEquals(0x2A, palette.getColors()[3]);
		assertEquals(4, KiddEd.palettes[21].getSize());
		KiddEd.undo(palette);
		assertEquals(old, palette.getColors()[3]);
		// a click in the margin above and left of the swatches keeps the selected colour
		PalettePanel panel = new PalettePanel(palette);
		panel.setSize(16 * 16 + 40, 2 * 16 + 40);
		panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
		panel.setSelectedColorIndex(3);
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
		assertEquals(3, panel.getSelectedColorIndex());
		assertEquals(palette.getColors()[3], panel.getSelectedColor());
	}

	@Test
	public void aOneRowSheetOfTilesIsScaledToFitItsPanel() {
		// Alex's 32 tiles make one row, 256 by 8 pixels, shown one and a half times as large
		TilesPanel panel = new TilesPanel(KiddEd.tiles[0], KiddEd.levelPalettes[0]);
		panel.setSize(384, 12);
		for (int paint = 0; paint < 20; paint++)
			panel.paint(new BufferedImage(384, 12, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals(1.5f, panel.getScale(), 2f / 256);
	}

	@Test
	public void aPixelOfALevelTilesetIsSetAndTheLevelsTilesFollow() {
		// level 1's main tileset is stored with run blocks: the edit rewrites it as copy blocks elsewhere
		final Tiles main = KiddEd.tiles[KiddEd.NUMBER_OF_TILES_BEFORE_LEVELS];
		final LevelTileset tileset = KiddEd.levelTilesets[0];
		int[] rom = KiddEd.getROM()[0].clone();
		int place = main.getSource();
		assertTrue(main.isCompressed());
		KiddEd.startTransaction(() -> main.setPixel(1, 0, 5));
		assertNotEquals(place, main.getSource());
		assertFalse(main.isCompressed());
		assertEquals(5, main.getPixel(1, 0));
		assertEquals(5, tileset.getVRAM()[32] >> 7 & 1 | (tileset.getVRAM()[34] >> 7 & 1) << 2);
		KiddEd.undo(main);
		assertNotEquals(5, main.getPixel(1, 0));
		assertEquals(place, main.getSource());
		assertArrayEquals(rom, KiddEd.getROM()[0]);
		// a tile more moves the tiles to free space in their bank and the level code follows them
		final Tiles additional = KiddEd.tiles[KiddEd.NUMBER_OF_TILES_BEFORE_LEVELS + KiddEd.getNumLevelMainTilesets()];
		int length = additional.getLength(), source = additional.getSource();
		assertTrue(additional.canAddTileToTileset());
		KiddEd.startTransaction(() -> additional.addTile());
		assertEquals(length + 32, additional.getLength());
		assertEquals(0x8000 | additional.getSource() & 0x3FFF, tileset.getAdditionalTilesetAddresses()[0]);
		KiddEd.startTransaction(() -> additional.removeTile());
		assertEquals(length, additional.getLength());
		KiddEd.undo(additional);
		KiddEd.undo(additional);
		assertEquals(source, additional.getSource());
		assertEquals(length, additional.getLength());
		// a selection with a gap on the left mirrors the tile on the right, and a column whose
		// lower tile comes first in the ROM is turned upside down
		int[][] before = new int[5][64];
		for (int t = 2; t < 5; t++)
			for (int p = 0; p < 64; p++)
				before[t][p] = additional.getPixel(t, p);
		KiddEd.startTransaction(() -> {
			additional.flipH(new int[][] { { -1, 2 } });
			additional.flipV(new int[][] { { 4 }, { 3 } });
		});
		for (int p = 0; p < 64; p++) {
			assertEquals(before[2][p ^ 7], additional.getPixel(2, p));
			assertEquals(before[3][p ^ 56], additional.getPixel(4, p));
			assertEquals(before[4][p ^ 56], additional.getPixel(3, p));
		}
	}

	@Test
	public void theLevelTilesetCodeGainsAndLosesItsLoads() {
		final LevelTileset tileset = KiddEd.levelTilesets[4];
		assertTrue(tileset.hasMainTileset());
		assertEquals(1, tileset.getAdditionalTilesetAddresses().length);
		KiddEd.startTransaction(() -> {
			KiddEd.addClearTiles(tileset);
			KiddEd.addAdditionalTileset(tileset);
			KiddEd.removeMainTileset(tileset);
		});
		assertTrue(tileset.hasClearTiles());
		assertFalse(tileset.hasMainTileset());
		assertEquals(2, tileset.getAdditionalTilesetAddresses().length);
		KiddEd.startTransaction(() -> {
			KiddEd.removeAdditionalTileset(tileset, 1);
			KiddEd.removeClearTiles(tileset);
		});
		assertEquals(1, tileset.getAdditionalTilesetAddresses().length);
		assertFalse(tileset.hasClearTiles());
		KiddEd.undo(tileset);
		KiddEd.undo(tileset);
		assertFalse(tileset.hasClearTiles());
		assertTrue(tileset.hasMainTileset());
		assertEquals(1, tileset.getAdditionalTilesetAddresses().length);
		// code that ends by jumping to the loader ends there, and the next level's code stays
		KiddEd.startTransaction(() -> KiddEd.removeMainTileset(tileset));
		int code = KiddEd.readWord(KiddEd.ADDRESS_LEVEL_TILESET_CODE + 2 * 4);
		KiddEd.startTransaction(() -> {
			KiddEd.writeByte(code + 6, 0xC3);
			KiddEd.fill(code + 9, code + 12, 0xFF);
			KiddEd.addMainTileset(tileset);
		});
		assertTrue(tileset.hasMainTileset());
		assertEquals(1, tileset.getAdditionalTilesetAddresses().length);
		assertTrue(KiddEd.levelTilesets[5].hasMainTileset());
	}

	@Test
	public void aLevelsSpriteTilesetsAndMetaTilesAreChanged() {
		final LevelSpriteTileset sprites = KiddEd.levelSpriteTilesets[0];
		final SpriteTileset other = KiddEd.spriteTilesets[3];
		assertTrue(sprites.isSubTileset(KiddEd.spriteTilesets[0]));
		assertFalse(sprites.isSubTileset(other));
		// a sprite tileset's routine reads sprite tiles, unless it pages in the item tiles' bank
		assertTrue(other.isSpriteTiles(0) && !other.isItemTiles(0));
		assertTrue(KiddEd.spriteTilesets[7].isItemTiles(0) && !KiddEd.spriteTilesets[7].isSpriteTiles(0));
		KiddEd.startTransaction(() -> sprites.addSubTileset(other));
		assertTrue(sprites.isSubTileset(other));
		assertNotEquals(0, sprites.getVRAM()[0x2300]);
		KiddEd.undo(sprites);
		assertFalse(sprites.isSubTileset(other));
		// a sprite tileset loads fewer tiles, and the level's sprites lose the rest
		assertEquals(8, other.getTilesLength(0));
		KiddEd.startTransaction(() -> KiddEd.spriteTilesets[0].setTilesLength(0, 4));
		assertEquals(4, KiddEd.spriteTilesets[0].getTilesLength(0));
		sprites.updateMemory();
		assertEquals(0, sprites.getVRAM()[0x2000 + 5 * 32 + 4 * 2]);
		KiddEd.undo(KiddEd.spriteTilesets[0]);
		assertEquals(8, KiddEd.spriteTilesets[0].getTilesLength(0));
		final MetaTileset metaTiles = KiddEd.metaTilesets[0];
		KiddEd.startTransaction(() -> metaTiles.setMetaTile(5, new int[] { 1, 0, 2, 0, 3, 0, 4, 8 }));
		assertEquals(8, metaTiles.getMetaTile(5)[7]);
		KiddEd.undo(metaTiles);
		assertEquals(0, metaTiles.getMetaTile(5)[7]);
	}
}
