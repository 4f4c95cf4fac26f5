package data;

import java.util.LinkedList;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;
import editors.KiddEd;
import editors.TextProvider;

/**
 * The values a new game starts with. The game loads each of them with an instruction of its
 * start-up code: the addresses below point at the operands. Multi-byte BCD values are stored
 * with their lowest byte first.
 */
public class GameSettings implements Changable
{
	/** LD HL,nn / LD A,n: the low two BCD bytes of the starting score, then the high byte. */
	public static final int ADDRESS_SCORE_LOW = 0x5201, ADDRESS_SCORE_HIGH = 0x5204;
	/** LD A,n: the starting level, counted from 1. */
	public static final int ADDRESS_LEVEL = 0x5206;
	/** LD A,n: the starting lives in BCD. */
	public static final int ADDRESS_LIVES = 0x5208;
	/** LD HL,nn / LD A,n: the starting money, as the score. */
	public static final int ADDRESS_MONEY_LOW = 0x520A, ADDRESS_MONEY_HIGH = 0x520D;
	/** LD A,n: the lives after a continue in BCD. */
	public static final int ADDRESS_CONTINUE_LIVES = 0x520F;
	/** LD HL,nn / LD A,n: the money a continue costs, in a ROM that asks for one. */
	public static final int ADDRESS_CONTINUE_COST_LOW = 0x5211, ADDRESS_CONTINUE_COST_HIGH = 0x5214;

	private static final int LD_HL = 0x21, LD_A = 0x3E;

	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public int getScore()
	{
		return readBCD(ADDRESS_SCORE_LOW, ADDRESS_SCORE_HIGH);
	}

	public void setScore(int score)
	{
		writeBCD(ADDRESS_SCORE_LOW, ADDRESS_SCORE_HIGH, score);
	}

	public int getLevel()
	{
		return KiddEd.readByte(ADDRESS_LEVEL);
	}

	public void setLevel(int level)
	{
		write(ADDRESS_LEVEL, level);
	}

	public int getLives()
	{
		return KiddEd.readByte(ADDRESS_LIVES);
	}

	public void setLives(int lives)
	{
		write(ADDRESS_LIVES, lives);
	}

	public int getMoney()
	{
		return readBCD(ADDRESS_MONEY_LOW, ADDRESS_MONEY_HIGH);
	}

	public void setMoney(int money)
	{
		writeBCD(ADDRESS_MONEY_LOW, ADDRESS_MONEY_HIGH, money);
	}

	/**
	 * Throws IllegalStateException when the ROM asks for no money to continue, that is when the
	 * instructions that load the cost are not there.
	 */
	public int getContinueCost()
	{
		// Reading fails here, where setContinueCost just writes nothing.
		if (!hasContinueCost())
			throw new IllegalStateException("This ROM has no continue cost.");
		return readBCD(ADDRESS_CONTINUE_COST_LOW, ADDRESS_CONTINUE_COST_HIGH);
	}

	/** Writes nothing in a ROM without a continue cost. */
	public void setContinueCost(int cost)
	{
		if (hasContinueCost())
			writeBCD(ADDRESS_CONTINUE_COST_LOW, ADDRESS_CONTINUE_COST_HIGH, cost);
	}

	public int getContinueLives()
	{
		return KiddEd.readByte(ADDRESS_CONTINUE_LIVES);
	}

	public void setContinueLives(int lives)
	{
		write(ADDRESS_CONTINUE_LIVES, lives);
	}

	private boolean hasContinueCost()
	{
		// The constants point at operands, so each opcode sits one byte before its operand: LD HL
		// before the low cost bytes and LD A before the high one. Both must be there for the cost
		// to count.
		return KiddEd.readByte(ADDRESS_CONTINUE_COST_LOW - 1) == LD_HL && KiddEd.readByte(ADDRESS_CONTINUE_COST_HIGH - 1) == LD_A;
	}

	private int readBCD(int addressLow, int addressHigh)
	{
		// Gives the packed BCD digits as a hex number: bytes 00 25 01 at low, low+1 and high read
		// as 0x012500, a score of 12500.
		return KiddEd.readByte(addressHigh) << 16 | KiddEd.readWord(addressLow);
	}

	private void writeBCD(int addressLow, int addressHigh, int value)
	{
		// The value must already be packed BCD, for example 0x012500 for 12500; bits above the
		// third byte are dropped.
		write(addressLow, value & 0xFF);
		write(addressLow + 1, value >> 8 & 0xFF);
		write(addressHigh, value >> 16 & 0xFF);
	}

	/** Writes only a real change, so unchanged values add nothing to the undo step. */
	private void write(int address, int value)
	{
		if (KiddEd.readByte(address) != value)
		{
			KiddEd.addTransactionObject(this, -1);
			KiddEd.writeByte(address, value);
		}
	}

	public String getChangeName()
	{
		return TextProvider.get("ChangeGameSettings");
	}

	public void fireChangeOccurred(Change change)
	{
		// Iterates over a copy, so a listener may add or remove listeners while it is notified.
		for (ChangeListener listener : new LinkedList<ChangeListener>(listeners))
			listener.changeOccurred(change);
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}
}
