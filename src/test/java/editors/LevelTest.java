/*
 * Tests the level model on the ROM that StandInTest opens, with layouts compared against
 * Levels.screen(level, screen). It checks reading screens, entities and the sprite table, then
 * edits meta tiles, hidden tiles, entities and screens in transactions and undoes them. An edit
 * that no longer fits in place is handled by finding a block with findFreeBlock and calling
 * moveTo. The last test checks where free blocks are found and how the ROM grows to make room for
 * one.
 */
package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import data.BonusLevel;
import data.Level;
import standin.Levels;

public class LevelTest extends StandInTest {
	private Level level;

	@Before
	public void pickLevel() {
		// Level 0 has six screens in one row (columns 0 to 5), which most of the edits below
		// change.
		level = KiddEd.levels[0];
	}

	/**
	 * Runs each edit as its own transaction, so each edit is one undo step of the level.
	 */
	private void edit(Runnable runnable) {
		KiddEd.startTransaction(runnable);
	}

	@Test
	public void aLevelGivesTheScreensAndEntitiesTheRomHolds() {
		assertEquals(0x08, level.getScrollability());
		assertEquals(6, level.calcScreenCount());
		for (int column = 0; column < 6; column++)
			assertArrayEquals(Levels.screen(0, column), level.getLayout(column, 0));
		assertArrayEquals(Levels.screen(1, 3), KiddEd.levels[1].getLayout(0, 3));
		assertTrue(KiddEd.levels[3].isValidScreen(1, 1));
		assertFalse(KiddEd.levels[3].isValidScreen(2, 1));
		// sat[1] holds hidden tiles as a cell index row × 32 + column plus a tile, as
		// addHiddenTile(1, 0, 5, 3, 9) later yields {101, 9}.
		int[][] sat = level.getSAT(0, 0);
		assertArrayEquals(new int[] { 0x143, 4 }, sat[1]);
		assertArrayEquals(new int[] { 0x10, 0x70, 0x30, 0 }, level.getEntityData(1));
		assertArrayEquals(new int[] { 0x14, 0x40, 0xA0, 0 }, level.getEntityData(2));
		assertFalse(level.isEntityValid(3));
		// the game's routine drew four sprites for each entity, at its position
		assertEquals(0x70 - 1, sat[0][6]);
		assertEquals(0x30, sat[0][0x80 + 2 * 6]);
		assertEquals(1, level.getEntityIndex(6));
		assertEquals(2, level.getEntityIndex(10));
		assertEquals(0xD0, sat[0][14]);
	}

