/*
 * Emulates the Z80 instruction set over the memory array handed to CPU, one instruction per
 * executeInstruction call. That call counts DD and FD prefixes into index, then passes the opcode
 * to executeMain, executeCB or executeED. These split the opcode into the x, y, z, p and q bit
 * fields and reach registers through getReg, getRP and the indexed accessors, so one decoder
 * serves HL, IX and IY. Arithmetic helpers build F from the SZ and SZP tables. After each
 * instruction, pending interrupts are taken unless EI ran in it, and listeners answer IN through
 * setInput or leave the routine through ret.
 */
package mastersystem;

/**
 * A Z80 emulation over a 64 KiB memory image. Writes at 0xC000 and above are stored and reported
 * to the listeners with the address as the port; OUT instructions report their port, IN ones
 * report a negative value and read the byte a listener hands back with setInput.
 */
public class Z80 extends CPU {

	// flags
	private static final int FC = 0x01, FN = 0x02, FV = 0x04, FX = 0x08, FH = 0x10, FY = 0x20, FZ = 0x40, FS = 0x80;

	/** Asserting this line requests a non-maskable interrupt; any other line is the maskable INT. */
	public static final int LINE_NMI = 0;

	// sign, zero and the undocumented bits 3 and 5 of each byte, with and without parity
	private static final int[] SZ = new int[256], SZP = new int[256];

	// T-states of the unprefixed instructions (conditional ones when the condition fails)
	private static final int[] CYCLES = {
		4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
		8, 10, 7, 6, 4, 4, 7, 4, 7, 11, 7, 6, 4, 4, 7, 4,
		7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
		7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		7, 7, 7, 7, 7, 7, 4, 7, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 0, 10, 17, 7, 11,
		5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 0, 7, 11,
		5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 0, 7, 11,
		5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 0, 7, 11 };

	static {
		for (int i = 0; i < 256; i++) {
			// For 0x28, SZ is 0x28 (bits 3 and 5 are copied); SZP adds FV, because two bits set is
			// even parity.
			SZ[i] = (i & (FS | FX | FY)) | (i == 0 ? FZ : 0);
			SZP[i] = SZ[i] | (Integer.bitCount(i) % 2 == 0 ? FV : 0);
		}
	}

	private int a, f, b, c, d, e, h, l;
	/**
	 * These are the shadow registers, which EX AF,AF' and EXX swap with the main set.
	 */
	private int a2, f2, b2, c2, d2, e2, h2, l2;
	private int ix, iy, i, r, im;
	private boolean iff1, iff2, halted, eiDelay, nmiPending;
	/**
	 * Bit n is set while maskable line n is asserted.
	 */
	private int lines;
	private int input;
	// 0 for HL, 1 for IX, 2 for IY while a DD or FD prefix is in effect
	private int index;
	// set when a listener calls ret(), so the instruction leaves PC where ret() put it
	private boolean unwound;

	public Z80(int[] memory) {
		super(memory);
		setCycles(CYCLES);
		reset();
	}

	public void reset() {
		a = f = 0xFF;
		b = c = d = e = h = l = 0;
		a2 = f2 = b2 = c2 = d2 = e2 = h2 = l2 = 0;
		ix = iy = 0xFFFF;
		i = r = im = 0;
		iff1 = iff2 = halted = eiDelay = nmiPending = false;
		lines = 0;
		regPC = 0;
		regSP = 0xDFF0;
	}

	/**
	 * Asserts or releases an interrupt line. An asserted line stays pending until the CPU takes
	 * the interrupt, which releases it; CPU.execute asserts line 2 before each run, so a routine
	 * that enables interrupts gets one.
	 */
	public void setInterruptLine(int line, boolean state) {
		if (line == LINE_NMI) {
			// An NMI is only latched on assertion; releasing it does nothing, and the latch clears
			// when the NMI is taken.
			if (state)
				nmiPending = true;
		} else if (state)
			lines |= 1 << line;
		else
			lines &= ~(1 << line);
	}

