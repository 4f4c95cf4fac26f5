/*
 * Tests sound export, import and the repeat flag, both on the built ROM's own engine and on a ROM
 * from StandInRom.buildWithPSGlib. It then tests layout conversion, level swapping, the sound and
 * colour settings, and the MivoVik export. Edits run in transactions and are checked against
 * exported files, undone, or compared byte for byte with the ROM array. The tests that open the
 * PSGlib build replace the ROM that StandInTest opened.
 */
package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import data.Level;
import mivovik.MivoVikExporter;
import standin.Levels;
import standin.StandInRom;

public class SoundAndLevelSettingsTest extends StandInTest {

	@Test
	public void theGamesSoundRoutineGivesTheExportedStream() throws Exception {
		// The built ROM reports its own engine with 52 sounds; sound 0 is music and sound 2 an
		// effect.
		assertTrue(KiddEd.sound.isNativeEngine());
		assertEquals(52, KiddEd.sound.getSoundCount());
		File music = folder.newFile("music.psg"), effect = folder.newFile("effect.psg");
		KiddEd.sound.exportSound(0, music);
		KiddEd.sound.exportSound(2, effect);
		// the music runs until it loops, the effect until its channel stops
		assertArrayEquals(new byte[] { (byte) 0x80, 0x4A, (byte) 0x90, 0x3A, (byte) 0x85, 0x46, 0x3A, (byte) 0x9F, 0x39, 0 }, Files.readAllBytes(music.toPath()));
		assertArrayEquals(new byte[] { (byte) 0xC1, 0x45, (byte) 0xD0, 0x38, (byte) 0xC8, 0x38, (byte) 0xDF, 0x38, 0 }, Files.readAllBytes(effect.toPath()));
		assertFalse(KiddEd.sound.isSFX(0));
		assertTrue(KiddEd.sound.isSFX(2));
		// past the three skipped numbers, sound 51 plays what the table's entry 54 names
		assertTrue(KiddEd.sound.isSFX(51));
	}

