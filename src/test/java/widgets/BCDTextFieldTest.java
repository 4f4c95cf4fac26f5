/*
 * Checks that BCD fields show their bytes as decimal digits, with the true flag adding a trailing
 * 0. It also checks that typed text reads back as BCD, and that too many digits clamp to the
 * largest value.
 */
package widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BCDTextFieldTest {
	@Test
	public void amountsAreShownAndReadBackInBCD() {
		BCDTextField price = new BCDTextField(1, 0x25, true);
		assertEquals("250", price.getText());
		price.setText("99");
		// With the trailing-zero flag set, the last typed digit is the shown 0, so "99" gives
		// 0x09.
		assertEquals(0x09, price.getValue());
		BCDTextField money = new BCDTextField(3, 0x012345, true);
		assertEquals("123450", money.getText());
		assertEquals(0x012345, money.getValue());
		BCDTextField lives = new BCDTextField(1, 0x12, false);
		assertEquals("12", lives.getText());
		lives.setText("7a");
		assertEquals(0x07, lives.getValue());
	}

	@Test
	public void hexFieldsShowEveryDigitOfTheirLength() {
		HexTextField field = new HexTextField(2, 0x7);
		assertEquals("0007", field.getText());
		field.setText("beef1");
		// Five hex digits overflow a two-byte field, so the value clamps to 0xFFFF.
		assertEquals(0xFFFF, field.getValue());
		BCDTextField lives = new BCDTextField(1, 0, false);
		lives.setText("123");
		assertEquals(0x99, lives.getValue());
	}
}
