/*
 * Renders one 16x16 meta tile into an offscreen image from a meta tileset, the tileset's VRAM and
 * a 32-entry colour cache, then paints it scaled and centred, with a selection outline and a red
 * diagonal on each quadrant whose tile number the tileset lacks. setMetaTile swaps the change
 * listeners on the three data sources; each listener refreshes the cache or image through update.
 * Left click selects a quadrant, right click clears it, and action listeners get a null event on
 * selection changes and matching meta tile changes.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class MetaTilePanel extends JPanel {
    private final float PREFERRED_SCALE = 4f;

    private BufferedImage metaTileImage = new BufferedImage(16, 16,
        BufferedImage.TYPE_INT_RGB);
    /**
     * Holds one converted colour per palette entry, indexed like palette.getColors().
     */
    private Color[] colors = new Color[32];
    private MetaTileset metaTileset;
    private int metaTile;
    private Tileset tileset;
    private Palette palette;
    private int selectedTile = -1;
    private boolean selected;

    /**
     * Set by paintComponent and read by the mouse mapping, so clicks use the last painted position
     * and scale.
     */
    private int offsetX, offsetY;
    private float scale = PREFERRED_SCALE;

    private final LinkedList<ActionListener> listeners = new LinkedList<>();

    private final ChangeListener tilesetChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change e) {
            // Only changes to 9-bit tile numbers (below 512) repaint this panel.
            if (e.getData(tileset) < 512)
                update();
        }
    };

    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change e) {
            // A negative value names a whole background palette as -index-1: -1 gives entries 0 to
            // 15, -2 gives 16 to 31, -3 refreshes all 32.
            int index = e.getData(palette);
            if (index < 0) {
                int bgPalette = -index - 1;
                int start = bgPalette * 16;
                int end = start + 16;
                if (bgPalette == 2) {
                    start = 0;
                    end = 32;
                }

                for (int i = start; i < end; i++) {
                    int rgb = palette.getColors()[i];
                    // Two bits per channel, each 0..3 stretched to 0..255: 0x1B gives red 255,
                    // green 170, blue 85.
                    colors[i] = new Color((rgb & 0x03) * 255 / 3,
                        ((rgb & 0x0C) >> 2) * 255 / 3,
                        ((rgb & 0x30) >> 4) * 255 / 3);
                }
            } else {
                int rgb = palette.getColors()[index];
                colors[index] = new Color((rgb & 0x03) * 255 / 3,
                    ((rgb & 0x0C) >> 2) * 255 / 3,
                    ((rgb & 0x30) >> 4) * 255 / 3);
            }
            update();
        }
    };

    private final ChangeListener metaTileChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change e) {
            // A negative value is taken as a change to every meta tile, so it always refreshes.
            if (e.getData(metaTileset) < 0 || metaTile == e.getData(
                metaTileset)) {
                update();
                fireActionPerformed();
            }
        }
    };

    public MetaTilePanel(int metaTile, MetaTileset metaTileset,
        Tileset tileset, Palette palette) {
        setMetaTile(metaTile, metaTileset, tileset, palette);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    int x = toScreenX(e.getX());
                    int y = toScreenY(e.getY());
                    // Points outside the 16x16 image are ignored; inside, x 12 and y 3 give
                    // quadrant 0*2+1 = 1, the top right.
                    if (x >= 0 && x < metaTileImage.getWidth() && y >= 0 &&
                        y < metaTileImage.getHeight())
                        setSelectedTile((y / 8) * 2 + x / 8);
                } else if (SwingUtilities.isRightMouseButton(e))
                    setSelectedTile(-1);
            }
        });
    }

    public void setMetaTileset(MetaTileset metaTileset, Tileset tileset,
        Palette palette) {
        setMetaTile(metaTile, metaTileset, tileset, palette);
    }

    /**
     * All three sources must be non-null, as they are dereferenced below. Listeners leave only
     * objects being replaced, then are added to the new set, and the colour cache is fully
     * rebuilt.
     */
    public void setMetaTile(int metaTile, MetaTileset metaTileset,
        Tileset tileset, Palette palette) {
        if (this.metaTileset != null && this.metaTileset != metaTileset) {
            this.metaTileset.removeChangeListener(metaTileChangeListener);
        }
        if (this.tileset != null && this.tileset != tileset) {
            this.tileset.removeChangeListener(tilesetChangeListener);
        }
        if (this.palette != null && this.palette != palette) {
            this.palette.removeChangeListener(paletteChangeListener);
        }

        selectedTile = -1;
        this.metaTileset = metaTileset;
        this.tileset = tileset;
        this.metaTile = metaTile;
        this.palette = palette;

        int i = 0;
        for (int rgb : palette.getColors()) {
            colors[i++] = new Color((rgb & 0x03) * 255 / 3,
                ((rgb & 0x0C) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
        }
        metaTileset.addChangeListener(metaTileChangeListener);
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);

        update();
    }

    /**
     * Keeps the current sources and listeners, only clearing the quadrant selection and
     * re-rendering.
     */
    public void setMetaTile(int metaTile) {
        selectedTile = -1;
        this.metaTile = metaTile;
        update();
    }

    /**
     * Clears the quadrant selection but, unlike setSelectedTile, notifies no action listener.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        selectedTile = -1;
        repaint();
    }

    public void setSelectedTile(int selectedTile) {
        this.selectedTile = selectedTile;
        repaint();
        fireActionPerformed();
    }

    public int getSelectedTile() {
        return selectedTile;
    }

    private void update() {
        // Uses the current index, meta tileset, VRAM and colours, so all must be set before this
        // runs.
        int[] metaTile = metaTileset.getMetaTile(this.metaTile);
        Renderer.renderMetaTile(tileset.getVRAM(), metaTile, 0, 0, false,
            colors, metaTileImage);
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        // At scale 4 a 16x16 image asks for 64x64 plus insets.
        return new Dimension((int) (metaTileImage.getWidth() * PREFERRED_SCALE) + insets.left + insets.right,
            (int) (metaTileImage.getHeight() * PREFERRED_SCALE) + insets.top + insets.bottom);
    }

    private int toScreenX(int x) {
        // Casting truncates toward zero, so a click 2 pixels left of the image at scale 4 would
        // give 0; subtracting 1 gives -1 and the click is rejected.
        return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x -
            offsetX) / scale) - 1;

    }

    private int toScreenY(int y) {
        return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y -
            offsetY) / scale) - 1;
    }

    protected final void fireActionPerformed() {
        for (ActionListener l : listeners)
            l.actionPerformed(null);
    }

    public final void addActionListener(ActionListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Overlays go on a fresh copy so they never build up in the rendered metaTileImage.
        BufferedImage img = new BufferedImage(metaTileImage.getWidth(),
            metaTileImage.getHeight(), metaTileImage.getType());
        Graphics2D imgG = img.createGraphics();
        imgG.drawImage(metaTileImage, 0, 0, null);
        if (selected) {
            imgG.setColor(Color.RED);
            imgG.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        } else if (selectedTile >= 0) {
            imgG.setColor(Color.WHITE);
            // Quadrant 3 draws its outline at (8, 8).
            imgG.drawRect((selectedTile % 2) * 8, (selectedTile / 2) * 8, 8, 8);
        } else {
            imgG.setColor(Color.WHITE);
            imgG.drawRect(0, 0, metaTileImage.getWidth(), metaTileImage.getHeight());
        }

        int[] metaTile = metaTileset.getMetaTile(this.metaTile);
        imgG.setColor(Color.RED);
        imgG.setStroke(new BasicStroke(1.5f));
        for(int i = 0; i < 4; i++) {
            // Builds the 9-bit tile number from the low byte plus bit 0 of the attribute byte. The
            // line is drawn in image pixels and stays inside its 8x8 quadrant.
            if (!tileset.contains(((metaTile[i*2+1] & 1) << 8) | metaTile[i*2]))
                imgG.drawLine((i%2)*8 + 1,(i/2)*8 + 1, (i%2)*8 + 6,(i/2)*8 + 6);
        }

        imgG.dispose();

        Insets insets = getInsets();
        int availableWidth = getWidth() - (insets.left + insets.right);
        int availableHeight = getHeight() - (insets.top + insets.bottom);
        // The largest scale that fits both dimensions inside the insets.
        float preferredScale = Math.min((float)availableWidth/(float)img.getWidth(), (float)availableHeight/(float)img.getHeight());
        // Only a gap above 2 image pixels both ways moves the scale, and then only halfway, so it
        // eases in over repeated paints: from 4 toward 10 on a 16 pixel image it jumps to 7.
        if (Math.abs(preferredScale - scale) * img.getWidth() > 2 &&
            Math.abs(preferredScale - scale) * img.getHeight() > 2)
            scale = scale + (preferredScale-scale) * .5f;
        // Centres the image, clamped to the inset edge when it overflows.
        offsetX = Math.max(0, (int)((availableWidth - img.getWidth() * scale) / 2)) + insets.left;
        offsetY = Math.max(0, (int)((availableHeight - img.getHeight() * scale) / 2)) + insets.top;

        g.drawImage(img, offsetX, offsetY, (int)(img.getWidth() * scale), (int)(img.getHeight() * scale), null);
    }
}
