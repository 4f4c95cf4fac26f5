/*
 * Swing panel that previews one entity by running ROM code on an emulated Z80 over a private 64
 * KiB memory image seeded with the entity's record. It then reads the sprite table the code left
 * in memory and draws each sprite character from the tileset's video memory into an image. Tileset
 * and palette change listeners rebuild the preview. Clicking the panel fires the action listeners,
 * and paintComponent stretches the image over the panel with a red frame when selected.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;

import mastersystem.OutputListener;
import mastersystem.Renderer;
import mastersystem.Z80;

public class EntityPanel extends JPanel {
    private BufferedImage entityImage;
    
    /**
     * Built from 6-bit palette values, 2 bits per channel. Example: 0x2b gives red 3 -> 255, green
     * 2 -> 170, blue 2 -> 170.
     */
    private Color[] colors = new Color[32];
    
    private int entityType;
    private int entityExtraData;
    private int entitySpriteDescriptor = 0x80E1;
    private int entityJankenMatchDecision;
    private int entitySlot;
    
    private Tileset tileset;
    private Palette palette;
    private boolean selected;
    
    private final LinkedList<ActionListener> listeners = new LinkedList<>();
    
    private final ChangeListener tilesetChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred (Change change) {
            // Only tileset changes with data of 256 or more rebuild this preview.
            if (change.getData(tileset) >= 256)
                update();
        }
    };
    
    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred (Change change) {
            int data = change.getData(palette);
            // A negative value names a whole bank as -index - 1. Bank 0 is ignored, and any higher
            // bank refreshes colours 16 to 31.
            if (data < 0) {
                int index = -data - 1;
                if (index >= 1) {
                    for (int i = 16; i < 32; i++) {
                        int color = palette.getColors()[i];
                        colors[i] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
                    }
                    update();
                }
            } else if (data > 16) {
                int color = palette.getColors()[data];
                colors[data] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
                update();
            }
        }
    };
    
    public EntityPanel(int type, int extraData, int slot, Tileset tileset, Palette palette) {
        setEntityType(type, extraData, slot, tileset, palette);
        
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                fireActionPerformed();
            }
        });
    }
    
    /**
     * Moves the change listeners off a previous tileset or palette before subscribing to the new
     * ones, then rebuilds colours and the preview.
     */
    public void setEntityType(int type, int extraData, int slot, Tileset tileset, Palette palette) {
        if (this.tileset != null && this.tileset != tileset)
            this.tileset.removeChangeListener(tilesetChangeListener);
        
        if (this.palette != null && this.palette != palette)
            this.palette.removeChangeListener(paletteChangeListener);
        
        entityType = type;
        entityExtraData = extraData;
        entitySlot = slot;
        
        this.tileset = tileset;
        this.palette = palette;
        
        int i = 0;
        // Palette entries fill colors from index 0 and must fit its 32 slots.
        for (int color : palette.getColors())
            colors[i++] = new Color((color & 3) * 255 / 3, ((color & 0xc) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
        
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        update();
    }
    
    public void setEntityJankenMatchDecision(int decision) {
        entityJankenMatchDecision = decision;
        update();
    }
    
    public void setEntitySpriteDescriptor(int descriptor) {
        entitySpriteDescriptor = descriptor;
        update();
    }
    
    public void setTileset(Tileset tileset) {
        if (this.tileset != tileset) {
            if (this.tileset != null)
                this.tileset.removeChangeListener(tilesetChangeListener);
            tileset.addChangeListener(tilesetChangeListener);
        }
        this.tileset = tileset;
        update();
    }
    
    @Override
    public boolean isValid() {
        if (entityImage != null)
            return true;
        else
            return false;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }
    
    /**
     * Each call builds a fresh memory image, so earlier runs leave nothing behind.
     */
    private void update() {
        int[] memory = new int[65536];
        // The first 49152 bytes come from the ROM; the rest starts at zero apart from the values
        // seeded below.
        KiddEd.copyFromROM(0, memory, 0, 49152);
        memory[0x296f] = 0xc9;
        
        memory[0xc0f8] = 1;
        // Type 1 always uses slot 0, and its extra data sets one of two memory bytes.
        if (entityType == 1) {
            entitySlot = 0;
            if (entityExtraData == 1)
                memory[0xc051] = 1;
            else if (entityExtraData != 0)
                memory[0xc054] = 9;
        }
        
        
        // Records are 32 bytes each from 0xc300, so slot 2 is 0xc340; its address goes low byte
        // first into 0xc0f9 and 0xc0fa.
        int location = 0xc300 + (entitySlot * 32);
        memory[0xc0f9] = location & 0xff;
        memory[0xc0fa] = location >> 8;
        memory[location + 0] = entityType;
        memory[location + 3] = entityExtraData;
        // The descriptor is stored low byte first at offsets 7 and 8.
        memory[location + 7] = entitySpriteDescriptor & 0xff;
        memory[location + 8] = entitySpriteDescriptor >> 8;
        memory[location + 12] = 0x40;
        memory[location + 14] = 0x40;
        memory[location + 23] = entityJankenMatchDecision;
        if (entityType != 0x4f)
            memory[location + 9] = 0xff;
        // 0xd0 at 0xc706 ends the sprite list at its first scanned entry, so an empty table stays
        // empty.
        memory[0xc706] = 0xd0;
        
        Z80 cpu = new Z80(memory);
        cpu.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable (int port, int value, int cycles) {
                // Port 0xffff events load a bank; writes into 0xc740 to 0xc77f abort the run with
                // an exception not caught in this class.
                if (port == 0xffff)
                    KiddEd.loadBank2(memory, value);
                else if (port >= 0xc740 && port < 0xc780)
                    throw new ArrayIndexOutOfBoundsException("The SAT has overflown.");
            }
        });
        cpu.execute(9876);
        
        // A zero descriptor after the first run means there is nothing to draw.
        if ((memory[location + 8] << 8 | memory[location + 7]) == 0) {
            entityImage = null;
            return;
        }
        
        memory[0x04ce] = 0xc9;
        memory[location + 9] = 0;
        cpu.execute(9876);
        
        // Bounding box of all sprites. Stored y is one less than drawn, and values from 240 wrap
        // negative: 250 gives 251 - 256 = -5. Each entry's x and character are byte pairs at
        // 0xc780 + 2i.
        int yBase = 256, yMax = 0, xBase = 256, xMax = 0;
        for (int i = 6; i < 64; i++) {
            if (memory[0xc700 + i] == 0xd0)
                break;
            
            int y = memory[0xc700 + i] + 1;
            if (y >= 240)
                y -= 256;
            int x = memory[0xc780 + (i << 1)];
            if (y < yBase)
                yBase = y;
            if (y + 8 > yMax)
                yMax = y + 8;
            if (x < xBase)
                xBase = x;
            if (x + 8 > xMax)
                xMax = x + 8;
        }
        
        entityImage = null;
        // Only boxes up to 64 by 64 get an image; otherwise the image stays null and the panel
        // shrinks to 16 by 16.
        if (xMax > xBase && yMax > yBase && xMax - xBase <= 64 && yMax - yBase <= 64) {
            entityImage = new BufferedImage(xMax - xBase, yMax - yBase, BufferedImage.TYPE_INT_RGB);
            Dimension max = getMaximumSize();
            // The image is shown at twice its size, capped by the maximum size.
            int width = entityImage.getWidth() << 1;
            int height = entityImage.getHeight() << 1;
            if (width > max.width)
                width = max.width;
            if (height > max.height)
                height = max.height;
            setPreferredSize(new Dimension(width, height));
            setSize(getPreferredSize());
            
            int[] vram = tileset.getVRAM();
            for (int i = 6; i < 64; i++) {
                if (memory[0xc700 + i] == 0xd0)
                    break;
                
                int y = memory[0xc700 + i] + 1;
                if (y >= 240)
                    y -= 256;
                int x = memory[0xc780 + (i << 1)];
                Renderer.renderSpriteCharacter(vram, memory[0xc781 + (i << 1)], x - xBase, y - yBase, colors, entityImage);
            }
        } else {
            setPreferredSize(new Dimension(16, 16));
            setSize(getPreferredSize());
        }
        
        repaint();
    }
    
    protected final void fireActionPerformed() {
        // Listeners receive a null event.
        for (ActionListener listener : listeners)
            listener.actionPerformed(null);
    }
    
    public final void addActionListener(ActionListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    
    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }
    
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (entityImage != null) {
            graphics.drawImage(entityImage, 0, 0, getWidth(), getHeight(), null);
            if (selected) {
                graphics.setColor(Color.RED);
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        }
    }
}
