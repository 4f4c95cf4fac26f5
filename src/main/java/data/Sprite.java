/*
 * Reads and edits one sprite record in ROM through KiddEd. When the record's first byte has bit 7
 * set it is an Alex record: that byte holds the frame number in its low 7 bits and the rest starts
 * one byte later. The rest of the record is the sprite count, the hitbox index, one Y byte per
 * hardware sprite, then an X and character byte pair per sprite, so every offset below shifts by
 * one for Alex records. Alex character bytes are indices into a per-frame pointer list rather than
 * direct codes. getSAT runs the game's own sprite routine in an emulated Z80 to build a sprite
 * attribute table for the record.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.Z80;

public class Sprite implements Changable {

    private final int address;
    public Sprite(final int address) {
        this.address = address;
    }
    /**
     * Only Alex records carry a frame number; calling this on any other record throws.
     */
    public int getAlexFrame() {
        if (isAlexSprite()) {
            return KiddEd.readByte(address) & 0x7f;
        }
        throw new UnsupportedOperationException("getAlexFrame can only be called for alex frames");
    }
    public boolean isAlexSprite() {
        if ((KiddEd.readByte(address) & 0x80) != 0) {
            return true;
        }
        return false;
    }
    /**
     * The count byte sits at offset 1 in Alex records and at offset 0 otherwise.
     */
    public int getSpriteCount() {
        if (isAlexSprite()) {
            return KiddEd.readByte(address + 1);
        }
        return KiddEd.readByte(address);
    }
    public int getHitboxIndex() {
        if (isAlexSprite()) {
            return KiddEd.readByte(address + 2);
        }
        return KiddEd.readByte(address + 1);
    }
    /**
     * Records a transaction tagged -2 only when the value actually changes.
     */
    public void setHitboxIndex(final int value) {
        if (value != getHitboxIndex()) {
            KiddEd.addTransactionObject(this, -2);
            if (isAlexSprite()) {
                KiddEd.writeByte(address + 2, value);
            } else {
                KiddEd.writeByte(address + 1, value);
            }
        }
    }
    /**
     * Hitbox entries are read at 0x91d0 plus the hitbox index in bytes: X at +0, width at +1, Y at
     * +2 and height at +3, with X and Y signed.
     */
    public byte getHitboxX() {
        return (byte) KiddEd.readByte(0x91d0 + getHitboxIndex());
    }
    public int getHitboxWidth() {
        return KiddEd.readByte(0x91d0 + getHitboxIndex() + 1);
    }
    public byte getHitboxY() {
        return (byte) KiddEd.readByte(0x91d0 + getHitboxIndex() + 2);
    }
    public int getHitboxHeight() {
        return KiddEd.readByte(0x91d0 + getHitboxIndex() + 3);
    }
    /**
     * Y bytes follow the header, one per sprite, read as signed values.
     */
    public byte getSpriteY(final int spriteIndex) {
        if (isAlexSprite()) {
            return (byte) KiddEd.readByte(address + 3 + spriteIndex);
        }
        return (byte) KiddEd.readByte(address + 2 + spriteIndex);
    }
    /**
     * X bytes come after all the Y bytes, each paired with a character byte. With 4 sprites in a
     * non-Alex record, sprite 1's X is at address + 8 and its character at address + 9.
     */
    public byte getSpriteX(final int spriteIndex) {
        if (isAlexSprite()) {
            return (byte) KiddEd.readByte(address + 3 + getSpriteCount() + 2 * spriteIndex);
        }
        return (byte) KiddEd.readByte(address + 2 + getSpriteCount() + 2 * spriteIndex);
    }
    public int getSpriteCharCode(final int spriteIndex) {
        if (isAlexSprite()) {
            return getAlexSpriteCharCode(spriteIndex);
        }
        return KiddEd.readByte(address + 2 + getSpriteCount() + 2 * spriteIndex + 1);
    }
    /**
     * The record's character byte indexes the frame's list. The frame's word at 0x10000 + 2 *
     * frame, passed through KiddEd.RESOLVE_ADDRESS, points to a count byte followed by that many
     * words. The selected word, resolved the same way, becomes a code by subtracting 0x10341 and
     * dividing by 24, so 0x10371 gives 2. An index not below the count gives 0.
     */
    private int getAlexSpriteCharCode(final int spriteIndex) {
        int charIndex = KiddEd.readByte(address + 3 + getSpriteCount() + spriteIndex * 2 + 1);
        int addressAlexFrames = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(0x10000 + 2 * getAlexFrame()), 4);
        if (charIndex < KiddEd.readByte(addressAlexFrames++)) {
            return (KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(addressAlexFrames + 2 * charIndex), 4) - 0x10341) / 24;
        }
        return 0x00;
    }
    public void setSpriteCharCode(final int spriteIndex, final int charCode) {
        if (isAlexSprite()) {
            setAlexSpriteCharCode(spriteIndex, charCode);
        } else {
            int addressChar = address + 2 + getSpriteCount() + 2 * spriteIndex + 1;
            if (charCode != KiddEd.readByte(addressChar)) {
                KiddEd.addTransactionObject(this, spriteIndex);
                KiddEd.writeByte(addressChar, charCode);
            }
        }
    }
    /**
     * Reverses getAlexSpriteCharCode: the list entry, one byte past the count, is rewritten as
     * 0x8000 plus the low 14 bits of 0x10341 + 24 * charCode, so code 2 gives 0x8371. An index
     * beyond the list's count leaves everything unchanged.
     */
    private void setAlexSpriteCharCode(final int spriteIndex, final int charCode) {
        int charIndex = KiddEd.readByte(address + 3 + getSpriteCount() + spriteIndex * 2 + 1);
        int addressAlexFrames = KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(0x10000 + 2 * getAlexFrame()), 4);
        if (charIndex < KiddEd.readByte(addressAlexFrames)) {
            if (charCode != (KiddEd.RESOLVE_ADDRESS(KiddEd.readWord(addressAlexFrames + 1 + 2 * charIndex), 4) - 0x10341) / 24) {
                KiddEd.addTransactionObject(this, spriteIndex);
                KiddEd.writeWord(addressAlexFrames + 1 + 2 * charIndex, 0x8000 | ((0x10341 + charCode * 24) & 0x3fff));
            }
        }
    }
    /**
     * Fixed horizontal origin that getSAT hands to the game's routine; getVpos does the same
     * vertically.
     */
    public int getHpos() {
        return 0x80;
    }
    public int getVpos() {
        return 0x60;
    }
    /**
     * Builds the sprite attribute table by running the code at 0x26d7 with IX pointing to a block
     * at 0xc300 that holds the record pointer and position. Output to 0xc740 up to 0xc77f throws,
     * so a record that overflows the table area fails instead of returning a partial table.
     */
    public int[] getSAT() {
        final int[] memory = new int[0x10000];
        final Z80 cpu = new Z80(memory);
        cpu.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int data, int cycles) {
                if (port >= 0xc740 && port < 0xc780) {
                    throw new ArrayIndexOutOfBoundsException("The SAT has overflown in Sprite@" + Sprite.this + ".");
                }
            }
        });
        KiddEd.copyFromROM(0, memory, 0, 0xc000);
        // The output pointer at 0xc009 starts at 0xc700, the same place the table is copied from
        // afterwards.
        memory[0xc009] = 0;
        memory[0xc00a] = 0xc7;
        memory[0xc300] = 1;
        if (isAlexSprite()) {
            // For Alex records the pointer skips the frame byte, so the routine sees the same
            // count-first layout as other records.
            memory[0xc307] = (address + 1) & 0x00ff;
            memory[0xc308] = (address + 1) >> 8;
        } else {
            memory[0xc307] = address & 0x00ff;
            memory[0xc308] = address >> 8;
        }
        memory[0xc30c] = getHpos();
        memory[0xc30e] = getVpos();
        cpu.setIX(0xc300);
        cpu.execute(0x26d7);
        // Puts 0xd0 wherever the routine left the output pointer, just after the last written
        // entry.
        memory[memory[0xc00a] << 8 | memory[0xc009]] = 0xd0;
        final int[] sat = new int[0x100];
        System.arraycopy(memory, 0xc700, sat, 0, sat.length);
        return sat;
    }
    /**
     * Spans from the smallest Y to the largest Y + 8, so Ys of -8 and 0 give 16. With no sprites
     * it returns 0 - 0x100 = -256.
     */
    public int getHeight() {
        int minY = 0x100, maxY = 0x00;
        for (int i = 0; i < getSpriteCount(); i++) {
            final byte y = getSpriteY(i);
            if (y < minY) {
                minY = y;
            }
            if (y + 8 > maxY) {
                maxY = y + 8;
            }
        }
        return maxY - minY;
    }
    /**
     * Header of 3 or 2 bytes plus one Y, one X and one character byte per sprite; a non-Alex
     * record with 4 sprites is 14 bytes.
     */
    public int getLength() {
        if (isAlexSprite()) {
            return 3 + 3 * getSpriteCount();
        }
        return 2 + 3 * getSpriteCount();
    }
    /**
     * Rounds every X to the nearest multiple of 8 by adding 4 and masking with 0xf8 on the
     * unsigned byte, so 13 becomes 16 and -5 becomes 0xf8 (-8). A transaction tagged -1 is
     * recorded even when no X changes.
     */
    public void alignX(final int delta) {
        KiddEd.addTransactionObject(this, -1);
        for (int i = 0; i < getSpriteCount(); i++) {
            if (isAlexSprite()) {
                KiddEd.writeByte(address + 3 + getSpriteCount() + 2 * i, (getSpriteX(i) + 4) & 0xf8);
            } else {
                KiddEd.writeByte(address + 2 + getSpriteCount() + 2 * i, (getSpriteX(i) + 4) & 0xf8);
            }
        }
    }
    /**
     * setSpritePosition records no transaction itself, so callers register the change here before
     * writing positions.
     */
    public void startMoving(final int value) {
        KiddEd.addTransactionObject(this, value);
    }
    public void setSpritePosition(final int spriteIndex, final int x, final int y) {
        if (isAlexSprite()) {
            KiddEd.writeByte(address + 3 + spriteIndex, y & 0x00ff);
            KiddEd.writeByte(address + 3 + getSpriteCount() + 2 * spriteIndex, x & 0x00ff);
        } else {
            KiddEd.writeByte(address + 2 + spriteIndex, y & 0x00ff);
            KiddEd.writeByte(address + 2 + getSpriteCount() + 2 * spriteIndex, x & 0x00ff);
        }
    }
    /**
     * Tests an 8 by 8 box at the sprite's signed X and Y; the left and top edges are inclusive,
     * the right and bottom ones exclusive.
     */
    public boolean contains(final int spriteIndex, final byte x, final byte y) {
        if (x >= getSpriteX(spriteIndex) && x < getSpriteX(spriteIndex) + 8) {
            if (y >= getSpriteY(spriteIndex) && y < getSpriteY(spriteIndex) + 8) {
                return true;
            }
        }
        return false;
    }

    private final LinkedList<ChangeListener> listeners = new LinkedList<>();

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeSprite");
    }

    @Override
    public final void fireChangeOccurred(final Change change) {
        for (final ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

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

    /**
     * Hex address, also used in getSAT's overflow message.
     */
    @Override
    public String toString() {
        return Integer.toHexString(address);
    }
}
