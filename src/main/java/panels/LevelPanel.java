/*
 * Shows one 256x192 screen of a level and lets the user edit it with the mouse, the keyboard, the
 * clipboard and drag and drop. Background meta tiles are rendered into screen, hidden tiles into a
 * translucent overlay, and each entity into its own cached image built from the level's sprite
 * attribute table. paintComponent stacks these in buffer and scales the result into the panel.
 * Change listeners attached in setLevel redraw only what a model notification affects, while user
 * edits are sent to the Level inside KiddEd.startTransaction calls. Moving between screens follows
 * the level's scrollability flags, and update keeps layout, entities and both scroll bars in step
 * with the current screen numbers.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.BonusLevel;
import data.Level;
import data.LevelPalette;
import data.LevelSpriteTileset;
import data.MetaTileset;
import data.SpriteContainer;
import data.Tileset;

import editors.EntityLabelProvider;
import editors.KiddEd;
import editors.TextProvider;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import mastersystem.Renderer;

public class LevelPanel extends ScalablePanel {
	/**
	 * Native-resolution background where each of the 16x12 cells holds one 16x16 meta tile;
	 * drawTiles redraws it whole and the meta tile listener patches single cells.
	 */
	private final BufferedImage screen = new BufferedImage(256, 192,
			BufferedImage.TYPE_INT_RGB);
	
	/**
	 * ARGB overlay for hidden tiles; drawHiddenTiles clears it to fully transparent before drawing
	 * again, so a removed hidden tile disappears instead of lingering.
	 */
	private final BufferedImage hiddenTiles = new BufferedImage(256, 192,
			BufferedImage.TYPE_INT_ARGB);
	
	/**
	 * Composition target with screen's size and pixel type; paintComponent draws the background,
	 * overlay, entities, selection and label here at native size and then scales the whole image
	 * once.
	 */
	private final BufferedImage buffer = 
			new BufferedImage(screen.getWidth(), screen.getHeight(), 
					screen.getType());
	
	/**
	 * Palette as AWT colours, indices 0-15 for the first group and 16-31 for the second, matching
	 * the group*16 arithmetic in the palette listener.
	 */
	private Color[] colors = new Color[32];
	/**
	 * Same colours at alpha 128, used for hidden tiles while they are not being edited.
	 */
	private Color[] transparentColors = new Color[32];
	
	private Level level;
	private Tileset tileset;
	private LevelSpriteTileset spriteTileset;
	private MetaTileset metaTileset;
	private LevelPalette palette;
	/**
	 * Containers whose notifications trigger a full entity rebuild; setLevel moves
	 * spriteChangeListener from the old array to the new one.
	 */
	private SpriteContainer[] sprites;
	
	/**
	 * Indexed by the entity number that level.getEntityIndex gives for a sprite; a slot stays null
	 * when neither a sprite nor a valid entity maps to it. updateEntities replaces it with a new
	 * 30-slot array each time.
	 */
	private Entity[] entities;
	/**
	 * The 192 meta tile indices of the current screen in row-major order with 16 per row, so cell
	 * (x, y) is at y*16 + x.
	 */
	private int[] layout;
	/**
	 * Sprite attribute table of the current screen: the Y value of sprite i is at index i, its X
	 * at 0x80 + 2i and its character index at 0x80 + 2i + 1.
	 */
	private int[] sat;
	/**
	 * Pairs of (encoded position, meta tile) for the current screen; the column is position%16 and
	 * the row is derived from position/32 plus a screen shift.
	 */
	private int[] hiddenTilesData;
	/**
	 * When true, layout clicks add or remove hidden tiles instead of setting meta tiles, and the
	 * overlay is drawn with opaque colours and pink outlines.
	 */
	private boolean editHiddenTiles;
	/**
	 * Decides whether a hidden-tile click also adds the selected meta tile after removing any
	 * hidden tile already in that cell, which makes a click a replace rather than only a delete.
	 */
	private boolean addHiddenTiles;
	/**
	 * True while Control is held in entity mode; drops then snap to an 8-pixel grid instead of
	 * being shifted up and left by 8.
	 */
	private boolean maskEntityPositions;
	
	/**
	 * Coordinates of the screen being shown; every fetch of layout, SAT and hidden tiles from the
	 * level uses this pair.
	 */
	private int horizontalScreenNumber;
	private int verticalScreenNumber;
	
	public static final int MODE_ENTITY_EDITING = 0;
	public static final int MODE_LAYOUT_EDITING = 1;
	
	/**
	 * Starts in entity editing; setMode switches it and clears selections.
	 */
	private int mode = MODE_ENTITY_EDITING;
	
	/**
	 * Passed to Renderer.renderMetaTile and also gates the yellow and green entrance markers drawn
	 * over the tiles.
	 */
	private boolean showTileAttributes;
	
	// entity editing
	private int selectedEntity = -1;
	/**
	 * Mouse position where the drag started, used by Shift to lock the drag to one axis.
	 */
	private int dragXstart;
	private int dragYstart;
	/**
	 * Distance from the entity's stored position to the grab point, subtracted while dragging so
	 * the entity does not jump to put its corner under the cursor.
	 */
	private int dragXoffset;
	private int dragYoffset;
	
	// layout editing
	private int selectedMetaTile = -1;
	/**
	 * Cell under the cursor as (y/16)*16 + x/16, or -1 when none; it is both the hover highlight
	 * and the target of layout edits.
	 */
	private int selectedTile = -1;
	
	// position of the scaled image inside the panel
	private int offsetX;
	/**
	 * Both offsets are computed in paintComponent, so toScreenX and toScreenY map mouse
	 * coordinates correctly only after a paint has happened at the current size.
	 */
	private int offsetY;
	
	/**
	 * Current zoom factor; paintComponent moves it toward the factor that fits the panel, and
	 * toScreenX/toScreenY divide by it.
	 */
	private float scale = 1;
	
	/**
	 * Optional handler asked first on drag and drop; when it accepts the data, the entity drop
	 * logic below is not used.
	 */
	private TransferHandler additionalTransferHandler;
	
	/**
	 * Supplies the human-readable names shown in entity tooltips through Entity.toString.
	 */
	private final EntityLabelProvider entityLabelProvider;
	
	/**
	 * Its value is the vertical screen number; updateScrollBars sets its range to the reachable
	 * screens.
	 */
	private final JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * Its value is the horizontal screen number, kept in range by updateScrollBars.
	 */
	private final JScrollBar horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	
	/**
	 * Registered with the global focus manager in the constructor so Control is seen whatever
	 * component has focus; returning false lets each key event continue to its normal target.
	 * dispose must remove it.
	 */
	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent evt) {
			// holding ctrl masks entity positions during drag'n'drop 
			if (mode == MODE_ENTITY_EDITING) {
				if (evt.getKeyCode() == KeyEvent.VK_CONTROL) {
					// A press of Control sets the flag and any other Control event, such as its
					// release, clears it.
					maskEntityPositions = (evt.getID() == KeyEvent.KEY_PRESSED);
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Notified by Alt-clicks in layout mode; addActionListener keeps entries unique.
	 */
	private final LinkedList<ActionListener> listeners = 
			new LinkedList<ActionListener>();
	
	/**
	 * Attached to both the background tileset and the sprite tileset in setLevel. A change value
	 * of 0x100 or above is handled as sprite graphics, so cached entity images are dropped and
	 * rebuilt, while lower values redraw the background and the hidden tile overlay.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			if (change.getData(tileset) >= 0x100) {
				for (Entity e : entities) {
					// A null image makes drawEntities allocate a fresh one and render all of that
					// entity's sprites again.
					if (e != null) e.image = null;
				}
				// Sprite memory is refreshed before drawEntities reads it through getVRAM.
				spriteTileset.updateMemory();
				drawEntities();
			} else {
				drawTiles();
				drawHiddenTiles();
			}
			
			repaint();
		}
	};
	
	/**
	 * Unlike the tileset listener, this calls updateEntities, which re-reads the SAT and
	 * recomputes every entity's bounds before drawing, not only the pixels.
	 */
	private final ChangeListener spriteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			for (Entity e : entities) {
				if (e != null) e.image = null;
			}
			
			updateEntities();
			repaint();
		}
	};
	
	/**
	 * A negative value names a whole palette group: -1 gives group 0 (colours 0-15), -2 group 1
	 * (16-31) and -3 group 2, which the code widens to all 32 colours. A value of 0 or more is a
	 * single colour index.
	 */
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			
			if (index < 0) {
				// palette group was modified
				int group = -index - 1;
				int start = group*16;
				int end = start + 16;
				
				if (group == 2) {
					start = 0;
					end = 32;
				}
				
				for (int i=start; i<end; ++i) {
					int color = palette.getColors()[i];
					
					// Each colour holds two bits per channel with red lowest, and each 0-3 value
					// is scaled to 0-255. For 0x06 red 2 gives 170, green 1 gives 85 and blue 0
					// gives 0.
					colors[i] = new Color(
							(3&color) * 255/3, 
							((12&color) >> 2) * 255/3, 
							((48&color) >> 4) * 255/3);
					
					// Half-transparent copy kept in step for the hidden tile overlay.
					transparentColors[i] = new Color(colors[i].getRed(), 
							colors[i].getGreen(), colors[i].getBlue(), 128);
				}
				
				drawTiles();
				drawHiddenTiles();
				// Only groups reaching colours 16-31 redraw entities; a group 0 change updates
				// background and hidden tiles only.
				if (group >= 1) drawEntities();
			} else {
				int color = palette.getColors()[index];
				
				colors[index] = new Color(
						(3&color) * 255/3, ((12&color) >> 2) * 255/3, 
						((48&color) >> 4) * 255/3);
				
				transparentColors[index] = new Color(colors[index].getRed(), 
						colors[index].getGreen(), colors[index].getBlue(), 128);
				
				// A single colour change always redraws the background, redraws entities only for
				// indices above 16, and leaves the hidden tile overlay as it was.
				drawTiles();
				if (index > 16) drawEntities();
			}
			
			repaint();
		}
	};
	
	/**
	 * A value of 0 or more is one changed meta tile, and only the cells whose layout uses that
	 * index are rendered again along with their entrance markers; a negative value redraws the
	 * whole screen through drawTiles.
	 */
	private final ChangeListener metaTileChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(metaTileset);
			
			if (index >= 0) {
				// single meta tile was modified
				int[] blocks = tileset.getVRAM();
				int[][] metaTiles = metaTileset.getMetaTiles();
				
				for (int y=0; y<12; ++y) {
					for (int x=0; x<16; ++x) {
						// Cells are matched by meta tile index, so every occurrence of the changed
						// tile on this screen is refreshed.
						if (layout[y*16 + x] == index) {
							int[] data = metaTiles[layout[y*16 + x]];
							
							Renderer.renderMetaTile(blocks, data, x*16, y*16, 
									showTileAttributes, colors, screen);
							
							// Dividing by 0x40 gives a row that the tests below multiply by 8; it
							// is then shifted four rows per vertical screen below the start
							// screen, and for scrollability 0x81 by one more screen, using the
							// maximum vertical screen once the horizontal number is above 0.
							int shopEntranceTablePos = level.getShopEntranceNameTablePos()/0x40;
							
							if (level.getScrollability() == 0x81) {
								shopEntranceTablePos += ((horizontalScreenNumber > 0)? 
										(level.getMaxVerticalScreenNumber() - 
										level.getStartVerticalScreenNumber() + 1):
										(verticalScreenNumber - 
										level.getStartVerticalScreenNumber() + 1))*4;
							} else {
								shopEntranceTablePos += 
										(verticalScreenNumber - 
										level.getStartVerticalScreenNumber())*4;
							}
							
							// Adding 28 keeps the value non-negative for the modulo-28 comparison
							// below.
							if (shopEntranceTablePos < 0) shopEntranceTablePos += 28;
							
							// draw entrance markers
							for (int i=0; i<4; ++i) {
								// Each meta tile has four 8x8 quarters, with i%2 choosing the
								// column, i/2 the row, and data[2i] and data[2i+1] the quarter's
								// two bytes. The yellow marker needs attribute bits (value >> 5)
								// equal to 3, a first byte at least the byte KiddEd reads from
								// 0x3cd5, and an x of at least 0x18.
								if (showTileAttributes && (data[i*2 + 1] >> 5) == 3 &&
										data[i*2] >= KiddEd.readByte(0x3cd5) &&
										x*16+(i%2)*8 >= 0x18) {
									
									Graphics2D g = screen.createGraphics();
									g.setColor(Color.YELLOW);
									int y2 = y*16 + 8*(i/2);
									
									// Yellow markers are drawn at the shop entrance column only
									// for quarters whose y falls in the 32-pixel band starting at
									// the derived row.
									if (y2 >= (shopEntranceTablePos%28)*8 && 
											y2<8*shopEntranceTablePos + 32) {
										g.drawLine(level.getShopEntranceHpos(), y2, 
												level.getShopEntranceHpos(), y2 + 8);
									}
									
									g.dispose();
									
								} else if (showTileAttributes && (data[i*2 + 1] >> 5) == 5 &&
										data[i*2] > 0x3f) {
									// Green marker: attribute bits equal to 5 with a first byte
									// above 0x3f, drawn at the shop entrance column when the row
									// test below passes.
									Graphics2D g = screen.createGraphics();
									g.setColor(Color.GREEN);
									int y2 = y*16 + 8*(i/2) - 0x18;
									if (y2 >= shopEntranceTablePos*8 && 
											(shopEntranceTablePos%14)*16 + 8*(i/2) - 0x18 < shopEntranceTablePos*8 + 16) {
										g.drawLine(level.getShopEntranceHpos(), y2 + 0x18, 
												level.getShopEntranceHpos(), y2 + 0x18 + 8);
									}
									
									g.dispose();
								}
							}
						}
					}
				}
			} else {
				// redraw the whole screen
				drawTiles();
			}
			
			repaint();
		}
	};
	
	/**
	 * Decodes the change value: negative codes are whole-level events, values of 192 and above
	 * name entity value-192, and 0-191 name a layout cell of the current screen, which may also
	 * move the shop or jar entrance.
	 */
	private final ChangeListener levelChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(level);
			
			if (index < 0) {
				// whole level was modified
				if (index == -1) {
					// After a whole-level change the current screen may no longer be reachable;
					// when neither coordinate can be reached from the screen before it, the view
					// steps back one screen before refreshing.
					if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber-1)
							&& !canIncreaseVerticalScreenNumber(verticalScreenNumber-1)) {
						decreaseScreenNumber();
					}
					
					update();
				}
				
				// -2 redraws tiles and hidden tiles without rebuilding entities or scroll bars.
				if (index == -2) {
					drawTiles();
					drawHiddenTiles();
					repaint();
				}
				
				// -3 moves the view back to the level's start screen, which also runs update.
				if (index == -3) {
					resetScreenNumbers();
				}
				
				if (index == -4) {
					// -4 marks the tileset as clean before redrawing; -5 below does the same for
					// the palette without a redraw.
					tileset.clearDirty();
					drawTiles();
					drawHiddenTiles();
					repaint();
				}
				
				if (index == -5) {
					palette.clearDirty();
				}
			
				// Bonus levels use codes of -8 and below to shift the horizontal screen: -8 adds
				// the start screen number, -9 adds one less, so with start 3 the code -10 adds 1.
				if (level instanceof BonusLevel) {
					if (index <= -8) {
						horizontalScreenNumber += level.getStartHorizontalScreenNumber() + index + 8;
					}
				}
				
			} else if (index >= 192) {
				// single entity was modified: update image and selection
				updateEntities();
				// Selects the modified entity so it stays highlighted; setSelectedEntity keeps the
				// old selection when the index is not valid.
				setSelectedEntity(index - 192);
				repaint();
				
			} else {
				// single position of the layout was modified
				boolean shopEntrance = metaTileset.isShopEntrance(layout[index]);
				boolean jarEntrance = metaTileset.isJarEntrance(layout[index]);
				
				// Fetched again because the level has just changed a cell of this screen.
				layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
				
				if (shopEntrance) {
					// Starts at the first cell of the edited row and scans forward to the first
					// entrance tile of the same kind; if none is found the scan stops at the
					// second-last cell of the screen.
					index = index - index%16;
					
					while (index+1 < layout.length &&
							!metaTileset.isShopEntrance(layout[index])) ++index;
				} else if (jarEntrance) {
					index = index - index%16;
					
					while (index+1 < layout.length &&
							!metaTileset.isJarEntrance(layout[index])) ++index;
				}
				
				// Moves to the entrance's leftmost cell in its row and then down to its lowest
				// row, then turns that row into a table row relative to the start screen, two meta
				// rows per screen, wrapped into 0-13.
				if (metaTileset.isShopEntrance(layout[index])) {
					while (index%16 > 0 && 
							metaTileset.isShopEntrance(layout[index-1])) --index;
					while (index+16 < layout.length && 
							metaTileset.isShopEntrance(layout[index + 16])) index += 16;
					
					// Same screen shift as drawTiles uses for the entrance row, but in 16-pixel
					// meta rows, so the multiplier is 2 instead of 4.
					int tablePos = index/16;
					
					if (level.getScrollability() == 0x81) {
						tablePos -= (((horizontalScreenNumber > 0)? 
								level.getMaxVerticalScreenNumber() : verticalScreenNumber)
								- level.getStartVerticalScreenNumber() + 1)*2;
					} else {
						tablePos -= (verticalScreenNumber - 
								level.getStartVerticalScreenNumber())*2;
					}
					
					while (tablePos < 0) tablePos += 14;
					
					// Example: lowest entrance cell 164 (row 10, column 4) on the start screen of
					// a non-0x81 level keeps row 10, so tablePos is 164, hpos 64 and vpos 144.
					tablePos = index%16 + tablePos*16;
					
					int hpos = (tablePos%16)*16;
					int vpos = (tablePos/16)*16 - 16;
					
					// When KiddEd reports that Alex walks to the shop in the ground, vpos is 8
					// pixels lower.
					if (KiddEd.isAlexWalkingToShopInGround()) {
						vpos += 8;
					}
					
					level.setShopEntrancePos(vpos, hpos);
				} else if (metaTileset.isJarEntrance(layout[index])) {
					while (index%16 > 0 && metaTileset.isJarEntrance(layout[index-1])) --index;
					
					// Uses the leftmost jar entrance cell of the row; example: cell 37 (row 2,
					// column 5) gives vpos 8 and hpos 82.
					int vpos = (index/16)*16 - 24;
					int hpos = (index%16)*16 + 2;
					level.setJarEntrancePos(vpos, hpos);
				}
				
				// Entities are rebuilt as well, from the SAT the level returns after the change.
				drawTiles();
				updateEntities();
				repaint();
			}
		}
	};
	
	/**
	 * Wires mouse, motion, keyboard, drag and drop and scroll bar handling, then loads the first
	 * level through setLevel, which attaches the model listeners and performs the first update.
	 */
	public LevelPanel(Level firstLevel, MetaTileset metaTiles, Tileset tiles, 
			LevelSpriteTileset sprites, LevelPalette firstPalette, 
			SpriteContainer[] containers, EntityLabelProvider labelProvider) {
		
		// Kept so mouseMoved can restore the normal cursor when the pointer leaves an entity.
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		this.entityLabelProvider = labelProvider;
		
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent evt) {
				// Maps panel pixels to native screen pixels; presses on the border around the
				// scaled image give values outside 0-255 by 0-191 and are ignored.
				int x = toScreenX(evt.getX());
				int y = toScreenY(evt.getY());
				
				if (x < 0 || y < 0 || x >= 256 || y >= 192) {
					return;
				}
				
				if (mode == MODE_ENTITY_EDITING) {
					if (SwingUtilities.isLeftMouseButton(evt) || 
							SwingUtilities.isRightMouseButton(evt)) {
						// Any left or right press clears the selection first, so clicking empty
						// space deselects.
						selectedEntity = -1;
					}
					
					// higher entities are always drawn above lower entities
					// (if two or more entities superpose, select most important)
					for (int i=entities.length-1; i>=0; --i) {
						if (entities[i] == null || !entities[i].contains(x,y)) continue;
						if (!level.isEntityValid(i)) continue;
						
						setSelectedEntity(i);
						
						if (SwingUtilities.isLeftMouseButton(evt)) {
							// Opens a transaction with a no-op action; mouseDragged then moves the
							// entity and calls KiddEd.commit on each step.
							KiddEd.startTransaction(KiddEd.NOP);
							level.startMovingEntity(i);
							// Example: grabbing an entity at (40, 60) with the pointer at (45, 70)
							// stores offsets 5 and 10.
							dragXoffset = x - entities[i].hPos;
							dragYoffset = y - entities[i].vPos;
							dragYstart = y;
							dragXstart = x;
						} else if (SwingUtilities.isRightMouseButton(evt)) {
							// entityData and slot are arrays so the dialog can change them in
							// place; the transaction below writes the edited data and moves the
							// entity from its old slot to the slot chosen there.
							final int[] entityData = level.getEntityData(i);
							final int[] slot = { i };
							// Validity of each slot for the dialog; index 0 is never marked valid.
							boolean[] valid = new boolean[entities.length];
							
							for (int j=1; j<valid.length; ++j) {
								valid[j] = level.isEntityValid(j);
							}
							
							setSelectedEntity(slot[0]);
							
							// this entity type cannot be modified, try the ones below
							if (entityData[0] == 36) continue;

							KiddEd.openModifyEntityDialog(entityData, slot, 
									valid, level.hasOctopusTentacle(), spriteTileset, palette);
							
							final int oldIndex = i;
							KiddEd.startTransaction(new Runnable() {
								
								@Override
								public void run() {
									level.setEntityData(oldIndex, entityData);
									level.setEntitySlot(horizontalScreenNumber, 
											verticalScreenNumber, oldIndex, slot[0]);
								}
							});
							
							// Selects by the slot number the dialog left in slot[0], which may
							// differ from the clicked one.
							setSelectedEntity(slot[0]);
						}
						// Stops at the first entity that handled the press; only the type skipped
						// above lets lower entities get the click.
						break;
					}
					
					repaint();
				} else if (mode == MODE_LAYOUT_EDITING) {
					if (SwingUtilities.isLeftMouseButton(evt)) {
						// Example: a press at (100, 50) selects cell 3*16 + 6 = 54.
						selectedTile = (y/16)*16 + (x/16);
						
						if (selectedTile < 0 || selectedTile >= 192) return;
						
						if (editHiddenTiles) {
							// Edits hidden tiles in a transaction instead of the layout.
							KiddEd.startTransaction(new Runnable() {
								
								@Override
								public void run() {
									// Removes every hidden tile whose computed cell equals the
									// clicked one, using the same row mapping as drawHiddenTiles.
									for (int i=0; i<hiddenTilesData.length; i+=2) {
										int tile = hiddenTilesData[i]/32;
										
										if (level.getScrollability() == 0x81) {
											tile += ((horizontalScreenNumber > 0)? 
													(level.getMaxVerticalScreenNumber() - 
													level.getStartVerticalScreenNumber() + 1):
													(verticalScreenNumber - 
													level.getStartVerticalScreenNumber() + 1))*2;
										} else {
											tile += (verticalScreenNumber - 
													level.getStartVerticalScreenNumber())*2;
										}
										
										// Rows wrap at 14, and adding 14 brings a negative row
										// back into range for the modulo below.
										if (tile < 0) tile += 14;
										
										// Example: position 69 with no screen shift gives row 2
										// and column 5, so cell 37.
										tile = (tile%14)*16 + hiddenTilesData[i]%16;
										
										if (selectedTile == tile) {
											level.removeHiddenTile(horizontalScreenNumber, 
													verticalScreenNumber, i/2);
										}
									}
									
									// Adding after the removal loop makes a click replace whatever
									// hidden tile sat in that cell.
									if (addHiddenTiles) {
										level.addHiddenTile(horizontalScreenNumber, 
												verticalScreenNumber, 
												selectedTile%16, selectedTile/16, 
												selectedMetaTile);
									}
								}
							});
						} else {
							// An Alt-click notifies the action listeners instead of editing; they
							// can read the cell through getSelectedTileMetaTile.
							if (evt.isAltDown()) {
								fireActionPerformed();
							} else {
								KiddEd.startTransaction(new Runnable() {
									
									@Override
									public void run() {
										// setMetaTile returns false when the level no longer fits
										// its space; the level is then moved to a free block,
										// asking the user before expanding when none is found
										// without expansion, and the edit is tried once more.
										if (!level.setMetaTile(horizontalScreenNumber, 
												verticalScreenNumber, selectedTile, 
												selectedMetaTile)) {
											// meta tile did not fit into level's free space
											final int requiredSpace = level.calcRequiredSize();
											int start = KiddEd.findFreeBlock(requiredSpace, false);
											
											if (start < 0 && KiddEd.canExpand() && 
													JOptionPane.showConfirmDialog(LevelPanel.this,
											TextProvider.get("MessageLevelExpand"), 
										TextProvider.get("TitleExpand"), 
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
												start = KiddEd.findFreeBlock(requiredSpace, true);
											}
											
											// The move and retry happen only for a start above 0;
											// otherwise the edit is dropped.
											if (start > 0) {
												level.moveTo(start);
		
												level.setMetaTile(
														horizontalScreenNumber, 
														verticalScreenNumber, 
														selectedTile, 
														selectedMetaTile);
											}
										}
									}
								});
							}
						}
					}
				}
			}
			
			@Override
			public void mouseExited(MouseEvent evt) {
				// Clears the hover highlight when the pointer leaves the panel in layout mode.
				if (mode == MODE_LAYOUT_EDITING) {
					selectedTile = -1;
					repaint();
				}
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseDragged(MouseEvent evt) {
				int x = toScreenX(evt.getX());
				int y = toScreenY(evt.getY());
				
				if (x < 0 || y < 0 || x >= screen.getWidth() || 
						y >= screen.getHeight()) {
					return;
				}
				
				if (mode == MODE_ENTITY_EDITING) {
					// Rejects moves that would put the entity's position left of or above the
					// screen.
					if (x - dragXoffset < 0 || y - dragYoffset < 0) return;
					
					// With Shift the smaller axis snaps back to the start point, so a move of
					// (+20, +5) keeps only the horizontal part.
					if (evt.isShiftDown()) {
						// allow only horizontal/vertical dragging
						if (Math.abs(x-dragXstart) > 
								Math.abs(y-dragYstart)) {
							y = dragYstart;
						} else {
							x = dragXstart;
						}
					}
					
					// Holding the menu shortcut key snaps positions to multiples of 8, so 0x37 &
					// 0xf8 gives 0x30.
					int mask = 0xff;
					
					if ((evt.getModifiers() & 
							Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						mask = 0xf8;
					}
					
					if (level.isEntityValid(selectedEntity) && 
							SwingUtilities.isLeftMouseButton(evt)) {
						// Positions are passed as (vertical, horizontal), and each step is
						// committed under the transaction mousePressed opened.
						level.setEntityPosition(selectedEntity, 
								(y- dragYoffset)&mask, (x- dragXoffset)&mask);
						KiddEd.commit();
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					// Dragging in layout mode paints: each cell the pointer reaches gets the same
					// edit as a click.
					selectedTile = (y/16)*16 + (x/16);
					repaint();
					
					if (SwingUtilities.isLeftMouseButton(evt)) {
						if (editHiddenTiles) {
							// Same hidden tile removal and optional add as on press, applied to
							// each cell the drag reaches.
							KiddEd.startTransaction(new Runnable() {
								
								@Override
								public void run() {
									for (int i=0; i<hiddenTilesData.length; i+=2) {
										int tile = hiddenTilesData[i]/32;
										
										if (level.getScrollability() == 0x81) {
											tile += ((horizontalScreenNumber > 0)? 
													(level.getMaxVerticalScreenNumber() - 
													level.getStartVerticalScreenNumber() + 1):
													(verticalScreenNumber - 
													level.getStartVerticalScreenNumber() + 1))*2;
										} else {
											tile += (verticalScreenNumber - 
													level.getStartVerticalScreenNumber())*2;
										}
										
										if (tile < 0) tile += 14;
										
										tile = (tile%14)*16 + hiddenTilesData[i]%16;
										
										if (selectedTile == tile) {
											level.removeHiddenTile(horizontalScreenNumber, 
													verticalScreenNumber, i/2);
										}
									}
									
									if (addHiddenTiles) {
										level.addHiddenTile(horizontalScreenNumber, 
												verticalScreenNumber, 
												selectedTile%16, selectedTile/16, 
												selectedMetaTile);
									}
								}
							});
						} else {
							if (evt.isAltDown()) {
								fireActionPerformed();
							} else {
								// Same placement, space search and retry as on press.
								KiddEd.startTransaction(new Runnable() {
									
									@Override
									public void run() {
										if (!level.setMetaTile(horizontalScreenNumber, 
												verticalScreenNumber, selectedTile, 
												selectedMetaTile)) {
											// meta tile did not fit into level's free space
											final int requiredSpace = level.calcRequiredSize();
											int start = KiddEd.findFreeBlock(requiredSpace, false);
											
											if (start < 0 && KiddEd.canExpand() && 
													JOptionPane.showConfirmDialog(LevelPanel.this,
											TextProvider.get("MessageLevelExpand"), 
										TextProvider.get("TitleExpand"), 
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
												start = KiddEd.findFreeBlock(requiredSpace, true);
											}
											
											if (start > 0) {
												level.moveTo(start);
		
												level.setMetaTile(
														horizontalScreenNumber, 
														verticalScreenNumber, 
														selectedTile, 
														selectedMetaTile);
											}
										}
									}
								});
							}
						}
					}
				}
			}
			
			@Override
			public void mouseMoved(MouseEvent evt) {
				// Shows the hand cursor and the entity's label as tooltip for the topmost valid
				// entity under the pointer; when none matches, control falls through to reset
				// both.
				if (mode == MODE_ENTITY_EDITING) {
					int x = toScreenX(evt.getX());
					int y = toScreenY(evt.getY());
					
					for (int i=entities.length-1; i>=0; --i) {
						if (entities[i] == null || !entities[i].contains(x,y)) continue;
						if (!level.isEntityValid(i)) continue;
						
						setCursor(handCursor);
						setToolTipText(entities[i].toString());
						return;
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					int x = toScreenX(evt.getX());
					int y = toScreenY(evt.getY());
					
					// Hover outside the native screen clears the highlight.
					if (x >= 0 && y >= 0 && x < 256 && y < 192) {
						selectedTile = (y/16)*16 + (x/16);
					} else {
						selectedTile = -1;
					}
					
					repaint();
				}
				
				// Reached in layout mode and when no entity is under the pointer in entity mode.
				setCursor(defaultCursor);
				setToolTipText(null);
			}
		});
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.addKeyEventDispatcher(keyEventDispatcher);
		
		// Drop data is a comma-separated hex string slot,type,item, and the drop point becomes the
		// new entity's position.
		setTransferHandler(new TransferHandler() {
			
			@Override
			public boolean canImport(TransferSupport support) {
				// The additional handler is asked first so other data kinds can be dropped on the
				// panel.
				if (additionalTransferHandler != null && additionalTransferHandler.canImport(support)) {
					return true;
				}
				
				if (support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String[] values = ((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor)).split(",");
						
						if (values.length != 3) return false;
						
						try {
							Point point = support.getDropLocation().getDropPoint();
							point.x = toScreenX(point.x);
							point.y = toScreenY(point.y);
							// With Control held the point snaps to the 8-pixel grid; otherwise it
							// moves up and left by 8, clamped at 0, so a drop at (100, 5) gives
							// (92, 0).
							point.x = maskEntityPositions? point.x&0xf8 
									: Math.max(0, point.x-8);
							point.y = maskEntityPositions? point.y&0xf8 
									: Math.max(0, point.y-8);
							
							// Rejects points past 255 in either direction.
							if (point.x >= 256 || point.y >= 256) return false;
							
							// Parsed only to reject fields that are not hex; the slot in values[0]
							// decides whether the level can take another entity on this screen.
							Integer.parseInt(values[1], 16);
							Integer.parseInt(values[2], 16);
							return level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, 
									Integer.parseInt(values[0], 16));
						} catch (NumberFormatException ex) {
							return false;
						}
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
			
			@Override
			public boolean importData(TransferSupport support) {
				if (additionalTransferHandler != null && additionalTransferHandler.canImport(support)) {
					return additionalTransferHandler.importData(support);
				}
				
				if (support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String[] values = ((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor)).split(",");
						
						if(values.length != 3) return false;
						
						try {
							// Same parsing and point adjustment as canImport, so the entity lands
							// where the check was made.
							final int slot = Integer.parseInt(values[0], 16);
							final int type = Integer.parseInt(values[1], 16);
							final int item = Integer.parseInt(values[2], 16);
							final Point point = support.getDropLocation().getDropPoint();
							point.x = toScreenX(point.x);
							point.y = toScreenY(point.y);
							point.x = maskEntityPositions? point.x&0xf8 
									: Math.max(0, point.x-8);
							point.y = maskEntityPositions? point.y&0xf8 
									: Math.max(0, point.y-8);
							
							// The entity is added inside a transaction; the drop reports success
							// once the transaction has been started.
							KiddEd.startTransaction(new Runnable() {
								
								@Override
								public void run() {
									level.addEntity(horizontalScreenNumber, verticalScreenNumber, 
											slot, type, point.y, point.x, item);
								}
							});
							return true;
						} catch (NumberFormatException ex) {
							return false;
						}
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
		});
		
		setLayout(new BorderLayout());
		
		// Each event moves at most one screen toward the bar's value; update then sets the bar to
		// the screen actually reached.
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent evt) {
				if (verticalScreenNumber < evt.getValue()) {
					increaseVerticalScreenNumber();
				} else if (verticalScreenNumber > evt.getValue()) {
					decreaseVerticalScreenNumber();
				}
			}
		});
		
		add(verticalScrollBar, BorderLayout.EAST);
		
		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (horizontalScreenNumber < e.getValue()) {
					increaseHorizontalScreenNumber();
				} else if (horizontalScreenNumber > e.getValue()) {
					decreaseHorizontalScreenNumber();
				}
			}
		});
		
		add(horizontalScrollBar, BorderLayout.SOUTH);
		
		setLevel(firstLevel, metaTiles, tiles, sprites, firstPalette, containers);
	}
	
	/**
	 * Must be called when the panel is discarded; otherwise the global focus manager keeps calling
	 * the dispatcher and holding this panel.
	 */
	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.removeKeyEventDispatcher(keyEventDispatcher);
	}
	
	@Override
	public float getScale() {
		return scale;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Scroll bar thickness is added so the scaled screen itself gets the full preferred size.
		int h = horizontalScrollBar.getPreferredSize().height;
		int w = verticalScrollBar.getPreferredSize().width;
		
		return new Dimension(
				(int) (screen.getWidth()*getPreferredScale()) + w, 
				(int) (screen.getHeight()*getPreferredScale()) + h);
	}
	
	/**
	 * Detaches listeners from the previous models that are being replaced, attaches them to the
	 * new ones, rebuilds both colour tables and moves to the level's start screen.
	 */
	public void setLevel(Level level, MetaTileset metaTiles, Tileset tiles, 
			LevelSpriteTileset sprites, LevelPalette palette, 
			SpriteContainer[] containers) {
		// Old listeners are removed only from objects that differ from the new ones.
		if (tileset != null && tileset != tiles) {
			tileset.removeChangeListener(tilesetChangeListener);
		}
		
		if (spriteTileset != null && spriteTileset != sprites) {
			spriteTileset.removeChangeListener(tilesetChangeListener);
		}
		
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		
		if (metaTileset != null && metaTileset != metaTiles) {
			metaTileset.removeChangeListener(metaTileChangeListener);
		}
		
		if (this.level != null && this.level != level) {
			this.level.removeChangeListener(levelChangeListener);
		}
		
		// Sprite containers are always detached, even when the same array is passed again.
		if (this.sprites != null) {
			for (SpriteContainer c : this.sprites) {
				c.removeChangeListener(spriteChangeListener);
			}
		}
		
		this.tileset = tiles;
		this.spriteTileset = sprites;
		this.palette = palette;
		this.metaTileset = metaTiles;
		this.level = level;
		this.sprites = containers;
		
		// Colours are filled in palette order; the transparent loop below then covers all 32
		// entries.
		int index = 0;
		for (int c : palette.getColors()) {
			colors[index++] = new Color(
					(3&c) * 255/3, ((12&c) >> 2) * 255/3, 
					((48&c) >> 4) * 255/3);
		}
		
		for (int i=0; i<colors.length; ++i) {
			transparentColors[i] = new Color(colors[i].getRed(), 
					colors[i].getGreen(), colors[i].getBlue(), 128);
		}
		
		tiles.addChangeListener(tilesetChangeListener);
		sprites.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		metaTiles.addChangeListener(metaTileChangeListener);
		level.addChangeListener(levelChangeListener);
		for (SpriteContainer c : containers) {
			c.addChangeListener(spriteChangeListener);
		}

		// The view opens one screen left of the level's start horizontal screen, and for
		// scrollability 0x81 also one screen above the start vertical screen: start (3, 2) opens
		// at (2, 2), or (2, 1) for 0x81.
		horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		verticalScreenNumber = level.getStartVerticalScreenNumber();
		
		if (level.getScrollability() == 0x81) verticalScreenNumber--;
		
		update();
	}
	
	public int getSelectedTileMetaTile() {
		// Only meaningful while a cell is selected; with selectedTile at -1 the array access
		// fails.
		return layout[selectedTile];
	}
	
	public boolean canSetStartScreen() {
		return level.canSetStartScreen();
	}
	
	/**
	 * Makes the current screen the level's start screen inside a transaction, then refreshes
	 * entities and scroll bars.
	 */
	public void setStartScreen() {
		KiddEd.startTransaction(new Runnable() {
			
			@Override
			public void run() {
				level.setStartScreen(horizontalScreenNumber, verticalScreenNumber);
			}
		});
		
		updateEntities();
		updateScrollBars();
		repaint();
	}
	
	public boolean canRemoveSelectedEntity() {
		return level.isEntityValid(selectedEntity);
	}
	
	/**
	 * An invalid index keeps the old selection, and the second test clears even that when it is no
	 * longer valid.
	 */
	public void setSelectedEntity(int index) {
		if (level.isEntityValid(index)) selectedEntity = index;
		if (!level.isEntityValid(selectedEntity)) selectedEntity = -1;
		repaint();
	}
	
	/**
	 * Removes the selected entity in a transaction and clears the selection so nothing refers to
	 * the removed slot.
	 */
	public void removeSelectedEntity() {
		if (!canRemoveSelectedEntity()) return;
		
		KiddEd.startTransaction(new Runnable() {
			
			@Override
			public void run() {
				level.removeEntity(selectedEntity);
			}
		});
		
		selectedEntity = -1;
		updateEntities();
		repaint();
	}
	
	public boolean canCopySelectedEntity() {
		return level.isEntityValid(selectedEntity);
	}
	
	public void copySelectedEntityToClipboard() {
		if (!canCopySelectedEntity()) return;
		
		int[] data = level.getEntityData(selectedEntity);
		// Fields are slot,type,extra,vpos,hpos in hex with the slot capped at 6;
		// pasteEntityFromClipboard reads the same order. Example: entity 9 of type 0x1A with extra
		// 2 at v 0x40, h 0x80 gives 6,1A,2,40,80.
		final String d = String.format("%X,%X,%X,%X,%X", 
				Math.min(6, selectedEntity), data[0], data[3], 
				data[1], data[2]);
		Transferable tfble = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.stringFlavor };
			}
			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				
				return d;
			}
		};
		
		// The clipboard gets no owner, so the panel is not told when its content is replaced.
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
        clp.setContents(tfble, null);
	}
	
	/**
	 * Needs exactly five hex fields and a level that can take an entity in the given slot; an
	 * IllegalStateException, thrown while the clipboard is unavailable, makes it return false.
	 */
	public boolean canPasteEntityFromClipboard() {
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return false;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			if (values.length != 5) return false;
			
			try {
				Integer.parseInt(values[1], 16);
				Integer.parseInt(values[2], 16);
				Integer.parseInt(values[3], 16);
				Integer.parseInt(values[4], 16);
				return level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, 
						Integer.parseInt(values[0], 16));
			} catch (NumberFormatException ex) {
				return false;
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Adds the entity in a transaction and selects the index addEntity returns; malformed data is
	 * ignored silently.
	 */
	public void pasteEntityFromClipboard() {
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			if (values.length == 5) {
				try {
					final int slot = Integer.parseInt(values[0], 16);
					final int type = Integer.parseInt(values[1], 16);
					final int item = Integer.parseInt(values[2], 16);
					final int vpos = Integer.parseInt(values[3], 16);
					final int hpos = Integer.parseInt(values[4], 16);

					KiddEd.startTransaction(new Runnable() {
						
						@Override
						public void run() {
							setSelectedEntity(level.addEntity(
									horizontalScreenNumber, verticalScreenNumber, 
									slot, type, vpos, 
									hpos, item));
						}
					});
					
				} catch (NumberFormatException ex) { }
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean canCopyLayoutToClipboard() {
		return true;
	}
	
	public void copyLayoutToClipboard() {
		// Writes the 192 cells as uppercase hex separated by commas, the first without a leading
		// comma.
		String d = Integer.toHexString(layout[0]).toUpperCase();
		
		for (int i=1; i<layout.length; ++i) {
			d += String.format(",%X", layout[i]);
		}
		
		final String c = d;
		Transferable tfble = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.stringFlavor };
			}
			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				
				return c;
			}
		};
		
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
        clp.setContents(tfble, null);
	}
	
	/**
	 * Accepts any number of hex values; pasteLayoutFromClipboard uses at most the first 192.
	 */
	public boolean canPasteLayoutFromClipboard() {
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return false;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			try {
				for (String s : values) {
					Integer.parseInt(s, 16);
				}
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void pasteLayoutFromClipboard() {
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			try {
				// Takes at most 192 values, so a shorter list gives a shorter array for
				// level.setLayout.
				final int[] layout = new int[Math.min(192, values.length)];
				
				for (int i=0; i<layout.length; ++i) {
					layout[i] = Integer.parseInt(values[i], 16);
				}
				
				KiddEd.startTransaction(new Runnable() {
					
					@Override
					public void run() {
						setLayout(layout);
					}
				});
				
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the layout of the current screen; when it does not fit, the level moves to a free
	 * block, optionally after the user agrees to expand, and the write is tried once more.
	 */
	private void setLayout(int[] layout) {
		if (!level.setLayout(horizontalScreenNumber, verticalScreenNumber, layout)) {
			// layout did not fit into level's free space
			final int requiredSpace = level.calcRequiredSize();
			int start = KiddEd.findFreeBlock(requiredSpace, false);
			
			if (start < 0 && KiddEd.canExpand() && 
					JOptionPane.showConfirmDialog(this,
			TextProvider.get("MessageLevelExpand"), 
		TextProvider.get("TitleExpand"), 
JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				start = KiddEd.findFreeBlock(requiredSpace, true);
			}
			
			if (start > 0) {
				level.moveTo(start);
				level.setLayout(horizontalScreenNumber, verticalScreenNumber, layout);
			}
		}
	}
	
	public boolean canCopyCurrentScreenToClipboard() {
		return true;
	}
	
	/**
	 * Copies the layout followed by the level's entity data for this screen, the format
	 * pasteScreenFromClipboard splits at value 192.
	 */
	public void copyCurrentScreenToClipboard() {
		String d = Integer.toHexString(layout[0]).toUpperCase();
		
		for (int i=1; i<layout.length; ++i) {
			d += String.format(",%X", layout[i]);
		}
		
		int[] data = level.getEntityScreenData(horizontalScreenNumber, 
				verticalScreenNumber);
		
		for (int i=0; i<data.length; ++i) {
			d += String.format(",%X", data[i]);
		}
		
		final String c = d;
		Transferable tfble = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.stringFlavor };
			}
			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				
				return c;
			}
		};
		
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
        clp.setContents(tfble, null);
	}
	
	/**
	 * Requires a position where a screen can be added, at least 193 hex values, and entity data
	 * that passes the walk below.
	 */
	public boolean canPasteScreenFromClipboard() {
		if (!level.canAddScreen(
				horizontalScreenNumber, 
				verticalScreenNumber)) {
			return false;
		}
		
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return false;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			if (values.length < 193) return false;
			
			try {
				for (String s : values) {
					Integer.parseInt(s, 16);
				}
				
				// Walks the entity data after the 192 layout values. A header with bit 0x80 starts
				// a record: bits outside 0x8f reject, bits 4 or 1 skip four values, bit 2 skips
				// one and adds 8 to n, otherwise the next value is a count to skip.
				int i = 192;
				int e = Integer.parseInt(values[i++], 16);
				int n = 0;
				
				while ((e&0x80) != 0) {
					if ((e&~(0x80 | 8 | 4 | 2 | 1)) != 0) {
						return false;
					} else if ((e&(4 | 1)) != 0) {
						i += 4;
					} else if ((e&2) != 0) {
						i++;
						n += 8;
						if (n > 10) return false;
					} else if (i < values.length) {
						i += Integer.parseInt(values[i], 16) + 1;
					}
					
					// Running off the end before a final header rejects the data.
					if (i >= values.length) return false;
					
					e = Integer.parseInt(values[i++], 16);
				}
				
				// The final header is added to n and the total may not exceed 10. Example: headers
				// 0x82 then 0x03 give n 8 and 8 + 3 = 11, so paste is refused.
				if (n + e > 10) return false;
				
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void pasteScreenFromClipboard() {
		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (!clp.isDataFlavorAvailable(DataFlavor.stringFlavor)) return;
			
			String[] values = ((String) clp.getData(DataFlavor.stringFlavor)).split(",");
			
			// Everything from value 192 on is passed to addScreen as entity data.
			if (values.length < 193) return;
			
			try {
				final int[] layout = new int[192];
				final int[] entityData = new int[values.length - 192];
				
				for (int i=0; i<layout.length; ++i) {
					layout[i] = Integer.parseInt(values[i], 16);
				}
				
				for (int i=0; i<entityData.length; ++i) {
					entityData[i] = Integer.parseInt(values[192 + i], 16);
				}
				
				KiddEd.startTransaction(new Runnable() {
					
					@Override
					public void run() {
						level.addScreen(horizontalScreenNumber, 
								verticalScreenNumber, 
								layout, entityData);
					}
				});
				
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			
		} catch (IllegalStateException ex) {
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean canAddScreen() {
		return level.canAddScreen(horizontalScreenNumber, verticalScreenNumber);
	}
	
	/**
	 * Adds a screen inside a transaction; when level.addScreen fails the user sees an error and
	 * the refresh is skipped.
	 */
	public void addScreen() {
		if (!canAddScreen()) return;
		
		KiddEd.startTransaction(new Runnable() {
			
			@Override
			public void run() {
				if (!level.addScreen(horizontalScreenNumber, verticalScreenNumber)) {
					JOptionPane.showMessageDialog(LevelPanel.this, 
							TextProvider.get("MessageCannotAddScreen"), 
							TextProvider.get("TitleCannotAddScreen"), 
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				update();
			}
		});
	}
	
	public boolean canRemoveCurrentScreen() {
		return level.canRemoveScreen(horizontalScreenNumber, verticalScreenNumber);
	}
	
	/**
	 * After a successful removal, steps back when the current position is not reachable from its
	 * neighbours; update runs either way.
	 */
	public void removeCurrentScreen() {
		if (!canRemoveCurrentScreen()) return;
		
		KiddEd.startTransaction(new Runnable() {
			
			@Override
			public void run() {
				if (level.removeScreen(horizontalScreenNumber, verticalScreenNumber)) {
					if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber-1) 
							&& !canIncreaseVerticalScreenNumber(verticalScreenNumber-1)) {
						decreaseScreenNumber();
					}
				}
			}
		});
		update();
	}
	
	/**
	 * Uses the same start position rule as setLevel.
	 */
	public void resetScreenNumbers() {
		horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		verticalScreenNumber = level.getStartVerticalScreenNumber();
		
		if (level.getScrollability() == 0x81) verticalScreenNumber--;
		
		update();
	}
	
	/**
	 * Debug output written to standard output.
	 */
	public void printLevelDescriptor() {
		System.out.println(level);
		System.out.println();
	}
	
	public void printPointers() {
		level.printPointers(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void printLevelData() {
		level.printLevelData();
	}
	
	public void printEntityData() {
		level.printEntityData(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void increaseHorizontalScreenNumber() {
		if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			return;
		}
		
		// With scrollability bit 0x01, stepping right from the last vertical screen first moves
		// the vertical number back to 0.
		if ((level.getScrollability()&0x1) != 0) {
			if (verticalScreenNumber == level.getMaxVerticalScreenNumber()) verticalScreenNumber = 0;
		}
		
		horizontalScreenNumber++;
		update();
	}
	
	/**
	 * Reports whether the screen right of the given horizontal number exists. With bit 0x40 and a
	 * vertical number above 0 the row has screens 0-3, with 0x20 only 0-1; 0x80 asks the level
	 * about the neighbour, 0x81 limits by the maximum, and bits 0x08 or 0x04 set the last column.
	 */
	private boolean canIncreaseHorizontalScreenNumber(int screen) {
		if (screen < 0) return false;
		
		if ((level.getScrollability()&0x40) != 0 && verticalScreenNumber > 0) {
			if (screen < 3) return true;
			return false;
		}
		
		if ((level.getScrollability()&0x20) != 0 && verticalScreenNumber > 0) {
			if (screen < 1) return true;
			return false;
		}
		
		if (level.getScrollability() == 0x80) {
			return level.isValidScreen(screen + 1, verticalScreenNumber);
		} else if (level.getScrollability() == 0x81) {
			return (screen < level.getMaxHorizontalScreenNumber() && (screen > 0 || 
					verticalScreenNumber == level.getMaxVerticalScreenNumber()));
		} else if ((level.getScrollability()&(0x8)) != 0 && 
				screen < level.getMaxHorizontalScreenNumber()) {
			return true;
		} else if ((level.getScrollability()&(0x4)) != 0 && 
				screen < level.getStartHorizontalScreenNumber() - 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Bonus levels allow stepping left while screen is at least the start horizontal screen; other
	 * levels while above 0 and, for 0x80, while the left neighbour is a valid screen.
	 */
	public boolean canDecreaseHorizontalScreenNumber(int screen) {
		if (level instanceof BonusLevel) {
			if (screen >= level.getStartHorizontalScreenNumber()) {
				return true;
			} else {
				return false;
			}
		}
		
		return (screen > 0 && (level.getScrollability() != 0x80 || 
				level.isValidScreen(screen - 1, verticalScreenNumber)));
	}
	
	public void decreaseHorizontalScreenNumber() {
		if (!canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			return;
		}
		
		--horizontalScreenNumber;
		
		// Mirror of the wrap in increaseHorizontalScreenNumber: reaching (0, 0) with bit 0x01
		// jumps to the maximum vertical screen.
		if ((level.getScrollability()&0x1) != 0) {
			if (horizontalScreenNumber == 0 && verticalScreenNumber == 0) {
				verticalScreenNumber = level.getMaxVerticalScreenNumber();
			}
		}
		
		update();
	}
	
	/**
	 * When vertical movement is blocked in both directions, a downward request becomes a step
	 * right, so a level with a single row can still be paged with the vertical controls.
	 */
	public void increaseVerticalScreenNumber() {
		if (!canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			if (!canDecreaseVerticalScreenNumber(verticalScreenNumber) && 
					canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
			
			return;
		}
		
		// Bit 0x40 divides the horizontal number by 4 (7 becomes 1) and bit 0x20 resets it to 0
		// before moving down.
		if ((level.getScrollability()&0x40) != 0) {
			horizontalScreenNumber = horizontalScreenNumber >> 2;
		}
		
		if ((level.getScrollability()&0x20) != 0) horizontalScreenNumber = 0;
		
		verticalScreenNumber++;
		
		// Then walks left until the current column is reachable from its left neighbour in the new
		// row.
		while (horizontalScreenNumber > 0 && 
				!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
			horizontalScreenNumber--;
		}
		
		update();
	}
	
	public void decreaseVerticalScreenNumber() {
		if (!canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			if (!canIncreaseVerticalScreenNumber(verticalScreenNumber) && 
					canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				decreaseHorizontalScreenNumber();
			}
			
			return;
		}
		
		--verticalScreenNumber;
		
		// Same column clamp as increaseVerticalScreenNumber, for the row above.
		while (horizontalScreenNumber > 0 && 
				!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
			horizontalScreenNumber--;
		}
		
		update();
	}

	/**
	 * Scrollability 0x80 asks the level whether the screen below exists; 0x81 allows downward
	 * moves only in column 0; otherwise bit 0x80, 0x20, 0x40 or 0x01 must be set and screen must
	 * be under the maximum.
	 */
	private boolean canIncreaseVerticalScreenNumber(int screen) {
		if (screen < 0) return false;
		
		if (level.getScrollability() == 0x80) {
			return level.isValidScreen(horizontalScreenNumber, screen + 1);
		} else if (level.getScrollability() == 0x81) {
			if (horizontalScreenNumber > 0) return false;
		}
		
		return (((level.getScrollability()&(
				0x80 | 0x20 | 0x40)) != 0 
				|| (level.getScrollability()&0x01) != 0)
				&& screen < level.getMaxVerticalScreenNumber());
	}
	
	/**
	 * Vertical 0 is the top; for 0x80 the screen above must also be valid.
	 */
	private boolean canDecreaseVerticalScreenNumber(int screen) {
		return (screen > 0 && (level.getScrollability() != 0x80 || 
				level.isValidScreen(horizontalScreenNumber, 
						screen - 1)));
	}
	
	/**
	 * Steps forward in reading order: right if possible, else down a row and then all the way
	 * left.
	 */
	public void increaseScreenNumber() {
		if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			increaseHorizontalScreenNumber();
		} else if (canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			increaseVerticalScreenNumber();
			
			while (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				decreaseHorizontalScreenNumber();
			}
		}
	}
	
	/**
	 * Steps backward: left if possible, else up a row and then all the way right.
	 */
	public void decreaseScreenNumber() {
		if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			decreaseHorizontalScreenNumber();
		} else if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			decreaseVerticalScreenNumber();
			
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
		} else if ((level.getScrollability()&0x80) != 0) {
			// For levels with bit 0x80 where neither works, searches right for a column that can
			// go up; if none is found, it returns to the starting column i.
			int i = horizontalScreenNumber;
			
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber) && 
					!canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
			
			if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				decreaseVerticalScreenNumber();
				
				while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
					increaseHorizontalScreenNumber();
				}
			} else {
				while (horizontalScreenNumber > i) decreaseHorizontalScreenNumber();
			}
		}
	}
	
	/**
	 * Clears hidden tile editing and both selections so no highlight from the other mode remains.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		addHiddenTiles = false;
		editHiddenTiles = false;
		selectedTile = -1;
		selectedEntity = -1;
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Redraws the whole background because attributes and entrance markers depend on this flag.
	 */
	public void setShowTileAttributes(boolean showTileAttributes) {
		this.showTileAttributes = showTileAttributes;
		drawTiles();
		repaint();
	}
	
	/**
	 * For points left of the image, one is subtracted because the cast truncates toward zero: with
	 * offset 10 and scale 2, x = 9 gives -1.5 and so -1 instead of 0, keeping it outside the
	 * screen.
	 */
	private int toScreenX(int x) {
		return (int) (x >= offsetX? (x-offsetX)/scale : (x-offsetX)/scale-1);
	}
	
	private int toScreenY(int y) {
		return (int) (y >= offsetY? (y-offsetY)/scale : (y-offsetY)/scale-1);
	}
	
	public void setSelectedMetaTile(int metaTile) {
		selectedMetaTile = metaTile;
	}
	
	/**
	 * Refreshes everything that depends on the screen numbers: layout, background, entities with
	 * hidden tiles, scroll bars, and clears the entity selection.
	 */
	private void update() {
		layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
		
		if (verticalScreenNumber > 0 && 
				verticalScreenNumber < level.getMaxVerticalScreenNumber()) {
			level.getLayout(horizontalScreenNumber, verticalScreenNumber + 1);
		}
		
		drawTiles();
		
		selectedEntity = -1;
		updateEntities();
		
		updateScrollBars();
		
		repaint();
	}
	
	private void updateScrollBars() {
		horizontalScrollBar.setEnabled(canIncreaseHorizontalScreenNumber(
				horizontalScreenNumber) || canDecreaseHorizontalScreenNumber(
						horizontalScreenNumber));
		
		int i;
		
		// The empty loops walk to the furthest reachable screen on each side; the upward walk
		// stops at 256.
		for (i=horizontalScreenNumber; i>0 && 
				canDecreaseHorizontalScreenNumber(i); --i) { }
		
		int min = i;
		
		for (i=horizontalScreenNumber; i<256 && 
				canIncreaseHorizontalScreenNumber(i); ++i) { }
		
		int max = i;
		
		// Extent 1 with maximum max + 1 lets the value reach max; the value equals the current
		// screen, so the adjustment listeners find no difference to act on.
		horizontalScrollBar.setValues(horizontalScreenNumber, 1, 
				min, max + 1);
		
		verticalScrollBar.setEnabled(canIncreaseVerticalScreenNumber(
				verticalScreenNumber) || canDecreaseVerticalScreenNumber(
						verticalScreenNumber));
		
		for (i=verticalScreenNumber; i>0 && 
				canDecreaseVerticalScreenNumber(i); --i) { }
		
		min = i;
		
		for (i=verticalScreenNumber; i<256 && 
				canIncreaseVerticalScreenNumber(i); ++i) { }
		
		max = i;
		
		verticalScrollBar.setValues(verticalScreenNumber, 1, 
				min, max + 1);
	}
	
	/**
	 * Renders all 192 cells from the tile memory, then overlays entrance markers and a red
	 * diagonal on cells whose meta tile is unusable with the current tileset.
	 */
	private void drawTiles() {
		int[] blocks = tileset.getVRAM();
		
		int[][] metaTiles = metaTileset.getMetaTiles();
		
		for (int y=0; y<12; ++y) {
			for (int x=0; x<16; ++x) {
				int[] data = metaTiles[layout[y*16 + x]];
				
				Renderer.renderMetaTile(blocks, data, x*16, y*16, 
						showTileAttributes, colors, screen);
				
				// Example: a stored position of 0x140 gives row 5; on vertical screen 2 with start
				// 1 in a non-0x81 level it becomes 9, so yellow markers appear only for y from 72
				// to 103.
				int shopEntranceTablePos = level.getShopEntranceNameTablePos()/0x40;
				
				if (level.getScrollability() == 0x81) {
					shopEntranceTablePos += (((horizontalScreenNumber > 0)? 
							level.getMaxVerticalScreenNumber() : verticalScreenNumber) -
							level.getStartVerticalScreenNumber() + 1)*4;
				} else {
					shopEntranceTablePos += (verticalScreenNumber - 
							level.getStartVerticalScreenNumber())*4;
				}
				
				if (shopEntranceTablePos < 0) shopEntranceTablePos += 28;
				
				// draw entrance markers
				for (int i=0; i<4; ++i) {
					if (showTileAttributes && (data[i*2 + 1] >> 5) == 3 &&
							data[i*2] >= KiddEd.readByte(0x3cd5) &&
							x*16+(i%2)*8 >= 0x18) {
						Graphics2D g = screen.createGraphics();
						g.setColor(Color.YELLOW);
						int y2 = y*16 + 8*(i/2);
						
						if (y2 >= (shopEntranceTablePos%28)*8 && 
								y2 < (shopEntranceTablePos%28)*8 + 32) {
							g.drawLine(level.getShopEntranceHpos(), y2, 
									level.getShopEntranceHpos(), y2 + 8);
						}
						
						g.dispose();
					} else if (showTileAttributes && (data[i*2 + 1] >> 5) == 5 &&
							data[i*2] > 0x3f) {
						Graphics2D g = screen.createGraphics();
						g.setColor(Color.GREEN);
						// Green quarters are compared 0x18 pixels higher against a 16-pixel band
						// at the derived row, but drawn at their own y.
						int y2 = y*16 + 8*(i/2) - 0x18;
						if (y2 >= shopEntranceTablePos*8 && 
								y2 < shopEntranceTablePos*8 + 16) {
							g.drawLine(level.getShopEntranceHpos(), y2 + 0x18, 
									level.getShopEntranceHpos(), y2 + 0x18 + 8);
						}
						
						g.dispose();
					}
				}
				
				if (!metaTileset.isUsable(layout[y*16 + x], tileset)) {
					Graphics2D g = screen.createGraphics();
					g.setColor(Color.RED);
					g.setStroke(new BasicStroke(2f));
					g.drawLine(x*16 + 1, y*16 + 1, x*16 + 14, y*16 + 14);
					g.dispose();
				}
			}
		}
	}
	
	/**
	 * Rebuilds entities from the SAT: sprites 6 to 63 are grouped by level.getEntityIndex and each
	 * entity's box is the union of its 8x8 sprites. Valid entities without sprites get a zero-size
	 * box at their position, then images and hidden tiles are redrawn.
	 */
	private void updateEntities() {
		spriteTileset.updateMemory();
		
		int[][] oam = level.getSAT(horizontalScreenNumber, verticalScreenNumber);
		
		// The level returns the SAT and the hidden tile pairs together for this screen.
		sat = oam[0];
		hiddenTilesData = oam[1];
		
		entities = new Entity[30];
		
		for (int i=6; i<64; ++i) {
			// A Y value of 0xd0 ends the scan, so later sprites are ignored.
			if (sat[i] == 0xd0) break;
			
			if (entities[level.getEntityIndex(i)] == null) {
				entities[level.getEntityIndex(i)] = new Entity(
						level.getEntityData(level.getEntityIndex(i)));
			}
			
			// Top is the stored Y plus 1, and values from 0xf0 wrap to negatives so sprites
			// crossing the top edge sit above it: Y 0xf5 gives top -10.
			int top = sat[i] + 1;
			if (top >= 0xf0) top -= 0x100;
			int left = sat[0x80 | (i<<1)];
			
			if (top < entities[level.getEntityIndex(i)].top) {
				entities[level.getEntityIndex(i)].top = top;
			}
			
			if (top + 8 > entities[level.getEntityIndex(i)].bottom) {
				entities[level.getEntityIndex(i)].bottom = top + 8;
			}
			
			if (left < entities[level.getEntityIndex(i)].left) {
				entities[level.getEntityIndex(i)].left = left;
			}
			
			if (left + 8 > entities[level.getEntityIndex(i)].right) {
				entities[level.getEntityIndex(i)].right = left + 8;
			}
		}
		
		// Slot 0 is skipped, matching the validity array built for the modify dialog.
		for (int i=1; i<entities.length; ++i) {
			if (entities[i] == null && level.isEntityValid(i)) {
				entities[i] = new Entity(level.getEntityData(i));
				entities[i].imageEmpty = true;
				entities[i].left = entities[i].hPos;
				entities[i].right = entities[i].hPos;
				entities[i].top = entities[i].vPos;
				entities[i].bottom = entities[i].vPos;
			}
		}
		
		drawEntities();
		drawHiddenTiles();
	}
	
	/**
	 * Creates each missing image at the entity's box size, renders every sprite at its offset
	 * inside the box and marks the entity as drawn if any sprite produced pixels; entities left
	 * empty get a grey label with their type in hex.
	 */
	private void drawEntities() {
		int[] blocks = spriteTileset.getVRAM();
		
		for (int i=6; i<64; ++i) {
			if (sat[i] == 0xd0) break;
			
			int top = sat[i] + 1;
			if (top >= 0xf0) top -= 0x100;
			int left = sat[0x80 | (i<<1)];
			int index = sat[0x80 | (i<<1) | 0x1];
			
			Entity e = entities[level.getEntityIndex(i)];
			
			// Images survive between calls, so only entities whose image was dropped get a new
			// one.
			if (e.image == null) {
				int width = e.right - e.left;
				int height = e.bottom - e.top;
				
				e.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				e.imageEmpty = true;
			}
			
			if (Renderer.renderSpriteCharacter(blocks, 
					index, left - e.left, top - e.top, colors, e.image)) {
				e.imageEmpty = false;
			}
		}
		
		for (Entity e : entities) {
			if (e != null && e.imageEmpty) {
				// Boxes at most 16 wide or 14 tall grow to at least 16x14 so the label fits; a
				// zero-size box at (40, 60) becomes 40-56 by 60-74.
				if (e.right - e.left <= 16 || e.bottom - e.top <= 14) {
					if (e.right - e.left <= 16) e.right = e.left + 16;
					if (e.bottom - e.top <= 14) e.bottom = e.top + 14;
					e.image = new BufferedImage(e.right - e.left, 
							e.bottom - e.top, BufferedImage.TYPE_INT_ARGB);
				}
				Graphics2D g = e.image.createGraphics();
				g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
				g.fillRect(0, 0, 16, 12);
				g.setColor(Color.RED);
				g.drawString(String.format("%02X", e.type), 0, 10);
				g.dispose();
			}
		}
	}
	
	public boolean isEditHiddenTiles() {
		return editHiddenTiles;
	}
	
	/**
	 * Redraws the overlay at once because its colour set depends on the edit flag.
	 */
	public void setEditHiddenTiles(boolean edit, boolean add) {
		this.editHiddenTiles = edit;
		this.addHiddenTiles = add;
		drawHiddenTiles();
		repaint();
	}
	
	private void drawHiddenTiles() {
		// With no hidden tiles the old overlay is left as is; paintComponent skips drawing it in
		// that case.
		if (hiddenTilesData.length > 0) {
			Graphics2D g = hiddenTiles.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, hiddenTiles.getWidth(), hiddenTiles.getHeight());
			g.dispose();
			
			int[] blocks = tileset.getVRAM();
			
			int[][] metaTiles = metaTileset.getMetaTiles();
			
			for (int i=0; i<hiddenTilesData.length; i+=2) {
				int tile = hiddenTilesData[i]/32;
				
				if (level.getScrollability() == 0x81) {
					tile += (((horizontalScreenNumber > 0)? 
							level.getMaxVerticalScreenNumber() : verticalScreenNumber) 
							- level.getStartVerticalScreenNumber() + 1)*2;
				} else {
					tile += (verticalScreenNumber - 
							level.getStartVerticalScreenNumber())*2;
				}
				
				if (tile < 0) tile += 14;
				
				int x = hiddenTilesData[i]%16;
				
				// Hidden tiles are opaque while editing and half transparent otherwise, and are
				// never drawn with attributes.
				Renderer.renderMetaTile(blocks, metaTiles[hiddenTilesData[i + 1]], 
						x*16, (tile%14)*16, 
						false,
						(editHiddenTiles)? colors : transparentColors, 
						hiddenTiles);
			}
		}
	}
	
	/**
	 * Set by the owner to accept extra drop kinds; null means only entity drops are handled.
	 */
	public void setAdditionalTransferHandler(TransferHandler handler) {
		additionalTransferHandler = handler;
	}
	
	/**
	 * Listeners receive a null event; the cell is read through getSelectedTileMetaTile.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener l : listeners) {
			l.actionPerformed(null);
		}
	}
	
	public final void addActionListener(ActionListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	public final void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Composes the screen at native size in buffer, then draws it scaled and centred in the area
	 * left by the scroll bars.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = buffer.createGraphics();
		g2.drawImage(screen, 0, 0, null);
		
		if (hiddenTilesData.length > 0) {
			g2.drawImage(hiddenTiles, 0, 0, null);
			
			// While editing hidden tiles, each one is outlined in pink at the cell drawHiddenTiles
			// used.
			if (editHiddenTiles) {
				for (int i=0; i<hiddenTilesData.length; i+=2) {
					int tile = hiddenTilesData[i]/32;
					
					if (level.getScrollability() == 0x81) {
						tile += (((horizontalScreenNumber > 0)? 
								level.getMaxVerticalScreenNumber() : verticalScreenNumber) 
								- level.getStartVerticalScreenNumber() + 1)*2;
					} else {
						tile += (verticalScreenNumber - 
								level.getStartVerticalScreenNumber())*2;
					}
					
					if (tile < 0) tile += 14;
					
					int x = hiddenTilesData[i]%16;
					g2.setColor(Color.PINK);
					g2.drawRect(x*16, (tile%14)*16, 16, 16);
					
				}
			}
		}
		
		// Entities are drawn in slot order, so a higher slot covers a lower one, matching the
		// top-down hit test in mousePressed.
		for (Entity e : entities) {
			if (e != null) g2.drawImage(e.image, e.left, e.top, null);
		}
		
		if (mode == MODE_ENTITY_EDITING) {
			if (selectedEntity >= 0 && entities[selectedEntity] != null) {
				int left = entities[selectedEntity].left;
				int top = entities[selectedEntity].top;
				int right = entities[selectedEntity].right;
				int bottom = entities[selectedEntity].bottom;
				g2.setColor(Color.WHITE);
				g2.drawRect(left, top, right - left, bottom - top);
			}
		} else if (mode == MODE_LAYOUT_EDITING) {
			if (selectedTile >= 0) {
				g2.setColor(Color.WHITE);
				g2.drawRect((selectedTile%16)*16, (selectedTile/16)*16, 16, 16);
			}
		}
		
		// Shows the level's entity index for this screen as two decimal digits in the top-left
		// corner.
		int i = level.calcEntityIndex(horizontalScreenNumber, verticalScreenNumber);
		g2.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
		g2.fillRect(0, 0, 14, 12);
		g2.setColor(Color.RED);
		g2.drawString(String.format("%02d", i), 0, 10);
		g2.dispose();
		
		Insets insets = getInsets();
		
		int w = getWidth() - (insets.left + insets.right + verticalScrollBar.getWidth());
		int h = getHeight() - (insets.top + insets.bottom + horizontalScrollBar.getHeight());
		
		// The fitting factor is the smaller of the width and height ratios, so the whole screen
		// stays visible.
		float factor = Math.min((float) w/buffer.getWidth(), (float) h/buffer.getHeight());
		
		if (isIntegerScaling()) {
			// In integer mode, the scale moves by at most one step per paint toward the fitting
			// factor, and never below 1; a fractional scale snaps to a whole one.
			if (factor - scale < 0 || factor - scale >= 1 || scale != (int) scale) {
				scale = Math.max(1, (int) (scale + Math.max(-1, Math.min(1, (factor-scale)*1)))); 
				setPreferredScale(scale);
			}
		} else {
			// In free scaling the scale halves the gap to the fitting factor when it differs by
			// more than 2 pixels in both directions: from 1 toward 3 it becomes 2, then 2.5.
			if (Math.abs(factor - scale)*buffer.getWidth() > 2 &&
					Math.abs(factor - scale)*buffer.getHeight() > 2) {
				scale += (factor - scale)*0.5f;
				setPreferredScale(scale);
			}
		}
		
		// The image is centred in the free area, with offsets never below the insets.
		offsetX = insets.left + Math.max(0, (int) ((w - scale*buffer.getWidth())/2));
		offsetY = insets.top + Math.max(0, (int) ((h - scale*buffer.getHeight())/2));
		
		g.drawImage(buffer, offsetX, offsetY, 
				(int) (scale*buffer.getWidth()), (int) (scale*buffer.getHeight()), null);
	}
	
	/**
	 * Holds one entity's type, extra value and position from the level, plus its on-screen box and
	 * cached image.
	 */
	private class Entity {
		public int type;
		public int extraData;
		public int hPos;
		public int vPos;
		
		/**
		 * top and left start at 0x100 and bottom and right at 0, so the first sprite in
		 * updateEntities sets all four bounds.
		 */
		public int top = 0x100;
		public int bottom;
		public int left = 0x100;
		public int right;
		public boolean imageEmpty;
		
		public BufferedImage image;
		
		public Entity(int[] data) {
			type = data[0];
			hPos = data[2];
			vPos = data[1];
			extraData = data[3];
		}
		
		/**
		 * Bounds are half-open, so a point on right or bottom is outside.
		 */
		public boolean contains(int x, int y) {
			return (x >= left && x < right && y >= top && y < bottom);
		}
		
		@Override
		public String toString() {
			// Without a label the text is the type in hex plus the extra value in decimal when
			// above 0: type 0x1A with extra 12 gives 1A-12.
			String label = entityLabelProvider.getLabel(type, extraData);
			
			if (label == null) {
				return String.format("%02X%s", type, 
						(extraData > 0)? ("-"+extraData):"");
			} else {
				return String.format("%s (%02X%s)", label, type, 
						(extraData > 0)? ("-"+extraData):"");
			}
		}
	}
}