	protected void handleInterrupts() {
		// An NMI goes before any maskable line and ignores iff1; it keeps iff2, so RETN can
		// restore the enable state.
		if (nmiPending) {
			nmiPending = false;
			takeInterrupt();
			iff1 = false;
			PUSH(regPC);
			regPC = 0x66;
			cycleCount += 11;
		} else if (lines != 0 && iff1) {
			// Every asserted maskable line is released at once, whichever one triggered.
			lines = 0;
			takeInterrupt();
			iff1 = iff2 = false;
			PUSH(regPC);
			if (im == 2) {
				// The vector word is read at I*256+0xFF; with I=0x3F it comes from 0x3FFF.
				regPC = READ_WORD((i << 8) | 0xFF);
				cycleCount += 19;
			} else {
				// IM 0 takes the 0xFF (RST 38h) the Master System's data bus holds; IM 1 goes
				// there too
				regPC = 0x38;
				cycleCount += 13;
			}
		}
	}

	private void takeInterrupt() {
		// HALT left PC on itself, so PC is stepped past it; the pushed return address is then the
		// next instruction.
		if (halted) {
			halted = false;
			regPC = (regPC + 1) & 0xFFFF;
		}
		// Only the low seven bits of R count; bit 7 is kept, so 0xFF becomes 0x80.
		r = (r & 0x80) | ((r + 1) & 0x7F);
	}

	/** Stores writes to RAM and reports them with the address as the port; ROM stays as it is. */
	@Override
	protected void writeByte(int address, int value) {
		address &= 0xFFFF;
		// Writes below 0xC000 are dropped without notifying listeners.
		if (address >= 0xC000) {
			memory[address] = value & 0xFF;
			fireOutputAvailable(address, value & 0xFF);
		}
	}

	// registers

	public int getA() {
		return a;
	}

	public void setAF(int value) {
		a = value >> 8 & 0xFF;
		f = value & 0xFF;
	}

	public void setBC(int value) {
		b = value >> 8 & 0xFF;
		c = value & 0xFF;
	}

	public int getDE() {
		return d << 8 | e;
	}

	public void setDE(int value) {
		d = value >> 8 & 0xFF;
		e = value & 0xFF;
	}

	public int getHL() {
		return h << 8 | l;
	}

	public void setHL(int value) {
		h = value >> 8 & 0xFF;
		l = value & 0xFF;
	}

	public int getIX() {
		return ix;
	}

	public void setIX(int value) {
		ix = value & 0xFFFF;
	}

	public int getPC() {
		return regPC;
	}

	/** The byte a pending IN reads; called by the listener told of the IN. */
	public void setInput(int value) {
		input = value & 0xFF;
	}

	/** Returns from the running routine; a listener calls it to leave the routine early. */
	public void ret() {
		regPC = POP();
		// jump and the block repeat both check this flag, so the instruction does not overwrite
		// the popped PC.
		unwound = true;
	}

	private int getBC() {
		return b << 8 | c;
	}

	private void setBC0(int value) {
		// The value is masked, so BC of 0 minus 1 becomes 0xFFFF.
		setBC(value & 0xFFFF);
	}

	private int getIndexed() {
		return index == 0 ? getHL() : index == 1 ? ix : iy;
	}

	private void setIndexed(int value) {
		value &= 0xFFFF;
		if (index == 0)
			setHL(value);
		else if (index == 1)
			ix = value;
		else
			iy = value;
	}

	private int getRP(int p) {
		switch (p) {
		case 0: return getBC();
		case 1: return getDE();
		case 2: return getIndexed();
		default: return regSP;
		}
	}

	private void setRP(int p, int value) {
		value &= 0xFFFF;
		switch (p) {
		case 0: setBC(value); break;
		case 1: setDE(value); break;
		case 2: setIndexed(value); break;
		default: regSP = value;
		}
	}

	/** The address of (HL), or of (IX+d) / (IY+d), whose displacement is read here. */
	private int memoryAddress() {
		if (index == 0)
			return getHL();
		cycleCount += 8;
		// The displacement is signed: 0xFE with IX=0x1000 gives 0x0FFE. It is read from the
		// instruction stream, so each instruction may call this only once.
		return (getIndexed() + (byte) READ_BYTE()) & 0xFFFF;
	}

