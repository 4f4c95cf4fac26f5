/*
 * A click on a semi-checked TriStateCheckBox selects it and fires exactly one action event, and
 * the next click clears it.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriStateCheckBoxTest {
	@Test
	public void aClickOnTheSemiCheckedBoxChecksIt() {
		TriStateCheckBox box = new TriStateCheckBox("Foreground");
		final int[] actions = new int[1];
		box.addActionListener(e -> actions[0]++);
		box.setSelected(false);
		box.setSemiChecked();
		box.doClick();
		assertTrue(box.isSelected());
		assertEquals(1, actions[0]);
		box.doClick();
		assertFalse(box.isSelected());
	}
}
