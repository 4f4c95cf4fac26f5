package mastersystem;

import java.util.LinkedList;

/**
 * An abstract class for all CPU emulations.
 */
public abstract class CPU {

	/**
	 * The list keeps registration order for add and remove, and the array is a snapshot rebuilt on
	 * every change so firing never iterates a list that may be modified.
	 */
	private LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	// contains the memory contents that the CPU reads/writes
	protected int[] memory;

	// register containing the program counter
	protected int regPC;

	// register containing the stack pointer
	protected int regSP;

	// The remaining cycles to execute on the CPU
	private int cyclesToExecute;

	// An array containing how many cycles each instruction takes to execute
	protected int[] cycles;

	// The number of cycles executed on the CPU since the beginning of the
	// execute()
	protected int cycleCount;

	/**
	 * Constructor that takes the memory for the CPU to read from and write to.
	 */
	public CPU(int[] memory) {
		this.memory = memory;
	}
	
	protected final void PUSH(int word) {

		// An SP of zero wraps to the top of memory, so the first byte pushed lands at the last
		// address rather than at -1.
		if (regSP == 0)
			regSP = memory.length;

		// store 16 bit values in reverse order
		WRITE_BYTE(--regSP, word >> 8);
		// The high byte goes in first at the higher address, leaving the low byte at SP so that
		// POP and READ_WORD read the word back little-endian.
		WRITE_BYTE(--regSP, word & 0xFF);
	}

	protected final int POP() {
		// Java evaluates operands left to right, so the low byte is read at SP and the high byte
		// at SP+1. Unlike PUSH, there is no wrap at the end of memory.
		return READ_BYTE(regSP++) | (READ_BYTE(regSP++) << 8);
	}

	// READ_BYTE
	//
	// reads a byte of memory from the address held in the program counter

	protected final int READ_BYTE() {
		return READ_BYTE(regPC++);
	}

	protected final int READ_BYTE(int address) {
		return memory[address];
	}

	// READ_WORD
	//
	// the Z80 is little-endian so the lowest byte is first

	protected final int READ_WORD() {
		return READ_BYTE() | (READ_BYTE() << 8);
	}

	protected final int READ_WORD(int address) {
		// The high-byte address wraps modulo the memory size, so a word at the last address takes
		// its high byte from address 0.
		return READ_BYTE(address) | (READ_BYTE((address + 1) % memory.length) << 8);
	}

	protected final void WRITE_WORD(int address, int word) {

		// the Z80 is little-endian so we write the lowest byte first
		WRITE_BYTE(address, word & 0xFF);
		// Unlike READ_WORD, this address does not wrap, so writing at the last address goes past
		// the end of memory.
		WRITE_BYTE(address + 1, word >> 8);
	}

	protected final void WRITE_BYTE(int address, int b) {
		writeByte(address, b);
	}

	/**
	 * This is the overridable hook behind WRITE_BYTE, so subclasses can intercept every write.
	 */
	protected void writeByte(int address, int b) {
		memory[address] = b;
	}

	protected final void setCycles(int[] cycles) {
		this.cycles = cycles;
	}

	/**
	 * Starts execution on the CPU at the specified address. The end of the
	 * subroutine is detected by detecting a RET with no CALL.
	 */
	public final boolean execute(int address) {

		// Code that starts in RAM may keep running there, while ROM code stops as soon as PC
		// reaches 0xC000 or above.
		boolean isRAM = address >= 0xC000;

		// set stack near the top of RAM (make sure it's writable)
		regSP = 0xDFF0;

		// the address of our instructions
		regPC = address;

		setInterruptLine(2, true);

		// exit when PC goes out of range
		int attempts = 0;
		// The loop ends when PC reaches 0 or leaves the allowed range, which a return with no
		// matching call produces.
		while (regPC > 0x0000 && regPC < 0x10000 && (isRAM || regPC < 0xC000)) {

			// grab an instruction and execute it
			executeInstruction(READ_BYTE());

			// This guard stops runaway code after 10,000,000 instructions.
			if (++attempts == 10000000)
				throw new IllegalArgumentException("Code executed from " + Integer.toHexString(address) + " took too long to finish.");
		}

		// Success means SP ended above its starting value of 0xDFF0, i.e. more was popped than
		// pushed, as happens with a final RET.
		return regSP > 0xDFF0 && regSP < 0xFFFF;
	}

	public abstract void reset();

	public abstract void setInterruptLine(int line, boolean state);

	protected abstract void executeInstruction(final int instruction);

	protected abstract void handleInterrupts();
	
	protected final void fireOutputAvailable(int port, int b) {

		for (OutputListener listener : listeners)
			listener.outputAvailable(port, b, cyclesToExecute - cycleCount);
	}

	public final void addOutputListener(OutputListener listener) {
		listenerList.addFirst(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public final void removeOutputListener(OutputListener listener) {
		listenerList.remove(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

}
