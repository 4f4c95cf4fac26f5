package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import data.Sprite;
import data.SpriteContainer;

public class SpriteTest extends StandInTest {

	@Test
	public void aSpritesTileMovesAndItsHitboxChangesAndBothAreUndone() {
		// The first container past Alex's frames, so it is not an Alex sprite.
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
		assertEquals(KiddEd.getROM()[0][0x91D0 + 9], sprite.getHitboxWidth());
		// the game's routine draws the moved tile there
		int[] sat = sprite.getSAT();
		// Y in the table is one less: 0x60 - 3 gives 0x5D, stored as 0x5C.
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
}
