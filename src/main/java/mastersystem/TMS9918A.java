/*
 * Emulates a video display chip's registers, 16 KiB video memory, 32-entry colour memory and
 * scanline timing, and reports what happens to registered listeners as (type, value) events. Each
 * CPU-side call (processInput, readByte's status port, getVCounter, updateHCounter) first runs
 * update with the cycles elapsed so far, so the line clock is at the access time, then adds those
 * cycles back to timer so a later update counts them again. Lines already crossed stay crossed.
 * update walks the lines, raising RENDER_LINE, frame and line INTERRUPT events and setting status
 * bits. Register writes that change mode or interrupt-enable bits raise SET_MODE or INTERRUPT
 * right away.
 */
package mastersystem;

import java.util.LinkedList;

public class TMS9918A {
    /**
     * Cycles and pixels per scanline; their ratio converts a cycle position within a line to a
     * pixel position and back.
     */
    private static final int CYCLES_PER_LINE = 228;
    private static final int PIXELS_PER_LINE = 342;
    /**
     * Event types passed as the first argument to OutputListener.outputAvailable.
     */
    public static final int RENDER_LINE = 0;
    public static final int SET_MODE = 1;
    public static final int CRAM_WRITE = 2;
    public static final int VRAM_WRITE = 3;
    
    /**
     * For this event type the value is 1 to raise the interrupt and -1 to release it.
     */
    public static final int INTERRUPT = 191;
    
    /**
     * Total lines per frame; line wraps to 0 when it reaches this count.
     */
    private final int SCANLINES;
    
    private LinkedList<OutputListener> listenerList = new LinkedList<>();
    /**
     * Array copy of listenerList, rebuilt on each add or remove, so firing events walks a plain
     * array.
     */
    private OutputListener[] listeners = new OutputListener[0];
    
    /**
     * Addresses into vram wrap at 0x4000; colour memory indexes are masked with 31.
     */
    protected int[] vram = new int[16384];
    protected int[] cram = new int[32];
    
    /**
     * Only indexes 0 to 10 exist; register writes to indexes 11 to 15 are dropped.
     */
    private int[] regs = new int[11];
    /**
     * Bit 0x80 is set at the end of the active area, 0x40 by setSpriteOverflowFlag, 0x20 on sprite
     * collision; a status read returns it and then clears it.
     */
    private int regStatus;
    /**
     * Top two bits of the second control byte; code 3 sends data-port writes to colour memory
     * instead of vram.
     */
    private int regCode;
    private int regAddress;
    /**
     * Read-ahead byte: a data-port read returns this and refills it from the current address.
     */
    private int buffer;
    
    /**
     * Tells which half of the two-byte control word comes next; any data-port access or status
     * read resets it to the low byte.
     */
    private boolean hiByteNext;
    
    /**
     * Active line count, recomputed only when a mode bit changes, so it is 0 until such a register
     * write.
     */
    private int height;
    private int line;
    private int hCounter;
    /**
     * Line-interrupt down-counter, reloaded from register 10 on underflow and on every line below
     * the active area.
     */
    private int counter;
    /**
     * Earliest cycle within the current line where a sprite collision was reported;
     * CYCLES_PER_LINE means none.
     */
    private int spriteCollisionCycle;
    
    private boolean lineInterruptPending;
    private boolean lineInterruptDelayed;
    
    private int timer; // Cycles left in the current line, rather than pixels.
    
    public TMS9918A(int scanlines) {
        SCANLINES = scanlines;
    }
    
    public int[] getVRAM() {
        return vram;
    }
    
    public int[] getCRAM() {
        return cram;
    }
    
    public int getLine() {
        return line;
    }
    
    public int getHCounter() {
        return hCounter;
    }
    
    public int getVCounter(int cycles) {
        update(cycles);
        timer += cycles;
        
        switch (getScreenHeight()) {
            case 192: return line > 218 ? (line - 6) : line;
            case 224: return line > 234 ? (line - 6) : line;
            case 240: return line & 0xff;
            default: return 0;
        }
    }
    
