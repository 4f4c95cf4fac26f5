/*
 * A single shared Swing dialog for choosing a level's metatileset and editing the palette,
 * priority and attribute bits of a selected metatile or of one of its four sub-tiles. The
 * constructor links three views: the metatileset panel, a single-metatile panel and a tileset
 * panel. All three are fed from one combo-box index into parallel arrays, where the tileset is
 * read at twice that index. Selection events on the two metatile views read the selected
 * metatile's eight-int data array and push its bits into the controls, and control changes write
 * back through the metatileset panel. The static open, close, destroy and saveState methods manage
 * the one instance and store its window position and size in the settings.
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.MetaTileset;
import data.Palette;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.MetaTilePanel;
import panels.MetaTilesetPanel;
import panels.TilesetPanel;

import widgets.TriStateCheckBox;

public class MetaTilesetEditor extends JDialog {
  
  /**
   * The one shared instance. It is null until the first open and again after destroy.
   */
  private static MetaTilesetEditor editor = null;

  /**
   * These three arrays are parallel and indexed by the combo-box selection, except tilesets, which
   * is read at twice that index. For n metatilesets it therefore needs at least 2n-1 entries.
   */
  private MetaTileset[] metaTilesets;
  private Tileset[] tilesets;
  private Palette[] palettes;
  private MetaTilesetPanel metaTileset;
  private JComboBox<String> metaTilesetSelection;
  private TilesetPanel tileset;
  private JComboBox<String> flags;
  
  /**
   * Builds and wires every view and control for the metatileset at index; open then sets the
   * dialog's position and size.
   */
  private MetaTilesetEditor(JFrame parent, MetaTileset[] metaTilesets, Tileset[] tilesets, Palette[] palettes,
                            int index) {
    setTitle(TextProvider.get("TitleMetaTileset"));
    
    this.metaTilesets = metaTilesets;
    this.tilesets = tilesets;
    this.palettes = palettes;
    
    setLayout(new BorderLayout());
    
    // Labels are one-based and in hex, so index 9 shows as 0A.
    String[] items = new String[metaTilesets.length];
    for (int i = 0; i < items.length; i++) {
      items[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("MetaTileset"));
    }

    metaTilesetSelection = new JComboBox<String>(items);
    // Only the even tileset entries are ever read by this editor.
    metaTileset = new MetaTilesetPanel(metaTilesets[index], tilesets[index * 2], palettes[index]);
    metaTileset.setSelectUnusableEnabled(true);
    final MetaTilePanel metaTile = new MetaTilePanel(0, metaTilesets[index], tilesets[index * 2], palettes[index]);
    
    metaTileset.setBorder(BorderFactory.createLoweredBevelBorder());
    metaTile.setBorder(BorderFactory.createLoweredBevelBorder());

    tileset = new TilesetPanel(tilesets[index * 2], palettes[index]);
    tileset.setScaleParent(metaTileset);
    tileset.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Picking a tile in the tileset panel assigns it as the sub-tile of the selected metatile.
        MetaTilesetEditor.this.metaTileset.setSubTile(MetaTilesetEditor.this.tileset.getSelectedTile());
      }
    });
    
    // The initial index is set before the listener is added, so this first selection does not run
    // the reload below.
    metaTilesetSelection.setSelectedIndex(index);
    metaTilesetSelection.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Reloads all three views from the newly chosen index, reading the selection again for
        // each array.
        MetaTilesetEditor.this.metaTileset.setTileset(MetaTilesetEditor.this.metaTilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()],
                                                      MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() * 2],
                                                      MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()]);
        metaTile.setMetaTileset(MetaTilesetEditor.this.metaTilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()],
                                MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() * 2],
                                MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()]);
        MetaTilesetEditor.this.tileset.setTileset(MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() * 2],
                                                  MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()]);
      }
    });
    
    add(metaTilesetSelection, BorderLayout.NORTH);
    add(metaTileset, BorderLayout.CENTER);
    
    JPanel pnlEdit = new JPanel(new BorderLayout());
    // The four rows hold, in order, the flip buttons, the palette radios, the priority box and the
    // attribute combo.
    JPanel pnlControls = new JPanel(new GridLayout(4, 1));
    pnlEdit.add(KiddEd.wrapComponent(pnlControls), BorderLayout.CENTER);

    // Horizontal/vertical flip controls.
    JButton btnFlipH = new JButton(TextProvider.get("FlipH"));
    btnFlipH.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        metaTileset.flipH();
      }
    });
    JButton btnFlipV = new JButton(TextProvider.get("FlipV"));
    btnFlipV.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        metaTileset.flipV();
      }
    });
    JPanel pnlFlip = new JPanel(new FlowLayout());
    pnlFlip.add(btnFlipH);
    pnlFlip.add(btnFlipV);
    pnlControls.add(pnlFlip);
    
    // Palette controls.
    JPanel pnlPalette = new JPanel(new GridLayout(1, 2));
    pnlControls.add(pnlPalette);
    // Bit 0x08 of a sub-tile's attribute byte selects palette 1; the group is cleared when
    // sub-tiles disagree.
    final JRadioButton btnPalette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
    final JRadioButton btnPalette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
    final ButtonGroup btgPalette = new ButtonGroup();
    btgPalette.add(btnPalette0);
    btgPalette.add(btnPalette1);
    pnlPalette.add(btnPalette0);
    pnlPalette.add(btnPalette1);
    btnPalette0.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        metaTileset.setPalette(0);
      }
    });
    btnPalette1.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        metaTileset.setPalette(1);
      }
    });
    
    // Priority control.
    final TriStateCheckBox chkPriority = new TriStateCheckBox(TextProvider.get("Foreground"));
    pnlControls.add(chkPriority);
    chkPriority.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        metaTileset.setPriority(chkPriority.isSelected());
      }
    });
    
    // Flags control.
    JPanel pnlFlags = new JPanel();
    // Eight choices fill the three top bits (0xE0) of the attribute byte.
    String[] flagItems = new String[8];
    for (int i = 0; i < flagItems.length; i++) {
      flagItems[i] = TextProvider.get("Attribute" + i);
    }
    flags = new JComboBox<String>(flagItems);
    pnlFlags.add(flags);
    pnlControls.add(pnlFlags);
    flags.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The index is -1 when no single attribute applies. Skipping that case stops a shifted -1
        // from being written as flags.
        if (flags.getSelectedIndex() >= 0) {
          // The index is moved into bits 5 to 7, for example index 3 becomes 0x60.
          metaTileset.setFlags(flags.getSelectedIndex() << 5);
          updateTilesetAttributes();
        }
      }
    });

    JPanel pnlFill = new JPanel(new FlowLayout());
    pnlEdit.add(pnlFill, BorderLayout.NORTH);
    pnlFill.add(metaTile, BorderLayout.CENTER);
    pnlEdit.add(tileset, BorderLayout.SOUTH);
    add(pnlEdit, BorderLayout.EAST);
    
    // Update tools when the user selects a metatile.
    metaTileset.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Even entries hold the tile numbers of the four sub-tiles, and odd entries hold their
        // attribute bytes, so sub-tile k uses data[2k] and data[2k+1].
        int[] data = MetaTilesetEditor.this.metaTileset.getSelectedMetaTile();
        
        // Palette tools.
        if ((data[1] & 0x08) == (data[3] & 0x08) && (data[3] & 0x08) == (data[5] & 0x08) &&
            (data[5] & 0x08) == (data[7] & 0x08)) {
          if ((data[1] & 0x08) != 0) {
            btnPalette1.setSelected(true);
          } else {
            btnPalette0.setSelected(true);
          }
        } else {
          btgPalette.clearSelection();
        }
        
        // Foreground priority tools.
        if ((data[1] & 0x10) == (data[3] & 0x10) && (data[3] & 0x10) == (data[5] & 0x10) &&
            (data[5] & 0x10) == (data[7] & 0x10)) {
          chkPriority.setSelected((data[1] & 0x10) != 0);
        } else {
          chkPriority.setSemiChecked();
        }
        
        // Attribute tools.
        if ((data[1] & 0xE0) == (data[3] & 0xE0) && (data[3] & 0xE0) == (data[5] & 0xE0) &&
            (data[5] & 0xE0) == (data[7] & 0xE0)) {
          // Shifting down by 5 recovers the attribute index, for example 0x68 >> 5 = 3.
          flags.setSelectedIndex(data[1] >> 5);
        } else {
          flags.setSelectedIndex(-1);
        }
        
        metaTile.setMetaTile(MetaTilesetEditor.this.metaTileset.getSelectedMetaTileIndex());
        // With a whole metatile selected, no single tile applies, so tileset picking is cleared
        // and turned off.
        tileset.setSelectedTile(-1);
        tileset.setSelectionEnabled(false);

        // The selected metatile can only be edited if all of its tiles belong to the same set of tiles.
        if (MetaTilesetEditor.this.metaTileset.isEditRequested() == false) {
          return;
        }
        // Each tile number is multiplied by 32 to look up the Tiles group that holds it.
        Tiles tiles0 = MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() *
                                                       2].getTilesAt(data[0] * 32);
        Tiles tiles1 = MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() *
                                                       2].getTilesAt(data[2] * 32);
        Tiles tiles2 = MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() *
                                                       2].getTilesAt(data[4] * 32);
        Tiles tiles3 = MetaTilesetEditor.this.tilesets[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex() *
                                                       2].getTilesAt(data[6] * 32);
        // Editing needs all four sub-tiles to sit in one non-null Tiles group, compared by
        // identity.
        if (tiles0 == null || tiles0 != tiles1 || tiles1 != tiles2 || tiles2 != tiles3) {
          return;
        }
        // Maps each 2x2 position, row-major, to a tile number relative to the group's start. For
        // example, tile 0x45 in a group whose destination is 0x800 gives 0x45 - 0x40 = 5.
        int[][] alloc = new int[2][2];
        for (int r = 0; r < alloc.length; r++) {
          for (int c = 0; c < alloc[r].length; c++) {
            alloc[r][c] = data[(r * alloc[r].length + c) * 2] - tiles0.getDestination() / 32;
          }
        }
        // Opens the shared tile editor on just this group, with the current level's palette and
        // the layout above.
        KiddEd.openTileEditor(parent, new Tiles[] { tiles0 },
                              new Palette[] { MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.metaTilesetSelection.getSelectedIndex()] },
                              0, alloc);
      }
    });

    // Update tools when the user selects a metatile sub-tile.
    metaTile.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // An index of -1 means no sub-tile is selected, and the controls then fall back to the
        // whole metatile.
        int index = metaTile.getSelectedTile();
        int[] data = MetaTilesetEditor.this.metaTileset.getSelectedMetaTile();
        
        // The panel is told which sub-tile later control changes should affect.
        MetaTilesetEditor.this.metaTileset.setSelectedMetaSubTile(index);
        
        if (index >= 0) {
          // A single sub-tile's attribute byte sits at 2 * index + 1, so sub-tile 2 reads data[5].
          if ((data[2 * index + 1] & 0x08) != 0) {
            btnPalette1.setSelected(true);
          } else {
            btnPalette0.setSelected(true);
          }
          chkPriority.setSelected((data[2 * index + 1] & 0x10) != 0);
          flags.setSelectedIndex(data[2 * index + 1] >> 5);
          // Highlights the sub-tile's current tile and turns picking back on, so a new pick
          // reaches setSubTile through the tileset listener.
          tileset.setSelectedTile(data[2 * index]);
          tileset.setSelectionEnabled(true);
        } else {
          // Update the controls to use only the information from the whole metatile.
          
          // Palette tools.
          if ((data[1] & 0x08) == (data[3] & 0x08) && (data[3] & 0x08) == (data[5] & 0x08) &&
                (data[5] & 0x08) == (data[7] & 0x08)) {
            if ((data[1] & 0x08) != 0) {
              btnPalette1.setSelected(true);
            } else {
              btnPalette0.setSelected(true);
            }
          } else {
            btgPalette.clearSelection();
          }
          
          // Foreground priority tools.
          if ((data[1] & 0x10) == (data[3] & 0x10) && (data[3] & 0x10) == (data[5] & 0x10) &&
              (data[5] & 0x10) == (data[7] & 0x10)) {
            chkPriority.setSelected((data[1] & 0x10) != 0);
          } else {
            chkPriority.setSemiChecked();
          }
          
          // Attribute tools.
          if ((data[1] & 0xE0) == (data[3] & 0xE0) && (data[3] & 0xE0) == (data[5] & 0xE0) &&
              (data[5] & 0xE0) == (data[7] & 0xE0)) {
            flags.setSelectedIndex(data[1] >> 5);
          } else {
            flags.setSelectedIndex(-1);
          }
        }
      }
    });
    
    // The dialog starts with metatile 0 selected.
    metaTileset.setSelectedMetaTile(0);
    
    JMenuBar menu = new JMenuBar();
    setJMenuBar(menu);
    menu.add(makeMenuEdit());
    menu.add(makeMenuView());
    
    // Alt plus the mouse wheel zooms the metatileset view in whole steps, and pack resizes the
    // dialog to fit.
    addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent evt) {
        if (evt.getUnitsToScroll() < 0) {
          if (evt.isAltDown()) {
            // Zooming in adds 1.5 and truncates: 2.0 becomes 3, and 2.5 becomes 4.
            float scale = Math.max(1, (int)(MetaTilesetEditor.this.metaTileset.getScale() + 1.5f));
            MetaTilesetEditor.this.metaTileset.setPreferredScale(scale);
            pack();
          }
        } else if (evt.getUnitsToScroll() > 0) {
          if (evt.isAltDown()) {
            // Zooming out subtracts 0.5 and truncates, with a floor of 1: 3.0 becomes 2, and 1.0
            // stays at 1.
            float scale = Math.max(1, (int)(MetaTilesetEditor.this.metaTileset.getScale() - 0.5f));
            MetaTilesetEditor.this.metaTileset.setPreferredScale(scale);
            pack();
          }
        }
        // The event is consumed even without Alt, so the wheel never reaches other listeners.
        evt.consume();
      }
    });
  }
  
  /**
   * Builds the Edit menu. Undo and redo act on the current metatileset's history, and copy and
   * paste act through the metatileset panel.
   */
  private JMenu makeMenuEdit() {
    JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
    menuEdit.setMnemonic('e');

    final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
    menuEdit.add(menuItemUndo);
    menuItemUndo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Undo history is chosen by the currently selected metatileset object, so switching levels
        // switches history.
        KiddEd.undo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
      }
    });
    // The platform's menu shortcut key is used as the modifier.
    menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().
                                                       getMenuShortcutKeyMask()));
    
    final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
    menuEdit.add(menuItemRedo);
    menuItemRedo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        KiddEd.redo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
      }
    });
    menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().
                                                       getMenuShortcutKeyMask()));
    
    menuEdit.addSeparator();
    
    MenuItem copyMetaTileItem = new MenuItem(TextProvider.get("CopyMetaTile"), 'c');
    menuEdit.add(copyMetaTileItem);
    copyMetaTileItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        metaTileset.copySelectedMetaTileToClipboard();
      }
    });
    copyMetaTileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().
                                                           getMenuShortcutKeyMask()));
    
    MenuItem copyMetaTilesetItem = new MenuItem(TextProvider.get("CopyMetaTileset"), 'y');
    menuEdit.add(copyMetaTilesetItem);
    copyMetaTilesetItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        metaTileset.copyToClipboard();
      }
    });
    // Shift with the same letters as the single-metatile items acts on the whole metatileset.
    copyMetaTilesetItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().
                                                              getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
    
    final MenuItem menuItemPaste = new MenuItem(TextProvider.get("PasteMetaTile"), 'p');
    menuEdit.add(menuItemPaste);
    menuItemPaste.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        metaTileset.pasteMetaTileFromClipboard();
      }
    });
    menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().
                                                        getMenuShortcutKeyMask()));
    
    final MenuItem menuItemPasteAll = new MenuItem(TextProvider.get("PasteMetaTileset"), 'a');
    menuEdit.add(menuItemPasteAll);
    menuItemPasteAll.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        metaTileset.pasteFromClipboard();
      }
    });
    menuItemPasteAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().
                                                           getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
    
    // Enabled states are computed each time the menu opens.
    menuEdit.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        menuItemUndo.setEnabled(KiddEd.canUndo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
        menuItemRedo.setEnabled(KiddEd.canRedo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
        menuItemPaste.setEnabled(metaTileset.canPasteMetaTileFromClipboard());
        menuItemPasteAll.setEnabled(metaTileset.canPasteFromClipboard());
      }

      @Override
      public void menuDeselected(MenuEvent e) {
        // Items are turned back on when the menu closes, because Swing does not fire a disabled
        // item's accelerator and the shortcuts must still reach their handlers.
        menuItemUndo.setEnabled(true);
        menuItemRedo.setEnabled(true);
        menuItemPaste.setEnabled(true);
        menuItemPasteAll.setEnabled(true);
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    
    return menuEdit;
  }
  
  /**
   * Builds the View menu, whose one toggle shows or hides tile attributes in both panels.
   */
  private JMenu makeMenuView() {
    JMenu menuView = new JMenu(TextProvider.get("MenuView"));
    menuView.setMnemonic('v');
    
    final JCheckBoxMenuItem menuItemShowTileAttributes =
            new JCheckBoxMenuItem(TextProvider.get("MenuShowTileAttributes"));
    menuItemShowTileAttributes.setMnemonic('a');
    menuView.add(menuItemShowTileAttributes);
    menuItemShowTileAttributes.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        metaTileset.setShowTileAttributes(menuItemShowTileAttributes.isSelected());
        updateTilesetAttributes();
      }
    });
    // A plain A key, with no modifier, toggles the attribute view.
    menuItemShowTileAttributes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
    
    return menuView;
  }
  
  /**
   * The tileset panel gets attribute bits only when attributes are shown and the combo is at index
   * 3, which passes 3 << 5 = 0x60. Every other case passes 0.
   */
  private void updateTilesetAttributes() {
    tileset.setAttributes(metaTileset.isShowTileAttributes() && flags.getSelectedIndex() == 0x3 ?
                          flags.getSelectedIndex() << 5 : 0x0);
  }
  
  /**
   * Creates the dialog on first use or reuses it, then applies the display settings and shows it.
   */
  public static void open(JFrame parent, MetaTileset[] metaTilesets, Tileset[] tilesets, Palette[] palettes,
                          int index, Properties settings) {
    if (editor == null) {
      editor = new MetaTilesetEditor(parent, metaTilesets, tilesets, palettes, index);
      try {
        // Position keys are built from the class name, such as WindowMetaTilesetEditorX. A value
        // that cannot be parsed as a number falls back to centring on the parent.
        editor.setLocation(settings.getInt("Window" + editor.getClass().getSimpleName() + "X"),
                           settings.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
      } catch (NumberFormatException x) {
        editor.setLocationRelativeTo(parent);
      }
      try {
        // A size that cannot be parsed falls back to the layout's preferred size.
        editor.setSize(settings.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
                       settings.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
      } catch (NumberFormatException x) {
        editor.pack();
      }
    } else {
      // On reuse the new arrays are stored first, so the combo listener fired by the selection
      // below reloads from them.
      editor.metaTilesets = metaTilesets;
      editor.tilesets = tilesets;
      editor.palettes = palettes;
      editor.metaTilesetSelection.setSelectedIndex(index);
    }
    // A dialog that lies on no screen is moved back over the parent.
    if (ScreenUtilities.getScreen(editor) == null) {
      editor.setLocationRelativeTo(parent);
    }
    // Boolean.parseBoolean gives false for a missing or non-"true" value, so both options default
    // to off.
    editor.metaTileset.setShowTileAttributes(Boolean.parseBoolean(settings.getProperty("ShowTileAttributes")));
    editor.metaTileset.setIntegerScaling(Boolean.parseBoolean(settings.getProperty("IntegerScaling")));
    editor.tileset.setIntegerScaling(Boolean.parseBoolean(settings.getProperty("IntegerScaling")));
    editor.setVisible(true);
  }
  
  /**
   * Hides the dialog but keeps the instance, so the next open reuses its state.
   */
  public static void close() {
    if (editor != null) {
      editor.setVisible(false);
    }
  }

  /**
   * Releases the window and clears the instance, so the next open builds a new dialog.
   */
  public static void destroy() {
    if (editor != null) {
      editor.dispose();
    }
    editor = null;
  }

  /**
   * Writes the keys that open reads back, plus an Open flag. Size is saved only while the dialog
   * is resizable.
   */
  public static void saveState(Properties settings) {
    if (editor != null) {
      settings.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
      settings.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
      settings.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
      if (editor.isResizable()) {
        settings.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
        settings.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
      }
    }
  }
}
