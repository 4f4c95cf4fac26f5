/*
 * Builds a modal-style sprite editor dialog with three areas: combo boxes that pick a sprite, an
 * Alex Kidd frame, a tileset and a hitbox; a central sprite canvas with a frame list beside it;
 * and a tile picker below. Sprites flagged as Alex Kidd's are kept apart from the others, which
 * changes the index arithmetic and which tile panel is shown. Every edit (hitbox, tile code,
 * alignment) goes through KiddEd.startTransaction. Only one editor exists at a time: the static
 * open, close, destroy and saveState methods create, refresh, hide, dispose and persist that
 * single instance.
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.SpritePanel;
import panels.TilesPanel;
import panels.TilesetPanel;

import widgets.ScalableIcon;
import widgets.SpriteList;
import widgets.TilesetComboBox;

public class SpriteEditor extends JDialog {
	/**
	 * Green-outlined square icon for the hitbox toggle button; it rescales together with whichever
	 * tile panel is currently visible.
	 */
	private final ScalableIcon ICON_HITBOX;
	
	/**
	 * The single shared instance; it is null until the first open and again after destroy.
	 */
	private static SpriteEditor editor;

	/**
	 * Parent frame, also used as the owner of the hitbox editor.
	 */
	private JFrame owner;
	private JComboBox<String> spriteSelection;
	private JComboBox<String> alexSpriteSelection;
	private TilesetComboBox tilesetSelection;
	private JComboBox<String> hitboxSelection;
	private SpritePanel spritePanel;
	private SpriteList frameList;
	private TilesPanel tilesPanel;
	private TilesetPanel tilesetPanel;
	
	/**
	 * Sprites whose isAlexSprite is true, indexed by alexSpriteSelection.
	 */
	private SpriteContainer[] alexSprites;
	/**
	 * All remaining sprites; spriteSelection index n > 0 maps to sprites[n - 1] because entry 0
	 * stands for Alex Kidd.
	 */
	private SpriteContainer[] sprites;
	private Palette palette;
	/**
	 * Tilesets in their given order; sortedTilesets holds the order that the selected sprite's
	 * sortTilesets returns, and it backs tilesetSelection.
	 */
	private Tileset[] tilesets;
	private Tileset alexTiles;
	private Tileset[] sortedTilesets;
	
	/**
	 * Set while the editor itself moves a tile panel's selection, so that the panels' listeners do
	 * not write that tile back into the sprite.
	 */
	private boolean adjustingTilesSelection;
	
	/**
	 * Components are created in a fixed order, and several listeners refer to fields assigned
	 * later, such as tilesPanel and tilesetPanel. Those listeners therefore depend on no event
	 * firing before construction finishes.
	 */
	private SpriteEditor(JFrame owner, SpriteContainer[] sprites, Palette palette, Tileset[] tilesets, Tiles alexTiles) {
		setTitle(TextProvider.get("TitleSprite"));
		
		// Draws a 10×10 green rectangle inset 3 pixels inside a transparent 16×16 image for the
		// toolbar icon.
		BufferedImage imageHitbox = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = imageHitbox.createGraphics();
		g.setColor(Color.GREEN);
		g.drawRect(3, 3, 10, 10);
		g.dispose();
		ICON_HITBOX = new ScalableIcon(imageHitbox);
		
		this.owner = owner;
		setLayout(new BorderLayout());
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		menuBar.add(makeMenuEdit());
		
		add(makeToolbar(), BorderLayout.PAGE_START);
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		add(centerPanel);
		
		JPanel northPanel = new JPanel(new BorderLayout());
		centerPanel.add(northPanel, BorderLayout.NORTH);
		
		// divide sprites (Alex Kidd's sprites are stored separately)
		ArrayList<SpriteContainer> alexSprites = new ArrayList<SpriteContainer>();
		// Splits the incoming sprites in a single pass, keeping their relative order inside each
		// group.
		ArrayList<SpriteContainer> mobSprites = new ArrayList<SpriteContainer>();
		for (SpriteContainer sprite : sprites) {
			if (sprite.isAlexSprite()) alexSprites.add(sprite);
			else mobSprites.add(sprite);
		}
		
		this.alexSprites = alexSprites.toArray(new SpriteContainer[alexSprites.size()]);
		this.sprites = mobSprites.toArray(new SpriteContainer[mobSprites.size()]);
		this.palette = palette;
		this.tilesets = tilesets;
		// The Alex tiles are wrapped in a new Tileset, while tilesPanel further down receives the
		// original Tiles object.
		this.alexTiles = new Tileset(alexTiles);
		
		// create sprite selection
		spriteSelection = new JComboBox<String>();
		// The model is filled before the listener is attached, so filling it does not run the
		// selection logic.
		updateSpriteNames();
		spriteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The previous visibility of tilesPanel is kept so that XOR-ing it with the new
				// visibility detects a switch between the Alex view (index 0, tile panel) and the
				// mob view (index > 0, tileset combo and panel). Only on such a switch do the
				// scaled components move their scale parent to the panel that is now visible.
				boolean scalePanelChanged = tilesPanel.isVisible();
				alexSpriteSelection.setVisible(spriteSelection.getSelectedIndex() == 0);
				tilesPanel.setVisible(spriteSelection.getSelectedIndex() == 0);
				tilesetSelection.setVisible(spriteSelection.getSelectedIndex() > 0);
				tilesetPanel.setVisible(spriteSelection.getSelectedIndex() > 0);
				
				// ensure proper scaling after switching panels
				if (tilesPanel.isVisible() ^ scalePanelChanged) {
					if (tilesPanel.isVisible()) {
						ICON_HITBOX.setScaleParent(tilesPanel);
						frameList.setScaleParent(tilesPanel);
						tilesetSelection.setScaleParent(tilesPanel);
						spritePanel.setScaleParent(tilesPanel);
					} else {
						ICON_HITBOX.setScaleParent(tilesetPanel);
						frameList.setScaleParent(tilesetPanel);
						tilesetSelection.setScaleParent(tilesetPanel);
						spritePanel.setScaleParent(tilesetPanel);
					}
				}
				// Every sprite change goes back to the first frame before the hitbox combo is
				// synchronised.
				frameList.setSelectedIndex(0);
				
				// update sprite
				if (spriteSelection.getSelectedIndex() > 0) {
					SpriteContainer sprite = SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1];
					
					// sort tilesets
					sortedTilesets = sprite.sortTilesets(SpriteEditor.this.tilesets);						
					// The mob canvas and frame list are not set here directly. Selecting tileset 0
					// fires tilesetSelection's listener, which loads the sprite with that tileset.
					tilesetSelection.setTilesets(sortedTilesets, SpriteEditor.this.palette);
					tilesetSelection.setSelectedIndex(0);
					// The frame index is checked against the frame count because the frame list
					// may still show the previous sprite at this point.
					if (frameList.getSelectedIndex() < sprite.getSprites().length) {
						// The combo index is the stored hitbox index divided by 4; for example, a
						// hitbox index of 12 selects entry 3, labelled "03".
						hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
					}
				} else {
					// In the Alex view the canvas and frame list always draw with the copied Alex
					// tileset.
					SpriteContainer sprite = SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprite, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSprite(sprite, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		spriteSelection.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing P while the sprite combo has focus prints the current frame and its
				// sprite count to standard output.
				Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()]).getSprites()[frameList.getSelectedIndex()];
				
				switch (e.getKeyCode()) {
				case KeyEvent.VK_P:
					System.out.println(sprite + ": " + sprite.getSpriteCount());
					break;
				}
			}
		});
		northPanel.add(spriteSelection, BorderLayout.NORTH);
		
		// add alex kidd sprite selection (only active when alex is selected)
		String[] sl1 = new String[SpriteEditor.this.alexSprites.length];
		// Labels come from the text keys AlexFrame0, AlexFrame1 and so on, one for each Alex
		// sprite.
		for (int a = 0; a < sl1.length; a++) sl1[a] = TextProvider.get("AlexFrame" + a);
		alexSpriteSelection = new JComboBox<String>(sl1);
		alexSpriteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This only reacts while Alex Kidd is chosen; in the mob view the Alex combo is
				// hidden and its value is ignored.
				if (spriteSelection.getSelectedIndex() == 0) {
					SpriteContainer sprite = SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprite, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSprite(sprite, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSelectedIndex(0);
					hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		JPanel alexPanel = new JPanel(new BorderLayout());
		alexPanel.add(alexSpriteSelection, BorderLayout.NORTH);
		northPanel.add(alexPanel, BorderLayout.CENTER);
		
		// add hitbox selection
		String[] sl2 = new String[54];
		// Reads 54 four-byte records from ROM bank 0, starting at offset 0x91d0. Bytes 0 and 2 are
		// cast to byte so they print as signed numbers, while bytes 1 and 3 print as the ROM array
		// holds them.
		for (int a = 0; a < sl2.length; a++) {
			byte x1 = (byte) KiddEd.getROM()[0][0x91d0 + a * 4 + 0];
			int y1  =        KiddEd.getROM()[0][0x91d0 + a * 4 + 1];
			byte x2 = (byte) KiddEd.getROM()[0][0x91d0 + a * 4 + 2];
			int y2  =        KiddEd.getROM()[0][0x91d0 + a * 4 + 3];
			sl2[a] = String.format("%02X: ", a) + TextProvider.get("Hitbox") + ": [" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + "]";
		}
		// Entry a in this combo stands for hitbox index a * 4, matching the divide-by-4 used
		// wherever a frame's hitbox is shown.
		hitboxSelection = new JComboBox<String>(sl2);
		// The initial selection is set before the listener is added, so opening the editor records
		// no transaction.
		hitboxSelection.setSelectedIndex(this.alexSprites[0].getSprites()[0].getHitboxIndex() / 4);
		hitboxSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						// Resolves the current frame the same way as the other listeners. The
						// sprite combo picks the group, the Alex combo applies only when its index
						// is 0, and the frame list gives the frame.
						Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()]).getSprites()[frameList.getSelectedIndex()];
						// Stores the combo index multiplied by 4; for example, entry 5 writes
						// hitbox index 20.
						sprite.setHitboxIndex(hitboxSelection.getSelectedIndex() * 4);
					}
				});
			}
		});
		northPanel.add(hitboxSelection, BorderLayout.SOUTH);
		
		// create main panel
		spritePanel = new SpritePanel(this.alexSprites[0], palette, this.alexTiles);
		spritePanel.setBackground(Color.DARK_GRAY);
		spritePanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Tile picking is enabled only while a sprite piece is selected on the canvas
				// (getSelectedSprite returns a negative value when none is).
				tilesPanel.setSelectionEnabled(spritePanel.getSelectedSprite() >= 0);
				if (tilesPanel.isVisible() && spritePanel.getSelectedSprite() >= 0) {
					Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()]).getSprites()[frameList.getSelectedIndex()];
					int selectedTile = sprite.getSpriteCharCode(spritePanel.getSelectedSprite());
					
					// The guard flag stays raised only around the programmatic selection, so the
					// tile panel listener returns early instead of writing the same tile back.
					adjustingTilesSelection = true;
					tilesPanel.setSelectedTile(selectedTile);
					adjustingTilesSelection = false;
				}
				tilesetPanel.setSelectionEnabled(spritePanel.getSelectedSprite() >= 0);
				if (tilesetPanel.isVisible() && spritePanel.getSelectedSprite() >= 0) {
					Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()]).getSprites()[frameList.getSelectedIndex()];
					int selectedTile = sprite.getSpriteCharCode(spritePanel.getSelectedSprite());
					
					adjustingTilesSelection = true;
					tilesetPanel.setSelectedTile(selectedTile);
					adjustingTilesSelection = false;
				}
			}
		});
		
		JScrollPane scrollMain = new JScrollPane(spritePanel);
		// One wheel notch or arrow click scrolls 16 pixels.
		scrollMain.getVerticalScrollBar().setUnitIncrement(16);
		centerPanel.add(scrollMain);
		
		// create sprite frame list
		frameList = new SpriteList(this.alexSprites[0], palette, this.alexTiles);
		frameList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate selection events during a drag are skipped; only the final
				// selection updates the canvas and the hitbox combo.
				if (e.getValueIsAdjusting()) return;
				spritePanel.setFrame(frameList.getSelectedIndex());
				
				SpriteContainer sprite = spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
				// The hitbox is synced only when a frame is actually selected (the index is
				// non-negative).
				if (frameList.getSelectedIndex() >= 0) {
					hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		frameList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This runs when the frame list fires an action. It builds a grid of tile codes
				// for the current frame and opens the matching tile editor with it.
				Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1].getSprites() : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()].getSprites())[frameList.getSelectedIndex()];
				
				// check if character is aligned on the grid overlay
				// determine sprite dimensions
				int minY = 256, maxY = 0;
				// Finds the vertical extent: minY is the smallest piece Y, and maxY is the largest
				// Y plus 8, because each piece is 8 pixels tall.
				for (int a = 0; a < sprite.getSpriteCount(); a++) {
					if (sprite.getSpriteY(a) < minY) minY = sprite.getSpriteY(a);
					if (sprite.getSpriteY(a) + 8 > maxY) maxY = sprite.getSpriteY(a) + 8;
				}
				// Despite its name, w is the vertical span in pixels; it later gives the number of
				// grid rows.
				int w = maxY - minY;
				
				int minX = 256, maxX = 0;
				for (int a = 0; a < sprite.getSpriteCount(); a++) {
					// X positions are signed bytes, so pieces left of the origin have negative
					// values.
					byte x = sprite.getSpriteX(a);
					if (x < minX) minX = x;
					if (x + 8 > maxX) maxX = x + 8;
				}
				
				// align sprites to grid
				boolean alignGrid = true;
				// The frame counts as aligned when every piece's X offset from minX is a multiple
				// of 8. Subtraction binds tighter than &, so this tests (x - minX) & 7; for
				// example, offset 12 gives 4, which fails the test.
				for (int a = 0; a < sprite.getSpriteCount(); a++) {
					if ((sprite.getSpriteX(a) - minX & 7) != 0) {
						alignGrid = false;
						break;
					}
				}
				// Alignment is only offered, not forced; if the user declines, the grid is built
				// from the unaligned positions.
				if (!alignGrid && JOptionPane.showConfirmDialog(SpriteEditor.this, TextProvider.get("MessageSpriteAlign"), TextProvider.get("TitleSpriteAlign"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// A final copy of minX is needed because the anonymous Runnable cannot capture
					// minX, which is reassigned below.
					final int minX2 = minX;
					KiddEd.startTransaction(new Runnable() {
						@Override
						public void run() {
							sprite.alignX(minX2);
						}
					});
					
					// The horizontal extent is measured again after alignX, because the pieces may
					// have moved.
					minX = 256;
					maxX = 0;
					for (int a = 0; a < sprite.getSpriteCount(); a++) {
						byte x = sprite.getSpriteX(a);
						if (x < minX) minX = x;
						if (x + 8 > maxX) maxX = x + 8;
					}
				}
				// h is the horizontal span in pixels and gives the column count; for example,
				// pieces at X -8 and 0 give minX -8 and maxX 8, so h is 16, which makes 2 columns.
				int h = maxX - minX;
				
				// The grid has w / 8 rows and h / 8 columns; for example, pieces at Y 0 and 8 with
				// X -8 and 0 give a 2×2 grid.
				int[][] tim = new int[w / 8][h / 8];
				for (int y = 0; y < tim.length; y++) {
					int[] tcol = new int[tim[y].length];
					// tcol gathers the tile codes of one row; rowX tracks the row's leftmost X and
					// starts at maxX, which is beyond any piece.
					int rowCount = 0, rowX = maxX;
					for (int a = 0; a < sprite.getSpriteCount(); a++) {
						// A piece belongs to row y when its Y lies within 4 pixels of minY + y *
						// 8; for example, Y 10 with minY 0 falls into row 1. Pieces beyond the
						// column count are ignored.
						if (rowCount < tcol.length && Math.abs(sprite.getSpriteY(a) - minY - y * 8) < 4) {
							byte px = sprite.getSpriteX(a);
							// A piece further left than any piece seen so far is put at the front
							// by shifting the collected codes right; any other piece is appended
							// to the end.
							if (px < rowX) {
								// sort ascending
								rowX = px;
								System.arraycopy(tcol, 0, tcol, 1, rowCount++);
								// Codes of non-Alex sprites are ORed with 256, so for example code
								// 5 becomes 261. Alex codes are stored unchanged.
								tcol[0] = sprite.isAlexSprite() ? sprite.getSpriteCharCode(a) : 256 | sprite.getSpriteCharCode(a);
							} else {
								tcol[rowCount++] = sprite.isAlexSprite() ? sprite.getSpriteCharCode(a) : 256 | sprite.getSpriteCharCode(a);
							}
						}
					}
					// The row's run of codes starts at the column of its leftmost piece; for
					// example, rowX 0 with minX -8 gives column 1.
					int column = (rowX - minX) / 8;
					
					// Cells outside the run of codes are set to -1, leaving them empty in the
					// grid.
					for (int x = 0; x < tim[y].length; x++) {
						if (x >= column && x < column + rowCount) {
							tim[y][x] = tcol[x - column];
						} else {
							tim[y][x] = -1;
						}
					}
				}
				
				// Mob sprites open the tile editor with the tileset chosen in the combo; Alex
				// sprites use the dedicated Alex tile editor.
				if (spriteSelection.getSelectedIndex() > 0) {
					KiddEd.openSpriteTileEditor(sortedTilesets[tilesetSelection.getSelectedIndex()], tim, SpriteEditor.this.palette);
				} else {
					KiddEd.openAlexTileEditor(tim, SpriteEditor.this.palette);
				}
			}
		});
		frameList.setBackground(Color.LIGHT_GRAY);
		centerPanel.add(frameList, BorderLayout.EAST);
		
		JPanel southPanel = new JPanel();
		// In the Alex view, this panel lets the user pick a new tile code for the selected sprite
		// piece.
		tilesPanel = new TilesPanel(alexTiles, palette);
		tilesPanel.setPal(1);
		tilesPanel.setMultiSelectionEnabled(false);
		tilesPanel.setSelectionEnabled(false);
		tilesPanel.setMatchParentWidth(true);
		tilesPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Returns early when the selection change came from the canvas listener rather
				// than from the user.
				if (adjustingTilesSelection) return;
				final int selectedTile = tilesPanel.getSelectedTile();
				// The sprite container is fixed when the click happens; the frame and piece
				// indices are read when the transaction runs.
				final SpriteContainer sprite = spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						sprite.getSprites()[frameList.getSelectedIndex()].setSpriteCharCode(spritePanel.getSelectedSprite(), selectedTile);
					}
				});
			}
		});
		southPanel.add(tilesPanel);
		
		// create tileset combobox
		sortedTilesets = tilesets;
		// At first this shows the tilesets in their given order; the sprite combo listener
		// replaces them with the sorted order once a mob sprite is chosen.
		tilesetSelection = new TilesetComboBox(sortedTilesets, SpriteEditor.this.palette);
		tilesetSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This assumes a mob sprite is selected (index > 0), since sprites[index - 1] is
				// read; the combo is visible only in that case.
				spritePanel.setSprite(SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1], SpriteEditor.this.palette, sortedTilesets[tilesetSelection.getSelectedIndex()]);
				frameList.setSprite(SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1], SpriteEditor.this.palette, sortedTilesets[tilesetSelection.getSelectedIndex()]);
				tilesetPanel.setTileset(sortedTilesets[tilesetSelection.getSelectedIndex()], SpriteEditor.this.palette);
			}
		});
		alexPanel.add(tilesetSelection, BorderLayout.SOUTH);
		tilesetSelection.setVisible(false);
		
		// create tileset panel
		tilesetPanel = new TilesetPanel(tilesets[0], palette);
		// Hidden at start because the editor opens in the Alex view.
		tilesetPanel.setVisible(false);
		tilesetPanel.setMatchParentWidth(true);
		// This mirrors the tilesPanel listener for mob sprites, writing the picked tileset tile
		// into the selected piece of the current frame.
		tilesetPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (adjustingTilesSelection) return;
				final int selectedTile = tilesetPanel.getSelectedTile();
				final SpriteContainer sprite = spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						sprite.getSprites()[frameList.getSelectedIndex()].setSpriteCharCode(spritePanel.getSelectedSprite(), selectedTile);
					}
				});
			}
		});
		southPanel.add(tilesetPanel);
		
		centerPanel.add(southPanel, BorderLayout.SOUTH);
		
		// scale components along with the tiles panel
		ICON_HITBOX.setScaleParent(tilesPanel);
		// Until the first switch to a mob sprite, these components follow the Alex tiles panel's
		// scale.
		frameList.setScaleParent(tilesPanel);
		tilesetSelection.setScaleParent(tilesPanel);
		spritePanel.setScaleParent(tilesPanel);
		
		// enable zooming when ALT is held
		spritePanel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// With Alt held, scrolling up zooms in and scrolling down zooms out. The new scale
				// is truncated to a whole number and never drops below 1.
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						
						// Adds 1.5 and truncates, so scale 2.0 becomes 3 and scale 2.6 becomes 4.
						float f = Math.max(1, (int) (spritePanel.getScale() + 1.5f));
						spritePanel.setPreferredScale(f);
						e.consume();
					}
				} else if (e.getUnitsToScroll() > 0 && e.isAltDown()) {
					// Subtracts 0.5 and truncates, so scale 3.0 becomes 2 and scale 1.2 falls to
					// 0, which Math.max lifts back to 1.
					float f = Math.max(1, (int) (spritePanel.getScale() - 0.5f));
					spritePanel.setPreferredScale(f);
					e.consume();
				}
				
				// A component with its own wheel listener keeps wheel events from reaching its
				// parents, so plain scrolling is passed on by hand to keep the scroll pane
				// working.
				if (!e.isConsumed()) spritePanel.getParent().dispatchEvent(e);
			}
		});
	}
	
	private JToolBar makeToolbar() {
		JToolBar mainToolbar = new JToolBar();
		mainToolbar.setFloatable(false);
		
		// The button and the icon know each other, so the icon can refresh the button when its
		// scale changes.
		final JToggleButton buttonHitbox = new JToggleButton(ICON_HITBOX, false);
		ICON_HITBOX.setOwner(buttonHitbox);
		buttonHitbox.setFocusable(false);
		buttonHitbox.setMargin(new Insets(0, 0, 0, 0));
		buttonHitbox.setToolTipText(TextProvider.get("ToolbarHitbox"));
		// Toggles the hitbox outline drawn on the canvas.
		buttonHitbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				spritePanel.setHitboxEnabled(buttonHitbox.isSelected());
			}
		});
		mainToolbar.add(buttonHitbox);
		
		return mainToolbar;
	}
	
	private JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
		menuEdit.setMnemonic('e');
		
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menuEdit.add(menuItemUndo);
		// Undo and redo both pass the first frame of the first non-Alex sprite to KiddEd as their
		// argument.
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				KiddEd.undo(sprites[0].getSprites()[0]);
			}
		});
		// The shortcut uses the platform's menu modifier key, for example Ctrl+Z or Cmd+Z.
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menuEdit.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				KiddEd.redo(sprites[0].getSprites()[0]);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menuEdit.addSeparator();
		
		final MenuItem menuItemHitbox = new MenuItem(TextProvider.get("MenuHitbox"), 'h');
		menuItemHitbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unchecked")
				LinkedList<String>[] hitboxList = new LinkedList[54];
				for (SpriteContainer sprite : sprites) {
					int b = 0;
					for (Sprite sprite2 : sprite.getSprites()) {
						// Lists are created lazily, so only hitboxes that at least one frame uses
						// get a list.
						LinkedList<String> hitboxSprites = hitboxList[sprite2.getHitboxIndex() / 4];
						if (hitboxSprites == null) {
							hitboxSprites = new LinkedList<String>();
							hitboxList[sprite2.getHitboxIndex() / 4] = hitboxSprites;
						}
						// The translated sprite name is used when a translation exists; otherwise
						// the raw toString name is kept.
						String name = TextProvider.get(sprite.toString());
						if (name == null) name = sprite.toString();
						// When there is more than one piece, the frame counter b is appended in
						// parentheses so that frames of the same sprite can be told apart.
						if (sprite.getSpriteCount() > 1) name += " (" + b + ")";
						hitboxSprites.add(name);
						b++;
					}
				}
				// Alex sprites are added after the others, named by their frame label and counted
				// the same way.
				for (int a = 0; a < alexSprites.length; a++) {
					SpriteContainer sprite = alexSprites[a];
					int b = 0;
					for (Sprite sprite2 : sprite.getSprites()) {
						LinkedList<String> hitboxSprites = hitboxList[sprite2.getHitboxIndex() / 4];
						if (hitboxSprites == null) {
							hitboxSprites = new LinkedList<String>();
							hitboxList[sprite2.getHitboxIndex() / 4] = hitboxSprites;
						}
						String name = "Alex Kidd " + TextProvider.get("AlexFrame" + a);
						if (sprite.getSpriteCount() > 1) name += " (" + b + ")";
						hitboxSprites.add(name);
						b++;
					}
				}
				// The lists are built again on every menu selection, so the hitbox editor always
				// receives the current hitbox usage.
				HitboxEditor.open(owner, hitboxList);
			}
		});
		menuEdit.add(menuItemHitbox);
		
		// The undo and redo states are checked only while the menu is open. On close both items
		// are enabled again so that their keyboard shortcuts keep firing, and KiddEd handles the
		// case of an empty history.
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent arg0) {
				menuItemUndo.setEnabled(KiddEd.canUndo(sprites[0].getSprites()[0]));
				menuItemRedo.setEnabled(KiddEd.canRedo(sprites[0].getSprites()[0]));
			}
			@Override
			public void menuDeselected(MenuEvent arg0) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent arg0) {
			}
		});
		
		return menuEdit;
	}

	private void updateSpriteNames() {
		// Slot 0 is always the Alex Kidd entry, so the list holds one more name than there are mob
		// sprites.
		String[] sl = new String[sprites.length + 1];
		sl[0] = TextProvider.get("AlexKidd");
		for (int a = 1; a < sl.length; a++) {
			String name = sprites[a - 1].toString();
			// fall back to the raw name if there is no translation
			if (TextProvider.get(name) != null) name = TextProvider.get(name);
			sl[a] = name;
		}
		// The combo's model is replaced, so the current selection index must be restored by the
		// caller, as open does.
		spriteSelection.setModel(new JComboBox<String>(sl).getModel());
	}
	
	/**
	 * On the first call this builds the dialog and positions it from saved properties. Later calls
	 * reload the data into the existing dialog and keep the user's selection where it is still
	 * valid.
	 */
	public static void open(JFrame owner, SpriteContainer[] sprites, Palette palette, Tileset[] tilesets, Tiles alexTiles, Properties prop) {
		// Reuse path: the same splitting as in the constructor, followed by replacing the data
		// fields and the Alex tiles panel.
		if (editor != null) {
			// divide sprites (Alex Kidd's sprites are stored separately)
			ArrayList<SpriteContainer> alexSprites = new ArrayList<SpriteContainer>();
			ArrayList<SpriteContainer> mobSprites = new ArrayList<SpriteContainer>();
			for (SpriteContainer sprite : sprites) {
				if (sprite.isAlexSprite()) alexSprites.add(sprite);
				else mobSprites.add(sprite);
			}
			editor.alexSprites = alexSprites.toArray(new SpriteContainer[alexSprites.size()]);
			editor.sprites = mobSprites.toArray(new SpriteContainer[mobSprites.size()]);
			editor.palette = palette;
			editor.tilesets = tilesets;
			editor.alexTiles = new Tileset(alexTiles);
			editor.tilesPanel.setTiles(alexTiles, palette);
			
			// update combo box
			int selectedSprite = editor.spriteSelection.getSelectedIndex();
			int selectedAlexSprite = editor.alexSpriteSelection.getSelectedIndex();
			editor.updateSpriteNames();
			// The previous index is kept while it is still within range (mob count + 1 entries);
			// otherwise the selection falls back to Alex Kidd. For example, index 7 with only 5
			// mob sprites becomes 0.
			editor.spriteSelection.setSelectedIndex(selectedSprite < mobSprites.size() + 1 ? selectedSprite : 0);
			// Restoring the Alex frame is needed only in the Alex view; in the mob view the sprite
			// combo's listener has already loaded the sprite.
			if (editor.spriteSelection.getSelectedIndex() == 0) editor.alexSpriteSelection.setSelectedIndex(selectedAlexSprite);
		} else {
			editor = new SpriteEditor(owner, sprites, palette, tilesets, alexTiles);
			
			// When reading the stored position throws NumberFormatException, the dialog is centred
			// on the owner instead; the size works the same way and falls back to pack.
			try {
				editor.setLocation(prop.getInt("Window" + editor.getClass().getSimpleName() + "X"), prop.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(owner);
			}
			try {
				editor.setSize(prop.getInt("Window" + editor.getClass().getSimpleName() + "Width"), prop.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		}
		// A dialog restored onto no screen, for example a monitor that is no longer attached, is
		// brought back next to the owner.
		if (ScreenUtilities.getScreen(editor) == null) editor.setLocationRelativeTo(owner);
		
		// Integer scaling is re-read on every open so that setting changes reach all three panels;
		// a missing property parses as false.
		editor.spritePanel.setIntegerScaling(Boolean.parseBoolean(prop.getProperty("IntegerScaling")));
		editor.tilesPanel.setIntegerScaling(Boolean.parseBoolean(prop.getProperty("IntegerScaling")));
		editor.tilesetPanel.setIntegerScaling(Boolean.parseBoolean(prop.getProperty("IntegerScaling")));
		
		editor.setVisible(true);
	}
	
	/**
	 * Hides the dialog but keeps its state for the next open; the hitbox editor is closed along
	 * with it.
	 */
	public static void close() {
		if (editor != null) editor.setVisible(false);
		
		// close hitbox editor
		HitboxEditor.close();
	}
	
	/**
	 * After this call the next open builds a fresh dialog; the hitbox editor is torn down too.
	 */
	public static void destroy() {
		if (editor != null) editor.dispose();
		editor = null;
		
		// destroy hitbox editor
		HitboxEditor.destroy();
	}
	
	/**
	 * Writes keys such as WindowSpriteEditorX, the same keys open reads back. Nothing is written
	 * if the editor was never opened.
	 */
	public static void saveState(Properties prop) {
		if (editor != null) {
			prop.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			prop.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			prop.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			// Width and height are saved only for a resizable dialog.
			if (editor.isResizable()) {
				prop.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				prop.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}
}
