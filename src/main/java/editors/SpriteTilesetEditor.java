/*
 * Builds a singleton Swing dialog for editing sprite tilesets: a combo box picks the tileset, a
 * central panel shows and edits it, and a south area configures up to three data sources per
 * tileset. For each source the user picks one function (tiles, mirrored tiles or invisible tiles),
 * then either selects a contiguous run of sprite or item tiles or types a count of invisible
 * tiles. Every edit runs inside a KiddEd transaction, and a change listener on the current tileset
 * re-reads its state through updateSelections, which then calls updateSouthPanel to enable, show
 * and pre-select the matching widgets. The static open, destroy and saveState methods manage the
 * one instance and persist its window bounds in Properties.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.SpriteTileset;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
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

import panels.TilesPanel;
import panels.TilesetPanel;

import widgets.IntegerTextField;
import widgets.TilesetComboBox;

@SuppressWarnings("serial")
public class SpriteTilesetEditor extends JDialog {
	/**
	 * Single shared instance; open builds it on first use and destroy resets it to null so the
	 * next open rebuilds it.
	 */
	private static SpriteTilesetEditor editor;

	private Palette palette;
	private Tiles spriteTiles, itemTiles;
	private TilesetPanel spriteTileset;
	private final TilesetComboBox spriteTilesetsComboBox;
	/**
	 * Each per-source array below holds three entries, one per data source index 0..2, and every
	 * loop runs over dataSourcePanels.length.
	 */
	private final JPanel[] dataSourcePanels = new JPanel[] {new JPanel(new BorderLayout()),
		new JPanel(new BorderLayout()), new JPanel(new BorderLayout())};
	private final JRadioButton[] dataSourceTiles = new JRadioButton[] {
		new JRadioButton(TextProvider.get("Tiles")), new JRadioButton(TextProvider.get("Tiles")),
		new JRadioButton(TextProvider.get("Tiles"))},
		dataSourceMirroredTiles = new JRadioButton[] {
			new JRadioButton(TextProvider.get("MirroredTiles")),
			new JRadioButton(TextProvider.get("MirroredTiles")),
			new JRadioButton(TextProvider.get("MirroredTiles"))},
			dataSourceInvisible = new JRadioButton[] {
				new JRadioButton(TextProvider.get("InvisibleTiles")),
				new JRadioButton(TextProvider.get("InvisibleTiles")),
				new JRadioButton(TextProvider.get("InvisibleTiles"))};
	private final IntegerTextField[] invisibleTiles = new IntegerTextField[3];
	private final JPanel[] dataSourcePanelContent = new JPanel[] {new JPanel(),
			new JPanel(), new JPanel()};
	private final TilesPanel[] tiles = new TilesPanel[3];
	private final JPanel[] invisibleTilesPanels = new JPanel[] {new JPanel(),
			new JPanel(), new JPanel()};
	/**
	 * Attached only to the tileset currently selected in the combo box, so model edits and undo or
	 * redo refresh the south panel.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override public void changeOccurred(Change change) {
			updateSelections();
		}
	};
	private SpriteTileset selectedSpriteTileset;

	private SpriteTilesetEditor(SpriteTileset[] tilesets, Tiles spriteTiles, Tiles itemTiles, Palette palette) {
		setTitle(TextProvider.get("TitleSpriteTileset"));
		this.palette = palette;
		this.spriteTiles = spriteTiles;
		this.itemTiles = itemTiles;
		setLayout(new BorderLayout());
		
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuEdit());
		
		spriteTileset = new TilesetPanel(tilesets[0], palette);
		spriteTileset.setEditable(true);
		add(spriteTileset, BorderLayout.CENTER);
		
		spriteTilesetsComboBox = new TilesetComboBox(tilesets, palette);
		spriteTilesetsComboBox.setScaleParent(spriteTileset);
		spriteTilesetsComboBox.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				SpriteTileset selectedTileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
				spriteTileset.setTileset(selectedTileset, SpriteTilesetEditor.this.palette);
				// Moves the change listener from the previous tileset to the new one, so only the
				// shown tileset drives updateSelections.
				if (selectedSpriteTileset != selectedTileset)
					selectedSpriteTileset.removeChangeListener(tilesetChangeListener);
				selectedSpriteTileset = selectedTileset;
				selectedSpriteTileset.addChangeListener(tilesetChangeListener);
				updateSelections();
			}
		});
		add(spriteTilesetsComboBox, BorderLayout.NORTH);
		// Must be set before setSelectedIndex(0) at the end of the constructor fires the listener
		// above, which reads this field.
		selectedSpriteTileset = tilesets[0];
		
		ActionListener dataSourceListener = new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				final SpriteTileset tileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
				for (int i = 0; i < dataSourcePanels.length; i++) {
					final int sourceIndex = i;
					// Only the row whose selected button differs from the model's current function
					// issues a setFunction, so rows that already match produce no transaction.
					if (dataSourceTiles[i].isSelected() && !tileset.isTiles(i)) {
						KiddEd.startTransaction(new Runnable() { public void run() {
							tileset.setFunction(sourceIndex, 325);
						}});
					} else if (dataSourceMirroredTiles[i].isSelected() && !tileset.isMirroredTiles(i)) {
						KiddEd.startTransaction(new Runnable() { public void run() {
							tileset.setFunction(sourceIndex, 709);
						}});
					} else if (dataSourceInvisible[i].isSelected() && !tileset.isInvisible(i)) {
						KiddEd.startTransaction(new Runnable() { public void run() {
							tileset.setFunction(sourceIndex, 388);
						}});
					}
				}
				updateSouthPanel();
			}
		};
		JPanel panel = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel(new BorderLayout());
		panel.add(panel1, BorderLayout.SOUTH);
		panel.add(dataSourcePanels[0], BorderLayout.NORTH);
		panel1.add(dataSourcePanels[1], BorderLayout.NORTH);
		panel1.add(dataSourcePanels[2], BorderLayout.SOUTH);
		for (int i = 0; i < dataSourcePanels.length; i++) {
			ButtonGroup group = new ButtonGroup();
			dataSourceTiles[i].addActionListener(dataSourceListener);
			dataSourceMirroredTiles[i].addActionListener(dataSourceListener);
			dataSourceInvisible[i].addActionListener(dataSourceListener);
			// Source 0 gets no mirrored-tiles button, hence a two-column grid for it and three
			// columns for the others.
			JPanel panel2 = new JPanel(new GridLayout(1, i == 0 ? 2 : 3));
			panel2.add(dataSourceTiles[i]);
			group.add(dataSourceTiles[i]);
			if (i > 0) {
				panel2.add(dataSourceMirroredTiles[i]);
				group.add(dataSourceMirroredTiles[i]);
			}
			panel2.add(dataSourceInvisible[i]);
			group.add(dataSourceInvisible[i]);
			dataSourcePanels[i].add(KiddEd.wrapComponent(panel2), BorderLayout.NORTH);
			dataSourcePanels[i].add(dataSourcePanelContent[i], BorderLayout.CENTER);
			
			tiles[i] = new TilesPanel(spriteTiles, palette);
			tiles[i].setScaleParent(spriteTileset);
			tiles[i].setPal(1);
			// Contiguous selection only, so selection[0][0] is the first tile and
			// selection[0].length the run length used below.
			tiles[i].setAllowDiscontinuousSelection(false);
			tiles[i].setSelectOnChange(false);
			final int index = i;
			tiles[i].addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					final SpriteTileset tileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
					final int[][] selection = tiles[index].getSelectedTileIndices();
					if (selection != null) {
						KiddEd.startTransaction(new Runnable() { @Override public void run() {
							// These locals shadow the fields of the same names, which is why the
							// fields are reached through SpriteTilesetEditor.this below.
							final boolean itemTiles = tileset.isItemTiles(index),
									spriteTiles = tileset.isSpriteTiles(index);
							if (!itemTiles && !spriteTiles)
								return;
							int source = tileset.isItemTiles(index) ? SpriteTilesetEditor.this.itemTiles.getSource()
									: SpriteTilesetEditor.this.spriteTiles.getSource();
							// Since & binds tighter than |, the address is masked to 14 bits and
							// then OR-ed with 0x8000; for a source of 0x4000 and first tile 3 this
							// gives 0x4060 & 0x3fff = 0x0060, then 0x8060.
							tileset.setTilesSource(index, 0x8000 | (source + selection[0][0] * 32) & 0x3fff);
							tileset.setTilesLength(index, selection[0].length);
						}});
					}
				}
			});
			dataSourcePanelContent[i].add(tiles[i]);

			invisibleTilesPanels[i].add(new JLabel(TextProvider.get("NumberOfInvisibleTiles") + ": "));
			invisibleTiles[i] = new IntegerTextField(1, 1, false, new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					final SpriteTileset tileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
					KiddEd.startTransaction(new Runnable() { @Override public void run() {
						// Writes the typed count as the source's tiles length; updateSelections
						// reads it back into this field.
						tileset.setTilesLength(index, invisibleTiles[index].getValue());
					}});
				}
			});
			invisibleTilesPanels[i].add(invisibleTiles[i]);
			dataSourcePanelContent[i].add(invisibleTilesPanels[i]);
		}
		add(panel, BorderLayout.SOUTH);

		// Fires the combo box listener once, which attaches the change listener and fills all
		// south panel widgets.
		spriteTilesetsComboBox.setSelectedIndex(0);
		addMouseWheelListener(new MouseWheelListener() {
			@Override public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						// Alt plus wheel up moves to the next whole scale: 2.0 + 1.5 truncates to
						// 3, 2.7 + 1.5 to 4.
						float f = Math.max(1, (int)(spriteTileset.getScale() + 1.5f));
						spriteTileset.setPreferredScale(f);
						pack();
					}
				} else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						// Alt plus wheel down moves to the lower whole scale, never below 1: 2.0 -
						// 0.5 truncates to 1, 2.7 - 0.5 to 2.
						float f = Math.max(1, (int)(spriteTileset.getScale() - .5f));
						spriteTileset.setPreferredScale(f);
						pack();
					}
				}
				// Consumed even without Alt, so the wheel never scrolls anything else in this
				// dialog.
				e.consume();
			}
		});
	}
	
	/**
	 * Copies the selected tileset's function for each source into the radio buttons, then
	 * refreshes visibility and selection through updateSouthPanel.
	 */
	private void updateSelections() {
		SpriteTileset selectedTileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
		for (int i = 0; i < dataSourcePanels.length; i++) {
			boolean tileSource = selectedTileset.isItemTiles(i) || selectedTileset.isSpriteTiles(i);
			if (!tileSource)
				((DefaultButtonModel) dataSourceTiles[i].getModel()).getGroup().clearSelection();
			dataSourceTiles[i].setSelected(tileSource && selectedTileset.isTiles(i));
			dataSourceMirroredTiles[i].setSelected(tileSource && selectedTileset.isMirroredTiles(i));
			dataSourceInvisible[i].setSelected(tileSource && selectedTileset.isInvisible(i));
			// The count field is filled only for invisible sources; otherwise it keeps its
			// previous value.
			if (dataSourceInvisible[i].isSelected())
				invisibleTiles[i].setValue(selectedTileset.getTilesLength(i));
		}
		updateSouthPanel();
	}
	
	/**
	 * Derives the south area entirely from the current tileset and button states; it is called
	 * after every function change and from updateSelections.
	 */
	private void updateSouthPanel() {
		SpriteTileset selectedTileset = (SpriteTileset) spriteTilesetsComboBox.getSelectedTileset();
		for (int i = 0; i < dataSourcePanels.length; i++) {
			// A button stays enabled while selected, so the current choice remains visible even if
			// the model would not allow switching to it.
			dataSourceTiles[i].setEnabled(dataSourceTiles[i].isSelected()
					|| selectedTileset.canSetFunction(i, 325));
			dataSourceMirroredTiles[i].setEnabled(dataSourceMirroredTiles[i].isSelected()
					|| selectedTileset.canSetFunction(i, 709));
			dataSourceInvisible[i].setEnabled(dataSourceInvisible[i].isSelected()
					|| selectedTileset.canSetFunction(i, 388));
			// Sources beyond countDataSources or not editable are hidden, so the dialog may show
			// one, two or three rows.
			dataSourcePanels[i].setVisible(i < selectedTileset.countDataSources() && selectedTileset.canEditTiles(i));
			if (dataSourcePanels[i].isVisible()) {
				tiles[i].setVisible(dataSourceTiles[i].isSelected() || dataSourceMirroredTiles[i].isSelected());
				tiles[i].setMirrored(dataSourceMirroredTiles[i].isSelected());
				if (tiles[i].isVisible()) {
					if (selectedTileset.isItemTiles(i))
						tiles[i].setTiles(itemTiles, palette);
					else
						tiles[i].setTiles(spriteTiles, palette);
					int tilesLength = selectedTileset.getTilesLength(i);
					// A negative tiles length leaves the tile panel's existing selection
					// untouched.
					if (tilesLength >= 0) {
						int sourceBase = selectedTileset.isItemTiles(i) ? itemTiles.getSource() : spriteTiles.getSource();
						int[] selectedIndices = new int[tilesLength];
						// Reverses the address built in the tiles listener: with tilesSource
						// 0x8060 and base 0x4000 the offset is 0x4060, masked to 0x60 = 96,
						// divided by 32 gives first tile 3, and the run covers tilesLength tiles
						// from there.
						int offset = selectedTileset.getTilesSource(i) - sourceBase;
						for (int j = 0; j < selectedIndices.length; j++)
							selectedIndices[j] = ((offset & 0x3fff) / 32) + j;
						tiles[i].setSelectedTiles(new int[][] {selectedIndices});
					}
				}
				// Tile picker and invisible count field are mutually exclusive for a visible
				// source.
				invisibleTilesPanels[i].setVisible(!tiles[i].isVisible());
			}
		}
	}
	
	/**
	 * Undo and redo act on whichever tileset the combo box currently shows.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 117);
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				KiddEd.undo(spriteTilesetsComboBox.getSelectedTileset());
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 114);
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				KiddEd.redo(spriteTilesetsComboBox.getSelectedTileset());
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addMenuListener(new MenuListener() {
			@Override public void menuCanceled(MenuEvent e) {}
			// Items are re-enabled when the menu closes so their Ctrl or Cmd accelerators still
			// fire, because Swing ignores accelerators of disabled items.
			@Override public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			// Enabled state reflects the undo history only while the menu is open.
			@Override public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(KiddEd.canUndo(spriteTilesetsComboBox.getSelectedTileset()));
				menuItemRedo.setEnabled(KiddEd.canRedo(spriteTilesetsComboBox.getSelectedTileset()));
			}
		});
		return menu;
	}
	
	/**
	 * Builds the dialog on the first call and restores its bounds from properties, falling back to
	 * centring on the parent or packing when a stored value cannot be parsed; later calls swap in
	 * the new palette and tiles and re-select the current combo box entry.
	 */
	public static void open(JFrame parent, SpriteTileset[] tilesets, Tiles spriteTiles, Tiles itemTiles, Palette palette, Properties properties) {
		if (editor == null) {
			editor = new SpriteTilesetEditor(tilesets, spriteTiles, itemTiles, palette);
			try {
				editor.setLocation(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(parent);
			}
			try {
				editor.setSize(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		} else {
			editor.palette = palette;
			editor.spriteTiles = spriteTiles;
			editor.itemTiles = itemTiles;
			// Re-selecting the current index leaves the panels' existing tileset array in place
			// and only reapplies the selection.
			editor.spriteTilesetsComboBox.setSelectedIndex(editor.spriteTilesetsComboBox.getSelectedIndex());
		}
		// Recentres on the parent when the restored position lies on no screen.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);
		
		// Integer scaling is re-read from properties on every open, for the main panel and all
		// three tile pickers.
		editor.spriteTileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		for (TilesPanel tilePanel : editor.tiles)
			tilePanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		
		editor.setVisible(true);
	}
	
	/**
	 * Closing disposes the dialog outright, so reopening rebuilds it from scratch.
	 */
	public static void close() {
		destroy();
	}
	
	public static void destroy() {
		if (editor != null)
			editor.dispose();
		editor = null;
	}
	
	/**
	 * Writes visibility and position under keys built from the class name, the same keys open
	 * reads; width and height are saved only for a resizable window, so open falls back to pack
	 * otherwise.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open",
					Boolean.toString(editor.isVisible()));
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X",
					Integer.toString(editor.getX()));
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y",
					Integer.toString(editor.getY()));
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width",
						Integer.toString(editor.getWidth()));
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height",
						Integer.toString(editor.getHeight()));
			}
		}
	}
}
