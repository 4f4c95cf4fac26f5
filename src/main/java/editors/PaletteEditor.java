/*
 * Shows one shared dialog for editing a set of palettes: a combo box picks one of 24 entries, a
 * PalettePanel shows and edits that palette, and choosing a color slot opens a modal 16 by 4 color
 * grid whose result is written back to the panel. The static open method builds the dialog on its
 * first call, restoring position and size from the properties list; later calls swap in the new
 * palette array and selection. close only hides the dialog, destroy disposes it so the next open
 * rebuilds it, and saveState writes visibility, position and, when resizable, size. The Edit menu
 * sends undo and redo to KiddEd for the palette selected in the combo box, and sends copy and
 * paste to the panel with a selector of 0, 1 or 2.
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.PalettePanel;

/**
 * The palette editor.
 */
public class PaletteEditor extends JDialog {
    
    /** The instance of this editor. */
    private static PaletteEditor editor;
    
    /** The palettes in the editor. */
    private Palette[] palettes;
    
    /** The palette selection combo box. */
    private JComboBox<String> paletteSelection;
    
    /** The palette panel. */
    private PalettePanel palettePanel;
    
    /**
     * Initializes the editor.
     * 
     * @param palettes the palettes to edit.
     * @param selected the index of the palette to edit.
     */
    private PaletteEditor(Palette[] palettes, int selected) {
        // The no-argument JDialog constructor gives a modeless dialog with no owner, so it is not
        // tied to the parent frame passed to open.
        super();
        
        setTitle(TextProvider.get("TitlePalette"));
        
        // The array is kept by reference, and combo indices index it directly, so it needs at
        // least 24 elements for every entry to be selectable without an out-of-bounds error.
        this.palettes = palettes;
        setLayout(new BorderLayout());
        
        // Entries 0 to 16 are level palettes numbered in two-digit hex from i + 1, so i = 16 shows
        // 11; entries 17 to 23 are the named palettes and cycles.
        String[] paletteTexts = new String[24];
        for (int i = 0; i < 17; i++) {
            paletteTexts[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("Palette"));
        }
        paletteTexts[17] = TextProvider.get("PaletteTitleScreen");
        paletteTexts[18] = TextProvider.get("PaletteShop");
        paletteTexts[19] = TextProvider.get("PaletteMap");
        paletteTexts[20] = TextProvider.get("PaletteHirotta");
        paletteTexts[21] = TextProvider.get("PaletteCycleTitleScreen");
        paletteTexts[22] = TextProvider.get("PaletteCycleWater");
        paletteTexts[23] = TextProvider.get("PaletteCycleInvincibility");
        paletteSelection = new JComboBox<>(paletteTexts);
        // selected must lie in 0..23. It is set before the combo listener is added, so this does
        // not fire a palette swap; the panel is built from palettes[selected] directly instead.
        paletteSelection.setSelectedIndex(selected);
        
        palettePanel = new PalettePanel(palettes[selected]);
        
        // Setup menu
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        menuBar.add(makeMenuEdit());
        
        // Listen for changes
        palettePanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A negative index means no slot is selected, so events fired without a selection
                // are ignored.
                if (palettePanel.getSelectedColorIndex() >= 0) {
                    // Show the color chooser
                    int newColor = new ColorChooser(PaletteEditor.this, palettePanel.getSelectedColor()).getColor();
                    // On Escape the chooser keeps the color it was given, so the old value is
                    // written back unchanged.
                    if (newColor >= 0) {
                        palettePanel.setColor(palettePanel.getSelectedColorIndex(), newColor);
                    }
                    
                    // Clears the selection whether or not a color was applied, so the guard above
                    // skips later events until a new slot is chosen.
                    palettePanel.setSelectedColorIndex(-1);
                }
            }
        });
        paletteSelection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                // Reads the field at event time rather than the constructor argument, so an array
                // swapped in by open is used.
                palettePanel.setPalette(PaletteEditor.this.palettes[cb.getSelectedIndex()]);
            }
        });
        
        // Compose the layout
        add(paletteSelection, BorderLayout.NORTH);
        add(palettePanel, BorderLayout.CENTER);
        
        // Add a mouse wheel listener for zooming
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // A negative unit count means the wheel turned up, which zooms in; a positive
                // count zooms out; zero changes nothing.
                if (e.getUnitsToScroll() < 0) { // Read: up
                    if (e.isAltDown()) {
                        // Zoom moves in steps of 16 with a floor of 16, after truncating the
                        // current scale: 32 becomes 48 going up, and 16 stays 16 going down
                        // because max(16, 0) is 16.
                        float scale = Math.max(16, (int)(palettePanel.getScale() + 16));
                        palettePanel.setPreferredScale(scale);
                        // Resizes the dialog to the panel's new preferred size.
                        pack();
                    }
                }
                else if (e.getUnitsToScroll() > 0) { // Read: down
                    if (e.isAltDown()) {
                        float scale = Math.max(16, (int)(palettePanel.getScale() - 16));
                        palettePanel.setPreferredScale(scale);
                        pack();
                    }
                }
                
                // The event is consumed even when Alt is not held, so plain wheel turns do nothing
                // here.
                e.consume();
            }
        });
    }
    
    /**
     * Returns the JMenu containing the editing menu items.
     * 
     * @return the editing menu.
     */
    private JMenu makeMenuEdit() {
        JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
        menu.setMnemonic('e');
        
        // Undo menu item
        MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
        menu.add(menuItemUndo);
        menuItemUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Undo and redo act on the palette chosen in the combo box, not on whatever the
                // panel last received.
                KiddEd.undo(palettes[paletteSelection.getSelectedIndex()]);
            }
        });
        // The menu shortcut mask is the platform's shortcut key, Ctrl on most systems and Command
        // on macOS.
        menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        // Redo menu item
        MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
        menu.add(menuItemRedo);
        menuItemRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KiddEd.redo(palettes[paletteSelection.getSelectedIndex()]);
            }
        });
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        menu.addSeparator();
        
        // Copy palette 0 menu item
        MenuItem menuItemCopy0 = new MenuItem(TextProvider.get("CopyPalette0"), 'o');
        menu.add(menuItemCopy0);
        menuItemCopy0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.copyToClipboard(0);
            }
        });
        menuItemCopy0.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // Copy palette 1 menu item
        MenuItem menuItemCopy1 = new MenuItem(TextProvider.get("CopyPalette1"), 'y');
        menu.add(menuItemCopy1);
        menuItemCopy1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.copyToClipboard(1);
            }
        });
        // The three copy items share C: the bare shortcut copies 0, with Alt copies 1, and with
        // Shift copies both (selector 2); the paste items below follow the same pattern on V.
        menuItemCopy1.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_DOWN_MASK));
        // Copy both palettes menu item
        MenuItem menuItemCopyBoth = new MenuItem(TextProvider.get("CopyBothPalettes"), 'c');
        menu.add(menuItemCopyBoth);
        menuItemCopyBoth.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.copyToClipboard(2);
            }
        });
        menuItemCopyBoth.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.SHIFT_DOWN_MASK));
        
        // Paste palette 0 menu item
        MenuItem menuItemPaste0 = new MenuItem(TextProvider.get("PastePalette0"), 'a');
        menu.add(menuItemPaste0);
        menuItemPaste0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.pasteFromClipboard(0);
            }
        });
        menuItemPaste0.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // Paste palette 1 menu item
        MenuItem menuItemPaste1 = new MenuItem(TextProvider.get("PastePalette1"), 's');
        menu.add(menuItemPaste1);
        menuItemPaste1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.pasteFromClipboard(1);
            }
        });
        menuItemPaste1.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.ALT_DOWN_MASK));
        // Paste both palettes menu item
        MenuItem menuItemPasteBoth = new MenuItem(TextProvider.get("PasteBothPalettes"), 'p');
        menu.add(menuItemPasteBoth);
        menuItemPasteBoth.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                palettePanel.pasteFromClipboard(2);
            }
        });
        menuItemPasteBoth.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.SHIFT_DOWN_MASK));
        
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Enabled states are computed each time the menu opens, from the undo and redo
                // state of the selected palette and from the clipboard.
                menuItemUndo.setEnabled(KiddEd.canUndo(palettes[paletteSelection.getSelectedIndex()]));
                menuItemRedo.setEnabled(KiddEd.canRedo(palettes[paletteSelection.getSelectedIndex()]));
                menuItemPaste0.setEnabled(palettePanel.canPasteFromClipboard());
                menuItemPaste1.setEnabled(palettePanel.canPasteFromClipboard());
                menuItemPasteBoth.setEnabled(palettePanel.canPasteFromClipboard());
            }
            @Override
            public void menuDeselected(MenuEvent e) {
                // Items are re-enabled when the menu closes because Swing ignores accelerators on
                // disabled items, and the shortcuts must keep working while the menu is closed.
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
                menuItemPaste0.setEnabled(true);
                menuItemPaste1.setEnabled(true);
                menuItemPasteBoth.setEnabled(true);
            }
            @Override
            public void menuCanceled(MenuEvent e) {
                // Unused
            }
        });
        
        return menu;
    }
    
    /**
     * Opens and displays the editor.
     * 
     * @param parent the parent frame, or {@code null} to have no parent.
     * @param palettes the palettes to edit.
     * @param selected the index of the palette to edit.
     * @param properties the properties list to read and write window settings.
     */
    public static void open(JFrame parent, Palette[] palettes, int selected, Properties properties) {
        if (editor == null) {
            // Only the first call, or the first after destroy, builds the dialog and reads saved
            // window settings.
            editor = new PaletteEditor(palettes, selected);
            
            // If reading the saved X or Y throws NumberFormatException, the dialog is centered
            // over the parent instead.
            try {
                editor.setLocation(
                    properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
                    properties.getInt("Window" + editor.getClass().getSimpleName() + "Y")
                );
            }
            catch (NumberFormatException ex) {
                editor.setLocationRelativeTo(parent);
            }
            
            // If reading the saved width or height throws NumberFormatException, pack sizes the
            // dialog to its contents.
            try {
                editor.setSize(
                    properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
                    properties.getInt("Window" + editor.getClass().getSimpleName() + "Height")
                );
            }
            catch (NumberFormatException ex) {
                editor.pack();
            }
        }
        else {
            // The existing dialog keeps its position and size. The array is replaced before the
            // selection changes so the combo listener reads the new array.
            editor.palettes = palettes;
            editor.paletteSelection.setSelectedIndex(selected);
        }
        
        // When ScreenUtilities finds no screen for the dialog's current place, it is centered over
        // the parent so it stays reachable.
        if (ScreenUtilities.getScreen(editor) == null)
            editor.setLocationRelativeTo(parent);
        editor.setVisible(true);
    }
    
    /**
     * Closes the editor.
     */
    public static void close() {
        // Hiding keeps the instance and its state, so the next open reuses it.
        if (editor != null)
            editor.setVisible(false);
    }
    
    /**
     * Destroys the editor and frees up resources.
     */
    public static void destroy() {
        // Clearing the reference makes the next open build a new dialog and read the saved
        // settings again.
        if (editor != null)
            editor.dispose();
        editor = null;
    }
    
    /**
     * Saves the state of the editor.
     * 
     * @param properties the properties list to write window settings.
     */
    public static void saveState(Properties properties) {
        // Does nothing if the editor was never opened or has been destroyed.
        if (editor != null) {
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
            // Size is saved only when resizable; this dialog never calls setResizable(false), so
            // it keeps the default of resizable.
            if (editor.isResizable()) {
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
            }
        }
    }
    
    /**
     * A dialog that shows a chooser for a single color.
     */
    private class ColorChooser extends JDialog {
        
        /** The selected color. */
        private int color;
        
        /**
         * Initializes and opens the dialog.
         * 
         * @param parent the parent dialog.
         * @param color the initially selected color.
         */
        public ColorChooser(JDialog parent, int color) {
            // Modal with the editor as parent, so setVisible(true) at the end of this constructor
            // blocks until the dialog is hidden or disposed.
            super(parent, true);
            
            // Serves both as the outlined cell and as the result when the dialog closes without a
            // click.
            this.color = color;
            
            setTitle(TextProvider.get("TitleColorChooser"));
            
            // Custom cursor
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            setCursor(cursor);
            
            // Setup panel with the available colors
            JPanel panel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    // Each of the 16 by 4 cells is as large as one cell of the palette panel at
                    // its current scale.
                    return new Dimension((int)(16 * palettePanel.getScale()),
                                         (int)(4 * palettePanel.getScale()));
                }
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    
                    float w = getWidth() / 16.0f;
                    float h = getHeight() / 4.0f;
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 16; x++) {
                            // c runs 0..63. Bits 4-5, 2-3 and 0-1 each give a level 0..3, scaled
                            // by 255/3 to 0, 85, 170 or 255. The level from bits 0-1 goes to the
                            // red channel and the level from bits 4-5 to the blue channel. For c =
                            // 45 (binary 101101), red is 85, green 255 and blue 170.
                            int c = y*16 + x;
                            int red = (c & 0x30) >> 4;
                            int green = (c & 0x0C) >> 2;
                            int blue = (c & 0x03);
                            g.setColor(new Color(blue * 255/3, green * 255/3, red * 255/3));
                            // Adding 0.5 before truncating rounds the cell size, so adjacent
                            // fractional cells overlap rather than leave gaps.
                            g.fillRect((int)(x * w), (int)(y * h), (int)(w+0.5f), (int)(h+0.5f));
                        }
                    }
                    
                    g.setColor(Color.WHITE);
                    // Outlines the current color at column color % 16 and row color / 16; color 45
                    // is outlined at column 13, row 2.
                    g.drawRect((int)((color % 16) * w), (int)((color / 16) * h), (int)(w+0.5f), (int)(h+0.5f));
                }
            };
            panel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Integer cell size; with a 512 by 128 panel both are 32, so a press at (100,
                    // 70) gives row 2, column 3, color 35.
                    int w = panel.getWidth() / 16;
                    int h = panel.getHeight() / 4;
                    ColorChooser.this.color = (e.getY() / h) * 16 + (e.getX() / w);
                    // Hiding, not disposing, ends the modal wait so the caller can read getColor.
                    setVisible(false);
                }
            });
            add(panel, BorderLayout.NORTH);
            pack();
            
            // Key bindings
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
            getRootPane().getActionMap().put("Close", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Escape disposes without changing color, so the caller gets back the color it
                    // passed in.
                    dispose();
                }
            });
            
            setResizable(false);
            // Places the chooser directly below the parent's bottom edge, aligned with its left
            // side.
            setLocation(parent.getLocation().x, parent.getLocation().y + parent.getHeight());
            
            setVisible(true);
        }
        
        /**
         * Returns the selected color.
         * 
         * @return the selected color.
         */
        public int getColor() {
            return color;
        }
    }
    
}