	@Test
	public void bonusLevelsFollowTheirOwnRules() {
		// Level 17 is a BonusLevel that uses level 2's bank.
		BonusLevel bonus = (BonusLevel) KiddEd.levels[17];
		assertTrue(bonus.isValid());
		assertArrayEquals(Levels.screen(2, 11), bonus.getLayout(1, 0));
		assertEquals(KiddEd.levels[2].getBank(), bonus.getBank());
		// level 3's bonus data starts seven bytes later when its first byte isn't LD HL
		int[] rom = KiddEd.getROM()[0], saved = rom.clone();
		int pointer = bonus.getLayoutPointer();
		rom[KiddEd.ADDRESS_BONUS_LEVEL_3] = 0;
		rom[KiddEd.ADDRESS_BONUS_LEVEL_3 + 8] = 0x34;
		rom[KiddEd.ADDRESS_BONUS_LEVEL_3 + 9] = 0x92;
		assertEquals(0x9234, bonus.getLayoutPointer());
		System.arraycopy(saved, 0, rom, 0, rom.length);
		assertEquals(pointer, bonus.getLayoutPointer());
		// no entities are added in the bonus level of a castle
		assertTrue(bonus.canAddEntity(0, 0, 3));
		// Finds level 2's scrollability byte from its bank address by the difference of the two
		// offsets and sets it to 0x80.
		rom[KiddEd.levels[2].getBankAddress() + Level.OFFSET_SCROLLABILITY - Level.OFFSET_BANK] = 0x80;
		assertFalse(bonus.canAddEntity(0, 0, 3));
		// a screen of more than 192 meta tiles makes it invalid
		int screen = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(KiddEd.RESOLVE_ADDRESS(pointer, bonus.getBank())), bonus.getBank());
		System.arraycopy(new int[] { 0x7F, 1, 0x7F, 1 }, 0, rom, screen, 4);
		assertFalse(bonus.isValid());
	}

	@Test
	public void aMetaTileIsSetAndALayoutThatOutgrowsItsPlaceMoves() {
		// pointer and layout are kept so the test can check that one undo restores both the
		// layout's place and its contents.
		final int pointer = level.getLayoutPointer();
		final int[] layout = level.getLayout(0, 0);
		edit(() -> assertTrue(KiddEd.levels[1].setMetaTile(0, 0, 20, 7)));
		assertEquals(7, KiddEd.levels[1].getLayout(0, 0)[20]);
		// level 0's layout is followed by its entities: with every cell different it no longer fits
		edit(() -> {
			// A false from setMetaTile means the layout has no room; it is moved to a block of
			// calcRequiredSize and the cell is set again, all in one transaction, so a single undo
			// reverts the move and every edit.
			for (int i = 0; i < 192; i++)
				if (!level.setMetaTile(0, 0, i, i)) {
					int start = KiddEd.findFreeBlock(level.calcRequiredSize(), false);
					assertTrue(start > 0);
					level.moveTo(start);
					assertTrue(level.setMetaTile(0, 0, i, i));
				}
		});
		assertNotEquals(pointer, level.getLayoutPointer());
		for (int i = 0; i < 192; i++)
			assertEquals(i, level.getLayout(0, 0)[i]);
		// Screen 5 reads as before, so moveTo carried the other screens along.
		assertArrayEquals(Levels.screen(0, 5), level.getLayout(5, 0));
		KiddEd.undo(level);
		assertEquals(pointer, level.getLayoutPointer());
		assertArrayEquals(layout, level.getLayout(0, 0));
	}

	@Test
	public void hiddenTilesAndEntitiesAreEditedAndUndone() {
		level.getSAT(1, 0);
		edit(() -> level.addHiddenTile(1, 0, 5, 3, 9));
		// addHiddenTile(1, 0, 5, 3, 9) stores column 5, row 3 as 3 × 32 + 5 with tile 9.
		assertArrayEquals(new int[] { 3 * 32 + 5, 9 }, level.getSAT(1, 0)[1]);
		edit(() -> level.removeHiddenTile(1, 0, 0));
		assertEquals(0, level.getSAT(1, 0)[1].length);
		final int[] slot = new int[1];
		// addEntity returns the slot it used, here 3; the one-element array carries it out of the
		// lambda.
		edit(() -> slot[0] = level.addEntity(1, 0, 1, 0x15, 0x20, 0x28, 3));
		assertEquals(3, slot[0]);
		level.getSAT(1, 0);
		assertArrayEquals(new int[] { 0x15, 0x20, 0x28, 3 }, level.getEntityData(3));
		// Moving the entity, replacing its data and moving it from slot 3 to slot 5 form one undo
		// step; afterwards slot 3 is empty and slot 5 holds the new data.
		edit(() -> {
			level.startMovingEntity(3);
			level.setEntityPosition(3, 0x50, 0x60);
			level.setEntityData(3, new int[] { 0x16, 0x50, 0x60, 1 });
			level.setEntitySlot(1, 0, 3, 5);
		});
		level.getSAT(1, 0);
		assertFalse(level.isEntityValid(3));
		assertArrayEquals(new int[] { 0x16, 0x50, 0x60, 1 }, level.getEntityData(5));
		edit(() -> level.removeEntity(5));
		level.getSAT(1, 0);
		assertFalse(level.isEntityValid(5));
		// Counting back from the newest, four undos revert the removal, the move, the addition and
		// the hidden-tile removal, so the tile is back and slot 3 is empty; the fifth undo removes
		// the tile again.
		for (int i = 0; i < 4; i++)
			KiddEd.undo(level);
		assertArrayEquals(new int[] { 3 * 32 + 5, 9 }, level.getSAT(1, 0)[1]);
		assertFalse(level.isEntityValid(3));
		KiddEd.undo(level);
		assertArrayEquals(new int[0], level.getSAT(1, 0)[1]);
		assertFalse(level.canAddEntity(1, 0, 30));
	}

	@Test
	public void screensAreAddedAndRemovedAndTheStartScreenSet() {
		final int[] layout = Levels.screen(7, 7);
		// Inserting after column 1 makes the new screen column 2 and shifts the old column 2 to 3;
		// its data's last four values come back as entity 4.
		edit(() -> assertTrue(level.addScreen(1, 0, layout, new int[] { 1, 4, 0x11, 0x30, 0x40, 0 })));
		assertEquals(7, level.calcScreenCount());
		assertArrayEquals(layout, level.getLayout(2, 0));
		assertArrayEquals(Levels.screen(0, 2), level.getLayout(3, 0));
		level.getSAT(2, 0);
		assertArrayEquals(new int[] { 0x11, 0x30, 0x40, 0 }, level.getEntityData(4));
		assertTrue(level.canSetStartScreen());
		edit(() -> level.setStartScreen(2, 0));
		// The start number is one more than the column: column 2 gives 3, and removing column 0
		// lowers it to 2; the start column itself can't be removed.
		assertEquals(3, level.getStartHorizontalScreenNumber());
		assertFalse(level.canRemoveScreen(2, 0));
		edit(() -> assertTrue(level.removeScreen(0, 0)));
		assertEquals(2, level.getStartHorizontalScreenNumber());
		assertArrayEquals(layout, level.getLayout(1, 0));
		// Three undos revert the removal, the start screen and the addition.
		KiddEd.undo(level);
		KiddEd.undo(level);
		KiddEd.undo(level);
		assertEquals(6, level.calcScreenCount());
		assertEquals(1, level.getStartHorizontalScreenNumber());
		assertArrayEquals(Levels.screen(0, 2), level.getLayout(2, 0));
		assertFalse(KiddEd.levels[3].canAddScreen(0, 0));
	}

	@Test
	public void freeBlocksAreFoundAndTheRomExpandsForThem() {
		// Looks for a free block of 0x100 bytes in bank 6; every byte of the block it returns
		// reads 0xFF.
		int start = KiddEd.findFreeBlock(0x100, 6);
		assertEquals(6, start / 0x4000);
		for (int a = start; a < start + 0x100; a++)
			assertEquals(0xFF, KiddEd.readByte(a));
		assertEquals(-1, KiddEd.findFreeBlock(0x4001, false));
		KiddEd.getROM()[0][0x12000] = 0;
		assertTrue(KiddEd.canExpand());
		// With false, no block over 0x4000 bytes is found; with true, after a byte at 0x12000 is
		// cleared, the ROM grows from 0x20000 to 0x24000 and the new block starts at the old end.
		int expanded = KiddEd.findFreeBlock(0x4000, true);
		assertEquals(0x24000, KiddEd.getROM()[0].length);
		assertEquals(0x20000, expanded);
	}
}
