/*
 * Reads and writes the game's physics constants in the ROM through KiddEd's byte access. Each
 * constant is an enum value: its enum class picks a base address in BASES, and its ordinal picks a
 * three-byte slot after that base. getAddress points at the operand just past the opcode byte.
 * isValid checks that opcode before getValue trusts the operand, and setValue names this object in
 * KiddEd's open transaction before writing, so the write gets an undo entry and the listeners hear
 * of it through fireChangeOccurred. Every enum packs its size and sign into one int the same way.
 */
package data;

import java.util.HashMap;
import java.util.LinkedList;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;
import editors.KiddEd;
import editors.TextProvider;

/**
 * The physics constants of Alex Kidd, his vehicles and the enemies. The game loads each of them
 * with an instruction, LD HL,nn for a word and LD A,n for a byte; each group's instructions lie
 * one after the other from its address in BASES, three bytes apart, and a value is found where
 * its instruction is.
 */
public class Physics implements Changable
{
	/** A physics constant: its size in bytes and whether it is signed. */
	public static interface CharacterPhysics
	{
		/**
		 * Bytes of the operand: 1 for a value loaded with LD A,n, 2 for one loaded with LD HL,nn.
		 * getOpcode, getValue and setValue all branch on this.
		 */
		public int getSize();

		/**
		 * Only tells how to read the raw value; getValue and setValue do no sign extension.
		 */
		public boolean isSigned();
	}

	/**
	 * Bit fields of an enum's type: the low two bits hold the size in bytes, and bit 2 marks a
	 * signed value.
	 */
	private static final int SIZE = 3, SIGNED = 4;
	/**
	 * U8 is 1 (one byte, unsigned); S16 is 2 | 4 = 6 (two bytes, signed).
	 */
	private static final int U8 = 1, S16 = 2 | SIGNED;
	/**
	 * Z80 opcodes that isValid expects in the byte before each operand.
	 */
	private static final int LD_HL = 0x21, LD_A = 0x3E;

	/** The address of the first instruction of each group. */
	public static final HashMap<Class<?>, Integer> BASES = new HashMap<Class<?>, Integer>();
	static
	{
		// Alex's group spans 0x5000 to 0x509F, and his 50 values end with the operand at 0x5094.
		// The other groups sit 0x10 apart, which leaves room for five three-byte slots each.
		BASES.put(AlexPhysics.class, 0x5000);
		BASES.put(MonsterBirdPhysics.class, 0x50A0);
		BASES.put(SmallPoisonousFishPhysics.class, 0x50B0);
		BASES.put(MermanPhysics.class, 0x50C0);
		BASES.put(KillerFishPhysics.class, 0x50D0);
		BASES.put(ScorpionAndFlamePhysics.class, 0x50E0);
		BASES.put(MonsterFrogPhysics.class, 0x50F0);
		BASES.put(SeahorsePhysics.class, 0x5100);
		BASES.put(VinePhysics.class, 0x5110);
		BASES.put(FlyingFishPhysics.class, 0x5120);
		BASES.put(HopperPhysics.class, 0x5130);
		BASES.put(RollingRockPhysics.class, 0x5140);
		BASES.put(BatPhysics.class, 0x5150);
		BASES.put(MonkeyPhysics.class, 0x5160);
		BASES.put(LightningCloudPhysics.class, 0x5170);
		BASES.put(OxPhysics.class, 0x5180);
		BASES.put(ShockingWavesOfDestructionPhysics.class, 0x5190);
		BASES.put(VehicleMissilePhysics.class, 0x51A0);
	}

	/**
	 * Those told of each change to the physics; fireChangeOccurred walks a copy of this list.
	 */
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/** The address of the value's operand. */
	public static int getAddress(CharacterPhysics characterPhysics)
	{
		// Example: AlexPhysics.GRAVITY has ordinal 15, so its operand is at 0x5000 + 45 + 1 =
		// 0x502E, with its opcode at 0x502D. The cast holds because each CharacterPhysics here is
		// an enum. getClass() gives the enum type that BASES is keyed by, so a class missing from
		// BASES unboxes a null and throws a NullPointerException.
		return BASES.get(characterPhysics.getClass()) + 3 * ((Enum<?>) characterPhysics).ordinal() + 1;
	}

	/** The instruction that loads the value. */
	public static int getOpcode(CharacterPhysics characterPhysics)
	{
		// Any size other than 2 takes LD A, so U8 values expect 0x3E and S16 values expect 0x21.
		return characterPhysics.getSize() == 2 ? LD_HL : LD_A;
	}

