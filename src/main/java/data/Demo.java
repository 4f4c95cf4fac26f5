package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

/**
 * Represents the levels and buttons of the demos.
 *
 * @see #swapButtons()
 * @see #getBank()
 */
public class Demo implements Changable {

    private final int addressBank;
    private final int addressLevels;
    private final int addressPointers;
    private final int addressCount;
    private final LinkedList<ChangeListener> listeners = new LinkedList<>();

    /**
     * Constructs a new {@code Demo}.
     *
     * @param addressBank     the address containing the bank of the buttons data
     * @param addressLevels   the address containing the first level number
     * @param addressPointers the address containing the first pointer
     * @param addressCount    the address containing the number of demos
     */
    public Demo(int addressBank, int addressLevels, int addressPointers, int addressCount) {

        this.addressBank = addressBank;
        this.addressLevels = addressLevels;
        this.addressPointers = addressPointers;
        this.addressCount = addressCount;
    }

    /**
     * Returns the bank containing the buttons data.
     *
     * @return the bank of the buttons data
     */
    public int getBank() {

        return KiddEd.readByte(addressBank);
    }

    /**
     * Returns the number of demos.
     *
     * @return the number of demos
     */
    public int getCount() {

        return KiddEd.readByte(addressCount);
    }

    /**
     * Returns the number of the level of the demo.
     *
     * @param index the index of the demo
     * @return the number of the level
     */
    public int getLevel(int index) {

        return KiddEd.readByte(addressLevels + index);
    }

    /**
     * Returns the pointer to the demo.
     *
     * @param index the index of the pointer to read from
     * @return the pointer to the demo
     */
    public int getPointer(int index) {

        return KiddEd.readWord(addressPointers + 2 * index);
    }

    /** Swaps all right buttons with all left buttons contained in the demos. */
    public void swapButtons() {

        // Only pointers into the 0x8000 to 0xBFFF window are followed. Records are two bytes each,
        // and a first byte of zero ends them.
        for (int i = 0; i < getCount(); i++)
            if (getPointer(i) >= 0x8000 && getPointer(i) < 0xC000)
                for (int address = RESOLVE_ADDRESS(getPointer(i)); KiddEd.readByte(address) > 0; address += 2)
                    if ((KiddEd.readByte(address + 1) & 0x30) != 0x30)
                        if ((KiddEd.readByte(address + 1) & 0x10) != 0)
                            KiddEd.writeByte(address + 1, (KiddEd.readByte(address + 1) & ~0x30) | 0x20);
                        else if ((KiddEd.readByte(address + 1) & 0x20) != 0)
                            KiddEd.writeByte(address + 1, (KiddEd.readByte(address + 1) & ~0x30) | 0x10);
    }

    protected final int RESOLVE_ADDRESS(int address) {

        return KiddEd.RESOLVE_ADDRESS(address, getBank());
    }

    @Override
    public final String getChangeName() {

        return TextProvider.get("ChangeDemo");
    }

    @Override
    public final void fireChangeOccurred(Change change) {

        for (ChangeListener listener : listeners)
            listener.changeOccurred(change);
    }

    @Override
    public final void addChangeListener(ChangeListener changeListener) {

        // A listener is added at most once, and newer listeners are notified first.
        if (!listeners.contains(changeListener))
            listeners.addFirst(changeListener);
    }

    @Override
    public final void removeChangeListener(ChangeListener changeListener) {

        listeners.remove(changeListener);
    }
}
