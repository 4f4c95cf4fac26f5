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
 * A text field that enables editing a value of a number of bytes in hexadecimal.
 */
public class HexTextField extends JTextField
{
	/** The number of bytes of the value. */
	protected final int length;

	/** The action listener to trigger upon changes. */
	private final ActionListener actionListener;

	/**
	 * Constructor.
	 * 
	 * @param length the number of bytes of the value
	 * @param value  the current value
	 */
	public HexTextField(int length, int value)
	{
		this(length, value, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param length         the number of bytes of the value
	 * @param value          the current value
	 * @param actionListener a listener to trigger when this text field is changed
	 */
	public HexTextField(int length, int value, ActionListener actionListener)
	{
		// The field is one column wider than the digits it holds.
		super(length * 2 + 1);
		this.length = length;

		setDocument(new PlainDocument()
		{
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				// Once the text holds getMaxLength characters, further input is dropped.
				if (getLength() >= getMaxLength())
					return;
				// Characters outside the class, which a subclass may narrow, are removed and
				// letters upper-cased before insertion.
				super.insertString(offs, str.replaceAll("[^" + getAllowedCharClass() + "]", "").toUpperCase(), a);
				// As in IntegerTextField, an empty field fires no action.
				if (getLength() > 0)
					actionPerformed();
			}

			@Override
			public void remove(int offs, int len) throws BadLocationException
			{
				super.remove(offs, len);
				// Clearing the field before retyping reports nothing until a character is back.
				if (getLength() > 0)
					actionPerformed();
			}
		});

		// Runs before actionListener is assigned, so the initial text fires no event.
		setValue(value);

		// On focus loss the text is rewritten in normalized form.
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Unparsable or empty text comes back as zero, padded to full width.
				setValue(getValue());
			}
		});

		this.actionListener = actionListener;
	}

	/**
	 * Returns the characters allowed for input, as a character class string.
	 */
	protected String getAllowedCharClass()
	{
		return "0-9A-Fa-f";
	}

	/**
	 * Returns the maximum number of text characters.
	 */
	protected int getMaxLength()
	{
		return length * 2;
	}

	/**
	 * Performs an action event to trigger a change.
	 */
	protected void actionPerformed()
	{
		// Without a listener, changes are not reported.
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
	}

	/**
	 * Updates the text field with the given value, as many hex digits as the value has nibbles.
	 */
	public void setValue(int value)
	{
		// The value is zero-padded to two digits a byte, for example 0x1A in two bytes becomes
		// "001A".
		setText(String.format("%0" + (length * 2) + "X", value & getMaxValue()));
	}

	/**
	 * Returns the largest value the field's bytes hold.
	 */
	protected int getMaxValue()
	{
		// The shift is done in long so four bytes give (1L << 32) - 1, which casts to -1, all bits
		// set; one byte gives 0xFF.
		return (int) ((1L << length * 8) - 1);
	}

	/**
	 * Returns the value of the field, clamped to its bytes; text that does not parse reads as 0.
	 */
	public int getValue()
	{
		try
		{
			// Widening the maximum with 0xFFFFFFFFL keeps the four-byte maximum of -1 from
			// clamping everything to it.
			return (int) Math.min(Long.parseLong(getText(), 16), getMaxValue() & 0xFFFFFFFFL);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
