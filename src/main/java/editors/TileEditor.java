/*
 * Builds and runs a single shared dialog for pixel-editing tilesets. A tileset and a palette are
 * chosen from two combo boxes. The large tiles view shows the chosen tileset, and the grid of
 * per-tile panels beneath it mirrors the tiles selected in that view. Clicks in a tile panel
 * either pick a colour into the palette panel or write the palette's selected colour back through
 * the tiles view. Static open/close/destroy/saveState calls manage the one instance and persist
 * its window geometry in the options.
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.PalettePanel;
import panels.TilePanel;
import panels.TilesPanel;

/**
 * Dialog used to edit tiles.
 * Supports undo and redo.
 */
public class TileEditor extends JDialog {
	
	/**
	 * Single shared instance; open creates it on first use and reuses it afterwards, and destroy
	 * clears it so the next open builds a new one.
	 */
	private static TileEditor editor;
	
	/**
	 * Indexed by the tiles combo box's selected index; open replaces it when the dialog is reused.
	 */
	private Tiles[] tiles;
	/**
	 * Indexed by the palette combo box's selected index, in step with pal_selection.
	 */
	private Palette[] palettes;
	
	private JComboBox<String> tiles_selection;
	private JComboBox<String> pal_selection;
	private TilesPanel tiles_panel;
	/**
	 * Grid of editors parallel to tiles_panel.getSelectedTiles(): cell [i][j] edits selected tile
	 * (i, j), and a cell stays null while no tile is selected there.
	 */
	private TilePanel[][] tile_panels;
	
	private PalettePanel palette;
	/**
	 * Choose which half of the palette background tiles are drawn with; sprites always use half 1.
	 */
	private JRadioButton pal0, pal1;
	
	private JPanel tile_panels_panel;
	/**
	 * Holds both combo boxes; it is hidden when only one tileset is supplied.
	 */
	private JPanel north;
	