	/** Whether the instruction that loads the value is where it belongs in this ROM. */
	public boolean isValid(CharacterPhysics characterPhysics)
	{
		// Reads the byte just before the operand, so for GRAVITY it compares the byte at 0x502D
		// with 0x21.
		return KiddEd.readByte(getAddress(characterPhysics) - 1) == getOpcode(characterPhysics);
	}

	/** The raw value, two's complement for signed ones; 0 where it can't be found. */
	public int getValue(CharacterPhysics characterPhysics)
	{
		// An entry that fails the check reads as 0 rather than as whatever bytes lie there.
		if (!isValid(characterPhysics))
			return 0;
		int address = getAddress(characterPhysics);
		// readWord takes the low byte first, so bytes E0 FF read as 0xFFE0 (65504), not as -32.
		return characterPhysics.getSize() == 2 ? KiddEd.readWord(address) : KiddEd.readByte(address);
	}

	public void setValue(CharacterPhysics characterPhysics, int value)
	{
		// Compares after masking to the value's size, so -32 for an S16 value becomes 0xFFE0 and
		// matches a stored 0xFFE0. An unchanged value returns before this object is named in any
		// transaction.
		if (getValue(characterPhysics) == (value & ((1 << characterPhysics.getSize() * 8) - 1)))
			return;
		// Naming this object in the open transaction (KiddEd creates one when none is open) is
		// what gives the write an undo entry and, through fireChange, calls fireChangeOccurred
		// here. A transaction that names no object keeps its bytes but gets no entry.
		KiddEd.addTransactionObject(this, -1);
		// The masks keep the written bytes in range: writeWord splits 0xFFE0 into E0 at the
		// operand and FF after it.
		if (characterPhysics.getSize() == 2)
			KiddEd.writeWord(getAddress(characterPhysics), value & 0xFFFF);
		else
			KiddEd.writeByte(getAddress(characterPhysics), value & 0xFF);
	}

	public String getChangeName()
	{
		// Looked up by key in TextProvider, so the name follows the chosen language.
		return TextProvider.get("ChangePhysics");
	}

	public void fireChangeOccurred(Change change)
	{
		// A copy is walked so that a listener which adds or removes listeners during the call
		// doesn't disturb the loop.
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

	/**
	 * Ordinal order is address order. Inserting, removing or reordering a constant moves the slot
	 * of every later one, so this list must match the game's instructions from 0x5000 on.
	 */
	public static enum AlexPhysics implements CharacterPhysics
	{
		WALKING_LEFT_ACCELERATION(S16),
		WALKING_LEFT_MAX_VELOCITY(S16),
		WALKING_LEFT_DECELERATION(S16),
		WALKING_LEFT_OPPOSITE_ACCELERATION(S16),
		WALKING_RIGHT_ACCELERATION(S16),
		WALKING_RIGHT_MAX_VELOCITY(S16),
		WALKING_RIGHT_DECELERATION(S16),
		WALKING_RIGHT_OPPOSITE_ACCELERATION(S16),
		AIRBORNE_LEFT_ACCELERATION(S16),
		AIRBORNE_LEFT_MAX_VELOCITY(S16),
		AIRBORNE_LEFT_DECELERATION(S16),
		AIRBORNE_RIGHT_ACCELERATION(S16),
		AIRBORNE_RIGHT_MAX_VELOCITY(S16),
		AIRBORNE_RIGHT_DECELERATION(S16),
		/**
		 * U8, so it is read and written as one byte after an LD A (0x3E) opcode.
		 */
		JUMP_DURATION(U8),
		GRAVITY(S16),
		SQUAT_LEFT_MAX_VELOCITY(S16),
		SQUAT_LEFT_DECELERATION(S16),
		SQUAT_RIGHT_MAX_VELOCITY(S16),
		SQUAT_RIGHT_DECELERATION(S16),
		SWIMMING_LEFT_ACCELERATION(S16),
		SWIMMING_LEFT_MAX_VELOCITY(S16),
		SWIMMING_LEFT_OPPOSITE_ACCELERATION(S16),
		SWIMMING_LEFT_FAST_ACCELERATION(S16),
		SWIMMING_LEFT_FAST_MAX_VELOCITY(S16),
		SWIMMING_LEFT_FAST_OPPOSITE_ACCELERATION(S16),
		SWIMMING_RIGHT_ACCELERATION(S16),
		SWIMMING_RIGHT_MAX_VELOCITY(S16),
		SWIMMING_RIGHT_FAST_ACCELERATION(S16),
		SWIMMING_RIGHT_FAST_MAX_VELOCITY(S16),
		SWIMMING_UP_ACCELERATION(S16),
		SWIMMING_UP_MAX_VELOCITY(S16),
		SWIMMING_DOWN_ACCELERATION(S16),
		SWIMMING_DOWN_MAX_VELOCITY(S16),
		SWIMMING_BUOYANCY(S16),
		SWIMMING_BUOYANCY_MAX_VELOCITY(S16),
		WATER_SURFACE_DECELERATION(S16),
		WATER_SURFACE_DECELERATION_FAST(S16),
		MOTORCYCLE_ACCELERATION(S16),
		MOTORCYCLE_MAX_VELOCITY(S16),
		MOTORCYCLE_DECELERATION(S16),
		MOTORCYCLE_MIN_VELOCITY(S16),
		PETICOPTER_UP(S16),
		PETICOPTER_DOWN(S16),
		PETICOPTER_LEFT(S16),
		PETICOPTER_RIGHT(S16),
		BOAT_ACCELERATION(S16),
		BOAT_MAX_VELOCITY(S16),
		BOAT_DECELERATION(S16),
		BOAT_MIN_VELOCITY(S16);

		private final int type;

		private AlexPhysics(int type)
		{
			this.type = type;
		}

		/**
		 * type & SIZE gives 2 for S16 (6 & 3) and 1 for U8.
		 */
		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			// Bit 2 is set only in S16.
			return (type & SIGNED) != 0;
		}
	}

