/*
 * Shows a sheet of 8x8 tiles, 32 per row, rendered from the Tiles data's VRAM with colors decoded
 * from one 16-color bank of the Palette. Users select tiles with the mouse, resize the sheet by
 * dragging the extra cell after the last tile, move tiles with Ctrl+arrows, and copy or paste
 * images through the system clipboard. Change listeners on Tiles and Palette re-decode colors and
 * re-render into a cached image, which paintComponent scales and centers; the offsets and scale it
 * stores are what the mouse handlers use to map pointer positions back to tiles. Selection setters
 * notify listeners through fireActionPerformed, and edits to tile data are handed to
 * KiddEd.startTransaction as Runnables.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tiles;

import editors.KiddEd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

/**
 * Extends ScalablePanel, whose isIntegerScaling, getPreferredScale and scaleUpdated drive the
 * sizing in getPreferredSize and paintComponent; this class reports its current scale through
 * getScale.
 */
@SuppressWarnings("serial")
public class TilesPanel extends ScalablePanel {
    /**
     * Pixel width of one full row, 32 tiles of 8 pixels each, the row length that every
     * index-to-cell calculation here assumes.
     */
    private static final int WIDTH = 256;

    /**
     * Cursor the panel had when built, restored whenever the pointer is not over an active cell.
     */
    private final Cursor defaultCursor;

    /**
     * Rendered sheet without selection outlines; render rebuilds it, paintComponent copies and
     * scales it, and copyToClipboard snapshots it.
     */
    private BufferedImage image;
    /**
     * Decoded colors for two 16-entry banks; a single-entry palette change refreshes only entries
     * of the shown bank within the current bit depth.
     */
    private Color[] colors = new Color[32];

    private Tiles tiles;
    private Palette palette;
    /**
     * VRAM array cached by update and handed to the renderer by render.
     */
    private int[] vram;

    /**
     * Selected tile indices as rows of equal width, where the last row may end in -1 padding, e.g.
     * {{2,3},{7,-1}}; it starts as {{0}}.
     */
    private int[][] selectedTiles = {new int[1]};
    /**
     * Palette bank shown, used as offset pal*16 into colors and placed at bit 11 of the character
     * word.
     */
    private int pal;
    /**
     * Kept as 0 or 1 rather than a boolean so render can shift it straight into bit 9 of the
     * character word.
     */
    private int mirrored;

    private boolean selectionEnabled = true;
    private boolean multiSelectionEnabled = true;
    private boolean allowDiscontinuousSelection = true;

    /**
     * When true, an edit to a tile not already selected moves the selection onto it, and listeners
     * are notified after each edit.
     */
    private boolean selectOnChange = true;

    /**
     * Set during a shift-click range change so toggleSelectedTile skips its own repaint and
     * notification; fireActionPerformed clears it.
     */
    private boolean adjustingSelection;

    /**
     * Press state: dragging resizes the sheet from the add cell, selecting sweeps the selection
     * across tiles, and dragRemove says that sweep deselects instead of selecting.
     */
    private boolean dragging, selecting, dragRemove;

    /**
     * Top-left corner of the scaled image inside the panel, set by paintComponent and read by
     * toScreenX and toScreenY.
     */
    private int offsetX, offsetY;

    /**
     * Current display scale, stepped or eased toward the fit scale in paintComponent.
     */
    private float scale = 1.0f;

    /**
     * When set, sizing follows the parent's width instead of the preferred scale.
     */
    private boolean matchParentWidth;

    /**
     * Notified with a null event on selection changes; addActionListener refuses duplicates.
     */
    private final LinkedList<ActionListener> listeners = new LinkedList<>();