    public int getModeBits() {
        // Packs four mode bits: bit 3 from reg 0 bit 2, bit 2 from reg 1 bit 3, bit 1 from reg 0
        // bit 1, bit 0 from reg 1 bit 4. Example: reg0 = 6, reg1 = 0x08 gives 8 | 4 | 2 = 14.
        return ((regs[0] & 4) << 1) | ((regs[1] & 8) >> 1) | (regs[0] & 2) | ((regs[1] & 16) >> 4);
    }
    
    public void setSpriteOverflowFlag() {
        regStatus |= 0x40;
    }
    
    public void setSpriteCollisionX(int x) {
        // Converts the pixel to a cycle and adds 23. Example: x = 171 gives 171 * 228 / 342 = 114,
        // plus 23 = 137; only the earliest value per line is kept.
        int cycle = x * CYCLES_PER_LINE / PIXELS_PER_LINE + 23;
        if (cycle < spriteCollisionCycle)
            spriteCollisionCycle = cycle;
    }
    
    public int getScreenHeight() {
        // Taller screens need reg 0 bits 2 and 1 set and reg 1 bits 3 and 4 not both set; bit 3
        // then wins over bit 4.
        if ((regs[0] & 4) != 0 && (regs[0] & 2) != 0 && ((regs[1] >> 3) & 3) != 3) {
            if ((regs[1] & 8) != 0)
                return 240;
            else if ((regs[1] & 16) != 0)
                return 224;
        }
        return 192;
    }
    
    public boolean isVertScrollInhibited() {
        return ((regs[0] & 0x80) != 0);
    }
    public boolean isHorizScrollInhibited() {
        return ((regs[0] & 0x40) != 0);
    }
    public boolean isLeftColumnBlank() {
        return ((regs[0] & 0x20) != 0);
    }
    private boolean isLineInterruptEnabled() {
        return ((regs[0] & 0x10) != 0);
    }
    public boolean isSpriteShiftEnabled() {
        return ((regs[0] & 8) != 0);
    }
    public boolean isDisplayOn() {
        return ((regs[1] & 0x40) != 0);
    }
    private boolean isFrameInterruptEnabled() {
        return ((regs[1] & 0x20) != 0);
    }
    public boolean isLargeSpritesEnabled() {
        return ((regs[1] & 2) != 0);
    }
    public boolean isDoubledSpritesEnabled() {
        return ((regs[1] & 1) != 0);
    }
    
    public int getScreenMapBaseAddress() {
        // Example with regs[2] = 0x0e: a 224-line screen gives (12 << 10) | 0x700 = 0x3700, a
        // 192-line screen gives 14 << 10 = 0x3800.
        if (getScreenHeight() > 192)
            return ((regs[2] & 12) << 10) | 0x700;
        else
            return ((regs[2] & 14) << 10);
    }
    public int getColorTableAddress() {
        if (getModeBits() == 2)
            return (regs[3] & 0x80) << 6;
        else
            return regs[3] << 6;
    }
    public int getColorTableMask() {
        if (getModeBits() == 2)
            return (regs[3] << 6) | 0x7f;
        else
            return 0xffff;
    }
    public int getPatternGeneratorTableAddress() {
        if ((getModeBits() & 2) != 0)
            return (regs[4] & 4) << 11;
        else
            return (regs[4] & 7) << 11;
    }
    public int getPatternGeneratorTableMask() {
        if ((getModeBits() & 2) != 0)
            return ((regs[4] & 7) << 11) | 0x7ff;
        else
            return 0xffff;
    }
    public int getSpriteAttributeTableAddress() {
        if ((regs[0] & 4) != 0)
            return (regs[5] & 0x7e) << 7;
        else
            return (regs[5] & 0x7f) << 7;
    }
    public int getSpritePatternAddress() {
        if ((regs[0] & 4) != 0)
            return (regs[6] & 4) << 11;
        else
            return (regs[6] & 7) << 11;
    }
    public int getBackDropColor() {
        return regs[7] & 15;
    }
    public int getTextColor() {
        return regs[7] >> 4;
    }
    public int getHorizontalScroll() {
        // The top 16 lines ignore the scroll register when the inhibit bit is set.
        return (line < 16 && isHorizScrollInhibited())?0:regs[8];
    }
    public int getVerticalScroll() {
        return regs[9];
    }
    
