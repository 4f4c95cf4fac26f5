/*
 * Finds and edits each level's shop data by running the game's own code in an emulated Z80 with a
 * TMS9918A video chip. getVRAM(int) starts a level and captures, through output notifications, the
 * banked addresses of the shop-window name-table descriptor and of the shop data, then returns the
 * resulting video memory. getShopHandles runs this once for each level index 0 to 0x10. It keeps
 * one ShopHandle per distinct descriptor address and one ItemHandle per item value seen in the
 * three shop slots. The item and price editors read and write ROM bytes through KiddEd at the
 * addresses left in the fields by the latest emulation run. So getVRAM(ShopHandle) must run for
 * the shop being edited, and getShopHandles must have filled itemHandles before nextItem or
 * prevItem are called.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class Shop implements Changable {

    private final int address = 0x1d04, addressShopPriceTable = 0x1f6e;
    /**
     * Set by getVRAM(int) when the descriptor address it captured was already in
     * addressesNameTableShopWindowDesc; getShopHandles skips such levels.
     */
    private boolean wasDuplicate;
    /**
     * Absolute ROM offsets captured by the most recent getVRAM(int) run; every editing method
     * below reads and writes relative to them.
     */
    private int addressNameTableShopWindowDesc, addressShopData;
    /**
     * Grows across all runs and is never cleared, so a descriptor address counts as a duplicate if
     * any earlier run, for any level, already produced it.
     */
    private final HashSet<Integer> addressesNameTableShopWindowDesc = new HashSet<>();
    private LinkedList<ShopHandle> shopHandles;
    /**
     * Keyed by the item value byte stored in a shop slot; built lazily by getShopHandles.
     */
    private HashMap<Integer, ItemHandle> itemHandles;
    /**
     * Moves slot shopID (0 to 2, slots 5 bytes apart) to the next higher item value, up to 0x0c,
     * that has an ItemHandle and is not held by either other slot. It also points the slot's
     * name-table entry at that item's entries. Example: slot 0 holds 2 and the others hold 3 and
     * 5, so 3 is skipped and 4 is chosen if it has a handle. If no value qualifies, nothing is
     * written.
     */
    public void nextItem(final int shopID) {
        for (int value = KiddEd.readByte(addressShopData + shopID * 5) + 1; value <= 0x0c; value++) {
            ItemHandle itemHandle = itemHandles.get(value);
            for (int i = 0; i < 3; i++) {
                if (i != shopID && value == KiddEd.readByte(addressShopData + i * 5)) {
                    itemHandle = null;
                    break;
                }
            }
            if (itemHandle != null) {
                // Each slot's descriptor is 4 bytes long; the item pointer sits at offset 2 and is
                // written low byte first.
                final int addressNameTableItem = addressNameTableShopWindowDesc + 4 * shopID + 2;
                // Registered before any byte is written and keyed by the slot number.
                KiddEd.addTransactionObject(this, shopID);
                KiddEd.writeByte(addressShopData + shopID * 5, value);
                KiddEd.writeByte(addressNameTableItem, itemHandle.addressNameTableEntries & 0xff);
                KiddEd.writeByte(addressNameTableItem + 1, itemHandle.addressNameTableEntries >> 8);
                break;
            }
        }
    }
    /**
     * Works like nextItem but scans downward to value 1; with no free value below the current one,
     * the slot stays unchanged.
     */
    public void prevItem(final int shopID) {
        for (int value = KiddEd.readByte(addressShopData + shopID * 5) - 1; value >= 0x01; value--) {
            ItemHandle itemHandle = itemHandles.get(value);
            for (int i = 0; i < 3; i++) {
                if (i != shopID && value == KiddEd.readByte(addressShopData + i * 5)) {
                    itemHandle = null;
                    break;
                }
            }
            if (itemHandle != null) {
                final int addressNameTableItem = addressNameTableShopWindowDesc + 4 * shopID + 2;
                KiddEd.addTransactionObject(this, shopID);
                KiddEd.writeByte(addressShopData + shopID * 5, value);
                KiddEd.writeByte(addressNameTableItem, itemHandle.addressNameTableEntries & 0xff);
                KiddEd.writeByte(addressNameTableItem + 1, itemHandle.addressNameTableEntries >> 8);
                break;
            }
        }
    }
    /**
     * Keeps the low 6 bits of the slot's byte at offset 3 and halves them, e.g. 0x2a gives 21.
     */
    public int getItemX(final int shopID) {
        return (KiddEd.readByte(addressShopData + shopID * 5 + 3) & 0x3f) >> 1;
    }
    /**
     * Low 6 bits of the slot's byte at offset 4, not halved as the X value is.
     */
    public int getItemY(final int shopID) {
        return (KiddEd.readByte(addressShopData + shopID * 5 + 4) & 0x3f);
    }
    /**
     * Reads 3 * 6 values from 0x18000 plus the low 14 bits of the item's pointer, the same mapping
     * setItemPrice writes through.
     */
    public int[] getItemNameTable(final ItemHandle itemHandle) {
        return KiddEd.readBytes(new int[3 * 6], 0x18000 + (itemHandle.addressNameTableEntries & 0x3fff));
    }
    /**
     * Stores the price byte at 0x1f6b + 3 * index and rewrites two name-table values: the high
     * nibble goes to the first and the low nibble to the third, each as 0xc0 plus the nibble. A
     * zero high nibble writes 0x00 instead, while the low one writes 0x00 only when the whole
     * price is 0. Example: 0x25 writes 0xc2 and 0xc5; 0x07 writes 0x00 and 0xc7. An unchanged
     * price writes nothing and records no transaction.
     */
    public void setItemPrice(final ItemHandle itemHandle, final int price) {
        final int address = 0x18000 + (itemHandle.addressNameTableEntries & 0x3fff),
                addressItemPrice = 0x1f6b + 3 * itemHandle.index;
        if (KiddEd.readByte(addressItemPrice) != price) {
            KiddEd.addTransactionObject(this, 0);
            KiddEd.writeByte(addressItemPrice, price);
            if (price / 16 == 0x00) {
                KiddEd.writeByte(address, 0x00);
            } else {
                KiddEd.writeByte(address, 0xc0 + price / 16);
            }
            if (price == 0x00) {
                KiddEd.writeByte(address + 2, 0x00);
            } else {
                KiddEd.writeByte(address + 2, 0xc0 + price % 16);
            }
        }
    }
    public int getItemPrice(final ItemHandle itemHandle) {
        return KiddEd.readByte(0x1f6b + 3 * itemHandle.index);
    }
    /**
     * Turns an absolute ROM offset into an address in the 0x8000 to 0xbfff window by keeping the
     * low 14 bits; 0x15234 gives 0x9234.
     */
    public int getShopDataAddress(final ShopHandle shopHandle) {
        return 0x8000 | (shopHandle.addressShopData & 0x3fff);
    }
    public int getShopWindowNameTableDescAddress(final ShopHandle shopHandle) {
        return 0x8000 | (shopHandle.addressNameTableShopWindowDesc & 0x3fff);
    }
    /**
     * Re-runs the handle's level; if the shop data address found differs from the handle's, it
     * tries levels 0 to 0x10 in turn until one matches and stores that level in the handle. If
     * none matches, level ends at 0x11, isValid then returns false, and the video memory of the
     * last level tried is returned. Either way the fields hold the addresses of the last run,
     * which the editing methods use.
     */
    public int[] getVRAM(ShopHandle shopHandle) {
        int[] indexBuffer = getVRAM(shopHandle.level);
        if (addressShopData != shopHandle.addressShopData) {
            shopHandle.level = 0;
            while (shopHandle.level < 0x11) {
                indexBuffer = getVRAM(shopHandle.level);
                if (addressShopData == shopHandle.addressShopData) {
                    break;
                }
                shopHandle.level++;
            }
        }
        return indexBuffer;
    }
    /**
     * False only after getVRAM(ShopHandle) has failed to find the handle's shop data in any level.
     */
    public boolean isValid(final ShopHandle shopHandle) {
        return shopHandle.level < 0x11;
    }
    /**
     * Emulates the game from a fresh copy of ROM bytes 0 to 0xbfff for levelIndex and returns the
     * video memory array taken from the VDP before running.
     */
    private int[] getVRAM(final int levelIndex) {
        final int[] memory = new int[0x10000];
        KiddEd.copyFromROM(0, memory, 0, 0xc000);
        final Z80 cpu = new Z80(memory);
        final TMS9918A vdp = new TMS9918A(262);
        final int[] vram = vdp.getVRAM();
        wasDuplicate = false;
        cpu.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int data, int cycles) {
                // Writes to 0xffff switch the bank mapped into memory; the address formula below
                // uses the bank number left at memory[0xffff].
                if (port == 0xffff) {
                    KiddEd.loadBank2(memory, data);
                } else if (port == 0xd7d1) {
                    // Bank times 0x4000 plus the low 14 bits of HL gives an absolute offset: bank
                    // 5 with HL 0x9234 gives 0x15234.
                    addressNameTableShopWindowDesc = 0x4000 * (memory[0xffff] & 0x3f) + (cpu.getHL() & 0x3fff);
                    if (!addressesNameTableShopWindowDesc.add(addressNameTableShopWindowDesc)) {
                        wasDuplicate = true;
                    }
                } else if ((port >> 6) == 0b10) {
                    if (data < 0) {
                        cpu.setInput(vdp.readByte(port & 1, cycles));
                    } else {
                        vdp.processInput(port & 1, data, cycles);
                    }
                }
            }
        });
        // 0xc9 is the Z80 RET opcode, so the code at 0x311 and 0x2694 returns at once during this
        // run.
        memory[0x311] = 0xc9;
        memory[0x1d24] = 0;
        memory[0x1d25] = 0;
        memory[0x2694] = 0xc9;
        // The level is stored as levelIndex + 1.
        memory[0xc023] = levelIndex + 1;
        memory[0xc030] = 1;
        memory[0xc031] = 3;
        memory[0xc032] = 5;
        cpu.execute(0x1d04);
        // Added after the first run. Once HL points into 0x8000 to 0xbfff at output 0xdfef, the
        // shop data address is recorded and two ret calls unwind out of the current routine.
        cpu.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int data, int cycles) {
                if (port == 0xffff) {
                    KiddEd.loadBank2(memory, data);
                } else if (port == 0xdfef && cpu.getHL() >= 0x8000 && cpu.getHL() < 0xc000) {
                    addressShopData = 0x4000 * (memory[0xffff] & 0x3f) + (cpu.getHL() & 0x3fff);
                    cpu.ret();
                    cpu.ret();
                }
            }
        });
        memory[0xc057] = 1;
        cpu.execute(0x1bee);
        return vram;
    }
    /**
     * On the first call, runs the emulation once per level index 0 to 0x10 and caches the result;
     * later calls return a copy of the cached list. Levels whose descriptor address was already
     * seen are skipped, so a shop shared by several levels appears once, under the first level
     * found.
     */
    public LinkedList<ShopHandle> getShopHandles() {
        if (shopHandles != null) {
            return new LinkedList<>(shopHandles);
        }
        shopHandles = new LinkedList<>();
        for (int i = 0; i < 0x11; i++) {
            getVRAM(i);
            if (!wasDuplicate) {
                ShopHandle shopHandle = new ShopHandle(i, addressShopData, addressNameTableShopWindowDesc);
                shopHandles.add(shopHandle);
                if (itemHandles == null) {
                    itemHandles = new HashMap<>();
                }
                // For each of the three slots, the first descriptor seen for an item value
                // supplies its pointer, the word at offset 2 of that slot's 4-byte entry; later
                // shops selling the same item do not replace it.
                for (int j = 0; j < 3; j++) {
                    int v = KiddEd.readByte(addressShopData + j * 5);
                    if (!itemHandles.containsKey(v)) {
                        int addressNameTableEntries = addressNameTableShopWindowDesc + j * 4;
                        itemHandles.put(v, new ItemHandle(v, KiddEd.readWord(addressNameTableEntries + 2)));
                    }
                }
            }
        }
        // If fewer than 8 distinct items were found, KiddEd.addMissingOriginalItemHandles is asked
        // to supply the rest.
        if (itemHandles.size() < 8) {
            KiddEd.addMissingOriginalItemHandles(itemHandles);
        }
        return new LinkedList<>(shopHandles);
    }
    public LinkedList<ItemHandle> getItemHandles() {
        if (itemHandles == null) {
            getShopHandles();
        }
        return new LinkedList<>(itemHandles.values());
    }
    /**
     * Copies every entry whose key the given map lacks and never replaces existing ones; scans the
     * levels first if that has not happened yet.
     */
    public void addMissingOriginalItemHandles(final HashMap<Integer, ItemHandle> itemHandles) {
        if (this.itemHandles == null) {
            getShopHandles();
        }
        for (Map.Entry<Integer, ItemHandle> entry : this.itemHandles.entrySet()) {
            if (!itemHandles.containsKey(entry.getKey())) {
                itemHandles.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * level is mutable because getVRAM(ShopHandle) may find it again under another index; the two
     * addresses are the absolute offsets captured for this shop.
     */
    public final class ShopHandle {

        private int level;
        private final int addressShopData, addressNameTableShopWindowDesc;

        ShopHandle(final int level, final int addressShopData, final int addressNameTableShopWindowDesc) {
            this.level = level;
            this.addressShopData = addressShopData;
            this.addressNameTableShopWindowDesc = addressNameTableShopWindowDesc;
        }
    }

    /**
     * index is the item value byte used in shop slots and for the price at 0x1f6b + 3 * index;
     * addressNameTableEntries is the banked 16-bit pointer to the item's name-table values.
     */
    public final class ItemHandle {

        private final int index, addressNameTableEntries;

        ItemHandle(final int index, final int addressNameTableEntries) {
            this.index = index;
            this.addressNameTableEntries = addressNameTableEntries;
        }
    }

    private final LinkedList<ChangeListener> listeners = new LinkedList<>();

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeShop");
    }

    @Override
    public final void fireChangeOccurred(final Change change) {
        for (final ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    /**
     * Ignores a listener that is already present; new ones go to the front, so the most recently
     * added is notified first.
     */
    @Override
    public final void addChangeListener(final ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(final ChangeListener listener) {
        listeners.remove(listener);
    }
}
