/*
 * A single shared dialog for editing level tilesets, level sprite tilesets and one shop tileset,
 * chosen from a combo box of 35 entries. Entry 2k is level k+1's level tileset, 2k+1 is its sprite
 * tileset and 34 is the shop. The combo's action listener swaps the south controls to match the
 * chosen tileset's class, syncs them with its state and redraws the central panel. Each edit
 * control runs its change inside KiddEd.startTransaction on the tileset at the current combo
 * index. A change listener on the selected tileset re-fires that selection, so the controls resync
 * after each edit. The static open, destroy and saveState methods manage the one instance.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.CompressedTiles;
import data.LevelSpriteTileset;
import data.LevelTileset;
import data.Palette;
import data.SpriteTileset;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.TilesetPanel;

import widgets.TilesComboBox;
import widgets.TilesetCheckBox;

@SuppressWarnings("serial")
public class TilesetEditor extends JDialog {
	/**
	 * The one dialog instance: open creates or reuses it, destroy disposes and clears it, and
	 * saveState reads its bounds.
	 */
	private static TilesetEditor editor;
	
	/**
	 * Indexed by combo position, so the code casts entries at even indices below 34 to
	 * LevelTileset and odd ones to LevelSpriteTileset.
	 */
	private Tileset[] tilesets;
	private Tiles[] levelMainTilesets;
	private Tiles[] levelAdditionalTilesets;
	/**
	 * Indexed by level, so a combo index is halved to find its palette; entry 18 is reserved for
	 * the shop tileset.
	 */
	private Palette[] palettes;
	
	@SuppressWarnings("unchecked")
	private List<Tiles>[] additionalTilesets = new List[2];
	
	private TilesetPanel tileset;
	
	/**
	 * Its selected index is also the index into tilesets, and every edit listener reads it when it
	 * fires, not when it was built.
	 */
	private JComboBox<String> tilesetSelection;
	
	/** When the selected tileset changes, re-select the current entry to refresh the view. */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			tilesetSelection.setSelectedIndex(tilesetSelection.getSelectedIndex());
		}
	};
	
	/**
	 * selectedIndex is a level number, not a combo index, so the dialog starts on combo entry
	 * selectedIndex*2, that level's level tileset.
	 */
	private TilesetEditor(final Tileset[] tilesets, Tiles[] levelMainTilesets, Tiles[] levelAdditionalTilesets, SpriteTileset[] spriteTilesets, final Palette[] palettes, int selectedIndex) {
		setTitle(TextProvider.get("TitleTileset"));
		
		// Keeps only tilesets whose class is exactly SpriteTileset, so instances of any subclass
		// get no checkbox.
		ArrayList<SpriteTileset> mainSpriteTilesets = new ArrayList<>();
		for(SpriteTileset spriteTileset : spriteTilesets) {
			if(spriteTileset.getClass() == SpriteTileset.class) {
				mainSpriteTilesets.add(spriteTileset);
			}
		}
		spriteTilesets = mainSpriteTilesets.toArray(new SpriteTileset[mainSpriteTilesets.size()]);
		
		this.tilesets = tilesets;
		this.levelMainTilesets = levelMainTilesets;
		this.levelAdditionalTilesets = levelAdditionalTilesets;
		this.palettes = palettes;
		
		setLayout(new BorderLayout());
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());
		
		// 17 levels with two entries each fill slots 0 to 33, and slot 34 is the shop. For i=32
		// the label shows level 11 in hex, which is level 17.
		String[] tilesetNames = new String[35];
		for(int i = 0; i < 34; i += 2) {
			tilesetNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i/2+1, TextProvider.get("LevelTileset"));
			tilesetNames[i+1] = String.format("%s %02X %s", TextProvider.get("Level"), i/2+1, TextProvider.get("SpriteTileset"));
		}
		tilesetNames[tilesetNames.length-1] = TextProvider.get("TilesetShop");
		tilesetSelection = new JComboBox<>(tilesetNames);
		tilesetSelection.setSelectedIndex(selectedIndex*2);
		// The first selection fires no action event, so the listener is attached here by hand; the
		// combo listener moves it on later selections.
		tilesets[selectedIndex*2].addChangeListener(tilesetChangeListener);
		
		tileset = new TilesetPanel(tilesets[selectedIndex*2], palettes[selectedIndex]);
		tileset.setEditable(true);
		
		// (n-1)/3+1 rows is n/3 rounded up for n of at least 1; for example, 7 checkboxes need 3
		// rows of 3.
		final JPanel southSpriteTileset = new JPanel(new GridLayout((spriteTilesets.length-1)/3+1, 3));
		final JPanel southLevelTileset = new JPanel(new BorderLayout());
		
		final TilesetCheckBox[] checkBoxes = new TilesetCheckBox[spriteTilesets.length];
		final TilesetCheckBox clearTiles = new TilesetCheckBox(((LevelTileset)tilesets[selectedIndex*2]).hasClearTiles(), new Tileset(0x105c), palettes[selectedIndex]);
		clearTiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checking the box adds clear tiles and unchecking removes them, on the level
				// tileset selected at click time.
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						if(clearTiles.isSelected()) {
							KiddEd.addClearTiles((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]);
						} else {
							KiddEd.removeClearTiles((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]);
						}
					}
				});
			}
		});
		clearTiles.setScaleParent(tileset);
		southLevelTileset.add(KiddEd.wrapComponent(clearTiles), BorderLayout.NORTH);
		
		JPanel mainTileset = new JPanel(new BorderLayout());
		southLevelTileset.add(mainTileset, BorderLayout.CENTER);
		mainTileset.add(new JLabel(TextProvider.get("LevelMainTileset")+":"), BorderLayout.NORTH);
		final TilesComboBox mainTilesetsComboBox = new TilesComboBox(levelMainTilesets, palettes[selectedIndex]);
		mainTilesetsComboBox.setScaleParent(tileset);
		// Selects the combo entry whose tiles match the stored main tileset address.
		mainTilesetsComboBox.setSelectedTiles(((LevelTileset)TilesetEditor.this.tilesets[selectedIndex*2]).getMainTilesetAddress());
		mainTilesetsComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]).setMainTileset(mainTilesetsComboBox.getSelectedTiles());
					}
				});
			}
		});
		
		JButton addMainTileset = new JButton(new Icons.AddIcon(true));
		addMainTileset.setDisabledIcon(new Icons.AddIcon(false));
		addMainTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						KiddEd.addMainTileset((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]);
					}
				});
			}
		});
		
		JPanel mainTilesetPanel = new JPanel(new BorderLayout());
		mainTilesetPanel.add(mainTilesetsComboBox, BorderLayout.CENTER);
		JButton removeMainButton = new JButton(new Icons.RemoveIcon(true));
		mainTilesetPanel.add(removeMainButton, BorderLayout.EAST);
		removeMainButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						KiddEd.removeMainTileset((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]);
					}
				});
			}
		});
		
		// Only one of the combo-and-remove panel or the add button sits in this slot; the
		// selection listener swaps them when hasMainTileset changes.
		if(((LevelTileset)tilesets[selectedIndex*2]).hasMainTileset()) {
			mainTileset.add(mainTilesetPanel, BorderLayout.SOUTH);
		} else {
			mainTileset.add(addMainTileset, BorderLayout.SOUTH);
		}
		
		// Read once for the initial grid; the selection listener checks it again each time it
		// runs.
		final boolean canAddAdditionalTileset = KiddEd.canAddAdditionalTileset();
		
		JPanel additionalPanel = new JPanel(new BorderLayout());
		int[] additionalTilesetAddresses = ((LevelTileset)this.tilesets[selectedIndex*2]).getAdditionalTilesetAddresses();
		// One row per existing additional tileset, plus one for the add button when more can be
		// added.
		final JPanel additionalTilesetsGrid = new JPanel(new GridLayout((canAddAdditionalTileset ? 1 : 0) + additionalTilesetAddresses.length, 1));
		// Eight rows are built up front, matching the limit of 8 that the selection listener
		// checks; only as many as the tileset uses go into the grid.
		final TilesComboBox[] additionalTilesetsComboBoxes = new TilesComboBox[8];
		final JPanel[] additionalTilesetsPanels = new JPanel[additionalTilesetsComboBoxes.length];
		for(int i = 0; i < additionalTilesetsComboBoxes.length; ++i) {
			final int comboIndex = i;
			// The last used slot and every slot after it list only compressed tilesets; earlier
			// slots list all. With 3 in use, slots 0 and 1 get the full list and slots 2 to 7 the
			// compressed one. With none in use, every slot gets the compressed one.
			additionalTilesetsComboBoxes[i] = new TilesComboBox(getAdditionalLevelTilesets(i >= additionalTilesetAddresses.length-1), palettes[selectedIndex]);
			additionalTilesetsComboBoxes[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					KiddEd.startTransaction(new Runnable() {
						@Override
						public void run() {
							((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]).setAdditionalTileset(comboIndex, additionalTilesetsComboBoxes[comboIndex].getSelectedTiles());
						}
					});
				}
			});
			additionalTilesetsPanels[i] = new JPanel(new BorderLayout());
			additionalTilesetsPanels[i].add(additionalTilesetsComboBoxes[i], BorderLayout.CENTER);
			JButton removeAdditionalButton = new JButton(new Icons.RemoveIcon(true));
			additionalTilesetsPanels[i].add(removeAdditionalButton, BorderLayout.EAST);
			final int index = i;
			removeAdditionalButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					KiddEd.startTransaction(new Runnable() {
						@Override
						public void run() {
							// Removes the additional tileset at this row's position from the
							// selected level tileset.
							KiddEd.removeAdditionalTileset((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()], index);
						}
					});
				}
			});
		}
		additionalPanel.add(new JLabel(TextProvider.get("LevelAdditionalTilesets")+":"), BorderLayout.NORTH);
		southLevelTileset.add(additionalPanel, BorderLayout.SOUTH);
		
		// Only the slots in use are scaled, set to their stored addresses and added to the grid.
		for(int i = 0; i < additionalTilesetAddresses.length; ++i) {
			additionalTilesetsComboBoxes[i].setScaleParent(tileset);
			additionalTilesetsComboBoxes[i].setSelectedTiles(((LevelTileset)TilesetEditor.this.tilesets[selectedIndex*2]).getAdditionalTilesetAddresses()[i]);
			additionalTilesetsGrid.add(additionalTilesetsPanels[i]);
		}
		
		final JButton addAdditionalTileset = new JButton(new Icons.AddIcon(true));
		
		if(canAddAdditionalTileset) {
			additionalTilesetsGrid.add(addAdditionalTileset);
		}
		addAdditionalTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						KiddEd.addAdditionalTileset((LevelTileset)TilesetEditor.this.tilesets[tilesetSelection.getSelectedIndex()]);
					}
				});
			}
		});
		additionalPanel.add(additionalTilesetsGrid, BorderLayout.SOUTH);
		
		add(southLevelTileset, BorderLayout.SOUTH);
		for(int i = 0; i < checkBoxes.length; ++i) {
			// Every box starts checked; the real states are set the first time a sprite tileset is
			// selected.
			southSpriteTileset.add(checkBoxes[i] = new TilesetCheckBox(true, spriteTilesets[i], palettes[selectedIndex]));
			// Hovering a box shows its sprite tileset as an overlay on the main panel, and leaving
			// hides it.
			checkBoxes[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseExited(MouseEvent e) {
					TilesetEditor.this.tileset.hideSubTileset();
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
					TilesetCheckBox source = (TilesetCheckBox)e.getSource();
					TilesetEditor.this.tileset.showSubTileset(source.getTileset());
				}
			});
			checkBoxes[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Read before the transaction so the cast, the edit and the resync below all
					// use the same tileset and palette.
					final int selectedIndex = tilesetSelection.getSelectedIndex();
					final LevelSpriteTileset spriteTileset = (LevelSpriteTileset)TilesetEditor.this.tilesets[selectedIndex];
					KiddEd.startTransaction(new Runnable() {
						@Override
						public void run() {
							TilesetCheckBox source = (TilesetCheckBox)e.getSource();
							if(source.isSelected()) {
								spriteTileset.addSubTileset((SpriteTileset)source.getTileset());
							} else {
								spriteTileset.removeSubTileset((SpriteTileset)source.getTileset());
							}
						}
					});
					// After the edit, every box is resynced, because adding one may reach the
					// limit. A checked box stays enabled so a full set can still be trimmed, while
					// unchecked ones are disabled once no more fit.
					boolean canAddMoreTilesets = spriteTileset.canAddMoreTilesets();
					for(TilesetCheckBox checkBox : checkBoxes) {
						checkBox.setSelected(spriteTileset.isSubTileset((SpriteTileset)checkBox.getTileset()));
						checkBox.setPalette(TilesetEditor.this.palettes[selectedIndex/2]);
						checkBox.setEnabled(checkBox.isSelected() || canAddMoreTilesets);
					}
				}
			});
		}
		tilesetSelection.addActionListener(new ActionListener() {
			// These fields record the previous selection so a call can tell a real switch from a
			// refresh. Their start values match the layout the constructor built.
			private int prevIndex = tilesetSelection.getSelectedIndex();
			private Tileset prevSelectedTileset = TilesetEditor.this.tilesets[prevIndex];
			private boolean prevHasMainTileset = prevSelectedTileset instanceof LevelTileset && ((LevelTileset)prevSelectedTileset).hasMainTileset();
			private boolean prevCanAdd = canAddAdditionalTileset;
			private int prevNumAdditionalTilesets = additionalTilesetAddresses.length;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedIndex = ((JComboBox<?>)e.getSource()).getSelectedIndex();
				Tileset selectedTileset = TilesetEditor.this.tilesets[selectedIndex];
				// A switch between tileset classes, such as level tileset to sprite tileset, needs
				// a different south panel and a pack.
				boolean layoutChanged = (prevSelectedTileset == null) || (selectedTileset.getClass() != prevSelectedTileset.getClass());
				// Moves the change listener off the previous tileset when the selection moves to a
				// different one.
				if(selectedTileset != prevSelectedTileset) {
					prevSelectedTileset.removeChangeListener(tilesetChangeListener);
				}
				selectedTileset.addChangeListener(tilesetChangeListener);
				tileset.hideSubTileset();
				if(selectedTileset instanceof LevelSpriteTileset) {
					final LevelSpriteTileset levelSpriteTileset = (LevelSpriteTileset)selectedTileset;
					if(layoutChanged) {
						remove(southLevelTileset);
						add(southSpriteTileset, BorderLayout.SOUTH);
					}
					boolean canAddMoreTilesets = levelSpriteTileset.canAddMoreTilesets();
					for(final TilesetCheckBox checkBox : checkBoxes) {
						checkBox.setSelected(levelSpriteTileset.isSubTileset((SpriteTileset)checkBox.getTileset()));
						checkBox.setPalette(TilesetEditor.this.palettes[selectedIndex/2]);
						checkBox.setEnabled(checkBox.isSelected() || canAddMoreTilesets);
					}
				} else if(selectedTileset instanceof LevelTileset) {
					LevelTileset levelTileset = (LevelTileset)selectedTileset;
					if(layoutChanged) {
						remove(southSpriteTileset);
						add(southLevelTileset, BorderLayout.SOUTH);
					}
					// The palette, and below the combo lists, are reloaded only when the index
					// changes, not on a refresh of the same entry.
					if(selectedIndex != prevIndex) {
						clearTiles.setPalette(TilesetEditor.this.palettes[selectedIndex/2]);
					}
					clearTiles.setSelected(levelTileset.hasClearTiles());
					clearTiles.setEnabled(clearTiles.isSelected() || KiddEd.canAddClearTiles());
					// The slot is rebuilt only when hasMainTileset differs from the last level
					// tileset shown.
					if(levelTileset.hasMainTileset() != prevHasMainTileset) {
						mainTileset.remove(mainTilesetPanel);
						mainTileset.remove(addMainTileset);
						if(levelTileset.hasMainTileset()) {
							mainTileset.add(mainTilesetPanel, BorderLayout.SOUTH);
						} else {
							mainTileset.add(addMainTileset, BorderLayout.SOUTH);
						}
						revalidate();
						repaint();
					}
					addMainTileset.setEnabled(KiddEd.canAddMainTileset());
					prevHasMainTileset = levelTileset.hasMainTileset();
					if(selectedIndex != prevIndex) {
						mainTilesetsComboBox.setTiles(TilesetEditor.this.levelMainTilesets, TilesetEditor.this.palettes[selectedIndex/2]);
					}
					// Keeps the low 14 bits of the combo's source and sets bit 15 before comparing
					// with the stored address; a source of 0x1234 becomes 0x9234. The combo is
					// reselected only on a mismatch.
					if((0x8000 | mainTilesetsComboBox.getSelectedTiles().getSource() & 0x3fff) != levelTileset.getMainTilesetAddress()) {
						mainTilesetsComboBox.setSelectedTiles(levelTileset.getMainTilesetAddress());
					}
					int additionalTilesets[] = levelTileset.getAdditionalTilesetAddresses();
					// Eight matches the number of combo boxes built in the constructor.
					boolean canAddMore = KiddEd.canAddAdditionalTileset() && additionalTilesets.length < 8;
					// The grid is also rebuilt when the add button's presence or the row count
					// changes, not just on a class switch.
					layoutChanged |= (canAddMore != prevCanAdd) || (additionalTilesets.length != prevNumAdditionalTilesets);
					prevCanAdd = canAddMore;
					prevNumAdditionalTilesets = additionalTilesets.length;
					if(layoutChanged) {
						additionalTilesetsGrid.removeAll();
						additionalTilesetsGrid.setLayout(new GridLayout((canAddMore ? 1 : 0) + additionalTilesets.length, 1));
					}
					for(int i = 0; i < additionalTilesets.length; ++i) {
						if(selectedIndex != prevIndex) {
							additionalTilesetsComboBoxes[i].setTiles(
									getAdditionalLevelTilesets(i >= additionalTilesets.length-1), TilesetEditor.this.palettes[selectedIndex/2]);
						}
						additionalTilesetsComboBoxes[i].setScaleParent(tileset);
						if((0x8000 | additionalTilesetsComboBoxes[i].getSelectedTiles().getSource() & 0x3fff) != additionalTilesets[i]) {
							additionalTilesetsComboBoxes[i].setSelectedTiles(additionalTilesets[i]);
						}
						if(layoutChanged) {
							additionalTilesetsGrid.add(additionalTilesetsPanels[i]);
						}
					}
					if(layoutChanged && canAddMore) {
						additionalTilesetsGrid.add(addAdditionalTileset);
					}
				} else {
					// The shop tileset has no extra controls, so neither south panel is shown.
					remove(southSpriteTileset);
					remove(southLevelTileset);
				}
				// The shop tileset has its own palette
				if(selectedIndex == 34) {
					// Halving 34 would give palette 17, which belongs to level 18, so the shop
					// uses entry 18 instead.
					tileset.setTileset(TilesetEditor.this.tilesets[selectedIndex], TilesetEditor.this.palettes[18]);
				} else {
					tileset.setTileset(TilesetEditor.this.tilesets[selectedIndex], TilesetEditor.this.palettes[selectedIndex/2]);
				}
				
				// Packing only on layout changes keeps the dialog's size stable across refreshes
				// caused by edits.
				if(layoutChanged) {
					pack();
					repaint();
				}
				prevIndex = selectedIndex;
				prevSelectedTileset = selectedTileset;
			}
		});
		
		add(tilesetSelection, BorderLayout.NORTH);
		add(tileset, BorderLayout.CENTER);
		
		// Alt with the wheel zooms to a whole-number scale of at least 1. Scrolling up from 2.0
		// gives 3 and from 2.6 gives 4, since (int)4.1 is 4. Scrolling down from 3.6 gives 3 and
		// from 2.0 gives 1. The event is consumed even without Alt.
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if(e.getUnitsToScroll() < 0) {
					if(e.isAltDown()) {
						float newScale = Math.max(1, (int)(tileset.getScale()+1.5f));
						tileset.setPreferredScale(newScale);
						pack();
					}
				} else if(e.getUnitsToScroll() > 0) {
					if(e.isAltDown()) {
						float newScale = Math.max(1, (int)(tileset.getScale()-0.5f));
						tileset.setPreferredScale(newScale);
						pack();
					}
				}
				e.consume();
			}
		});
	}
	
	/**
	 * Undo and redo always pass tilesets[0], whichever entry is selected.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.undo(tilesets[0]);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(tilesets[0]);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// Enabled states are checked only while the menu is open; closing it re-enables both items
		// so their keyboard shortcuts keep working.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(KiddEd.canUndo(tilesets[0]));
				menuItemRedo.setEnabled(KiddEd.canRedo(tilesets[0]));
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	/**
	 * Returns a cached read-only view that reads the fields on each call, so it follows arrays
	 * replaced by open. The full view lists the additional tilesets first, then the main ones.
	 * With 5 additional tilesets, index 7 maps to levelMainTilesets[2].
	 */
	private List<Tiles> getAdditionalLevelTilesets(final boolean excludeUncompressedTilesets) {
		if(additionalTilesets[excludeUncompressedTilesets ? 1 : 0] == null) {
			additionalTilesets[excludeUncompressedTilesets ? 1 : 0] = new AbstractList<Tiles>() {
				@Override
				public Tiles get(int index) {
					// Counts down through the compressed entries, additional first then main, so
					// index 2 returns the third compressed one found.
					if(excludeUncompressedTilesets) {
						for(Tiles tiles : levelAdditionalTilesets) {
							if(tiles instanceof CompressedTiles) {
								if(index-- == 0) {
									return tiles;
								}
							}
						}
						for(Tiles tiles : levelMainTilesets) {
							if(tiles instanceof CompressedTiles) {
								if(index-- == 0) {
									return tiles;
								}
							}
						}
					}
					return index < levelAdditionalTilesets.length ? levelAdditionalTilesets[index] : levelMainTilesets[index-levelAdditionalTilesets.length];
				}

				@Override
				public int size() {
					// The size must match get's filtering, or the list would report entries it
					// cannot return.
					if(excludeUncompressedTilesets) {
						int count = 0;
						for(Tiles tiles : levelAdditionalTilesets) {
							if(tiles instanceof CompressedTiles) {
								++count;
							}
						}
						for(Tiles tiles : levelMainTilesets) {
							if(tiles instanceof CompressedTiles) {
								++count;
							}
						}
						return count;
					} else {
						return levelAdditionalTilesets.length + levelMainTilesets.length;
					}
				}
			};
		}
		return additionalTilesets[excludeUncompressedTilesets ? 1 : 0];
	}
	
	/**
	 * The first call builds the dialog and restores its position and size from properties. It
	 * centres on the frame or packs when a value does not parse as a number. Later calls replace
	 * the data arrays and reselect the level's tileset, which fires the selection listener to
	 * refresh everything.
	 */
	public static void open(JFrame frame, Tileset[] tilesets, Tiles[] levelMainTilesets, Tiles[] levelAdditionalTilesets, SpriteTileset[] spriteTilesets, Palette[] palettes, int selectedIndex, Properties properties) {
		if(editor == null) {
			editor = new TilesetEditor(tilesets, levelMainTilesets, levelAdditionalTilesets, spriteTilesets, palettes, selectedIndex);
			try {
				editor.setLocation(properties.getInt("Window"+editor.getClass().getSimpleName()+"X"), properties.getInt("Window"+editor.getClass().getSimpleName()+"Y"));
			} catch(NumberFormatException e) {
				editor.setLocationRelativeTo(frame);
			}
			try {
				editor.setSize(properties.getInt("Window"+editor.getClass().getSimpleName()+"Width"), properties.getInt("Window"+editor.getClass().getSimpleName()+"Height"));
			} catch(NumberFormatException e) {
				editor.pack();
			}
		} else {
			editor.tilesets = tilesets;
			editor.levelMainTilesets = levelMainTilesets;
			editor.levelAdditionalTilesets = levelAdditionalTilesets;
			editor.palettes = palettes;
			editor.tilesetSelection.setSelectedIndex(selectedIndex*2);
		}
		// If the restored position lies on no screen, the dialog is centred on the frame.
		if(ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(frame);
		}
		// IntegerScaling is reapplied on every call, so a changed setting takes effect on the next
		// open.
		editor.tileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}
	
	public static void close() {
		TilesetEditor.destroy();
	}
	
	/**
	 * Clearing the reference makes the next open build a fresh dialog from the current data.
	 */
	public static void destroy() {
		if(editor != null) {
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Keys are "Window" plus the class's simple name plus a suffix, the same keys open reads back.
	 * Width and height are written only when the dialog is resizable.
	 */
	public static void saveState(Properties properties) {
		if(editor != null) {
			properties.setProperty("Window"+editor.getClass().getSimpleName()+"Open", editor.isVisible()+"");
			properties.setProperty("Window"+editor.getClass().getSimpleName()+"X", editor.getX()+"");
			properties.setProperty("Window"+editor.getClass().getSimpleName()+"Y", editor.getY()+"");
			if(editor.isResizable()) {
				properties.setProperty("Window"+editor.getClass().getSimpleName()+"Width", editor.getWidth()+"");
				properties.setProperty("Window"+editor.getClass().getSimpleName()+"Height", editor.getHeight()+"");
			}
		}
	}
}
