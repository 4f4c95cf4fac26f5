package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import data.TextData;

public class TextTest extends StandInTest {

	/** The tiles of a row of the name table the message was drawn into, as text. */
	private static String row(int[] vram, int row) {
		StringBuilder text = new StringBuilder();
		for (int column = 0; column < 32; column++) {
			int tile = vram[0x3800 + row * 64 + column * 2];
			text.append(tile >= 0xB0 ? (char) (tile - 0xB0 + 0x20) : ' ');
		}
		return text.toString().trim();
	}

	@Test
	public void aLongerMessageMovesIsDrawnFromThereAndIsUndone() {
		final TextData texts = KiddEd.textData;
		final TextData.TextHandle message = texts.getTextHandles().get(1);
		String raw = texts.getRawText(message);
		assertEquals("BUY SOMETHING", row(texts.getVRAM(message, 0), 2));
		// the ending follows the messages, so they all move to free space
		int place = KiddEd.readWord(0x7EFA);
		KiddEd.startTransaction(() -> texts.setRawText(message, "BUY SOMETHING NICE\n\\d1\n\\l18\nOR LEAVE\n"));
		assertNotEquals(place, KiddEd.readWord(0x7EFA));
		assertEquals("BUY SOMETHING NICE", row(texts.getVRAM(message, 0), 2));
		assertTrue(texts.getRawText(message).startsWith("BUY SOMETHING NICE"));
		// the message after it is unchanged
		assertEquals("THANK YOU", row(texts.getVRAM(texts.getTextHandles().get(2), 0), 2));
		KiddEd.undo(texts);
		assertEquals(place, KiddEd.readWord(0x7EFA));
		assertEquals(raw, texts.getRawText(message));
		try {
			texts.setRawText(message, "HELLO\\");
			throw new AssertionError("no IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			assertNotEquals(-1, e.getMessage().indexOf("Missing direction"));
		}
	}
}