    /**
     * Port 0 is data, port 1 is status; any other port returns -1.
     */
    public int readByte(int port, int cycles) {
        int result = -1;
        
        hiByteNext = false;
        switch (port) {
            case 0:
                result = buffer;
                buffer = vram[regAddress];
                if (++regAddress >= 0x4000)
                    regAddress = 0;
                break;
            
            case 1:
                update(cycles);
                // timer holds cycles left in the line, so CYCLES_PER_LINE - timer is the cycles
                // elapsed; a collision at an earlier cycle is visible to this read.
                if (CYCLES_PER_LINE - timer > spriteCollisionCycle)
                    regStatus |= 0x20;
                timer += cycles;
                
                // The low five bits always read as set.
                result = regStatus | 0x1f;
                regStatus = 0;
                // Reading the status also clears the pending line interrupt, which is tracked apart from the status bits.
                lineInterruptPending = false;
                // Released without checking enables, since reading the status acknowledges both
                // interrupt sources.
                fireOutputAvailable(INTERRUPT, -1);
                break;
        }
        
        return result;
    }
    
    private void regWrite(int reg, int value) {
        // XOR of old and new values, so events fire only for bits that actually changed.
        int changed = regs[reg] ^ value;
        regs[reg] = value;
        
        switch (reg) {
            case 0:
                // Re-evaluates the interrupt line when the line-interrupt enable flips, so a
                // pending request is raised or dropped at once.
                if ((changed & 0x10) != 0)
                    fireOutputAvailable(INTERRUPT, (lineInterruptPending && isLineInterruptEnabled()) ? 1 : -1);
                
                if ((changed & 6) != 0) {
                    height = getScreenHeight();
                    fireOutputAvailable(SET_MODE, getModeBits());
                }
                break;
            
            case 1:
                if ((changed & 0x20) != 0)
                    fireOutputAvailable(INTERRUPT, ((regStatus & 0x80) != 0 && isFrameInterruptEnabled()) ? 1 : -1);
                
                if ((changed & 0x18) != 0) {
                    height = getScreenHeight();
                    fireOutputAvailable(SET_MODE, getModeBits());
                }
                break;
        }
        
    }
    
    /**
     * The event value is the masked index, plus 32 when the stored colour changed.
     */
    protected void cramWrite(int index, int value) {
        boolean changed = (cram[index & 31] != value);
        cram[index & 31] = value;
        fireOutputAvailable(CRAM_WRITE, changed?((index & 31) | 32):(index & 31));
    }
    
    public void processInput(int port, int value, int cycles) {
        update(cycles);
        timer += cycles;
        
        switch (port) {
            case 0:
                buffer = value;
                // Codes 0, 1 and 2 all write vram; only code 3 writes colour memory.
                if (regCode == 3) {
                    cramWrite(regAddress, buffer);
                } else {
                    boolean changed = (vram[regAddress] != buffer);
                    vram[regAddress] = buffer;
                    // The event value is the address, plus 0x8000 when the stored byte changed.
                    fireOutputAvailable(VRAM_WRITE, changed?(regAddress | 0x8000):regAddress);
                }
                if (++regAddress >= 0x4000)
                    regAddress = 0;
                hiByteNext = false;
                break;
            
            case 1:
                if (hiByteNext) {
                    // The second byte holds the code in bits 6 to 7 and the address high six bits
                    // in bits 0 to 5.
                    regCode = value >> 6;
                    regAddress = ((value & 63) << 8) | (regAddress & 0xff);
                    
                    switch (regCode) {
                        case 0:
                            // Code 0 pre-fills the read-ahead buffer and advances the address, so
                            // the next data read returns this byte.
                            buffer = vram[regAddress++];
                            if (regAddress >= 0x4000)
                                regAddress = 0;
                            break;
                        
                        case 2:
                            // For code 2 the register index is the low four bits of this byte and
                            // the value is the low address byte.
                            if ((value & 15) < regs.length)
                                regWrite(value & 15, regAddress & 0xff);
                            break;
                    }
                } else {
                    // The first byte only replaces the low address byte.
                    regAddress = (regAddress & 0xff00) | value;
                }
                hiByteNext = !hiByteNext;
                break;
        }
    }
    
