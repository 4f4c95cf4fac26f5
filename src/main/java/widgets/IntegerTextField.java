package widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that enables editing a byte or short value.
 */
public class IntegerTextField extends JTextField
{
	/** The size of this field. */
	private final int size;

	/** The action listener to trigger upon changes. */
	private final ActionListener actionListener;

	/** A number consisting of a sign bit set to 1, and zeros or ones, according to the sign and size of this field. */
	private final int signBit;

	/** A number with all ones, equal to the maximum possible value in this field. */
	private final int maxValue;

	/**
	 * Constructor.
	 * 
	 * @param size    the size of this field, 1 for byte or 2 for short
	 * @param value   the current value
	 * @param signed  whether to use a sign bit, as opposed to unsigned, or not
	 */
	public IntegerTextField(int size, int value, boolean signed)
	{
		this(size, value, signed, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param size  the size of this field, 1 for byte or 2 for short
	 * @param value the current value
	 * @param signed whether to use a sign bit, as opposed to unsigned, or not
	 * 
	 * @param actionListener a listener to trigger when this text field is changed
	 */
	public IntegerTextField(int size, int value, boolean signed, ActionListener actionListener)
	{
		super(size * 3);
		
		// A signed field keeps the top bit of its byte or short as sign bit, so signBit is 0x80 or
		// 0x8000 and maxValue 0x7F or 0x7FFF; an unsigned field puts the flag one bit above, 0x100
		// or 0x10000, so maxValue becomes 0xFF or 0xFFFF.
		if (signed)
			this.signBit = 1 << (8 * size - 1);
		else
			this.signBit = 1 << (8 * size);
		this.maxValue = signBit - 1;
		
		this.size = size;
		
	    setDocument(new PlainDocument()
		{
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				// Insertion is refused once the text reaches the maximum length, but one paste
				// can still run past that limit.
				if (getLength() >= getMaxLength())
					return;
				
				// A minus sign is kept only when it is typed or pasted at the very front of a
				// signed field; every other character outside the allowed class is stripped.
				if (isSigned() && offs == 0 && str.length() > 0 && str.charAt(0) == '-')
					super.insertString(offs, "-" + str.substring(1).replaceAll("[^" + getAllowedCharClass() + "]", ""), a);
				else
					super.insertString(offs, str.replaceAll("[^" + getAllowedCharClass() + "]", ""), a);
				
				// Changes that leave the field empty fire no action, so listeners never see the
				// transient empty state.
				if (getLength() > 0)
					actionPerformed();
			}
			
			@Override
			public void remove(int offs, int len) throws BadLocationException
			{
				super.remove(offs, len);
				if (getLength() > 0)
					actionPerformed();
			}
		});
		
		// Runs before actionListener is assigned, so the initial text fires no event.
		setValue(value);

		// On focus loss the text is rewritten in normalized form, so out-of-range or partial input
		// shows the clamped value.
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				JTextField component = (JTextField) e.getComponent();
				
				component.setText(getValueString());
			}
		});
		
		this.actionListener = actionListener;
	}

	/**
	 * Returns the characters allowed for number input.
	 * 
	 * @return  the allowed characters as a character class string
	 */
	protected String getAllowedCharClass()
	{
		return "0-9";
	}

	/**
	 * Returns the maximum length of the text field.
	 * 
	 * @return  the maximum number of text characters
	 */
	protected int getMaxLength()
	{
		return isSigned() ? size * 3 + 1 : size * 3;
	}

	/**
	 * Returns the string of the current value, signed if signed, or unsigned otherwise.
	 * 
	 * @return  the string representing the currently displayed integer value
	 */
	protected String getValueString()
	{
		int value = getValue();
		// Turns the raw pattern back into display text; for a signed byte, 0xFF gives -((~0xFF &
		// 0x7F) + 1) = -1.
		if ((value & signBit) != 0)
		{
			/* Use two's complement for negative values. */
			value = -((~value & maxValue) + 1);
		}
		return Integer.toString(value);
	}

	/**
	 * Performs an action event to trigger a change.
	 */
	protected void actionPerformed()
	{
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
	}

	/**
	 * Returns whether this is a signed integer, or not.
	 * 
	 * @return  true if this is a signed integer field
	 */
	protected boolean isSigned()
	{
		// Derived from signBit, since only the signed case places it at bit 8 * size - 1.
		return signBit == (1 << (8 * size - 1));
	}

	/**
	 * Updates the text field with the given value.
	 * 
	 * @param value  the new integer value
	 */
	public void setValue(int value)
	{
		// Accepts both raw patterns and plain ints: for a signed byte, 0x80 shows as -128, while
		// 300 has no sign bit set and is clamped to 127.
		if ((value & signBit) != 0)
		{
			/* Use two's complement for negative values. */
			value = -((~value & maxValue) + 1);
		}
		else if (value > maxValue)
			value = maxValue;
		
		setText(Integer.toString(value));
	}

	/**
	 * Returns the value of the field, which is never negative.
	 * 
	 * @return  an integer with the sign bit set, or not, according to whether it is signed
	 */
	public int getValue()
	{
		try
		{
			// The stored value is the raw bit pattern: for a signed byte, text "-1" gives 0x80 |
			// (-1 & 0x7F) = 0xFF, and text "-200" is below -128 and clamps to 0x80.
			int value = Integer.parseInt(getText());
			
			if (value < -signBit)
				return signBit;
			else if (value < 0)
				return signBit | (value & maxValue);
			else if (value <= maxValue)
				return value;
			else
				return maxValue;
		}
		catch (NumberFormatException e)
		{
			// Empty text or a lone "-" does not parse and reads as 0.
			return 0;
		}
	}
	
}
