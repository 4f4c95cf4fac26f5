/*
 * Swing panel showing a shop item's name as a 24 by 24 image of 3 by 3 characters, taken from the
 * shop's table for the item and drawn from the given video memory with palette colours. Shop
 * changes, tileset changes below 256 and palette changes each rebuild the image. paintComponent
 * stretches it to fill the area inside the insets.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import mastersystem.Renderer;

public class ItemPanel extends JPanel {
    /**
     * Fixed 3 by 3 grid of 8-pixel characters.
     */
    private BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
    
    private Color[] colors = new Color[32];
    
    private int[] vram;
    private Shop shop;
    private Shop.ItemHandle item;
    private Tileset tileset;
    private Palette palette;
    
    private final ChangeListener shopChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            update();
        }
    };
    
    private final ChangeListener tilesetChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred (Change change) {
            // Only tileset changes with data below 256 rebuild this image.
            if (change.getData(tileset) < 256)
                update();
        }
    };
    
    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred (Change change) {
            int data = change.getData(palette);
            // Negative data names a 16-colour bank as -index - 1; index 2 means all 32 colours.
            // Example: -2 gives index 1, so entries 16 to 31 are refreshed.
            if (data < 0) {
                int index = -data - 1;
                int start = index * 16;
                int end = start + 16;
                if (index == 2) {
                    start = 0;
                    end = 32;
                }
                
                for (int i = start; i < end; i++) {
                    int color = palette.getColors()[i];
                    colors[i] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
                }
            } else {
                int color = palette.getColors()[data];
                colors[data] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
            }
            update();
        }
    };
    
    public ItemPanel(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
        setItem(vram, shop, item, tileset, palette);
    }
    
    /**
     * Unsubscribes from a replaced shop, tileset or palette before subscribing to the new ones, so
     * only current sources trigger updates.
     */
    public void setItem(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
        if (this.shop != null && this.shop != shop)
            this.shop.removeChangeListener(shopChangeListener);
        
        if (this.tileset != null && this.tileset != tileset)
            this.tileset.removeChangeListener(tilesetChangeListener);
        
        if (this.palette != null && this.palette != palette)
            this.palette.removeChangeListener(paletteChangeListener);
        
        this.shop = shop;
        this.item = item;
        this.tileset = tileset;
        this.palette = palette;
        this.vram = vram;
        
        int i = 0;
        for (int color : palette.getColors())
            colors[i++] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
        
        // Preferred size is twice the image, 48 by 48.
        setPreferredSize(new Dimension(image.getWidth() << 1, image.getHeight() << 1));
        setSize(getPreferredSize());
        
        shop.addChangeListener(shopChangeListener);
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        update();
    }
    
    private void update() {
        int[] table = shop.getItemNameTable(item);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Each character takes two table entries, six per row. Example: x = 2, y = 1 reads
                // index 10 as the low byte and the low 4 bits of entry 11 as the high bits of the
                // character number.
                int index = (y * 6) + (x << 1);
                Renderer.renderCharacter(vram, ((table[index | 1] & 0xf) << 8) | table[index], x << 3, y << 3, colors, image);
            }
        }
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Insets insets = getInsets();
        graphics.translate(insets.left, insets.top);
        graphics.drawImage(image, 0, 0, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom, null);
        graphics.translate(-insets.left, -insets.top);
    }
}
