package widgets;

import java.awt.event.ActionListener;

/**
 * A text field that enables editing a binary-coded decimal value: each byte holds two decimal
 * digits. Amounts such as scores and prices are shown with the trailing zero the game draws after
 * their digits.
 */
public class BCDTextField extends HexTextField
{
	/** Whether a fixed zero follows the stored digits. */
	private final boolean trailingZero;

	public BCDTextField(int length, int value, boolean trailingZero)
	{
		this(length, value, trailingZero, null);
	}

	public BCDTextField(int length, int value, boolean trailingZero, ActionListener actionListener)
	{
		super(length, value, actionListener);
		this.trailingZero = trailingZero;
		// The superclass showed the value before the trailing zero was known.
		setValue(value);
	}

	@Override
	protected String getAllowedCharClass()
	{
		return "0-9";
	}

	@Override
	protected int getMaxLength()
	{
		// There is one more character for the trailing zero; for example, two bytes allow five
		// characters.
		return length * 2 + (trailingZero ? 1 : 0);
	}

	/**
	 * Shows the digits of the value without leading zeros, for example 0x0150 with a trailing
	 * zero as "1500".
	 */
	@Override
	public void setValue(int value)
	{
		// The hex digits of a BCD value are its decimal digits, for example 0x0150 gives "150".
		String digits = Integer.toHexString(value & getMaxValue());
		// Zero is shown as "0", with no trailing zero after it.
		setText(trailingZero && value != 0 ? digits + "0" : digits);
	}

	/**
	 * Reads the amount and returns its digits in BCD; the last digit is dropped when it is the
	 * trailing zero, so "1505" gives 0x0150.
	 */
	@Override
	public int getValue()
	{
		try
		{
			// The text is decimal; an empty field throws and reads as 0.
			long amount = Long.parseLong(getText());
			if (trailingZero)
				amount /= 10;
			// The decimal digits are reread as hex to form BCD. They are capped at the largest BCD
			// the bytes hold; for two bytes 0xFFFF becomes "ffff", then "9999", then 0x9999.
			return (int) Math.min(Long.parseLong(Long.toString(amount), 16), Long.parseLong(Integer.toHexString(getMaxValue()).replace('f', '9'), 16));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
