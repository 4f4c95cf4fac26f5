/*
 * JUnit tests for game settings and physics values. Each test writes values inside a KiddEd
 * transaction, reads them back both through the data object and as raw ROM bytes or words, and
 * then checks that KiddEd.undo restores them. They also check how a getter behaves when the byte
 * just before a value's address is zeroed, and that the physics editor round-trips its saved
 * window size. JUnit builds a fresh instance for each test, so both fields start new every time.
 */
package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import data.GameSettings;
import data.Physics;

public class GameSettingsAndPhysicsTest extends StandInTest {
	private final GameSettings settings = new GameSettings();
	private final Physics physics = new Physics();

	@Test
	public void gameSettingsAreWrittenAsTheyReadAndUndone() {
		// These asserts fix the starting values, so the checks after undo can show that they came
		// back.
		assertEquals(0x03, settings.getLives());
		assertEquals(0x000100, settings.getContinueCost());
		KiddEd.startTransaction(new Runnable() {
			public void run() {
				settings.setScore(0x123456);
				settings.setLives(0x09);
				settings.setLevel(5);
			}
		});
		// 0x123456 is split across bytes: 0x56 goes to the low address and 0x12 to the high one.
		assertEquals(0x56, KiddEd.readByte(GameSettings.ADDRESS_SCORE_LOW));
		assertEquals(0x12, KiddEd.readByte(GameSettings.ADDRESS_SCORE_HIGH));
		assertEquals(0x123456, settings.getScore());
		assertEquals(0x09, settings.getLives());
		assertEquals(5, settings.getLevel());
		// All three setters ran in one transaction, so a single undo reverts them together.
		KiddEd.undo(settings);
		assertEquals(0, settings.getScore());
		assertEquals(0x03, settings.getLives());
		assertEquals(1, settings.getLevel());
	}

	@Test
	public void aRomWithoutContinueCostRefusesIt() {
		// Zeroing the byte before the low continue-cost byte makes the getter throw, but the
		// setter still writes.
		KiddEd.getROM()[0][GameSettings.ADDRESS_CONTINUE_COST_LOW - 1] = 0;
		try {
			settings.getContinueCost();
			// An AssertionError is not an IllegalStateException, so it escapes the catch and fails
			// the test.
			throw new AssertionError("no IllegalStateException");
		} catch (IllegalStateException expected) {
		}
		settings.setContinueCost(0);
		assertEquals(0x01, KiddEd.readByte(GameSettings.ADDRESS_CONTINUE_COST_LOW + 1));
	}

	@Test
	public void thePhysicsEditorOpensWithItsSavedSize() {
		common.Properties properties = new common.Properties(KiddEd.properties);
		properties.setProperty("WindowPhysicsEditorWidth", "420");
		properties.setProperty("WindowPhysicsEditorHeight", "333");
		PhysicsEditor.open(null, physics, properties);
		// saveState must give back 420 and 333, so open has to have used the stored size.
		PhysicsEditor.saveState(properties);
		PhysicsEditor.destroy();
		assertEquals("420", properties.getProperty("WindowPhysicsEditorWidth"));
		assertEquals("333", properties.getProperty("WindowPhysicsEditorHeight"));
	}

	@Test
	public void physicsValuesAreWrittenBySizeAndUndone() {
		final Physics.CharacterPhysics gravity = Physics.AlexPhysics.GRAVITY;
		final Physics.CharacterPhysics duration = Physics.VinePhysics.DURATION;
		assertTrue(physics.isValid(gravity));
		final int[] changes = new int[1];
		physics.addChangeListener(new changes.ChangeListener() {
			public void changeOccurred(changes.Change change) {
				changes[0]++;
			}
		});
		KiddEd.startTransaction(new Runnable() {
			public void run() {
				// The mask turns -0x30 into its 16-bit form, 0xFFD0, which is what the word at
				// gravity's address reads.
				physics.setValue(gravity, -0x30 & 0xFFFF);
				// Duration keeps only its low byte, so 0x1FF reads back as 0xFF.
				physics.setValue(duration, 0x1FF);
			}
		});
		assertEquals(0xFFD0, KiddEd.readWord(Physics.getAddress(gravity)));
		assertEquals(0xFF, physics.getValue(duration));
		// The listener fires once for the whole transaction, and once more for the undo.
		assertEquals(1, changes[0]);
		KiddEd.undo(physics);
		// The original gravity is 0x20 + 0x08 * 15 = 0x98.
		assertEquals(0x20 + 0x08 * 15, physics.getValue(gravity));
		assertEquals(2, changes[0]);
		// a value whose loading instruction is not in the ROM can't be found
		KiddEd.getROM()[0][Physics.getAddress(gravity) - 1] = 0;
		assertFalse(physics.isValid(gravity));
		assertEquals(0, physics.getValue(gravity));
	}
}
