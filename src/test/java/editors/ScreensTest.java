/*
 * JUnit tests for screen data: name table cells, a title screen entity and shop items and prices.
 * Each edit runs inside a KiddEd transaction, its effect is read back through getVRAM, getTile,
 * getSAT or the ROM, and then KiddEd.undo reverts it. One test only checks that reopening the name
 * table editor with no palettes returns.
 */
package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.TitleScreen;

public class ScreensTest extends StandInTest {

	@Test
	public void nameTableCellsAreFlippedAndChangedAndUndone() {
		// the shop's is stored with run blocks: the edit rewrites it as copy blocks elsewhere
		for (final NameTable table : new NameTable[] { KiddEd.nameTables[1], KiddEd.nameTables[KiddEd.getNumTitleScreenNameTables()] }) {
			// A copy of bank 0 taken before the edits must match the ROM exactly after undo.
			int[] rom = KiddEd.getROM()[0].clone();
			int place = table.getSource();
			// getVRAM is called before getTile here and again after each edit or undo.
			table.getVRAM();
			int[] cell = table.getTile(5);
			KiddEd.startTransaction(() -> {
				table.flipH(5);
				table.setTile(6, 9);
				table.setTile(7, 0x105);
			});
			// Only the second table moves to a new source; nameTables[1] stays where it is.
			assertEquals(table != KiddEd.nameTables[1], place != table.getSource());
			table.getVRAM();
			// flipH toggles bit 1 of the cell's flags.
			assertEquals(cell[1] ^ 2, table.getTile(5)[1]);
			assertEquals(9, table.getTile(6)[0]);
			// a tile from the upper half keeps its bit 8 in the flags
			assertEquals(5, table.getTile(7)[0]);
			assertEquals(1, table.getTile(7)[1] & 1);
			KiddEd.undo(table);
			table.getVRAM();
			assertEquals(cell[1], table.getTile(5)[1]);
			assertNotEquals(9, table.getTile(6)[0]);
			assertArrayEquals(rom, KiddEd.getROM()[0]);
		}
	}

	@Test
	public void aTileSetInANameTableKeepsTheCellsFlags() {
		final NameTable table = KiddEd.nameTables[1];
		// XOR with 1 picks a tile that differs from the current one, so the assert can tell that
		// the write happened.
		final int tile = table.getTile(3)[0] ^ 1;
		KiddEd.startTransaction(() -> {
			table.setFlags(3, 0x20);
			table.setTile(3, tile);
		});
		assertEquals(tile, table.getTile(3)[0]);
		// The top three flag bits, 0xE0, still hold the 0x20 set just before setTile.
		assertEquals(0x20, table.getTile(3)[1] & 0xE0);
	}

	@Test
	public void theNameTableEditorStopsWhenNoEntryLoads() {
		// The test passes if both opens and the destroy return without throwing.
		NameTableEditor.open(null, KiddEd.nameTables, KiddEd.nameTableTilesets, KiddEd.nameTablePalettes, KiddEd.properties);
		// reopened without palettes, entry 0 and the entries it falls back to all fail
		NameTableEditor.open(null, KiddEd.nameTables, KiddEd.nameTableTilesets, new Palette[0], KiddEd.properties);
		NameTableEditor.destroy();
	}

	@Test
	public void aTitleScreenEntityMovesInTheTitleScreensCode() {
		final TitleScreen title = KiddEd.titleScreen;
		title.getVRAM(1);
		// Entity 1 uses sprite entry 6: its Y, minus one, is at index 6 and its X at 0x80 + 2 * 6.
		assertEquals(0x40 - 1, title.getSAT()[6]);
		KiddEd.startTransaction(() -> {
			// startMoving comes before setEntityPosition inside the same transaction.
			title.startMoving(1);
			title.setEntityPosition(1, 0x70, 0x30);
		});
		title.getVRAM(1);
		assertEquals(0x30 - 1, title.getSAT()[6]);
		assertEquals(0x70, title.getSAT()[0x80 + 12]);
		KiddEd.undo(title);
		title.getVRAM(1);
		assertEquals(0x40 - 1, title.getSAT()[6]);
	}

	@Test
	public void aShopsItemAndAnItemsPriceAreChangedAndUndone() {
		final Shop shop = KiddEd.shop;
		// There are three shops, and the second one's data address matches level 1's.
		assertEquals(3, shop.getShopHandles().size());
		final Shop.ShopHandle second = shop.getShopHandles().get(1);
		shop.getVRAM(second);
		assertEquals(KiddEd.levels[1].getShopDataAddress(), shop.getShopDataAddress(second));
		int item = KiddEd.readByte(0x1B010);
		KiddEd.startTransaction(() -> shop.nextItem(0));
		// nextItem adds one to the byte at 0x1B010 and skips value 5, going straight to 7.
		assertEquals(item + 1 == 5 ? 7 : item + 1, KiddEd.readByte(0x1B010));
		final Shop.ItemHandle first = shop.getItemHandles().get(0);
		KiddEd.startTransaction(() -> shop.setItemPrice(first, 0x42));
		assertEquals(0x42, shop.getItemPrice(first));
		assertEquals(0xC4, shop.getItemNameTable(first)[0]);
		// Two transactions need two undos, and they revert in reverse order.
		KiddEd.undo(shop);
		KiddEd.undo(shop);
		assertEquals(item, KiddEd.readByte(0x1B010));
		assertNotEquals(0x42, shop.getItemPrice(first));
	}
}
