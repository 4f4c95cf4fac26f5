package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

/**
 * Represents a nametable.
 */
public class NameTable implements Changable {

    /** The address of the routine that loads the nametable. */
    protected int addressLoadNameTable;
    /** The address of the structure. */
    private final int address;
    /** Whether the bank address was given instead of detected. */
    private final boolean addressBankFixed;
    /** The address of the source pointer. */
    private int addressSource;
    /** The address of the destination pointer. */
    private int addressDestination;
    /** The address of the structure's dimensions. */
    private int addressDimension;
    /** The address of the bank value. */
    private int addressBank;
    /** The address of the column value. */
    private int addressColumns;
    /** The list of listeners. */
    private final LinkedList<ChangeListener> listeners
        = new LinkedList<ChangeListener>();

    /**
     * Constructs a new nametable that detects the bank number by scanning
     * the structure.
     *
     * @param address             the address of the structure
     * @param addressLoadNametable the address of the routine that loads the 
     *                            nametable
     */
    public NameTable(int address, int addressLoadNametable) {
        this.addressBankFixed = false;
        this.address = address;
        this.addressLoadNameTable = addressLoadNametable;
        update();
    }

    /**
     * Constructs a new nametable with a given address of the bank number.
     *
     * @param address             the address of the structure
     * @param addressBank          the address of the bank
     * @param addressLoadNametable the address of the routine that loads the 
     *                            nametable
     */
    public NameTable(int address, int addressBank,
                     int addressLoadNametable) {
        this.address = address;
        this.addressBankFixed = true;
        this.addressBank = addressBank;
        this.addressLoadNameTable = addressLoadNametable;
        update();
    }

    /**
     * Gets the validity of this nametable.
     *
     * @return               true if this nametable is valid
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Updates the offsets in case things changed.
     */
    public void update() {
        // Scans with a local copy so the structure's start address stays fixed for later rescans.
        int address = this.address;

        // Detected mode reads the Z80 code at the structure: LD HL,nn gives the source pointer, LD
        // BC,nn the dimensions, LD B,n the column count and LD DE,nn the destination.
        if (!addressBankFixed) {
            boolean flag = false;
            while (!flag) {
                switch (KiddEd.readByte(address++)) {
                case 0x21:
                    addressSource = address;
                    address += 2;
                    break;
                case 0x01:
                    addressDimension = address;
                    address += 2;
                    break;
                case 0x06:
                    addressColumns = address++;
                    break;
                case 0x11:
                    addressDestination = address;
                    address += 2;
                    break;
                // LD (0xFFFF),A directly after LD A,n marks the bank switch; addressBank then
                // points at the n operand, two bytes before the store's operand.
                case 0x32:
                    if ((KiddEd.readWord(address) == 0xFFFF)
                            && (KiddEd.readByte(address - 3) == 0x3E)) {
                        addressBank = address - 2;
                    }
                    address += 2;
                    break;
                // A call or jump ends the scan only when it targets one of the three accepted
                // addresses; any other target discards what was collected so far and scanning goes
                // on.
                case 0xC3:
                case 0xCD:
                    int check = KiddEd.readWord(address);
                    if ((check != 0x193) && (check != 0xE41)
                            && (check != 0x2522)) {
                        addressSource = addressDimension
                            = addressColumns = addressDestination = 0;
                        address += 2;
                        break;
                    }

                    flag = true;
                }
            }
            // This only reports and does not stop construction. The printed address is where the
            // scan stopped, not the structure's start.
            if ((addressBank == 0) || (addressSource == 0)
                    || (addressDestination == 0)) {
                System.err.println("Invalid nametable at "
                        + Integer.toHexString(address).toUpperCase());
            }
        } else {
            // Scan until a call, jump or return instruction
            while ((KiddEd.readByte(address) != 0xCD)
                    && (KiddEd.readByte(address) != 0xC3)
                    && (KiddEd.readByte(address) != 0xC9)) {
                // Every instruction before the terminator is taken to be three bytes long, since
                // the position always advances by two after the opcode. No column count is read
                // here, so getColumns returns 1.
                switch (KiddEd.readByte(address++)) {
                case 0x21:
                    addressSource = address;
                    break;
                case 0x01:
                    addressDimension = address;
                    break;
                case 0x11:
                    addressDestination = address;
                    break;
                }
                address += 2;
            }
        }
    }

