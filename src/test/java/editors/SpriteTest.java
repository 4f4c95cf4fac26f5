/*
 * JUnit tests for sprites and the sprite editor. They move a sprite's character and change its
 * hitbox inside a transaction, then check the result through getters, the SAT and undo. They also
 * check that Alex's frame characters are copied into VRAM, that an icon can be built when a Y of
 * 0xD0 ends the SAT, and that the reopened sprite editor redraws its tiles after palette edits.
 * Two static helpers find a panel in a window and read its image back from the system clipboard.
 */
package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import panels.TilesPanel;
import widgets.SpriteIcon;

public class SpriteTest extends StandInTest {

	@Test
	public void aSpritesTileMovesAndItsHitboxChangesAndBothAreUndone() {
		// The container just past Alex's frames is one that does not belong to Alex.
		SpriteContainer container = KiddEd.sprites[KiddEd.NUMBER_OF_ALEX_FRAMES];
		assertFalse(container.isAlexSprite());
		final Sprite sprite = container.getSprites()[0];
		assertEquals(8, sprite.getSpriteX(1));
		KiddEd.startTransaction(() -> {
			sprite.startMoving(1);
			sprite.setSpritePosition(1, 12, -3);
			sprite.setHitboxIndex(8);
		});
		assertEquals(12, sprite.getSpriteX(1));
		assertEquals(-3, sprite.getSpriteY(1));
		// Hitbox index 8 takes its width from bank 0 at 0x91D0 + 9.
		assertEquals(KiddEd.getROM()[0][0x91D0 + 9], sprite.getHitboxWidth());
		// the game's routine draws the moved tile there
		int[] sat = sprite.getSAT();
		// Character 1's Y byte is 0x60 - 3 - 1 = 0x5C, and its X, at 0x80 + 2 * 1, is 0x80 + 12.
		assertEquals(0x60 - 3 - 1, sat[1]);
		assertEquals(0x80 + 12, sat[0x80 + 2]);
		KiddEd.undo(sprite);
		assertEquals(8, sprite.getSpriteX(1));
		assertEquals(0, sprite.getHitboxIndex());
	}

	@Test
	public void theRoutineDrawsTheTilesOfAlexsFrame() {
		SpriteContainer frame = KiddEd.sprites[1];
		assertTrue(frame.isAlexSprite());
		assertEquals(1, frame.getSprites()[0].getAlexFrame());
		assertEquals(6, frame.getSprites()[0].getSpriteCharCode(2));
		int[] vram = frame.getVRAM(0, null);
		// the frame's third character, read from its three planes, with an empty fourth
		int character = 0x10341 + 6 * 24;
		for (int row = 0; row < 8; row++) {
			for (int plane = 0; plane < 3; plane++)
				assertEquals(KiddEd.readByte(character + 3 * row + plane), vram[0x2000 + 2 * 32 + 4 * row + plane]);
			assertEquals(0, vram[0x2000 + 2 * 32 + 4 * row + 3]);
		}
	}

	@Test
	public void anIconIsDrawnForASpriteWhoseFirstEntryEndsTheList() {
		SpriteContainer container = KiddEd.sprites[KiddEd.NUMBER_OF_ALEX_FRAMES];
		final Sprite last = container.getSprites()[container.getSpriteCount() - 1];
		// the first character's Y lands on 0xD0, which ends the sprite attribute list
		KiddEd.startTransaction(() -> {
			last.startMoving(0);
			// This Y offset makes vpos + y - 1 equal 0xD0 in the first SAT byte.
			last.setSpritePosition(0, 0, 0xD0 + 1 - last.getVpos());
		});
		assertEquals(0xD0, last.getSAT()[0]);
		// The test passes if building the icon does not throw.
		new SpriteIcon().setSprite(container, KiddEd.levelPalettes[0], KiddEd.spriteTilesets[0]);
	}

	@Test
	public void theSpriteEditorReopenedForAnotherLevelDrawsAlexsTilesInItsPalette() throws Exception {
		SpriteEditor.open(null, KiddEd.sprites, KiddEd.levelPalettes[0], KiddEd.spriteTilesets, KiddEd.tiles[0], KiddEd.properties);
		SpriteEditor.open(null, KiddEd.sprites, KiddEd.levelPalettes[1], KiddEd.spriteTilesets, KiddEd.tiles[0], KiddEd.properties);
		TilesPanel alexTiles = null;
		// The visible SpriteEditor is the one opened second, with level 1's palette.
		for (Window window : Window.getWindows())
			if (window instanceof SpriteEditor && window.isVisible())
				alexTiles = find(window, TilesPanel.class);
		int[] before = copied(alexTiles);
		final Palette palette = KiddEd.levelPalettes[1];
		KiddEd.startTransaction(() -> {
			// Colours 17 to 31 are each XORed with 0x3F, which changes every one of them.
			for (int color = 17; color < 32; color++)
				palette.setColor(color, palette.getColors()[color] ^ 0x3F);
		});
		int[] after = copied(alexTiles);
		SpriteEditor.destroy();
		assertFalse(Arrays.equals(before, after));
	}

	/**
	 * Copies the panel's image through the system clipboard and returns its pixels as ARGB ints,
	 * row by row.
	 */
	private static int[] copied(TilesPanel panel) throws Exception {
		panel.copyToClipboard();
		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Searches depth first and returns the first component of the given type, or null if there is
	 * none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
