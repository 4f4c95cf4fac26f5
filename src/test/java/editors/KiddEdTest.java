/*
 * Tests the editor's ROM core on a ROM that StandInRom builds and writes to a temporary file
 * before each test, where it is loaded as the original and then opened as the file being edited.
 * Most writes run in transactions registered to one Changable whose only working method counts
 * change events. The tests cover undo and redo, rollback on an exception, the unsaved-changes flag
 * around saves, reopening a saved patch, the header checksum, and how banks map into slots.
 */
package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;
import standin.StandInRom;

public class KiddEdTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File original;
	/**
	 * Counts calls to resource.fireChangeOccurred; one write, one undo and one redo give 3, so
	 * each of these steps fires once.
	 */
	private int changes;

	/** The object a transaction names, as the data classes are. */
	private final Changable resource = new Changable() {
		public String getChangeName() {
			return "Test";
		}

		public void fireChangeOccurred(Change change) {
			changes++;
		}

		public void addChangeListener(ChangeListener listener) {
		}

		public void removeChangeListener(ChangeListener listener) {
		}
	};

	@Before
	public void openStandIn() throws Exception {
		// The same file is loaded as the original and then opened, so the edited ROM starts out
		// equal to it and hasUnsavedChanges begins false.
		original = folder.newFile("standin.sms");
		StandInRom.write(StandInRom.build(), original);
		KiddEd.loadOriginalROM(original);
		KiddEd.openFile(original);
	}

	/**
	 * Registers resource with 0 before writing, so the word write becomes one undo step of
	 * resource.
	 */
	private void write(final int address, final int value) {
		KiddEd.startTransaction(new Runnable() {
			public void run() {
				KiddEd.addTransactionObject(resource, 0);
				KiddEd.writeWord(address, value);
			}
		});
	}

	@Test
	public void undoRestoresAndRedoReappliesATransaction() {
		int before = KiddEd.readWord(0x100);
		write(0x100, 0x1234);
		assertEquals(0x1234, KiddEd.readWord(0x100));
		// The range 0x100 to 0x102 covers the two bytes of the word just written.
		assertTrue(KiddEd.isChanged(0x100, 0x102));
		KiddEd.undo(resource);
		assertEquals(before, KiddEd.readWord(0x100));
		assertFalse(KiddEd.isChanged(0x100, 0x102));
		assertTrue(KiddEd.canRedo(resource));
		KiddEd.redo(resource);
		assertEquals(0x1234, KiddEd.readWord(0x100));
		assertEquals(3, changes);
	}

	@Test
	public void dragStepsCommittedAfterNOPAreOneUndoStep() {
		int before = KiddEd.readByte(0x200);
		// NOP opens a transaction that runs nothing, so the writes and commits that follow, as
		// during a drag, build one undo step; a single undo reverts all three and leaves nothing
		// more to undo.
		KiddEd.startTransaction(KiddEd.NOP);
		KiddEd.addTransactionObject(resource, 1);
		for (int step = 1; step <= 3; step++) {
			KiddEd.writeByte(0x200, step);
			KiddEd.commit();
		}
		KiddEd.undo(resource);
		assertEquals(before, KiddEd.readByte(0x200));
		assertFalse(KiddEd.canUndo(resource));
	}

	@Test
	public void exceptionInTransactionRollsBackNestedWrites() {
		int before = KiddEd.readByte(0x300);
		KiddEd.startTransaction(new Runnable() {
			public void run() {
				KiddEd.addTransactionObject(resource, 0);
				KiddEd.startTransaction(new Runnable() {
					public void run() {
						KiddEd.fill(0x300, 0x310, 0x55);
					}
				});
				throw new RuntimeException("Finished");
			}
		});
		assertEquals(before, KiddEd.readByte(0x300));
		assertFalse(KiddEd.canUndo(resource));
	}

	@Test
	public void writeWithNoTransactionObjectMarksTheROMChanged() {
		assertFalse(KiddEd.hasUnsavedChanges());
		// Rewriting the byte already stored is not a change, but flipping its lowest bit is, even
		// with no transaction object.
		KiddEd.writeByte(0x500, KiddEd.readByte(0x500));
		assertFalse(KiddEd.hasUnsavedChanges());
		KiddEd.writeByte(0x500, KiddEd.readByte(0x500) ^ 1);
		assertTrue(KiddEd.hasUnsavedChanges());
	}

	@Test
	public void undoAfterASaveLeavesTheROMChanged() throws Exception {
		write(0x100, 0x1234);
		KiddEd.saveFile(new File(folder.getRoot(), "saved.sms"));
		assertFalse(KiddEd.hasUnsavedChanges());
		KiddEd.undo(resource);
		assertTrue(KiddEd.hasUnsavedChanges());
		KiddEd.redo(resource);
		assertFalse(KiddEd.hasUnsavedChanges());
	}

	@Test
	public void savedPatchOpensOverTheOriginal() throws Exception {
		// After newROM the word at 0x4000 reads 0xFFFF; opening the .ips patch applies it over the
		// original loaded in openStandIn, so it gives back 0xBEEF and the original's length.
		write(0x4000, 0xBEEF);
		File patch = new File(folder.getRoot(), "edit.ips");
		KiddEd.saveFile(patch);
		KiddEd.newROM();
		assertEquals(0xFFFF, KiddEd.readWord(0x4000));
		KiddEd.openFile(patch);
		assertEquals(0xBEEF, KiddEd.readWord(0x4000));
		assertEquals(StandInRom.SIZE, KiddEd.getROM()[0].length);
	}

	@Test
	public void wrongHeaderChecksumIsToldApart() {
		int[] rom = StandInRom.build();
		assertTrue(KiddEd.hasValidChecksum(rom));
		// Flipping one bit anywhere in the built ROM, here at 0x1234, makes the checksum fail.
		rom[0x1234] ^= 1;
		assertFalse(KiddEd.hasValidChecksum(rom));
	}

	@Test
	public void banksMapIntoSlotsAndStayInTheMapperBytes() {
		// The word goes to offset 0x123 of bank 5, address 0x14123; mapper byte 0x85 puts it in
		// slot 2 at 0x8123, and 0xFFFF keeps 0x85 as given. With bank 5 in slot 1 it appears at
		// 0x4123, low byte 0x21 first.
		write(0x4000 * 5 + 0x123, 0x4321);
		int[] memory = new int[0x10000];
		KiddEd.loadBank2(memory, 0x85);
		assertEquals(0x85, memory[0xFFFF]);
		assertEquals(0x21, memory[0x8123]);
		assertEquals(0x4321, KiddEd.READ_WORD(0x8123, 0x85));
		KiddEd.loadBank1(memory, 5);
		assertEquals(0x43, memory[0x4124]);
		assertEquals(0x4000 * 5 + 0x123, KiddEd.RESOLVE_ADDRESS1(0x4123, 5));
		assertArrayEquals(new int[] { 0x21, 0x43 }, KiddEd.readBytes(new int[2], 0x14123));
	}
}