    /**
     * Starts a fresh line with a full cycle budget and no collision; line, registers and memory
     * keep their values.
     */
    public void reset() {
        timer = CYCLES_PER_LINE;
        spriteCollisionCycle = CYCLES_PER_LINE;
    }
    
    public void update(int cycles) {
        // Holding the line interrupt over means its event fires at the start of the next call; the
        // line restarts with CYCLES_PER_LINE minus this call's cycles and no further lines are
        // processed now.
        if (lineInterruptDelayed) { // Fire the line interrupt held over from the previous update
            lineInterruptDelayed = false;
            fireOutputAvailable(INTERRUPT, 1);
            timer = CYCLES_PER_LINE - cycles;
            return;
        }
        
        timer -= cycles;
        while (timer <= 0) {
            // Leaving the last active line marks the frame end once per frame.
            if (line == height) {
                regStatus |= 0x80;
                if (isFrameInterruptEnabled())
                    fireOutputAvailable(INTERRUPT, 1);
            }
            
            
            if (++line >= SCANLINES)
                line = 0;
            
            if (line <= height) {
                if (spriteCollisionCycle < CYCLES_PER_LINE)
                    regStatus |= 0x20;
                spriteCollisionCycle = CYCLES_PER_LINE;
                
                if (line < height)
                    fireOutputAvailable(RENDER_LINE, line);
                
                // Example: with regs[10] = 0 the counter underflows on every active line, so a
                // line interrupt is requested each line.
                if (--counter < 0) {
                    counter = regs[10];
                    lineInterruptPending = true;
                    if (isLineInterruptEnabled()) {
                        // timer is at most 0 here, so 0 means the cycles ended exactly on the line
                        // boundary. The interrupt is then deferred to the next update, and
                        // returning skips the CYCLES_PER_LINE credit that that call restores.
                        if (timer >= 0) {
                            lineInterruptDelayed = true;
                            return;
                        } else {
                            fireOutputAvailable(INTERRUPT, 1);
                        }                     
                    }
                }
            } else {
                counter = regs[10];
            }
            
            timer += CYCLES_PER_LINE;
        }
    }
    
    public void updateHCounter(int cycles) {
        update(cycles);
        if (timer < 16)
            hCounter = ((CYCLES_PER_LINE - timer) * PIXELS_PER_LINE / CYCLES_PER_LINE) + 147 & 0x1ff;
        else
            hCounter = ((CYCLES_PER_LINE - timer) * PIXELS_PER_LINE / CYCLES_PER_LINE) - 23 & 0x1ff;
        timer += cycles;
    }
    
    public int getTimer() {
        return timer;
    }
    
    /**
     * The third listener argument is always 0.
     */
    protected final void fireOutputAvailable(int type, int value) {
        for (OutputListener listener : listeners)
            listener.outputAvailable(type, value, 0);
    }
    
    public final void addOutputListener (OutputListener listener) {
        // addFirst makes the newest listener receive events first.
        listenerList.addFirst(listener);
        listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
    }
    
    public final void removeOutputListener(OutputListener listener) {
        listenerList.remove(listener);
        listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
    }
}