	/** Register r (B C D E H L (HL) A); with a prefix H and L are the index register's halves. */
	private int getReg(int r, boolean substitute) {
		switch (r) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		// substitute is false when the other operand is (IX+d), so LD H,(IX+d) loads the real H.
		case 4: return substitute && index != 0 ? getIndexed() >> 8 : h;
		case 5: return substitute && index != 0 ? getIndexed() & 0xFF : l;
		case 6: return READ_BYTE(memoryAddress());
		default: return a;
		}
	}

	private void setReg(int r, int value, boolean substitute) {
		value &= 0xFF;
		switch (r) {
		case 0: b = value; break;
		case 1: c = value; break;
		case 2: d = value; break;
		case 3: e = value; break;
		case 4:
			if (substitute && index != 0)
				setIndexed(value << 8 | (getIndexed() & 0xFF));
			else
				h = value;
			break;
		case 5:
			if (substitute && index != 0)
				setIndexed((getIndexed() & 0xFF00) | value);
			else
				l = value;
			break;
		case 6: WRITE_BYTE(memoryAddress(), value); break;
		default: a = value;
		}
	}

	/**
	 * The order of y is NZ, Z, NC, C, PO, PE, P, M.
	 */
	private boolean condition(int y) {
		switch (y) {
		case 0: return (f & FZ) == 0;
		case 1: return (f & FZ) != 0;
		case 2: return (f & FC) == 0;
		case 3: return (f & FC) != 0;
		case 4: return (f & FV) == 0;
		case 5: return (f & FV) != 0;
		case 6: return (f & FS) == 0;
		default: return (f & FS) != 0;
		}
	}

	private void jump(int address) {
		if (!unwound)
			regPC = address & 0xFFFF;
	}

	private void call(int address) {
		// The pushed address is PC after the operands have been read, which is the instruction
		// after the call.
		int ret = regPC;
		PUSH(ret);
		jump(address);
	}

	// arithmetic and logic

	private void alu(int op, int v) {
		// The order of op is ADD, ADC, SUB, SBC, AND, XOR, OR, CP. CP keeps the flags of sub but
		// leaves A unchanged.
		switch (op) {
		case 0: add(v, 0); break;
		case 1: add(v, f & FC); break;
		case 2: a = sub(v, 0); break;
		case 3: a = sub(v, f & FC); break;
		case 4: a &= v; f = SZP[a] | FH; break;
		case 5: a ^= v; f = SZP[a]; break;
		case 6: a |= v; f = SZP[a]; break;
		default:
			sub(v, 0);
			// CP takes the undocumented bits from the operand
			f = (f & ~(FX | FY)) | (v & (FX | FY));
		}
	}

	private void add(int v, int carry) {
		int res = a + v + carry;
		// For a=0x7F and v=0x01, res is 0x80, so S, H and V are set and C stays clear.
		f = SZ[res & 0xFF] | (res >> 8 & FC) | ((a ^ v ^ res) & FH) | (((a ^ ~v) & (a ^ res) & 0x80) >> 5);
		a = res & 0xFF;
	}

	private int sub(int v, int carry) {
		int res = a - v - carry;
		// A negative res sets carry through the sign bits: for 0x00-0x01, res is -1, which gives
		// 0xFF with S and C set.
		f = SZ[res & 0xFF] | FN | (res >> 8 & FC) | ((a ^ v ^ res) & FH) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
		return res & 0xFF;
	}

	private int inc(int v) {
		int res = (v + 1) & 0xFF;
		// Carry is kept; V is set only for 0x7F→0x80, and H when the low nibble wraps to zero.
		f = (f & FC) | SZ[res] | (res == 0x80 ? FV : 0) | ((res & 0x0F) == 0 ? FH : 0);
		return res;
	}

	private int dec(int v) {
		int res = (v - 1) & 0xFF;
		f = (f & FC) | FN | SZ[res] | (res == 0x7F ? FV : 0) | ((res & 0x0F) == 0x0F ? FH : 0);
		return res;
	}

	private int add16(int x, int y) {
		int res = x + y;
		// S, Z and V are kept. H is the carry out of bit 11, so 0x0FFF+1 sets it, and X and Y come
		// from the high byte.
		f = (f & (FS | FZ | FV)) | (res >> 16 & FC) | ((x ^ y ^ res) >> 8 & FH) | (res >> 8 & (FX | FY));
		return res & 0xFFFF;
	}

	private int adc16(int x, int y) {
		int res = x + y + (f & FC);
		f = (res >> 8 & (FS | FX | FY)) | ((res & 0xFFFF) == 0 ? FZ : 0) | (res >> 16 & FC)
				| ((x ^ y ^ res) >> 8 & FH) | (((x ^ ~y) & (x ^ res) & 0x8000) >> 13);
		return res & 0xFFFF;
	}

	private int sbc16(int x, int y) {
		int res = x - y - (f & FC);
		f = FN | (res >> 8 & (FS | FX | FY)) | ((res & 0xFFFF) == 0 ? FZ : 0) | (res >> 16 & FC)
				| ((x ^ y ^ res) >> 8 & FH) | (((x ^ y) & (x ^ res) & 0x8000) >> 13);
		return res & 0xFFFF;
	}

	/**
	 * For a=0x9A with no flags, the correction is 0x66, so the result is 0x00 with Z and C set.
	 */
	private void daa() {
		int correction = 0;
		int carry = f & FC;
		if ((f & FH) != 0 || (a & 0x0F) > 9)
			correction = 0x06;
		if (carry != 0 || a > 0x99) {
			correction |= 0x60;
			carry = FC;
		}
		int res = ((f & FN) != 0 ? a - correction : a + correction) & 0xFF;
		f = SZP[res] | (f & FN) | carry | ((a ^ res) & FH);
		a = res;
	}

	/** The CB rotates and shifts: RLC RRC RL RR SLA SRA SLL SRL. */
	private int shift(int op, int v) {
		int res, carry;
		switch (op) {
		// For example, SRA of 0x81 gives 0xC0 with carry 1.
		case 0: carry = v >> 7; res = v << 1 | carry; break;
		case 1: carry = v & 1; res = v >> 1 | carry << 7; break;
		case 2: carry = v >> 7; res = v << 1 | (f & FC); break;
		case 3: carry = v & 1; res = v >> 1 | (f & FC) << 7; break;
		case 4: carry = v >> 7; res = v << 1; break;
		case 5: carry = v & 1; res = v >> 1 | (v & 0x80); break;
		case 6: carry = v >> 7; res = v << 1 | 1; break;
		default: carry = v & 1; res = v >> 1;
		}
		res &= 0xFF;
		f = SZP[res] | carry;
		return res;
	}

	private void bit(int n, int v, int undocumented) {
		int res = v & (1 << n);
		// Z and PV are both set when the bit is clear, and S only for bit 7 set; the caller
		// chooses the source of X and Y.
		f = (f & FC) | FH | (res & FS) | (res == 0 ? FZ | FV : 0) | (undocumented & (FX | FY));
	}

	// input and output

	private int in(int port) {
		// The preset 0xFF is returned unless a listener calls setInput during this notification.
		input = 0xFF;
		fireOutputAvailable(port & 0xFF, -1);
		return input;
	}

	private void out(int port, int value) {
		fireOutputAvailable(port & 0xFF, value & 0xFF);
	}

	// execution

	protected void executeInstruction(int instruction) {
		// Each instruction starts with no unwind and no prefix.
		unwound = false;
		// an interrupt is taken after the instruction that follows EI, not right after EI
		eiDelay = false;
		index = 0;
		r = (r & 0x80) | ((r + 1) & 0x7F);
		int op = instruction;
		// Each prefix costs 4 cycles and bumps R, and the last prefix wins: DD FD 21 loads IY.
		while (op == 0xDD || op == 0xFD) {
			index = op == 0xDD ? 1 : 2;
			cycleCount += 4;
			op = READ_BYTE();
			r = (r & 0x80) | ((r + 1) & 0x7F);
		}
		if (op == 0xCB)
			executeCB();
		else if (op == 0xED) {
			// ED opcodes ignore DD and FD, so HL is used.
			index = 0;
			executeED(READ_BYTE());
		} else
			executeMain(op);
		// EI in this instruction sets eiDelay, which defers interrupts by one instruction.
		if (!eiDelay)
			handleInterrupts();
	}

	private void executeMain(int op) {
		cycleCount += cycles[op];
		// For 0x3E: x=0, y=7, z=6, which is LD A,n.
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
		switch (x) {
		case 0:
			switch (z) {
			case 0:
				if (y == 1) {
					int t = a; a = a2; a2 = t;
					t = f; f = f2; f2 = t;
				} else if (y >= 2) {
					int offset = (byte) READ_BYTE();
					// y=2 is DJNZ, which decrements B; y=3 is an unconditional JR; y 4 to 7 are JR
					// NZ, Z, NC and C. The offset is relative to the byte after it.
					boolean take = y == 2 ? (b = (b - 1) & 0xFF) != 0 : y == 3 || condition(y - 4);
					if (take) {
						regPC = (regPC + offset) & 0xFFFF;
						cycleCount += 5;
					}
				}
				break;
			case 1:
				if (q == 0)
					setRP(p, READ_WORD());
				else
					setIndexed(add16(getIndexed(), getRP(p)));
				break;
			case 2:
				switch (y) {
				case 0: WRITE_BYTE(getBC(), a); break;
				case 1: a = READ_BYTE(getBC()); break;
				case 2: WRITE_BYTE(getDE(), a); break;
				case 3: a = READ_BYTE(getDE()); break;
				case 4: WRITE_WORD(READ_WORD(), getIndexed()); break;
				case 5: setIndexed(READ_WORD(READ_WORD())); break;
				case 6: WRITE_BYTE(READ_WORD(), a); break;
				default: a = READ_BYTE(READ_WORD());
				}
				break;
			case 3:
				// INC and DEC of a pair change no flags; setRP wraps 0xFFFF+1 to 0.
				setRP(p, getRP(p) + (q == 0 ? 1 : -1));
				break;
			case 4:
			case 5:
				if (y == 6) {
					// The address is computed once, so the displacement is read once for both the
					// read and the write.
					int address = memoryAddress();
					WRITE_BYTE(address, z == 4 ? inc(READ_BYTE(address)) : dec(READ_BYTE(address)));
				} else
					setReg(y, z == 4 ? inc(getReg(y, true)) : dec(getReg(y, true)), true);
				break;
			case 6:
				if (y == 6) {
					int address = memoryAddress();
					// The displacement is read before the immediate, which follows it in the
					// instruction.
					WRITE_BYTE(address, READ_BYTE());
				} else
					setReg(y, READ_BYTE(), true);
				break;
			default:
				switch (y) {
				case 0: a = (a << 1 | a >> 7) & 0xFF; f = (f & (FS | FZ | FV)) | (a & (FX | FY | FC)); break;
				case 1: f = (f & (FS | FZ | FV)) | (a & FC); a = (a >> 1 | a << 7) & 0xFF; f |= a & (FX | FY); break;
				case 2: { int carry = a >> 7; a = (a << 1 | (f & FC)) & 0xFF; f = (f & (FS | FZ | FV)) | (a & (FX | FY)) | carry; break; }
				case 3: { int carry = a & 1; a = a >> 1 | (f & FC) << 7; f = (f & (FS | FZ | FV)) | (a & (FX | FY)) | carry; break; }
				case 4: daa(); break;
				case 5: a ^= 0xFF; f = (f & (FS | FZ | FV | FC)) | FH | FN | (a & (FX | FY)); break;
				case 6: f = (f & (FS | FZ | FV)) | FC | (a & (FX | FY)); break;
				// CCF: H takes the old carry, and then the carry is flipped.
				default: f = ((f & (FS | FZ | FV | FC)) | ((f & FC) << 4) | (a & (FX | FY))) ^ FC;
				}
			}
			break;
		case 1:
			if (op == 0x76) {
				halted = true;
				// PC goes back onto HALT, so HALT runs again until an interrupt steps past it.
				regPC = (regPC - 1) & 0xFFFF;
			} else if (y == 6)
				setReg(6, getReg(z, false), false);
			else if (z == 6)
				setReg(y, getReg(6, false), false);
			else
				setReg(y, getReg(z, true), true);
			break;
		case 2:
			alu(y, getReg(z, true));
			break;
		default:
			executeMain3(op, y, z, p, q);
		}
	}

	private void executeMain3(int op, int y, int z, int p, int q) {
		switch (z) {
		case 0:
			if (condition(y)) {
				jump(POP());
				cycleCount += 6;
			}
			break;
		case 1:
			if (q == 0) {
				int v = POP();
				if (p == 3)
					setAF(v);
				else
					setRP(p, v);
			} else
				switch (p) {
				case 0: jump(POP()); break;
				case 1: {
					int t = b; b = b2; b2 = t; t = c; c = c2; c2 = t;
					t = d; d = d2; d2 = t; t = e; e = e2; e2 = t;
					t = h; h = h2; h2 = t; t = l; l = l2; l2 = t;
					break;
				}
				case 2: regPC = getIndexed(); break;
				default: regSP = getIndexed();
				}
			break;
		case 2: {
			// The address is read even when the condition fails, so PC moves past it.
			int address = READ_WORD();
			if (condition(y))
				regPC = address;
			break;
		}
		case 3:
			switch (y) {
			case 0: regPC = READ_WORD(); break;
			case 2: out(READ_BYTE(), a); break;
			case 3: a = in(READ_BYTE()); break;
			case 4: {
				// EX (SP),HL swaps the stacked word with HL, IX or IY.
				int v = READ_WORD(regSP);
				WRITE_WORD(regSP, getIndexed());
				setIndexed(v);
				break;
			}
			case 5: {
				// EX DE,HL always swaps the real H and L.
				int t = d; d = h; h = t;
				t = e; e = l; l = t;
				break;
			}
			case 6: iff1 = iff2 = false; break;
			default: iff1 = iff2 = true; eiDelay = true;
			}
			break;
		case 4: {
			int address = READ_WORD();
			if (condition(y)) {
				call(address);
				cycleCount += 7;
			}
			break;
		}
		case 5:
			if (q == 0)
				PUSH(p == 3 ? a << 8 | f : getRP(p));
			else
				call(READ_WORD());
			break;
		case 6:
			alu(y, READ_BYTE());
			break;
		default:
			// RST jumps to y*8, so 0xFF calls 0x38.
			call(y * 8);
		}
	}

	private void executeCB() {
		int address = 0, v, op;
		if (index != 0) {
			// In DDCB and FDCB the displacement comes before the opcode byte, so it is read first,
			// and that opcode does not bump R.
			address = memoryAddress();
			op = READ_BYTE();
			v = READ_BYTE(address);
			cycleCount += 15;
		} else {
			op = READ_BYTE();
			r = (r & 0x80) | ((r + 1) & 0x7F);
			if ((op & 7) == 6) {
				address = getHL();
				v = READ_BYTE(address);
				cycleCount += 15;
			} else {
				v = getReg(op & 7, false);
				cycleCount += 8;
			}
		}
		int x = op >> 6, y = op >> 3 & 7, z = op & 7;
		boolean memory = index != 0 || z == 6;
		int res;
		switch (x) {
		case 0: res = shift(y, v); break;
		case 1:
			// BIT only tests, so it returns before any write; memory forms take X and Y from the
			// address high byte.
			bit(y, v, memory ? address >> 8 : v);
			return;
		case 2: res = v & ~(1 << y); break;
		default: res = v | 1 << y;
		}
		if (memory)
			WRITE_BYTE(address, res);
		// DDCB and FDCB forms also copy the result into the register they name
		if (z != 6)
			setReg(z, res, false);
	}

	private void executeED(int op) {
		r = (r & 0x80) | ((r + 1) & 0x7F);
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
		cycleCount += 8;
		if (x == 1) {
			switch (z) {
			case 0: {
				int v = in(c);
				f = (f & FC) | SZP[v];
				// IN F,(C) (y=6) sets only the flags.
				if (y != 6)
					setReg(y, v, false);
				break;
			}
			case 1: out(c, y == 6 ? 0 : getReg(y, false)); break;
			case 2:
				setHL(q == 0 ? sbc16(getHL(), getRP(p)) : adc16(getHL(), getRP(p)));
				cycleCount += 7;
				break;
			case 3:
				if (q == 0)
					WRITE_WORD(READ_WORD(), getRP(p));
				else
					setRP(p, READ_WORD(READ_WORD()));
				cycleCount += 12;
				break;
			case 4: {
				int v = a;
				a = 0;
				// NEG computes 0-v: for A=0x01 it gives 0xFF with carry set.
				a = sub(v, 0);
				break;
			}
			case 5:
				// RETN and RETI restore iff1 from iff2.
				iff1 = iff2;
				jump(POP());
				cycleCount += 6;
				break;
			// y&3 maps ED 46 and 4E to mode 0, 56 to mode 1 and 5E to mode 2.
			case 6: im = new int[] { 0, 0, 1, 2 }[y & 3]; break;
			default:
				switch (y) {
				case 0: i = a; break;
				case 1: r = a; break;
				case 2: a = i; f = (f & FC) | SZ[a] | (iff2 ? FV : 0); break;
				case 3: a = r; f = (f & FC) | SZ[a] | (iff2 ? FV : 0); break;
				case 4: case 5: {
					int m = READ_BYTE(getHL());
					int res;
					if (y == 4) {
						// RLD with A=0x12 and (HL)=0x34 gives 0x23 in memory and 0x14 in A.
						res = (a << 4 | m >> 4) & 0xFF;
						a = (a & 0xF0) | (m & 0x0F);
					} else {
						res = (m << 4 | (a & 0x0F)) & 0xFF;
						a = (a & 0xF0) | (m >> 4);
					}
					WRITE_BYTE(getHL(), res);
					f = (f & FC) | SZP[a];
					cycleCount += 10;
					break;
				}
				default:
				}
			}
		} else if (x == 2 && z <= 3 && y >= 4)
			block(y, z);
	}

	/** LDI CPI INI OUTI and their decrementing and repeating forms. */
	private void block(int y, int z) {
		// Even y increments HL and DE, odd y decrements them, and y of 6 or more repeats.
		int step = (y & 1) == 0 ? 1 : -1;
		boolean repeat = y >= 6;
		int hl = getHL();
		boolean again;
		cycleCount += 8;
		switch (z) {
		case 0: {
			int v = READ_BYTE(hl);
			// written before HL and DE move on, so a listener sees the source in HL
			WRITE_BYTE(getDE(), v);
			setHL(hl + step);
			setDE((getDE() + step) & 0xFFFF);
			setBC0(getBC() - 1);
			int n = v + a;
			// X comes from bit 3 and Y from bit 1 of A plus the copied byte; V stays set while BC
			// is nonzero.
			f = (f & (FS | FZ | FC)) | (getBC() != 0 ? FV : 0) | (n & FX) | ((n << 4) & FY);
			again = getBC() != 0;
			break;
		}
		case 1: {
			int v = READ_BYTE(hl);
			int res = (a - v) & 0xFF;
			setHL((hl + step) & 0xFFFF);
			setBC0(getBC() - 1);
			int halfCarry = (a ^ v ^ res) & FH;
			int n = res - (halfCarry >> 4);
			f = (f & FC) | FN | (SZ[res] & (FS | FZ)) | halfCarry | (getBC() != 0 ? FV : 0) | (n & FX) | ((n << 4) & FY);
			// CPIR stops on a match or when BC reaches zero.
			again = getBC() != 0 && res != 0;
			break;
		}
		case 2: {
			int v = in(c);
			WRITE_BYTE(hl, v);
			b = (b - 1) & 0xFF;
			setHL((hl + step) & 0xFFFF);
			blockIOFlags(v, ((c + step) & 0xFF) + v);
			again = b != 0;
			break;
		}
		default: {
			int v = READ_BYTE(hl);
			b = (b - 1) & 0xFF;
			out(c, v);
			setHL((hl + step) & 0xFFFF);
			blockIOFlags(v, l + v);
			again = b != 0;
		}
		}
		if (repeat && again && !unwound) {
			// PC goes back over the two ED bytes, so the instruction runs again as a separate
			// instruction and interrupts can come between repeats.
			regPC = (regPC - 2) & 0xFFFF;
			cycleCount += 5;
		}
	}

	private void blockIOFlags(int v, int k) {
		// N is bit 7 of the byte, H and C are set when k exceeds 255, and PV is the parity of
		// (k&7)^B.
		f = SZ[b] | ((v & 0x80) >> 6) | (k > 0xFF ? FH | FC : 0) | (SZP[(k & 7) ^ b] & FV);
	}
}
