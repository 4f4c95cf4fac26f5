package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import data.TextData;

public class TextTest extends StandInTest {

	/** The tiles of a row of the name table the message was drawn into, as text. */
	private static String row(int[] vram, int row) {
		StringBuilder text = new StringBuilder();
		for (int column = 0; column < 32; column++) {
			// The name table starts at 0x3800, with 64 bytes a row and two bytes a cell; the tile
			// number is the first byte.
			int tile = vram[0x3800 + row * 64 + column * 2];
			// Tiles from 0xB0 are characters from the space on: tile 0xD1 gives 'A'. Any other
			// tile reads as a space, and trim drops the spaces at the ends.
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
		// The pointer at 0x7EFA must change, because the longer message no longer fits in place.
		assertNotEquals(place, KiddEd.readWord(0x7EFA));
		assertEquals("BUY SOMETHING NICE", row(texts.getVRAM(message, 0), 2));
		assertTrue(texts.getRawText(message).startsWith("BUY SOMETHING NICE"));
		// the message after it is unchanged
		assertEquals("THANK YOU", row(texts.getVRAM(texts.getTextHandles().get(2), 0), 2));
		KiddEd.undo(texts);
		assertEquals(place, KiddEd.readWord(0x7EFA));
		assertEquals(raw, texts.getRawText(message));
		try {
			// Outside a transaction; it must throw, with a message naming the missing direction.
			texts.setRawText(message, "HELLO\\");
			throw new AssertionError("no IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			assertNotEquals(-1, e.getMessage().indexOf("Missing direction"));
		}
	}

	@Test
	public void aLongerEndingMovesAndBothItsBankSwitchesFollowIt() {
		final TextData texts = KiddEd.textData;
		TextData.TextHandle ending = null;
		for (TextData.TextHandle handle : texts.getTextHandles())
			if (handle.getMessageID() == 0x102 && ending == null)
				ending = handle;
		final TextData.TextHandle rich = ending;
		texts.getVRAM(rich, 0);
		final String raw = texts.getRawText(rich);
		// bank 2, where the ending lies, has no room left: of each run of free bytes only the first stays
		int[] rom = KiddEd.getROM()[0], before = rom.clone();
		for (int a = 0x8000; a < 0xC000; a++)
			if (before[a] == 0xFF && before[a - 1] == 0xFF)
				rom[a] = 0;
		before = rom.clone();
		KiddEd.startTransaction(() -> texts.setRawText(rich, raw.replace("THE KINGDOM", "THE KINGDOM AGAIN")));
		// Both bank bytes must name the same new bank, and it must not be the old one, 0x82.
		int bank = KiddEd.readByte(0x1736);
		assertNotEquals(0x82, bank);
		assertEquals(bank, KiddEd.readByte(0x16A7));
		// the old place is freed; besides, only the new place and the ending's code change
		for (int a = 0; a < rom.length; a++)
			if (rom[a] != before[a])
				assertTrue(Integer.toHexString(a), a >= 0x8000 && a < 0xC000 && rom[a] == 0xFF || a / 0x4000 == (bank & 0x3F)
						|| a >= 0x1735 && a < 0x1766 || a == 0x16A7);
		int[] vram = texts.getVRAM(rich, 0);
		String found = null;
		// The ending's row isn't fixed, so all 28 rows are searched. On failure the message lists
		// the text's lines.
		for (int r = 0; r < 28; r++)
			if (row(vram, r).equals("THE KINGDOM AGAIN"))
				found = row(vram, r);
		assertNotNull(Arrays.toString(texts.getRawText(rich).split("\n")), found);
	}
}