    /**
     * Gets the VRAM contents of this nametable.
     *
     * @return               an array with all VRAM addresses
     */
    public int[] getVRAM() {
        // Builds a full 64 KB Z80 address space from the first 32 KB of ROM plus the nametable's
        // bank in the bank-2 window.
        final int[] memory = new int[0x10000];
        KiddEd.copyFromROM(0x0000, memory, 0x0000, 0x8000);
        KiddEd.loadBank2(memory, getBank());

        final Z80 cpu = new Z80(memory);
        final TMS9918A vdp = new TMS9918A(262);
        final int[] vram = vdp.getVRAM();

        // Writes to 0xFFFF switch bank 2 during execution. Ports with (type >> 6) == 2, that is
        // 0x80 to 0xBF, go to the VDP, with bit 0 picking the port. A negative value marks a read
        // whose result is fed back to the CPU.
        OutputListener listenerCPU = new OutputListener() {
            @Override
            public void outputAvailable(int type, int value, int cycles) {
                if (type == 0xFFFF) {
                    KiddEd.loadBank2(memory, value);
                } else if ((type >> 6) == 2) {
                    if (value < 0) {
                        cpu.setInput(vdp.readByte(type & 1, cycles));
                    } else {
                        vdp.processInput(type & 1, value, cycles);
                    }
                }
            }
        };
        cpu.addOutputListener(listenerCPU);
        // Any VDP output other than type 3 aborts, so the load routine may only write VRAM.
        OutputListener listenerVDP = new OutputListener() {
            @Override
            public void outputAvailable(int type, int value, int cycles) {
                if (type != 3) {
                    throw new IllegalStateException("Nametables should only "
                            + "write to VRAM");
                }
            }
        };
        vdp.addOutputListener(listenerVDP);

        int columns = getColumns();
        // Runs the load routine once per column. dx is the bytes in one column, bytes per row
        // times rows; for example, dimension 0x1804 gives 4 × 24 = 96.
        for (int i = 0; i < columns; i++) {
            int dx = (getDimension() & 0x00FF) * (getDimension() >> 8);
            int src = getSource();
            // Resolved addresses are mapped back into the 0x8000 to 0xBFFF window; for example,
            // 0x2C123 becomes 0x8123. This relies on getBank() being the bank paged in above.
            if (src >= 0x8000) {
                src = 0x8000 | (src & 0x3FFF);
            }
            cpu.setHL(src + i * dx);
            // Bit 14 set makes the address a VRAM write. Each column starts two bytes, one entry,
            // further on.
            cpu.setDE(0x4000 | (getDestination() + 2 * i));
            cpu.setBC(getDimension());
            cpu.execute(addressLoadNameTable);
        }
        return vram;
    }

    /**
     * Gets the address of an element in the nametable.
     *
     * @param index          the index (column-major) of the element
     * @return               the address of the element
     */
    private int getTileAddress(int index) {
        // With 2 columns and dimension 0x1804 (dx 96), index 5 gives 2 × 2 + 1 × 96 = 100 bytes
        // past the source.
        int dx = (getDimension() & 0x00FF) * (getDimension() >> 8);
        return getSource() + (index / getColumns()) * 2 + (index % getColumns())
                * dx;
    }

    /**
     * Gets the address of the parameter flags of an element in the nametable.
     *
     * @param index          the index (column-major) of the element
     * @return               the address of the parameter flags
     */
    private int getFlagsAddress(int index) {
        return getTileAddress(index) + 1;
    }

    /**
     * Gets the tile number and flags at an index.
     *
     * @param index          the index (column-major) of the element
     * @return               the tile number and flags
     */
    public int[] getTile(int index) {
        return new int[]{KiddEd.readByte(getTileAddress(index)),
            KiddEd.readByte(getFlagsAddress(index))};
    }

    /**
     * Sets the tile number at an index.
     *
     * @param index          the index (column-major) of the element
     * @param tile           the tile number
     */
    public void setTile(int index, int tile) {
        // The current value combines flag bit 0 as bit 8 with the tile byte. Only tiles 0 to 511
        // are written; others are ignored without error.
        if ((((KiddEd.readByte(getFlagsAddress(index)) & 0x01) << 8)
                | KiddEd.readByte(getTileAddress(index))) != tile) {
            if ((tile >= 0) && (tile < 512)) {
                KiddEd.addTransactionObject(this, index);
                writeByte(getTileAddress(index), tile & 0xFF);
                writeByte(getFlagsAddress(index),
                        KiddEd.readByte(getFlagsAddress(index)) & ~0x01
                        | ((tile >> 8) & 0x01));
            }
        }
    }

