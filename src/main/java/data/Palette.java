package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

/**
 * Represents a palette.
 */
public class Palette implements Changable {
    /** The size of the palette in bytes. */
    protected static final int SIZE_PALETTE = 32;
    /** The address of the pointer. */
    private final int address;
    /** The list of listeners. */
    private final LinkedList<ChangeListener> listeners
        = new LinkedList<ChangeListener>();

    /**
     * Creates a new palette.
     *
     * @param address            the address of the pointer
     */
    public Palette(int address) {
        this.address = address;
    }

    /**
     * Gets the address of the pointer.
     *
     * @return                   the address of the pointer
     */
    protected int getAddress() {
        return address;
    }

    /**
     * Gets the bank number.
     *
     * @return                   the bank number
     */
    protected int getBank() {
        // Colors are always resolved in bank 2 unless a subclass overrides this.
        return 2;
    }

    /**
     * Gets the address of a color by offset in the palette.
     *
     * @param offset             the offset
     * @return                   the address of the color
     */
    private int getColorAddress(int offset) {
        // The pointer is a window address; the color offset is added before resolving.
        return KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(getAddress()) + offset,
                getBank());
    }

    /**
     * Moves the palette to a new location.
     *
     * @param to                 the new location
     * @param erase              whether to fill the old location with 0xFF
     */
    public void moveTo(int to, boolean erase) {
        KiddEd.addTransactionObject(this, -3);
        final int[] colors = getColors();
        if (erase) {
            // This must run before the pointer is rewritten, since getColorAddress still follows
            // the old pointer here.
            KiddEd.fill(getColorAddress(0), getColorAddress(0) + getSize(),
                    0xFF);
        }
        KiddEd.writeBytes(colors, to);
        // Only the offset within a 16 KB bank is stored, and reads resolve it against getBank().
        KiddEd.writeWord(getAddress(), 0x8000 | (to & 0x3FFF));
    }

    /**
     * Sets a color in the palette.
     *
     * @param index              the index of the color in the palette
     * @param color              the color
     */
    public void setColor(int index, int color) {
        if (KiddEd.readByte(getColorAddress(index)) != color) {
            KiddEd.addTransactionObject(this, index);
            KiddEd.writeByte(getColorAddress(index), color);
        }
    }

    /**
     * Sets the colors in the palette.
     *
     * @param index              the index of the palette
     * @param colors             the new colors of the palette
     */
    public void setColors(int index, Integer[] colors) {
        // Records -index - 1, so 0 maps to -1, 1 to -2 and 2 to -3, the same code moveTo uses.
        KiddEd.addTransactionObject(this, -index - 1);
        int offset;
        // Index 2 writes from the palette start like index 0, and index 1 starts at offset 16.
        if (index != 2) {
            offset = index * 16;
        } else {
            offset = 0;
        }
        for (int j = 0; j < colors.length; j++) {
            KiddEd.writeByte(getColorAddress(offset + j), colors[j]);
        }
    }

    /**
     * Gets the set of colors in the palette.
     *
     * @return                   the set of colors in the palette
     */
    public int[] getColors() {
        final int[] data = new int[getSize()];
        return KiddEd.readBytes(data, getColorAddress(0));
    }

    /**
     * Gets the size of the palette.
     *
     * @return                   the size of the palette in bytes
     */
    public int getSize() {
        return SIZE_PALETTE;
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangePalette");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        // Duplicates are ignored, and newer listeners are notified first.
        if (!listeners.contains(listener)) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return Integer.toHexString(getColorAddress(0)) + "-"
                + Integer.toHexString(getColorAddress(getSize() - 1));
    }
}