	private TileEditor(Tiles[] tiles, Palette[] palettes, int selected_palette, int[][] selected_tiles)
	{
		// Prepare
		super();
		setTitle(TextProvider.get("TitleTile"));
		this.tiles = tiles;
		this.palettes = palettes;
		setLayout(new BorderLayout());
		
		// Create tiles selection
		String[] items = new String[7 + KiddEd.getNumLevelMainTilesets() +
									KiddEd.getNumLevelAdditionalTilesets() +
									8 + 6];
		items[0] = TextProvider.get("AlexKidd");
		items[1] = TextProvider.get("Sprites");
		items[2] = TextProvider.get("Items");
		items[3] = TextProvider.get("Boxes");
		items[4] = TextProvider.get("Liquids");
		items[5] = TextProvider.get("Digits");
		items[6] = TextProvider.get("CloudAndCoinBag");
		for (int i = 0; i < KiddEd.getNumLevelMainTilesets(); i++) {
			items[7 + i] = TextProvider.get("LevelMainTileset") +
				           " " + (i + 1);
		}
		for (int i = 0; i < KiddEd.getNumLevelAdditionalTilesets(); i++) {
			items[7 + KiddEd.getNumLevelMainTilesets() + i] = TextProvider.get("LevelAdditionalTileset") +
				                                              " " + (i + 1);
		}
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets()] = TextProvider.get("AlexEating");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 1] = TextProvider.get("TilesScore");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 2] = TextProvider.get("HirottaStone");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 3] = TextProvider.get("Shop");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 4] = TextProvider.get("ShopExit");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 5] = TextProvider.get("Map");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 6] = TextProvider.get("Font");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 7] = TextProvider.get("TitleScreen");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8] = TextProvider.get("JankenMatch");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 1] = TextProvider.get("Janken");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 2] = TextProvider.get("StoneHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 3] = TextProvider.get("ScissorsHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 4] = TextProvider.get("PaperHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 5] = TextProvider.get("JankenPetrified");
		tiles_selection = new JComboBox<String>(items);
		
		// Create palettes selection
		items = new String[3 + 14 + 4];
		// All 21 entries first get a numbered level label, with the number in two hex digits (i =
		// 10 gives "0B"). Entries 17 to 20 are then overwritten with named palettes.
		for (int i = 0; i < items.length; i++) {
			items[i] = String.format("%s %02X %s",
				                     TextProvider.get("Level"),
				                     i + 1,
				                     TextProvider.get("Palette"));
		}
		items[17] = TextProvider.get("PaletteTitleScreen");
		items[18] = TextProvider.get("PaletteShop");
		items[19] = TextProvider.get("PaletteMap");
		items[20] = TextProvider.get("PaletteHirotta");
		pal_selection = new JComboBox<String>(items);
		pal_selection.setSelectedIndex(selected_palette);

		// Create tiles panel and tile panels
		tiles_panel = new TilesPanel(tiles[0], palettes[selected_palette]);
		tiles_panel.setMatchParentWidth(true);
		tile_panels = new TilePanel[][] {
			{
				new TilePanel(tiles_panel.getSelectedTiles()[0][0], palettes[selected_palette])
			}
		};

		// Create palette
		palette = new PalettePanel(palettes[selected_palette]);
		
		// Create interface
		JPanel pnl_pal_and_buttons = new JPanel();
		JPanel pnl_palette = new JPanel(new GridLayout(1, 2));
		pnl_palette.setVisible(false);
		pal0 = new JRadioButton(TextProvider.get("Palette") + " 0", true);
		pal1 = new JRadioButton(TextProvider.get("Palette") + " 1");

		// Create menu bar
		JMenuBar menu_menubar = new JMenuBar();
		setJMenuBar(menu_menubar);
		menu_menubar.add(makeMenuEdit());

		// Add widget listeners
		tile_panels[0][0].setBorder(BorderFactory.createLineBorder(getBackground()));
		// Shared by both combo boxes. It re-targets the view, tile panels and palette at the
		// chosen tileset/palette pair, then picks the palette half. For example, a 4 bpp sprite
		// tileset gets setRange(16, 32) and pal 1. A background tileset with pal0 checked gets
		// setRange(0, 16) and pal 0.
		ActionListener widget_listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The combo boxes can list more entries than the arrays hold. Picking one beyond
				// the end leaves the display unchanged instead of indexing out of range.
				if (tiles_selection.getSelectedIndex() < TileEditor.this.tiles.length &&
					pal_selection.getSelectedIndex() < TileEditor.this.palettes.length) {
					Tiles tiles = TileEditor.this.tiles[tiles_selection.getSelectedIndex()];
					tiles_panel.setTiles(tiles, TileEditor.this.palettes[pal_selection.getSelectedIndex()]);
					updateTilePanels();
					palette.setPalette(TileEditor.this.palettes[pal_selection.getSelectedIndex()]);
					if (tiles.isSprite()) {
						pnl_palette.setVisible(false);
						pnl_pal_and_buttons.setLayout(new FlowLayout());
						// Sprites hide the palette radio row and use FlowLayout, while background
						// tilesets show it in a two-row grid below the flip buttons.
						palette.setRange(16, 16 + (1 << tiles.getBPP()));
						tiles_panel.setPal(1);
						for (int i = 0; i < tile_panels.length; i++) {
							for (int j = 0; j < tile_panels[i].length; j++) {
								if (tile_panels[i][j] != null) {
									tile_panels[i][j].setPal(1);
								}
							}
						}
					} else {
						pnl_pal_and_buttons.setLayout(new GridLayout(2, 1));
						pnl_palette.setVisible(true);
						if (pal0.isSelected()) {
							palette.setRange(0, 1 << tiles.getBPP());
							tiles_panel.setPal(0);
							for (int i = 0; i < tile_panels.length; i++) {
								for (int j = 0; j < tile_panels[i].length; j++) {
									if (tile_panels[i][j] != null) {
										tile_panels[i][j].setPal(0);
									}
								}
							}
						} else if (pal1.isSelected()) {
							palette.setRange(16, 16 + (1 << tiles.getBPP()));
							tiles_panel.setPal(1);
							for (int i = 0; i < tile_panels.length; i++) {
								for (int j = 0; j < tile_panels[i].length; j++) {
									if (tile_panels[i][j] != null) {
										tile_panels[i][j].setPal(1);
									}
								}
							}
						}
					}
					// The colour index is reset because the previous selection may lie outside the
					// new palette range.
					palette.setSelectedColorIndex(0);
					pack();
				}
			}
		};
		// When the tile selection in the view changes, the grid below is resized and refilled to
		// match.
		tiles_panel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				updateTilePanels();
			}
		});
		for (int i = 0; i < tile_panels.length; i++) {
			for (int j = 0; j < tile_panels[i].length; j++) {
				final int x = i, y = j;
				// Each panel captures its grid coordinates. With pipette on, the clicked pixel's
				// colour index becomes the palette selection. Otherwise the selected colour is
				// written into tile (x, y) through tiles_panel.
				tile_panels[i][j].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ev)
					{
						if (tile_panels[x][y].isPipette()) {
							palette.setSelectedColorIndex(tiles_panel.getPixel(x, y, tile_panels[x][y].getSelectedPixel()));
						} else {
							tiles_panel.setPixel(x,
												 y,
												 tile_panels[x][y].getSelectedPixel(),
												 palette.getSelectedColorIndex());
						}
					}
				});
			}
		}
		tiles_selection.addActionListener(widget_listener);
		pal_selection.addActionListener(widget_listener);

		// Add panel to change tiles and palette
		north = new JPanel(new GridLayout(2, 1));
		north.add(tiles_selection);
		north.add(pal_selection);
		add(north, BorderLayout.NORTH);
		north.setVisible(tiles.length > 1);

		// Add Tiles panel
		add(tiles_panel, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		add(south, BorderLayout.SOUTH);

		// Add tile panels
		tile_panels_panel = new JPanel(new GridLayout(tile_panels.length,
													  tile_panels[0].length));
		tile_panels_panel.setBorder(BorderFactory.createLoweredBevelBorder());
		for (int i = 0; i < tile_panels.length; i++) {
			for (int j = 0; j < tile_panels[i].length; j++) {
				tile_panels_panel.add(tile_panels[i][j]);
			}
		}
		// Sits at the top of the south area, above the flip buttons and palette row.
		south.add(KiddEd.wrapComponent(tile_panels_panel), BorderLayout.NORTH);

		// Add flip buttons
		JButton flip_h = new JButton(TextProvider.get("FlipH"));
		flip_h.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.flipH();
			}
		});
		JButton flip_v = new JButton(TextProvider.get("FlipV"));
		flip_v.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.flipV();
			}
		});
		JPanel pnl_flip = new JPanel(new FlowLayout());
		pnl_flip.add(flip_h);
		pnl_flip.add(flip_v);
		south.add(pnl_pal_and_buttons, BorderLayout.CENTER);
		pnl_pal_and_buttons.add(pnl_flip);
		pnl_pal_and_buttons.add(KiddEd.wrapComponent(pnl_palette));
		ButtonGroup btngrp = new ButtonGroup();
		btngrp.add(pal0);
		btngrp.add(pal1);
		pnl_palette.add(pal0);
		pnl_palette.add(pal1);
		// Same palette-half switch as in widget_listener, applied to the currently selected
		// tileset without rebuilding the panels.
		pal0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Tiles tiles = TileEditor.this.tiles[tiles_selection.getSelectedIndex()];
				palette.setRange(0, 1 << tiles.getBPP());
				tiles_panel.setPal(0);
				for (int i = 0; i < tile_panels.length; i++) {
					for (int j = 0; j < tile_panels[i].length; j++) {
						if (tile_panels[i][j] != null) {
							tile_panels[i][j].setPal(0);
						}
					}
				}
			}
		});
		// Upper half: a 2 bpp tileset here gives setRange(16, 20).
		pal1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Tiles tiles = TileEditor.this.tiles[tiles_selection.getSelectedIndex()];
				palette.setRange(16, 16 + (1 << tiles.getBPP()));
				tiles_panel.setPal(1);
				for (int i = 0; i < tile_panels.length; i++) {
					for (int j = 0; j < tile_panels[i].length; j++) {
						if (tile_panels[i][j] != null) {
							tile_panels[i][j].setPal(1);
						}
					}
				}
			}
		});
		
		// Initialize
		if (tiles[0].isSprite()) {
			tiles_panel.setPal(1);
			tile_panels[0][0].setPal(1);
			palette.setRange(16, 16 + (1 << tiles[0].getBPP()));
		} else {
			pnl_pal_and_buttons.setLayout(new GridLayout(2, 1));
			pnl_pal_and_buttons.add(pnl_palette);
			pnl_palette.setVisible(true);
			palette.setRange(0, 1 << tiles[0].getBPP());
		}
		palette.setSelectedColorIndex(0);
		south.add(KiddEd.wrapComponent(palette), BorderLayout.SOUTH);
		
		// Print the address range of the selected tiles when P is pressed
		tiles_selection.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				switch (e.getKeyCode()) {
					case KeyEvent.VK_P:
					// Prints an inclusive range in lowercase hex. A source of 0x1000 and a size of
					// 0x20 give "1000-101f".
					System.out.println(Integer.toHexString(TileEditor.this.tiles[tiles_selection.getSelectedIndex()].getSource())
									   + "-"
									   + Integer.toHexString(TileEditor.this.tiles[tiles_selection.getSelectedIndex()].getSource() +
									                         TileEditor.this.tiles[tiles_selection.getSelectedIndex()].getSize() - 1));
					break;
				}
			}
		});

		// Set interface
		tiles_panel.setSelectedTiles(selected_tiles);
		
		// Alt+wheel zooms the tiles view. Up adds 1.5 then truncates, so scale 2.0 becomes 3 and
		// 2.6 becomes 4. Down subtracts 0.5 then truncates, so 3.0 becomes 2. Both are floored at
		// 1, so 1.0 stays 1.
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						float val = Math.max(1, (int) (tiles_panel.getScale() + 1.5F));
						tiles_panel.setPreferredScale(val);
						// Width matching is turned off so pack() sizes the dialog from the new
						// preferred scale, then restored so later resizes follow the dialog width
						// again.
						tiles_panel.setMatchParentWidth(false);
						pack();
						tiles_panel.setMatchParentWidth(true);
					}
				} else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						float val = Math.max(1, (int) (tiles_panel.getScale() - 0.5F));
						tiles_panel.setPreferredScale(val);
						tiles_panel.setMatchParentWidth(false);
						pack();
						tiles_panel.setMatchParentWidth(true);
					}
				}
				e.consume();
			}
		});
	}
	
	/**
	 * Undo and redo act on whichever tileset is currently selected. The copy and paste items
	 * delegate to tiles_panel.
	 */
	private JMenu makeMenuEdit()
	{
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		
		MenuItem menuitem_undo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuitem_undo);
		menuitem_undo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				KiddEd.undo(tiles[tiles_selection.getSelectedIndex()]);
			}
		});
		// getMenuShortcutKeyMask gives the platform's usual shortcut modifier, for example Ctrl on
		// most desktops.
		menuitem_undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem menuitem_redo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuitem_redo);
		menuitem_redo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				KiddEd.redo(tiles[tiles_selection.getSelectedIndex()]);
			}
		});
		menuitem_redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addSeparator();
		
		MenuItem menuitem_copy_tile = new MenuItem(TextProvider.get("CopyTile"), 'c');
		menu.add(menuitem_copy_tile);
		menuitem_copy_tile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.copyTilesToClipboard();
			}
		});
		menuitem_copy_tile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem menuitem_copy_all_tiles = new MenuItem(TextProvider.get("CopyAllTiles"), 'y');
		menu.add(menuitem_copy_all_tiles);
		menuitem_copy_all_tiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.copyToClipboard();
			}
		});
		// Adding Shift distinguishes whole-tileset copy from single-tile copy on the same key;
		// paste all below follows the same pattern.
		menuitem_copy_all_tiles.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		MenuItem menuitem_paste = new MenuItem(TextProvider.get("PasteTile"), 'p');
		menu.add(menuitem_paste);
		menuitem_paste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.pasteTileFromClipboard();
			}
		});
		menuitem_paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem menuitem_paste_all = new MenuItem(TextProvider.get("PasteAllTiles"), 'a');
		menu.add(menuitem_paste_all);
		menuitem_paste_all.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				tiles_panel.pasteFromClipboard();
			}
		});
		menuitem_paste_all.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		// Items are enabled from the real undo, redo and clipboard state only while the menu is
		// open. Closing the menu re-enables all four, so their shortcuts are not blocked by a
		// state captured when the menu was last shown.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e)
			{
				menuitem_undo.setEnabled(KiddEd.canUndo(tiles[tiles_selection.getSelectedIndex()]));
				menuitem_redo.setEnabled(KiddEd.canRedo(tiles[tiles_selection.getSelectedIndex()]));
				menuitem_paste.setEnabled(tiles_panel.canPasteFromClipboard());
				menuitem_paste_all.setEnabled(tiles_panel.canPasteFromClipboard());
			}
			@Override
			public void menuDeselected(MenuEvent e)
			{
				menuitem_undo.setEnabled(true);
				menuitem_redo.setEnabled(true);
				menuitem_paste.setEnabled(true);
				menuitem_paste_all.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent e)
			{}
		});
		
		return menu;
	}
	
	/**
	 * Fits tile_panels and its container to the current selection's dimensions. A panel is made
	 * for each newly filled cell, and any panel still in use is retargeted. Empty cells get a
	 * blank JLabel so grid positions stay aligned. pack() runs only if the container's children
	 * changed.
	 */
	private void updateTilePanels()
	{
		// Based on selection, update the tile panels
		int[][][] selected_tiles = tiles_panel.getSelectedTiles();
		boolean revalidate = false;
		tile_panels_panel.setLayout(new GridLayout(selected_tiles.length,
												   selected_tiles[0].length));
		// On a size change, panels in the overlapping rows and columns are kept at the same
		// [i][j], so the coordinates their listeners captured stay correct. The container is
		// emptied, and every cell is then re-added in row-major order.
		if (tile_panels.length != selected_tiles.length ||
			tile_panels[0].length != selected_tiles[0].length) {
			tile_panels_panel.removeAll();
			revalidate = true;
			TilePanel[][] temp = new TilePanel[selected_tiles.length][selected_tiles[0].length];
			for (int i = 0; i < tile_panels.length && i < temp.length; i++) {
				for (int j = 0; j < tile_panels[i].length && j < temp[i].length; j++) {
					temp[i][j] = tile_panels[i][j];
				}
			}
			tile_panels = temp;
		}
		for (int i = 0; i < tile_panels.length; i++) {
			for (int j = 0; j < tile_panels[i].length; j++) {
				if (selected_tiles[i][j] != null) {
					if (tile_panels[i][j] == null) {
						// New cells get the same click handling as the constructor's panels, and
						// the palette half matching the current tileset and radio buttons.
						tile_panels[i][j] = new TilePanel(selected_tiles[i][j], palettes[pal_selection.getSelectedIndex()]);
						tile_panels[i][j].setBorder(BorderFactory.createLineBorder(getBackground()));
						final int x = i, y = j;
						tile_panels[i][j].addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev)
							{
								if (tile_panels[x][y].isPipette()) {
									palette.setSelectedColorIndex(tiles_panel.getPixel(x, y, tile_panels[x][y].getSelectedPixel()));
								} else {
									tiles_panel.setPixel(x,
														 y,
														 tile_panels[x][y].getSelectedPixel(),
														 palette.getSelectedColorIndex());
								}
							}
						});
						if (tiles[tiles_selection.getSelectedIndex()].isSprite() || pal1.isSelected()) {
							tile_panels[i][j].setPal(1);
						} else if (pal0.isSelected()) {
							tile_panels[i][j].setPal(0);
						}
					} else {
						tile_panels[i][j].setTile(selected_tiles[i][j], palettes[pal_selection.getSelectedIndex()]);
					}
					// Children are stored row-major, so cell (i, j) sits at index i * columns + j;
					// in a 2x3 grid, (1, 2) is child 5. A child of the wrong kind is removed and
					// replaced with the right one.
					if (i*tile_panels[i].length+j < tile_panels_panel.getComponentCount() && !(tile_panels_panel.getComponent(i*tile_panels[i].length+j) instanceof TilePanel)) {
						tile_panels_panel.remove(i*tile_panels[i].length+j);
						revalidate = true;
					}
					if (revalidate) {
						tile_panels_panel.add(tile_panels[i][j], i*tile_panels[i].length+j);
					}
				} else {
					// Empty selection cells are represented by a blank JLabel, so the GridLayout
					// keeps later tiles in their positions.
					if (i*tile_panels[i].length+j < tile_panels_panel.getComponentCount() && !(tile_panels_panel.getComponent(i*tile_panels[i].length+j) instanceof JLabel)) {
						tile_panels_panel.remove(i*tile_panels[i].length+j);
						revalidate = true;
					}
					if (revalidate) {
						tile_panels_panel.add(new JLabel(), i*tile_panels[i].length+j);
					}
				}
			}
		}
		if (revalidate) {
			tile_panels_panel.revalidate();
			tile_panels_panel.repaint();
			pack();
		}
	}
	
	/**
	 * Rebuilds the tileset names from the counts KiddEd reports now, using the same layout as the
	 * constructor. It is used when a reused dialog receives a new tiles array.
	 */
	private void updateTilesNames()
	{
		String[] items = new String[7 + KiddEd.getNumLevelMainTilesets() +
									KiddEd.getNumLevelAdditionalTilesets() +
									8 + 6];
		items[0] = TextProvider.get("AlexKidd");
		items[1] = TextProvider.get("Sprites");
		items[2] = TextProvider.get("Items");
		items[3] = TextProvider.get("Boxes");
		items[4] = TextProvider.get("Liquids");
		items[5] = TextProvider.get("Digits");
		items[6] = TextProvider.get("CloudAndCoinBag");
		for (int i = 0; i < KiddEd.getNumLevelMainTilesets(); i++) {
			items[7 + i] = TextProvider.get("LevelMainTileset") +
				           " " + (i + 1);
		}
		for (int i = 0; i < KiddEd.getNumLevelAdditionalTilesets(); i++) {
			items[7 + KiddEd.getNumLevelMainTilesets() + i] = TextProvider.get("LevelAdditionalTileset") +
				                                              " " + (i + 1);
		}
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets()] = TextProvider.get("AlexEating");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 1] = TextProvider.get("TilesScore");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 2] = TextProvider.get("HirottaStone");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 3] = TextProvider.get("Shop");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 4] = TextProvider.get("ShopExit");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 5] = TextProvider.get("Map");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 6] = TextProvider.get("Font");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 7] = TextProvider.get("TitleScreen");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8] = TextProvider.get("JankenMatch");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 1] = TextProvider.get("Janken");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 2] = TextProvider.get("StoneHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 3] = TextProvider.get("ScissorsHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 4] = TextProvider.get("PaperHead");
		items[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 5] = TextProvider.get("JankenPetrified");
		// setModel swaps in the list without replacing the combo box, so its listeners and place
		// in the layout are kept.
		tiles_selection.setModel(new JComboBox<String>(items).getModel());
	}
	
	/**
	 * Opens the dialog only when selected_tiles is null or holds at least one index >= 0; a
	 * selection of all -1 does nothing. On first use the dialog's position and size come from the
	 * options, and a NumberFormatException falls back to centring on frm or packing. A reused
	 * dialog takes the new arrays and is reset to tileset 0 and the given palette and selection.
	 */
	public static void open(JFrame frm, Tiles[] tiles, Palette[] palettes, int selected_palette, int[][] selected_tiles, Properties options)
	{
		boolean can_open = true;
		if (selected_tiles != null) {
			can_open = false;
			for (int i = 0; i < selected_tiles.length && !can_open; i++) {
				for (int j = 0; j < selected_tiles[i].length && !can_open; j++) {
					if (selected_tiles[i][j] >= 0) {
						can_open = true;
					}
				}
			}
		}
		if (can_open) {
			if (editor == null) {
				editor = new TileEditor(tiles, palettes, selected_palette, selected_tiles);
				try {
					// Keys are "Window" plus the class's simple name plus a suffix, for example
					// "WindowTileEditorX", matching what saveState writes.
					editor.setLocation(options.getInt("Window" + editor.getClass().getSimpleName() + "X"), options.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
				} catch (NumberFormatException ex) {
					editor.setLocationRelativeTo(frm);
				}
				try {
					editor.setSize(options.getInt("Window" + editor.getClass().getSimpleName() + "Width"), options.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
				} catch (NumberFormatException ex) {
					editor.pack();
				}
			} else {
				editor.tiles = tiles;
				editor.palettes = palettes;
				editor.updateTilesNames();
				editor.tiles_selection.setSelectedIndex(0);
				editor.pal_selection.setSelectedIndex(selected_palette);
				editor.tiles_panel.setSelectedTiles(selected_tiles);
				editor.updateTilePanels();
				editor.north.setVisible(tiles.length > 1);
				editor.pack();
			}
			// If the stored position is on no current screen, the dialog is moved next to the main
			// frame.
			if (ScreenUtilities.getScreen(editor) == null) {
				editor.setLocationRelativeTo(frm);
			}
			// parseBoolean yields false when the IntegerScaling property is absent.
			editor.tiles_panel.setIntegerScaling(Boolean.parseBoolean(options.getProperty("IntegerScaling")));
			editor.setVisible(true);
		}
	}
	
	/**
	 * Hides the dialog but keeps the instance, so the next open reuses its state.
	 */
	public static void close()
	{
		if (editor != null) {
			editor.setVisible(false);
		}
	}
	
	/**
	 * Releases the window and clears the singleton, so a later open rebuilds everything from
	 * scratch.
	 */
	public static void destroy()
	{
		if (editor != null) {
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Records visibility and position for any existing instance, and width and height only when
	 * the dialog is resizable. A missing instance writes nothing, so values saved earlier stay in
	 * the options.
	 */
	public static void saveState(Properties options)
	{
		if (editor != null) {
			options.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			options.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			options.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
			if (editor.isResizable()) {
				options.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
				options.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
			}
		}
	}
}