    /**
     * Tiles are given as rows, and element (i, j) goes to index i × getWidth() + j. The whole
     * batch is one transaction with index 0.
     */
    public void setTiles(int[][] tiles) {
        KiddEd.addTransactionObject(this, 0);
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                writeByte(getTileAddress(i * getWidth() + j), tiles[i][j]
                        & 0xFF);
                // Keeps the top three flag bits and fills the lower ones from bits 8 and up of the
                // tile value.
                writeByte(getFlagsAddress(i * getWidth() + j), KiddEd
                        .readByte(getFlagsAddress(i * getWidth() + j))
                        & 0xE0 | (tiles[i][j] >> 8));
            }
        }
    }

    /**
     * Sets the flags at an index.
     *
     * @param index          the index (column-major) of the element
     * @param flags          the flags
     */
    public void setFlags(int index, int flags) {
        // flags must already sit in bits 5 to 7 (mask 0xE0); any other bits would be ORed into the
        // byte as well.
        if ((KiddEd.readByte(getFlagsAddress(index)) & 0xE0) != flags) {
            KiddEd.addTransactionObject(this, index);
            writeByte(getFlagsAddress(index),
                    KiddEd.readByte(getFlagsAddress(index)) & ~0xE0 | flags);
        }
    }

    /**
     * Sets the palette at an index.
     *
     * @param index          the index (column-major) of the element
     * @param palette        the palette
     */
    public void setPalette(int index, int palette) {
        // palette is expected to be 0 or 1 and lands in bit 3; for example, 1 becomes 0x08.
        if ((KiddEd.readByte(getFlagsAddress(index)) & 0x08) != palette * 8) {
            KiddEd.addTransactionObject(this, index);
            writeByte(getFlagsAddress(index),
                    KiddEd.readByte(getFlagsAddress(index)) & ~0x08
                    | (palette * 0x08));
        }
    }

    /**
     * Sets the priority at an index.
     *
     * @param index          the index (column-major) of the element
     * @param priority       the priority
     */
    public void setPriority(int index, boolean priority) {
        // Priority is bit 4 of the flag byte.
        int priorityValue = priority ? 0x10 : 0x00;
        if ((KiddEd.readByte(getFlagsAddress(index)) & 0x10)
                != priorityValue) {
            KiddEd.addTransactionObject(this, index);
            writeByte(getFlagsAddress(index),
                    KiddEd.readByte(getFlagsAddress(index)) & ~0x10
                    | priorityValue);
        }
    }

    /**
     * Flips the tile at an index horizontally.
     *
     * @param index          the index (column-major) of the element
     */
    public void flipH(int index) {
        // Records the transaction unconditionally and does not go through the range check in
        // writeByte.
        KiddEd.addTransactionObject(this, index);
        KiddEd.flipBitInByte(getFlagsAddress(index), 1);
    }

    /**
     * Flips the tile at an index vertically.
     *
     * @param index          the index (column-major) of the element
     */
    public void flipV(int index) {
        KiddEd.addTransactionObject(this, index);
        KiddEd.flipBitInByte(getFlagsAddress(index), 2);
    }

    /**
     * Indicates a start of a moving operation of the nametable.
     */
    public void startMoving() {
        // Index -1 marks changes to the pointers rather than to single entries.
        KiddEd.addTransactionObject(this, -1);
    }

    /**
     * Moves the nametable to a new location.
     *
     * @param to             the new location
     */
    public void moveTo(int to) {
        // Size and old source are taken before setSource rewrites the pointer.
        int size = getLength();
        int from = getSource();

        KiddEd.addTransactionObject(this, -1);
        // Data is read before the old range is filled and written after it, so overlapping ranges
        // keep the moved bytes.
        final int[] data = KiddEd.readBytes(new int[size], from);
        KiddEd.fill(from, from + size, 0xFF);
        KiddEd.writeBytes(data, to);
        setSource(to);
    }

    /**
     * Sets the source address of the nametable.
     *
     * @param source         the source address
     */
    public void setSource(int source) {
        // Pointer and bank bytes lie outside the tile data, so KiddEd.writeByte is used directly
        // instead of the range-checked writeByte.
        KiddEd.addTransactionObject(this, -1);
        KiddEd.writeByte(addressSource, source & 0xFF);
        // Stored as an offset in the 0x8000 to 0xBFFF window plus a bank byte with bit 7 set; for
        // example, 0x2C123 gives 0x23, 0x81 and bank 0x8B.
        KiddEd.writeByte(addressSource + 1, 0x80 | ((source >> 8) & 0x3F));
        KiddEd.writeByte(addressBank, 0x80 | (source / 0x4000));
    }

    /**
     * Sets the destination address of the nametable.
     *
     * @param dest           the destination address
     */
    public void setDestination(int dest) {
        // Writes only when a byte differs, so no empty transaction is recorded. The high byte
        // carries 0x78, and getDestination masks bits 14 and 15 off again; for example, 0x3A40 is
        // stored as 0x40, 0x7A and read back as 0x3A40.
        if ((KiddEd.readByte(addressDestination) != (dest & 0xFF))
                || (KiddEd.readByte(addressDestination + 1) != (0x78 | (dest >> 8)))) {
            KiddEd.addTransactionObject(this, -1);
            KiddEd.writeByte(addressDestination, dest & 0xFF);
            KiddEd.writeByte(addressDestination + 1, 0x78 | (dest >> 8));
        }
    }

    /**
     * Gets the source bank number of this nametable.
     *
     * @return               the source bank number
     */
    public int getBank() {
        // Bit 7 is set in the stored byte; only the low seven bits are the bank.
        return KiddEd.readByte(addressBank) & 0x7F;
    }

    /**
     * Gets the source address of this nametable.
     *
     * @return               the source address
     */
    public int getSource() {
        int source = KiddEd.readWord(addressSource);
        if (source >= 0x8000) {
            source = KiddEd.RESOLVE_ADDRESS(source, getBank());
        }
        return source;
    }

    /**
     * Gets the destination  address of this nametable.
     *
     * @return               the destination  address
     */
    public int getDestination() {
        return KiddEd.readWord(addressDestination) & 0x3FFF;
    }

    /**
     * Gets the dimension of this nametable.
     *
     * @return               the dimension of this nametable
     */
    private int getDimension() {
        return KiddEd.readWord(addressDimension);
    }

    /**
     * Gets the number of vertical columns in this nametable. The nametable is
     * placed in column-major format when there are several columns.
     *
     * @return               the number of columns in the nametable
     */
    private int getColumns() {
        // A missing or zero column count means a single column.
        if ((addressColumns != 0) && (KiddEd.readByte(addressColumns) != 0)) {
            return KiddEd.readByte(addressColumns);
        }
        return 1;
    }

    /**
     * Sets the width of this nametable.
     *
     * @param width          the width
     */
    public void setWidth(int width) {
        // Only the per-column width is stored, so a multi-column width can't be set.
        if (getColumns() != 1) {
            throw new UnsupportedOperationException("Cannot change width "
                    + "of a multi-column nametable.");
        }
        if (width != getWidth()) {
            KiddEd.addTransactionObject(this, 0);
            // The low dimension byte holds bytes per row, two per entry; for example, width 32 is
            // stored as 64.
            KiddEd.writeByte(addressDimension, width << 1);
        }
    }

    /**
     * Sets the height of this nametable.
     *
     * @param height         the height
     */
    public void setHeight(int height) {
        if (height != getHeight()) {
            KiddEd.addTransactionObject(this, 0);
            KiddEd.writeByte(addressDimension + 1, height);
        }
    }

    /**
     * Gets the width of this nametable.
     *
     * @return               the width of this nametable
     */
    public int getWidth() {
        return getColumns() * ((getDimension() & 0x00FF) >> 1);
    }

    /**
     * Gets the height of this nametable.
     *
     * @return               the height of this nametable
     */
    public int getHeight() {
        // A stored row count of 0 means 256 rows.
        return (getDimension() >> 8) == 0 ? 256 : (getDimension() >> 8);
    }

    /**
     * Gets the length of this nametable.
     *
     * @return               the length of this nametable
     */
    public int getLength() {
        // Each entry takes two bytes; for example, 32 × 24 gives 1536 bytes.
        return getHeight() * getWidth() * 2;
    }

    /**
     * Gets the size of this nametable.
     *
     * @return               the size of this nametable
     */
    public int getSize() {
        return getLength();
    }

    /**
     * Writes a byte at an address in the ROM.
     *
     * @param address        the address
     * @param value          the new value of the byte
     * @return               the result of the write
     */
    protected int writeByte(int address, int value) {
        // Only bytes inside the tile data starting at getSource() may be written; anything else
        // throws.
        if (address >= getSource() && address < getSource() + getSize()) {
            int result = KiddEd.writeByte(address, value);
            if (!isValid()) {
                throw new IllegalStateException("Failed to write to "
                        + Integer.toHexString(address) + " because the "
                        + "nametable starting from " + Integer.toHexString(getSource())
                        + " are invalid.");
            }
            return result;
        } else {
            throw
                     new IllegalArgumentException(Integer.toHexString(address)
                            + " is outside of current nametable.");
        }
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeNameTable");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        // Duplicates are ignored. Newer listeners are added first, so they are notified before
        // older ones.
        if (!listeners.contains(listener)) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
