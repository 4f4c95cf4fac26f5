package editors;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandInRom;

/** Tests on the stand-in ROM, opened as the original ROM and as the one edited. */
public abstract class StandInTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void openStandIn() throws Exception {
		// The same file is loaded as the original ROM and then opened, so both start identical.
		File rom = folder.newFile("standin.sms");
		StandInRom.write(StandInRom.build(), rom);
		KiddEd.loadOriginalROM(rom);
		KiddEd.openFile(rom);
	}
}