    /**
     * Keeps the view in step with tile edits: it may move the selection to the edited tile, always
     * re-reads VRAM and re-renders, then notifies listeners if selectOnChange is set.
     */
    private final ChangeListener tilesChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            if (selectOnChange) {
                // The value is compared with and used as a tile index; a negative value never
                // replaces the selection.
                int data = change.getData(tiles);
                boolean contains = false;
                for (int i = 0; i < selectedTiles.length; i++) {
                    for (int j = 0; j < selectedTiles[i].length; j++) {
                        if (data == selectedTiles[i][j]) {
                            contains = true;
                        }
                    }
                }
                // An edit to a tile that is already part of a multi-tile selection leaves that
                // selection intact.
                if (!contains && data >= 0) {
                    selectedTiles = new int[][]{{data}};
                }
            }
            update();
            if (selectOnChange) {
                fireActionPerformed();
            }
        }
    };

    /**
     * Refreshes decoded colors when the palette changes and re-renders only if a color the shown
     * bank can reach is affected.
     */
    private final ChangeListener paletteChangeListener = new ChangeListener() {
        @Override
        public void changeOccurred(Change change) {
            int data = change.getData(palette);
            // A negative value carries an index i as -(i+1), e.g. -3 gives 2; when i is 2 or the
            // shown bank, every entry of that bank within the current bit depth is decoded again.
            if (data < 0) {
                int i = -data - 1;
                if (i == 2 || i == pal) {
                    int start = pal * 16;
                    // Entries in use span 2^bpp from the bank start, e.g. bank 1 at 4 bpp covers
                    // entries 16 to 31.
                    int end = start + (1 << tiles.getBPP());
                    for (i = start; i < end; i++) {
                        int data2 = palette.getColors()[i];
                        // Each palette entry packs two bits per channel, bits 0-1 red, 2-3 green,
                        // 4-5 blue, each scaled from 0..3 to 0..255; e.g. 0x39 gives red 85, green
                        // 170, blue 255.
                        colors[i] = new Color(
                                (data2 & 0x03) * 255 / 3,
                                ((data2 & 0x0C) >> 2) * 255 / 3,
                                ((data2 & 0x30) >> 4) * 255 / 3);
                    }
                    render();
                }
            } else if (data >= pal * 16 && data < pal * 16 + (1 << tiles.getBPP())) {
                // A single-entry change outside the shown bank's reachable range is ignored, since
                // no rendered tile uses it.
                int data2 = palette.getColors()[data];
                colors[data] = new Color(
                        (data2 & 0x03) * 255 / 3,
                        ((data2 & 0x0C) >> 2) * 255 / 3,
                        ((data2 & 0x30) >> 4) * 255 / 3);
                render();
            }
        }
    };

    /**
     * Attaches the data first, then wires mouse selection, sheet-resize dragging, cursor feedback
     * and the Ctrl+arrow bindings.
     */
    public TilesPanel(Tiles tiles, Palette palette) {
        setTiles(tiles, palette);
        defaultCursor = getCursor();
        final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Negative sheet x values are floored, so a point just left of the sheet, e.g.
                    // -3, gives column -1 and is rejected rather than landing in column 0.
                    int x = toScreenX(e.getX());
                    if (x >= 0) {
                        x /= 8;
                    } else {
                        x = (x / 8) - 1;
                    }
                    int y = toScreenY(e.getY()) / 8;
                    if (x < 0 || x >= 32 || y < 0) {
                        return;
                    }
                    // Row-major index with 32 tiles per row, e.g. column 5 of row 2 is tile 69.
                    int tile = y * 32 + x;
                    if (selectionEnabled) {
                        if (multiSelectionEnabled) {
                            // Shift-click before the first tile adds every tile down to the click;
                            // inside the range it toggles each tile from the last down to just
                            // after the click; after the last it adds every tile up to the click.
                            // Clicking exactly the first or last tile does nothing.
                            if (e.isShiftDown()) {
                                if (tile < getFirstSelectedTile()) {
                                    // The flag makes the toggles below skip their own repaint and
                                    // notification, so the range is reported once by the explicit
                                    // calls after the loop.
                                    adjustingSelection = true;
                                    for (int i = getFirstSelectedTile() - 1; i >= tile; i--) {
                                        if (!isSelectedTile(i)) {
                                            toggleSelectedTile(i);
                                        }
                                    }
                                    repaint();
                                    fireActionPerformed();
                                } else if (tile > getFirstSelectedTile() && tile < getLastSelectedTile()) {
                                    adjustingSelection = true;
                                    for (int i = getLastSelectedTile(); i > tile; i--) {
                                        toggleSelectedTile(i);
                                    }
                                    repaint();
                                    fireActionPerformed();
                                } else if (tile > getLastSelectedTile()) {
                                    adjustingSelection = true;
                                    for (int i = getLastSelectedTile() + 1; i <= tile; i++) {
                                        if (!isSelectedTile(i)) {
                                            toggleSelectedTile(i);
                                        }
                                    }
                                    repaint();
                                    fireActionPerformed();
                                }
                            } else if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                                // The platform menu-shortcut modifier toggles one tile and records
                                // whether a sweep starting here should deselect.
                                dragRemove = isSelectedTile(tile);
                                toggleSelectedTile(tile);
                            } else {
                                setSelectedTile(tile);
                            }
                        } else {
                            setSelectedTile(tile);
                        }
                    }
                    // The cell at index tilesCount, one past the last tile, is the add cell; when
                    // tiles may be added, pressing it starts a resize drag instead of a selection
                    // sweep.
                    int tilesCount = (TilesPanel.this.tiles.getLength() / 32);
                    dragging = false;
                    if (tile == tilesCount && TilesPanel.this.tiles.canAddTileToTileset()) {
                        dragging = true;
                    }
                    selecting = !dragging;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Any button release ends both drag modes and the remove flag.
                dragging = false;
                selecting = false;
                dragRemove = false;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Both coordinates are floored here, so points above or left of the sheet give
                // negative cells and the default cursor.
                int x = toScreenX(e.getX());
                int y = toScreenY(e.getY());
                if (x >= 0) {
                    x /= 8;
                } else {
                    x = (x / 8) - 1;
                }
                if (y >= 0) {
                    y /= 8;
                } else {
                    y = (y / 8) - 1;
                }
                int tile = y * 32 + x;
                int tilesCount = (TilesPanel.this.tiles.getLength() / 32);
                // Row limit is tilesCount/32 + 1, the rows holding tiles plus the add cell; e.g.
                // 40 tiles allow rows 0 and 1.
                if (x < 0 || x >= 32 || y < 0 || y >= (((tilesCount - 1) + 1) / 32) + 1) {
                    setCursor(defaultCursor);
                } else if (tile == tilesCount && TilesPanel.this.tiles.canAddTileToTileset()) {
                    setCursor(resizeCursor);
                } else if (selectionEnabled && tile < tilesCount) {
                    setCursor(handCursor);
                } else {
                    setCursor(defaultCursor);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int x = toScreenX(e.getX());
                if (x >= 0) {
                    x /= 8;
                } else {
                    x = (x / 8) - 1;
                }
                int y = toScreenY(e.getY()) / 8;
                int tile = y * 32 + x;
                int tilesCount = (TilesPanel.this.tiles.getLength() / 32);
                // In a sweep a tile is toggled only when its state equals dragRemove: a normal
                // sweep adds unselected tiles, and a sweep that began on a selected tile removes
                // selected ones.
                if (selecting) {
                    if (selectionEnabled && multiSelectionEnabled && x >= 0 && x < 32) {
                        if (isSelectedTile(tile) == dragRemove) {
                            toggleSelectedTile(tile);
                        }
                    }
                } else if (dragging && (Math.abs(tile - tilesCount) == 1 || tile / 32 == tilesCount / 32)) {
                    if (tile > tilesCount) {
                        KiddEd.startTransaction(new Runnable() {
                            @Override
                            public void run() {
                                TilesPanel.this.tiles.addTile();
                            }
                        });
                    } else if (tile < tilesCount) {
                        KiddEd.startTransaction(new Runnable() {
                            @Override
                            public void run() {
                                TilesPanel.this.tiles.removeTile();
                            }
                        });
                    }
                    // Leaving the 32 columns ends the resize drag until the next press.
                    dragging = x >= 0 && x < 32;
                    if (!dragging) {
                        setCursor(defaultCursor);
                    }
                }
            }
        });
        // Ctrl + arrow keys move the selected tiles
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs the move through KiddEd.startTransaction with the live selection grid;
                // WHEN_IN_FOCUSED_WINDOW makes the binding fire whenever the window has focus, not
                // only when this panel does.
                KiddEd.startTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TilesPanel.this.tiles.moveLeft(selectedTiles);
                    }
                });
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KiddEd.startTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TilesPanel.this.tiles.moveUp(selectedTiles);
                    }
                });
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KiddEd.startTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TilesPanel.this.tiles.moveRight(selectedTiles);
                    }
                });
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KiddEd.startTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TilesPanel.this.tiles.moveDown(selectedTiles);
                    }
                });
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Controls only whether clicks select and outlines are drawn; the stored selection is kept.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        repaint();
    }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        this.multiSelectionEnabled = multiSelectionEnabled;
        repaint();
    }

    /**
     * When false, toggleSelectedTile accepts only first-1, first, last and last+1 and keeps the
     * selection as a single row.
     */
    public void setAllowDiscontinuousSelection(boolean allowDiscontinuousSelection) {
        this.allowDiscontinuousSelection = allowDiscontinuousSelection;
        repaint();
    }

    /**
     * Set false to keep the selection and send no notification when tiles are edited.
     */
    public void setSelectOnChange(boolean selectOnChange) {
        this.selectOnChange = selectOnChange;
    }

    /**
     * Places the whole rendered sheet on the clipboard as an image, including the blank add-cell
     * area but without selection outlines.
     */
    public void copyToClipboard() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            private BufferedImage data;

            {
                // The raster is copied when the Transferable is built, so later renders do not
                // change what was placed on the clipboard.
                data = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return (DataFlavor.imageFlavor.equals(flavor));
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return data;
            }
        }, null);
    }

    /**
     * Builds an image of the selection grid, 8 pixels per cell, with row x drawn at height x*8 and
     * column y at width y*8; -1 padding cells stay transparent. Unlike render, the character word
     * here carries no mirror bit.
     */
    public void copyTilesToClipboard() {
        // Width comes from the first row's length, which every row of the grid shares.
        final BufferedImage data = new BufferedImage(selectedTiles[0].length * 8,
                selectedTiles.length * 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < selectedTiles.length; x++) {
            for (int y = 0; y < selectedTiles[x].length; y++) {
                if (selectedTiles[x][y] >= 0) {
                    Renderer.renderCharacter(tiles.getVRAM(),
                            pal << 11 | tiles.getDestination() / 32 + selectedTiles[x][y], y * 8, x * 8, colors, data);
                }
            }
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return (DataFlavor.imageFlavor.equals(flavor));
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return data;
            }
        }, null);
    }

    public boolean canPasteFromClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
    }

    /**
     * Redraws whatever image the clipboard holds into an RGB buffer so pixels can be read with
     * getRGB, then maps it onto the whole sheet; clipboard errors are printed and the paste is
     * skipped.
     */
    public void pasteFromClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
                Image data = (Image) clipboard.getData(DataFlavor.imageFlavor);
                BufferedImage image = new BufferedImage(data.getWidth(null), data.getHeight(null), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.drawImage(data, 0, 0, data.getWidth(null), data.getHeight(null), null);
                g.dispose();
                setPixels((BufferedImage) image);
            }
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conversion as pasteFromClipboard, but the image is cut into 8x8 blocks laid over the
     * current selection grid.
     */
    public void pasteTileFromClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
                Image data = (Image) clipboard.getData(DataFlavor.imageFlavor);
                BufferedImage image = new BufferedImage(data.getWidth(null), data.getHeight(null), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.drawImage(data, 0, 0, data.getWidth(null), data.getHeight(null), null);
                g.dispose();
                setPixels(selectedTiles, (BufferedImage) image);
            }
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switching data moves the listeners from the old objects to the new ones, decodes every
     * palette color, drops a selection that names a tile past the new count back to tile 0, and
     * re-reads and renders VRAM. Passing the same pair again returns at once.
     */
    public void setTiles(Tiles tiles, Palette palette) {
        if (this.tiles == tiles && this.palette == palette) {
            return;
        }
        if (this.tiles != null && this.tiles != tiles) {
            this.tiles.removeChangeListener(tilesChangeListener);
        }
        if (this.palette != null && this.palette != palette) {
            this.palette.removeChangeListener(paletteChangeListener);
        }
        this.tiles = tiles;
        this.palette = palette;
        int x = 0;
        for (int color : palette.getColors()) {
            colors[x++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
        }
        if (selectedTiles != null) {
            for (int selectedX = 0; selectedX < selectedTiles.length; selectedX++) {
                for (int selectedY = 0; selectedY < selectedTiles[selectedX].length; selectedY++) {
                    // One out-of-range entry resets the whole selection; the break leaves the
                    // inner loop, and the outer loop then ends because the reset grid has one row.
                    if (selectedTiles[selectedX][selectedY] >= tiles.getLength() / 32) {
                        selectedTiles = new int[][]{new int[1]};
                        break;
                    }
                }
            }
        } else {
            selectedTiles = new int[][]{new int[1]};
        }
        tiles.addChangeListener(tilesChangeListener);
        palette.addChangeListener(paletteChangeListener);
        setCursor(defaultCursor);
        update();
    }

    /**
     * Indices past the last tile are ignored; a valid one replaces the selection with a one-cell
     * grid and notifies listeners.
     */
    public void setSelectedTile(int index) {
        if (index < tiles.getLength() / 32) {
            selectedTiles = new int[][]{{index}};
            repaint();
            fireActionPerformed();
        }
    }

    public boolean isSelectedTile(int index) {
        if (selectedTiles == null) {
            return false;
        }
        for (int x = 0; x < selectedTiles.length; x++) {
            for (int y = 0; y < selectedTiles[x].length; y++) {
                if (selectedTiles[x][y] == index) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getSelectedTile() {
        return getFirstSelectedTile();
    }

    /**
     * The first cell of the first row; toggleSelectedTile keeps the flattened selection sorted, so
     * in grids it builds this is the smallest index.
     */
    public int getFirstSelectedTile() {
        if (selectedTiles == null) {
            return -1;
        }
        return selectedTiles[0][0];
    }

    /**
     * Scans the last row from its end past -1 padding, e.g. {{3,4},{5,-1}} gives 5; a row of only
     * padding gives -1.
     */
    public int getLastSelectedTile() {
        if (selectedTiles == null) {
            return -1;
        }
        for (int i = selectedTiles[selectedTiles.length - 1].length - 1; i >= 0; i--) {
            if (selectedTiles[selectedTiles.length - 1][i] >= 0) {
                return selectedTiles[selectedTiles.length - 1][i];
            }
        }
        return -1;
    }

    /**
     * The array is stored as given, without checks, so later changes by the caller show in the
     * selection.
     */
    public void setSelectedTiles(int[][] tiles) {
        selectedTiles = tiles;
        repaint();
        fireActionPerformed();
    }

    /**
     * Adds or removes one tile in the selection, kept as a sorted flat list. The grid is flattened
     * row-major up to the first -1; the index is removed if present, otherwise inserted before the
     * first larger entry or appended; the list is then laid out as a grid again. Indices past the
     * last tile are ignored.
     */
    public void toggleSelectedTile(int index) {
        if (index < tiles.getLength() / 32) {
            int length = 0;
            // From here on, tiles is this local flat list, not the Tiles field used on the line
            // above.
            int[] tiles = new int[selectedTiles.length * selectedTiles[0].length];
            // With discontinuous selection off, rejecting every other index keeps the selection
            // one contiguous run.
            if (!allowDiscontinuousSelection && (index < getFirstSelectedTile() - 1 || index > getLastSelectedTile() + 1
                    || index > getFirstSelectedTile() && index < getLastSelectedTile())) {
                return;
            }
            // Flattening stops at the first negative entry, which the layout below only ever
            // places as trailing padding.
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = selectedTiles[i / selectedTiles[0].length][i % selectedTiles[0].length];
                if (tiles[i] < 0) {
                    break;
                }
                length++;
            }
            tiles = Arrays.copyOf(tiles, length);
            boolean done = false;
            for (int i = 0; i < tiles.length && !done; i++) {
                if (index == tiles[i]) {
                    int[] temp = new int[tiles.length - 1];
                    if (i > 0) {
                        System.arraycopy(tiles, 0, temp, 0, i);
                    }
                    System.arraycopy(tiles, i + 1, temp, i, tiles.length - (i + 1));
                    tiles = temp;
                    done = true;
                } else if (index < tiles[i]) {
                    if (tiles[tiles.length - 1] <= -1) {
                        for (int j = tiles.length - 1; j > 0; j--) {
                            tiles[j] = tiles[j - 1];
                        }
                        tiles[0] = index;
                    } else {
                        int[] temp = new int[tiles.length + 1];
                        if (i > 0) {
                            System.arraycopy(tiles, 0, temp, 0, i);
                        }
                        System.arraycopy(tiles, i, temp, i + 1, tiles.length - i);
                        temp[i] = index;
                        tiles = temp;
                    }
                    done = true;
                }
            }
            if (!done) {
                tiles = Arrays.copyOf(tiles, tiles.length + 1);
                tiles[tiles.length - 1] = index;
            }
            if (allowDiscontinuousSelection) {
                // An empty result re-selects the index, so toggling the only selected tile leaves
                // it selected, e.g. {{5}} toggled at 5 stays {{5}}.
                if (tiles.length < 1) {
                    selectedTiles = new int[][]{{index}};
                } else if (tiles.length == 1) {
                    selectedTiles = new int[][]{tiles};
                } else {
                    // Keeps the current row width, or uses width 2 when rows had one cell; e.g.
                    // [2,3,7] from a one-wide grid becomes {{2,3},{7,-1}}.
                    if (selectedTiles[0].length > 1) {
                        selectedTiles = new int[(tiles.length - 1) / selectedTiles[0].length + 1][selectedTiles[0].length];
                    } else {
                        selectedTiles = new int[(tiles.length - 1) / 2 + 1][2];
                    }
                    // Only the last row can be partial, so only it is pre-filled with -1 before
                    // the copy.
                    Arrays.fill(selectedTiles[selectedTiles.length - 1], -1);
                    for (int i = 0; i < tiles.length; i++) {
                        selectedTiles[i / selectedTiles[0].length][i % selectedTiles[0].length] = tiles[i];
                    }
                }
            } else {
                if (tiles.length < 1) {
                    selectedTiles = new int[][]{{index}};
                } else {
                    selectedTiles = new int[][]{tiles};
                }
            }
            // During a shift-click batch the caller repaints and notifies once at the end.
            if (!adjustingSelection) {
                repaint();
                fireActionPerformed();
            }
        }
    }

    /**
     * A bank change re-renders only when the value differs; the selection is untouched.
     */
    public void setPal(int pal) {
        if (this.pal != pal) {
            this.pal = pal;
            render();
        }
    }

    public void setMirrored(boolean mirrored) {
        if (this.mirrored != (mirrored ? 1 : 0)) {
            this.mirrored = mirrored ? 1 : 0;
            render();
        }
    }

    /**
     * The flip applies to the whole selection grid inside one startTransaction call.
     */
    public void flipH() {
        if (selectedTiles != null) {
            KiddEd.startTransaction(new Runnable() {
                @Override
                public void run() {
                    tiles.flipH(selectedTiles);
                }
            });
        }
    }

    public void flipV() {
        if (selectedTiles != null) {
            KiddEd.startTransaction(new Runnable() {
                @Override
                public void run() {
                    tiles.flipV(selectedTiles);
                }
            });
        }
    }

    /**
     * Picks the tile at row tile, column x of the selection grid and forwards y and index to
     * Tiles.setPixel.
     */
    public void setPixel(final int tile, final int x, final int y, final int index) {
        if (selectedTiles != null) {
            KiddEd.startTransaction(new Runnable() {
                @Override
                public void run() {
                    tiles.setPixel(selectedTiles[tile][x], y, index);
                }
            });
        }
    }

    /**
     * Reads through the same grid lookup as setPixel and returns 0 when there is no selection.
     */
    public int getPixel(int tile, int x, int y) {
        if (selectedTiles != null) {
            return tiles.getPixel(selectedTiles[tile][x], y);
        }
        return 0;
    }

    /**
     * Converts an image into color indices for the whole sheet. Each pixel takes the nearest of
     * the 2^bpp colors in the shown bank by RGB distance, and fully transparent pixels take 0. The
     * area is clipped to the smaller of the sheet image and the input.
     */
    public void setPixels(BufferedImage image) {
        int minHeight = Math.min(this.image.getHeight(), image.getHeight());
        int minWidth = Math.min(this.image.getWidth(), image.getWidth());
        final int[][] colors = new int[minHeight][minWidth];
        for (int y = 0; y < minHeight; y++) {
            for (int x = 0; x < minWidth; x++) {
                Color pixelColor = new Color(image.getRGB(x, y), true);
                int index = 0;
                if (pixelColor.getAlpha() > 0) {
                    double minDiff = Double.MAX_VALUE;
                    // The strict comparison keeps the lowest index among equally near colors; e.g.
                    // at 2 bpp only bank entries 0 to 3 are tried.
                    for (int color = 0; color < (1 << tiles.getBPP()); color++) {
                        // Bank 1 starts at entry 16; any other pal value reads bank 0.
                        int r = this.colors[pal == 1 ? 16 + color : color].getRed() - pixelColor.getRed();
                        int g = this.colors[pal == 1 ? 16 + color : color].getGreen() - pixelColor.getGreen();
                        int b = this.colors[pal == 1 ? 16 + color : color].getBlue() - pixelColor.getBlue();
                        double dist = Math.sqrt(r * r + g * g + b * b);
                        if (dist < minDiff) {
                            minDiff = dist;
                            index = color;
                        }
                    }
                }
                colors[y][x] = index;
            }
        }
        KiddEd.startTransaction(new Runnable() {
            @Override
            public void run() {
                tiles.setPixels(colors);
            }
        });
    }

    /**
     * Fills one tile from the top-left 8x8 pixels of the image, and a smaller image gives a
     * smaller block. Alpha is not checked here, so transparent pixels match by their RGB.
     */
    public void setPixels(int tile, BufferedImage image) {
        int minHeight = Math.min(8, image.getHeight());
        int minWidth = Math.min(8, image.getWidth());
        final int[][] colors = new int[minHeight][minWidth];
        for (int y = 0; y < minHeight; y++) {
            for (int x = 0; x < minWidth; x++) {
                Color color = new Color(image.getRGB(x, y));
                int index = 0;
                double minDiff = Double.MAX_VALUE;
                for (int i = 0; i < (1 << tiles.getBPP()); i++) {
                    int r = this.colors[pal == 1 ? 16 + i : i].getRed() - color.getRed();
                    int g = this.colors[pal == 1 ? 16 + i : i].getGreen() - color.getGreen();
                    int b = this.colors[pal == 1 ? 16 + i : i].getBlue() - color.getBlue();
                    double dist = Math.sqrt(r * r + g * g + b * b);
                    if (dist < minDiff) {
                        minDiff = dist;
                        index = i;
                    }
                }
                colors[y][x] = index;
            }
        }
        KiddEd.startTransaction(new Runnable() {
            @Override
            public void run() {
                tiles.setPixels(tile, colors);
            }
        });
    }

    /**
     * Cuts the image into 8x8 blocks matching the grid: row tileX reads from height tileX*8,
     * column tileY from width tileY*8. Edge blocks are cropped, e.g. a 12-pixel-wide image gives
     * column 1 a 4-pixel width, and blocks wholly outside the image stay null.
     */
    public void setPixels(final int[][] tiles, BufferedImage image) {
        // The parameter tiles shadows the field, so the data object is reached as this.tiles and
        // TilesPanel.this.tiles.
        final int[][][][] colors = new int[tiles.length][tiles[0].length][][];
        for (int tileX = 0; tileX < tiles.length; tileX++) {
            for (int tileY = 0; tileY < tiles[tileX].length; tileY++) {
                int height = Math.min(8, image.getHeight() - tileX * 8);
                int width = Math.min(8, image.getWidth() - tileY * 8);
                if (width > 0 && height > 0) {
                    colors[tileX][tileY] = new int[height][width];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            Color color = new Color(image.getRGB(tileY * 8 + x, tileX * 8 + y));
                            int index = 0;
                            double minDiff = Double.MAX_VALUE;
                            for (int i = 0; i < (1 << this.tiles.getBPP()); i++) {
                                int r = this.colors[pal == 1 ? 16 + i : i].getRed() - color.getRed();
                                int g = this.colors[pal == 1 ? 16 + i : i].getGreen() - color.getGreen();
                                int b = this.colors[pal == 1 ? 16 + i : i].getBlue() - color.getBlue();
                                double dist = Math.sqrt(r * r + g * g + b * b);
                                if (dist < minDiff) {
                                    minDiff = dist;
                                    index = i;
                                }
                            }
                            colors[tileX][tileY][y][x] = index;
                        }
                    }
                }
            }
        }
        KiddEd.startTransaction(new Runnable() {
            @Override
            public void run() {
                TilesPanel.this.tiles.setPixels(tiles, colors);
            }
        });
    }

    /**
     * Returns the live selection grid, not a copy.
     */
    public int[][] getSelectedTileIndices() {
        return selectedTiles;
    }

    /**
     * Same shape as the selection grid, each cell holding that tile's data from Tiles.getTile; -1
     * padding cells stay null.
     */
    public int[][][] getSelectedTiles() {
        if (selectedTiles == null) {
            return null;
        }
        int[][][] tiles = new int[selectedTiles.length][selectedTiles[0].length][];
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                if (selectedTiles[x][y] >= 0) {
                    tiles[x][y] = this.tiles.getTile(selectedTiles[x][y]);
                }
            }
        }
        return tiles;
    }

    public void setMatchParentWidth(boolean matchParentWidth) {
        this.matchParentWidth = matchParentWidth;
    }

    /**
     * Re-reads VRAM, re-renders, then clamps selected indices after the sheet shrank, e.g. 12
     * becomes 9 when 10 tiles remain; -1 padding is left as is.
     */
    private void update() {
        vram = tiles.getVRAM();
        render();
        if (selectedTiles != null) {
            int tilesCount = tiles.getLength() / 32;
            for (int x = 0; x < selectedTiles.length; x++) {
                for (int y = 0; y < selectedTiles[x].length; y++) {
                    if (selectedTiles[x][y] >= tilesCount) {
                        selectedTiles[x][y] = tilesCount - 1;
                    }
                }
            }
        }
    }

    /**
     * Draws every tile into the cached image at its cell and leaves the add cell blank.
     */
    private void render() {
        final int tilesCount = tiles.getLength() / 32;
        // The add cell counts toward the image size so the sheet has room for it.
        final int totalTiles = tiles.canAddTileToTileset() ? tilesCount + 1 : tilesCount;
        // A size change allocates a new image and calls revalidate, because preferred size depends
        // on its height; e.g. 40 cells give 256 by 16, and 5 cells give 40 by 8. Otherwise the old
        // image is cleared to transparent so tiles removed since the last render do not remain.
        if (image == null || image.getHeight() != ((totalTiles - 1) / 32 + 1) * 8
                || image.getWidth() != Math.min(WIDTH, totalTiles * 8)) {
            image = new BufferedImage(Math.min(WIDTH, totalTiles * 8), ((totalTiles - 1) / 32 + 1) * 8, BufferedImage.TYPE_INT_ARGB);
            revalidate();
        } else {
            Graphics2D g = image.createGraphics();
            Composite comp = g.getComposite();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setComposite(comp);
            g.dispose();
        }
        // Character word: pal at bit 11, mirrored at bit 9, and in the low bits the tile number
        // offset by getDestination()/32; e.g. bank 1, no mirror, destination 0, tile 5 gives
        // 0x805.
        for (int index = 0; index < tilesCount; index++) {
            Renderer.renderCharacter(vram, pal << 11 | mirrored << 9 | tiles.getDestination() / 32 + index,
                    (index % 32) * 8, (index / 32) * 8, colors, image);
        }
        repaint();
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Width reserves 16 extra units when the add cell is possible. With matchParentWidth the scale
     * is the parent's width over 256, truncated under integer scaling, e.g. a 600-pixel parent
     * gives 2.
     */
    @Override
    public Dimension getPreferredSize() {
        float scale = getPreferredScale();
        if (matchParentWidth && getParent() != null && getParent().getWidth() > 0) {
            scale = getParent().getWidth() / (float) WIDTH;
            if (isIntegerScaling()) {
                scale = (int) scale;
            }
        }
        return new Dimension((int) ((WIDTH + (tiles.canAddTileToTileset() ? 16 : 0)) * scale),
                (int) (image.getHeight() * scale));
    }

    /**
     * Inverse of the paint transform; points left of the image are shifted down by one so small
     * negative offsets do not round to 0, e.g. offset 10, scale 2, x 9 gives -1.
     */
    private int toScreenX(int x) {
        return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x - offsetX) / scale) - 1;
    }

    private int toScreenY(int y) {
        return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y - offsetY) / scale) - 1;
    }

    /**
     * Clears adjustingSelection after notifying, which ends a shift-click batch; listeners receive
     * a null event.
     */
    protected final void fireActionPerformed() {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(null);
        }
        adjustingSelection = false;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public final void addActionListener(ActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Draws white outlines on a copy of the sheet so the cached image stays free of selection
     * marks. It then picks a scale that fits the panel, centers the image, and draws the add cell
     * as a beveled button with a left-right arrow.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BufferedImage image = new BufferedImage(this.image.getWidth(), this.image.getHeight(), this.image.getType());
        Graphics2D d = image.createGraphics();
        d.drawImage(this.image, 0, 0, null);
        if (selectionEnabled && selectedTiles != null) {
            for (int x = 0; x < selectedTiles.length; x++) {
                for (int y = 0; y < selectedTiles[x].length; y++) {
                    if (selectedTiles[x][y] >= 0) {
                        d.setColor(Color.WHITE);
                        d.drawRect((selectedTiles[x][y] % 32) * 8, (selectedTiles[x][y] / 32) * 8, 8, 8);
                    }
                }
            }
        }
        d.dispose();
        Insets insets = getInsets();
        int width = getWidth() - (insets.left + insets.right);
        int height = getHeight() - (insets.top + insets.bottom);
        // The fit scale is the smaller of the width and height ratios, so the whole sheet stays
        // visible.
        float scale = Math.min((width / (float) image.getWidth()), (height / (float) image.getHeight()));
        if (isIntegerScaling()) {
            // Integer scaling changes only when the fit falls below the current scale or exceeds
            // it by at least one. With matchParentWidth it jumps to the floored fit; otherwise it
            // moves at most one unit per paint, e.g. 1 toward 3.7 gives 2 and then 3. It never
            // goes below 1.
            if (scale - this.scale < 0 || scale - this.scale >= 1) {
                float newScale;
                if (matchParentWidth) {
                    newScale = Math.max(1, (int) scale);
                } else {
                    newScale = Math.max(1, (int) (this.scale + Math.max(-1.0f, Math.min(1.0f, (scale - this.scale) * 1.0f))));
                }
                if (this.scale != newScale) {
                    this.scale = newScale;
                    scaleUpdated();
                }
            }
        } else {
            // Without integer scaling the scale eases halfway per paint. It changes only when the
            // target differs by more than 2 px in either dimension, which stops endless repaint
            // loops and still fits a one-row sheet.
            if (Math.abs(scale - this.scale) * image.getWidth() > 2 || Math.abs(scale - this.scale) * image.getHeight() > 2) {
                this.scale += (scale - this.scale) * 0.5f;
                scaleUpdated();
            }
        }
        // These centering offsets, never negative, are also what toScreenX and toScreenY use, so
        // pointer mapping follows the last paint.
        offsetX = Math.max(0, (int) ((width - image.getWidth() * this.scale) / 2)) + insets.left;
        offsetY = Math.max(0, (int) ((height - image.getHeight() * this.scale) / 2)) + insets.top;
        g.drawImage(image, offsetX, offsetY, (int) (image.getWidth() * this.scale), (int) (image.getHeight() * this.scale), null);
        // The add cell is painted in panel coordinates, over the transparent spare cell of the
        // scaled image.
        if (tiles.canAddTileToTileset()) {
            Graphics2D g2 = (Graphics2D) g;
            int tilesCount = tiles.getLength() / 32;
            // Position of the cell at index tilesCount, e.g. 40 tiles place it at column 8 of row
            // 1.
            float addX = offsetX + (tilesCount % 32 * 8 * this.scale);
            float addY = offsetY + ((tilesCount / 32) * 8 * this.scale);
            float midY = addY + ((8 * this.scale) / 2);
            g2.setStroke(new BasicStroke(this.scale / 2f));
            g2.setColor(Color.DARK_GRAY);
            g2.fillRect((int) addX, (int) addY, (int) (8 * this.scale), (int) (8 * this.scale));
            g2.setColor(Color.LIGHT_GRAY);
            g2.drawLine((int) addX, (int) addY, (int) (addX + 8 * this.scale), (int) addY);
            g2.drawLine((int) (addX + 8 * this.scale), (int) addY, (int) (addX + 8 * this.scale), (int) (addY + 8 * this.scale));
            g2.setColor(Color.BLACK);
            g2.drawLine((int) addX, (int) addY, (int) addX, (int) (addY + 8 * this.scale));
            g2.drawLine((int) addX, (int) (addY + 8 * this.scale), (int) (addX + 8 * this.scale), (int) (addY + 8 * this.scale));
            g2.setColor(Color.WHITE);
            // White shaft from 3 to 5 units with triangles pointing left at 2 and right at 5,
            // matching the east-west resize cursor shown over this cell.
            g2.drawLine((int) (addX + 3 * this.scale), (int) midY, (int) (addX + 5 * this.scale), (int) midY);
            int offset = (int) this.scale;
            int yOffset = (int) (2 * this.scale);
            g2.fillPolygon(new int[]{
                            (int) (addX + 2 * this.scale), (int) (addX + 2 * this.scale) + offset, (int) (addX + 2 * this.scale) + offset},
                    new int[]{(int) midY, (int) midY + yOffset, (int) midY - yOffset}, 3);
            g2.fillPolygon(new int[]{
                            (int) (addX + 5 * this.scale), (int) (addX + 5 * this.scale), (int) (addX + 5 * this.scale) + offset},
                    new int[]{(int) midY + yOffset, (int) midY - yOffset, (int) midY}, 3);
        }
    }
}
