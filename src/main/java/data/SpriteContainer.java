/*
 * Represents a sprite entry in ROM that is either a list of pointers to Sprite records or a single
 * Sprite record itself, and passes change events from its sprites on to its own listeners. The
 * constructor decides which form the entry has, creates or reuses Sprite objects in the shared map
 * keyed by address, and subscribes to each one. Later queries look sprites up in that map by
 * re-reading the pointers, and the per-index methods delegate to the chosen Sprite.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class SpriteContainer implements Changable {

    private final int address;
    private final boolean singleSprite;
    /**
     * Shared with other containers, so a sprite that several entries point to is a single object.
     */
    private final HashMap<Integer, Sprite> sprites;
    /**
     * Treats the entry as one sprite when its first byte has bit 7 set or when any of the count
     * words after it lies outside 0x8000 to 0xbfff. Example: count 2 with words 0x8123 and 0x9456
     * gives a list of two sprites; if the second were 0x4456, the bytes at address would be read
     * as one record. A first byte of 0 registers no sprite.
     */
    public SpriteContainer(final int address, final HashMap<Integer, Sprite> sprites) {
        this.address = address;
        this.sprites = sprites;
        boolean one = false;
        if ((KiddEd.readByte(address) & 0x80) != 0) {
            one = true;
        }
        for (int i = 0; i < KiddEd.readByte(address) && !one; i++) {
            final int v = KiddEd.readWord(address + 1 + 2 * i);
            if (!(v >= 0x8000 && v < 0xc000)) {
                one = true;
            }
        }
        singleSprite = one;
        if (KiddEd.readByte(address) > 0 && !one) {
            for (int i = 0; i < getSpriteCount(); i++) {
                final int v = KiddEd.readWord(address + 1 + 2 * i);
                Sprite sprite = sprites.get(v);
                if (sprite == null) {
                    sprite = new Sprite(v);
                    sprites.put(v, sprite);
                }
                // spriteListener is declared below, but field initializers run before this
                // constructor body, so it is already set; addChangeListener ignores repeats when a
                // sprite is shared.
                sprite.addChangeListener(spriteListener);
            }
        } else if (KiddEd.readByte(address) > 0) {
            Sprite sprite = sprites.get(address);
            if (sprite == null) {
                sprite = new Sprite(address);
                sprites.put(address, sprite);
            }
            sprite.addChangeListener(spriteListener);
        }
    }
    public int getSpriteCount() {
        if (singleSprite) {
            return 1;
        } else {
            return KiddEd.readByte(address);
        }
    }
    /**
     * The pointers are re-read on every call, so the result follows later ROM edits.
     */
    public Sprite[] getSprites() {
        if (singleSprite) {
            return new Sprite[]{sprites.get(address)};
        }
        final Sprite[] sprites = new Sprite[getSpriteCount()];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = this.sprites.get(KiddEd.readWord(address + 1 + 2 * i));
        }
        return sprites;
    }
    /**
     * Judged by the first sprite only; an empty container does not count as Alex.
     */
    public boolean isAlexSprite() {
        final Sprite[] sprites = getSprites();
        if (sprites.length > 0) {
            return sprites[0].isAlexSprite();
        }
        return false;
    }
    /**
     * Orders tilesets by how well they cover the distinct character codes of all sprites. Tilesets
     * holding every code come first, ordered by how close their size is to the number of codes.
     * Among the rest, more matches come first, and equal matches fall back to the same size
     * distance. Example: with codes {1, 2, 3}, a complete tileset of 4 codes (distance 1) comes
     * before a complete one of 10 (distance 7).
     */
    public Tileset[] sortTilesets(final Tileset[] tilesets) {
        final HashSet<Integer> charCodes = new HashSet<>();
        for (final Sprite sprite : getSprites()) {
            for (int i = 0; i < sprite.getSpriteCount(); i++) {
                charCodes.add(sprite.getSpriteCharCode(i));
            }
        }
        final ArrayList<Tileset> sortedTilesets = new ArrayList<>(Arrays.asList(tilesets));
        Collections.sort(sortedTilesets, new Comparator<Tileset>() {
            @Override
            public int compare(Tileset t1, Tileset t2) {
                int count_t1 = 0, count_t2 = 0;
                for (final Integer charCode : charCodes) {
                    if (t1.contains(charCode)) {
                        count_t1++;
                    }
                }
                for (final Integer charCode : charCodes) {
                    if (t2.contains(charCode)) {
                        count_t2++;
                    }
                }
                if (count_t1 < charCodes.size() && count_t2 < charCodes.size()) {
                    if (count_t1 == count_t2) {
                        return Math.abs(t1.getCount() - charCodes.size()) - Math.abs(t2.getCount() - charCodes.size());
                    } else {
                        return count_t2 - count_t1;
                    }
                } else if (count_t1 < charCodes.size()) {
                    return Integer.MAX_VALUE;
                } else if (count_t2 < charCodes.size()) {
                    return Integer.MIN_VALUE;
                } else {
                    return Math.abs(t1.getCount() - charCodes.size()) - Math.abs(t2.getCount() - charCodes.size());
                }
            }
        });
        return sortedTilesets.toArray(new Tileset[sortedTilesets.size()]);
    }

    /**
     * Alex sprites take their tiles from the AlexFrame at 0x41c0 for their frame, and the tileset
     * argument is not used for them.
     */
    public int[] getVRAM(final int spriteIndex, final Tileset tileset) {
        final Sprite[] sprites = getSprites();
        if (sprites[spriteIndex].isAlexSprite()) {
            return new AlexFrame(0x41c0, sprites[spriteIndex].getAlexFrame()).getVRAM();
        }
        return tileset.getVRAM();
    }
    public int getHpos(final int spriteIndex) {
        return getSprites()[spriteIndex].getHpos();
    }
    public int getVpos(final int spriteIndex) {
        return getSprites()[spriteIndex].getVpos();
    }
    public int[] getSAT(final int spriteIndex) {
        return getSprites()[spriteIndex].getSAT();
    }
    public int getHitboxX(final int spriteIndex) {
        return getSprites()[spriteIndex].getHitboxX();
    }
    public int getHitboxY(final int spriteIndex) {
        return getSprites()[spriteIndex].getHitboxY();
    }
    public int getHitboxWidth(final int spriteIndex) {
        return getSprites()[spriteIndex].getHitboxWidth();
    }
    public int getHitboxHeight(final int spriteIndex) {
        return getSprites()[spriteIndex].getHitboxHeight();
    }
    /**
     * A list is a count byte plus a 2-byte pointer per sprite, so 3 sprites take 7 bytes; a single
     * sprite reports its own record length.
     */
    public int getLength() {
        if (singleSprite) {
            return getSprites()[0].getLength();
        } else {
            return 1 + 2 * getSpriteCount();
        }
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

    @Override
    public String toString() {
        return "Sprite@" + Integer.toHexString(address).toUpperCase();
    }

    /**
     * Fires every change of a contained sprite again as a change of this container.
     */
    private final ChangeListener spriteListener = new ChangeListener() {
        @Override
        public void changeOccurred(final Change change) {
            SpriteContainer.this.fireChangeOccurred(change);
        }
    };
}