	@Test
	public void onTheEngineStandInASoundIsImportedAndUndone() throws Exception {
		File engine = folder.newFile("engine.sms");
		StandInRom.write(StandInRom.buildWithPSGlib(), engine);
		// After this build is opened, isNativeEngine reports false.
		KiddEd.openFile(engine);
		assertFalse(KiddEd.sound.isNativeEngine());
		File in = folder.newFile("in.psg"), out = folder.newFile("out.psg"), empty = folder.newFile("empty.psg");
		Files.write(in.toPath(), new byte[] { (byte) 0x81, 0x41, 0x38, (byte) 0x9F, 0 });
		KiddEd.sound.exportSound(1, out);
		// Keeps sound 1's exported stream so the state after undo can be compared with it.
		byte[] before = Files.readAllBytes(out.toPath());
		// replaceSound throws IOException, which a Runnable can't pass on, so it is wrapped in an
		// AssertionError.
		KiddEd.startTransaction(() -> {
			try {
				assertTrue(KiddEd.sound.replaceSound(1, in));
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		KiddEd.sound.exportSound(1, out);
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
		// the Sound Editor asks on the event thread; its restore and put-back change nothing
		javax.swing.SwingUtilities.invokeAndWait(() -> KiddEd.sound.canRestoreSound(1));
		// This empty task returns only after everything queued on the event thread before it has
		// run, so undo sees the result of the first call.
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		KiddEd.undo(KiddEd.sound);
		// Undo returns to the opened file's bytes, so no unsaved changes remain.
		assertFalse(KiddEd.hasUnsavedChanges());
		KiddEd.sound.exportSound(1, out);
		assertArrayEquals(before, Files.readAllBytes(out.toPath()));
		try {
			// An empty file is refused with an IOException that carries the
			// MessageErrorInputDataEmpty text.
			KiddEd.sound.replaceSound(1, empty);
			throw new AssertionError("no IOException");
		} catch (java.io.IOException e) {
			assertEquals(TextProvider.get("MessageErrorInputDataEmpty"), e.getMessage());
		}
	}

	@Test
	public void repeatPastTheGapInTheNumbersSetsThatSoundsOwnJump() throws Exception {
		File engine = folder.newFile("engine.sms");
		StandInRom.write(StandInRom.buildWithPSGlib(), engine);
		KiddEd.openFile(engine);
		// sound 51 is the 55th in the tables, an effect: its play routine ends in LD C,3 / JP 0x99E8
		int routine = KiddEd.readWord(0x9C40 + 2 * 54);
		int[] code = KiddEd.readBytes(new int[24], routine);
		assertFalse(KiddEd.sound.isRepeat(51));
		KiddEd.sound.setRepeat(51, true);
		assertTrue(KiddEd.sound.isRepeat(51));
		code[11] = 0xEC;
		assertArrayEquals(code, KiddEd.readBytes(new int[24], routine));
	}

	@Test
	public void aLayoutIsConvertedAndLevelsSwappedMusicAndColoursSet() {
		final Level level = KiddEd.levels[0];
		// Converting to 0x01 turns the row of six screens into a column, with vertical numbers 0
		// to 5; undo restores 0x08 and the row.
		KiddEd.startTransaction(() -> level.convertToScrollability(0x01, 0, 0));
		assertEquals(0x01, level.getScrollability());
		assertEquals(5, level.getMaxVerticalScreenNumber());
		for (int n = 0; n < 6; n++)
			assertArrayEquals(Levels.screen(0, n), level.getLayout(0, n));
		KiddEd.undo(level);
		assertEquals(0x08, level.getScrollability());
		assertArrayEquals(Levels.screen(0, 5), level.getLayout(5, 0));
		// a second row of screens no longer fits in place, so the layout moves
		KiddEd.startTransaction(() -> level.convertToScrollability(0x80, 6, 2));
		assertEquals(1, level.getMaxVerticalScreenNumber());
		assertArrayEquals(Levels.screen(0, 5), level.getLayout(5, 0));
		KiddEd.undo(level);
		// Levels 0 and 2 can't be swapped, but 0 and 1 can; swapping them twice gives back level
		// 0's layout.
		assertFalse(KiddEd.canSwapLevels(0, 2));
		KiddEd.startTransaction(() -> KiddEd.swapLevels(0, 1));
		assertEquals(0x01, KiddEd.levels[0].getScrollability());
		assertArrayEquals(Levels.screen(1, 2), KiddEd.levels[0].getLayout(0, 2));
		assertEquals(0x08, KiddEd.levels[1].getScrollability());
		KiddEd.startTransaction(() -> KiddEd.swapLevels(0, 1));
		assertArrayEquals(Levels.screen(0, 1), level.getLayout(1, 0));
		KiddEd.startTransaction(() -> {
			level.setSoundControlValue(3);
			level.setUpdateColorsCodeAddress(0x1089);
		});
		// The value set was 3 and the value read back is 0x83; before the edit it read 0x82, and
		// undo restores that.
		assertEquals(0x83, level.getSoundControlValue());
		assertEquals(0x1089, level.getUpdateColorsCodeAddress());
		KiddEd.undo(level);
		assertEquals(0x82, level.getSoundControlValue());
	}

	@Test
	public void anExportWritesItsFilesAndLeavesTheRomAsItWas() throws Exception {
		// The ROM is copied first, so the test can check that the export leaves every byte as it
		// was.
		int[] rom = KiddEd.getROM()[0].clone();
		File file = new File(folder.getRoot(), "level.inc");
		MivoVikExporter.export(file, KiddEd.levelPalettes[4], KiddEd.levelTilesets[4], KiddEd.metaTilesets[4], KiddEd.levels[4]);
		// Besides level.inc, the export writes a 32-byte palette file and a scroll table, named
		// from the same base.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(".define LEVEL_WIDTH 1024"));
		assertEquals(32, new File(folder.getRoot(), "level_palette.bin").length());
		assertTrue(new File(folder.getRoot(), "level_scrolltable.inc").exists());
		assertArrayEquals(rom, KiddEd.getROM()[0]);
	}
}