	/**
	 * Same type packing as AlexPhysics. LEFT_VELOCITY's operand is at 0x50A1 and RIGHT_VELOCITY's
	 * is at 0x50A4.
	 */
	public static enum MonsterBirdPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private MonsterBirdPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum SmallPoisonousFishPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private SmallPoisonousFishPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum MermanPhysics implements CharacterPhysics
	{
		VERTICAL_VELOCITY(S16);

		private final int type;

		private MermanPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum KillerFishPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private KillerFishPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum ScorpionAndFlamePhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private ScorpionAndFlamePhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum MonsterFrogPhysics implements CharacterPhysics
	{
		JUMP_VELOCITY(S16),
		GRAVITY(S16);

		private final int type;

		private MonsterFrogPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum SeahorsePhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private SeahorsePhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum VinePhysics implements CharacterPhysics
	{
		VERTICAL_VELOCITY(S16),
		/**
		 * DURATION, the group's second slot, is a byte: its opcode 0x3E is expected at 0x5113 and
		 * its operand is at 0x5114.
		 */
		DURATION(U8);

		private final int type;

		private VinePhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum FlyingFishPhysics implements CharacterPhysics
	{
		JUMP_VELOCITY(S16),
		HORIZONTAL_VELOCITY(S16),
		GRAVITY1(S16),
		GRAVITY2(S16);

		private final int type;

		private FlyingFishPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum HopperPhysics implements CharacterPhysics
	{
		INITIAL_JUMP_VELOCITY(S16),
		JUMP_VELOCITY(S16),
		HORIZONTAL_VELOCITY(S16),
		GRAVITY(S16);

		private final int type;

		private HopperPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum RollingRockPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16),
		GRAVITY(S16);

		private final int type;

		private RollingRockPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum BatPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private BatPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum MonkeyPhysics implements CharacterPhysics
	{
		/**
		 * One slot only: the opcode is at 0x5160 and the byte operand at 0x5161.
		 */
		THROW_DURATION(U8);

		private final int type;

		private MonkeyPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum LightningCloudPhysics implements CharacterPhysics
	{
		HORIZONTAL_VELOCITY(S16);

		private final int type;

		private LightningCloudPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum OxPhysics implements CharacterPhysics
	{
		HORIZONTAL_VELOCITY(S16);

		private final int type;

		private OxPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	public static enum ShockingWavesOfDestructionPhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private ShockingWavesOfDestructionPhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}

	/**
	 * Last group in BASES, at 0x51A0; its operands are at 0x51A1 and 0x51A4.
	 */
	public static enum VehicleMissilePhysics implements CharacterPhysics
	{
		LEFT_VELOCITY(S16),
		RIGHT_VELOCITY(S16);

		private final int type;

		private VehicleMissilePhysics(int type)
		{
			this.type = type;
		}

		public int getSize()
		{
			return type & SIZE;
		}

		public boolean isSigned()
		{
			return (type & SIGNED) != 0;
		}
	}
}
