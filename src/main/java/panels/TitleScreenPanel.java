/*
 * Draws a 256x192 title screen with its sprite entities, and lets the user drag either the
 * entities or the name tables, depending on the mode. update() renders the background tiles into
 * titleScreenImage and rebuilds the entities array from the sprite attribute table. The change
 * listeners call update(), so edits to any watched data object trigger a re-render. Mouse presses
 * pick a target and open a KiddEd transaction, and each drag step then writes a new position and
 * calls commit. paintComponent composites everything at native resolution and stores the scale and
 * offsets that toScreenX/toScreenY use to map mouse positions back to screen pixels.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TitleScreenPanel extends ScalablePanel {

	public static final int MODE_ENTITY_EDITING = 0;
	public static final int MODE_NAME_TABLE_EDITING = 1;
	
	/**
	 * 256x192 pixels holds the 32x24 grid of 8x8 tiles that update() renders.
	 */
	private BufferedImage titleScreenImage = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	/**
	 * Palette bytes converted to colours, two bits per channel (red in bits 0-1, green in 2-3,
	 * blue in 4-5), each scaled by 255/3. For example 0x06 gives red 170, green 85, blue 0.
	 */
	private Color[] colors = new Color[32];
	
	private Tileset tileset;
	private TitleScreen titleScreen;
	private Palette palette;
	private Tiles alexTiles;
	private Tiles jankenTiles;
	private SpriteContainer[] sprites;
	private int screen;
	private int mode = MODE_ENTITY_EDITING;
	/**
	 * -1 means no entity is selected. Otherwise it is an index into entities.
	 */
	private int selectedEntity = -1;
	private NameTable selectedNameTable;
	/**
	 * The pointer position at press time, used by the shift-key axis lock while dragging.
	 */
	private int dragXstart, dragYstart;
	/**
	 * Distance from the pointer to the dragged object's origin, so the object keeps its grip point
	 * instead of jumping to the cursor.
	 */
	private int dragXoffset, dragYoffset;
	
	private NameTable[] nameTables;
	private Entity[] entities;

	/**
	 * Written by paintComponent on every paint and read by toScreenX/toScreenY, so the mouse
	 * mapping always matches the last frame drawn.
	 */
	private int offsetX;
	private int offsetY;
	private float scale = 1f;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			// Only re-renders when the value the change reports for the tileset is below 256.
			if (change.getData(tileset) < 256)
				update();
		}
	};

	private final ChangeListener spriteChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			update();
		}
	};

	private final ChangeListener paletteChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			// A negative index names a whole group: -1 refreshes colours 0-15, -2 refreshes 16-31,
			// and -3 (group 2) is widened to all 32.
			if (index < 0) {
				int group = -index - 1;
				int start = group * 16;
				int end = start + 16;
				if (group == 2) {
					start = 0;
					end = 32;
				}
				for (int c = start; c < end; c++) {
					int value = palette.getColors()[c];
					colors[c] = new Color((value & 0x03) * 255 / 3, ((value & 0x0C) >> 2) * 255 / 3, ((value & 0x30) >> 4) * 255 / 3);
				}
			}
			else {
				int value = palette.getColors()[index];
				colors[index] = new Color((value & 0x03) * 255 / 3, ((value & 0x0C) >> 2) * 255 / 3, ((value & 0x30) >> 4) * 255 / 3);
			}
			
			TitleScreenPanel.this.update();
		}
	};

	private final ChangeListener nameTableChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			update();
		}
	};

	private final ChangeListener titleScreenChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			update();
		}
	};
	
	private final ChangeListener tilesChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			update();
		}
	};
	
	public TitleScreenPanel(TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables,
			Tiles alexTiles, Tiles jankenTiles, SpriteContainer[] sprites) {
		// Captured before any cursor change, so mouseMoved can restore it.
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		this.setTitleScreen(titleScreen, tileset, palette, nameTables, alexTiles, jankenTiles, sprites);
		
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());
				
				if (mode == MODE_ENTITY_EDITING) {
					// A left click first clears the selection, so clicking empty space deselects.
					// Other buttons leave the selection as it is.
					if (SwingUtilities.isLeftMouseButton(e))
						selectedEntity = -1;
					// Scans from the highest index down because paintComponent draws entities in
					// ascending order, so this picks the entity drawn on top.
					for (int i = entities.length - 1; i >= 0; i--) {
						Entity entity = entities[i];
						if (entity != null && entity.contains(x, y)) {
							if (SwingUtilities.isLeftMouseButton(e)) {
								KiddEd.startTransaction(KiddEd.NOP);
								TitleScreenPanel.this.titleScreen.startMoving(i);
								selectedEntity = i;
								dragXoffset = x - entity.hPos;
								dragYoffset = y - entity.vPos;
								dragXstart = x;
								dragYstart = y;
							}
							break;
						}
					}
					
					repaint();
				}
				else if (mode == MODE_NAME_TABLE_EDITING) {
					selectedNameTable = getNameTableAt(x, y);
					if (SwingUtilities.isLeftMouseButton(e)) {
						if (selectedNameTable != null) {
							// Decodes a name table address: each row is 64 bytes (32 two-byte
							// entries). For example, destination 0x3946 gives offset 0x146 = 326,
							// so row 5 (y = 40) and column 3 (x = 24).
							int y2 = ((selectedNameTable.getDestination() - 0x3800) / 64) * 8;
							int x2 = (((selectedNameTable.getDestination() - 0x3800) % 64) / 2) * 8;
							dragXoffset = x - x2;
							dragYoffset = y - y2;
							dragXstart = x;
							dragYstart = y;
							KiddEd.startTransaction(KiddEd.NOP);
							selectedNameTable.startMoving();
						}
					}
					else if (SwingUtilities.isRightMouseButton(e)) {
						// A right click selects the table under the pointer and notifies action
						// listeners, which can read it through getSelectedNameTable.
						selectedNameTable = getNameTableAt(x, y);
						fireActionPerformed();
					}
					
					repaint();
				}
			}
		});
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());
				
				// Outside the image, the pointer falls through to the default cursor.
				if (x >= 0 && y >= 0 && x < titleScreenImage.getWidth() && y < titleScreenImage.getHeight()) {
					if (mode == MODE_ENTITY_EDITING) {
						for (int i = entities.length - 1; i >= 0; i--) {
							Entity entity = entities[i];
							if (entity != null && entity.contains(x, y)) {
								setCursor(handCursor);
								return;
							}
						}
					}
					else if (mode == MODE_NAME_TABLE_EDITING) {
						if (getNameTableAt(x, y) != null) {
							setCursor(handCursor);
							return;
						}
					}
				}
				setCursor(defaultCursor);
			}
			
			public void mouseDragged(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());

				// Drag events outside the 256x192 image are ignored, so the object stays at its
				// last valid position.
				if (x < 0 || y < 0 || x >= 256 || y >= 192)
					return;
				
				// With shift held, only the axis with the larger movement since the press changes.
				if (e.isShiftDown()) {
					if (Math.abs(x - dragXstart) > Math.abs(y - dragYstart)) {
						y = dragYstart;
					}
					else {
						x = dragXstart;
					}
				}
				
				if (mode == MODE_ENTITY_EDITING) {
					if (selectedEntity >= 0) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							int mask = 0xFF;
							if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
								mask = 0xF8;
							
							// Holding the menu shortcut key snaps to multiples of 8. The 0xFF mask
							// wraps the position into 0..255.
							TitleScreenPanel.this.titleScreen.setEntityPosition(selectedEntity, (x - dragXoffset) & mask, (y - dragYoffset) & mask);
							KiddEd.commit();
						}
					}
				}
				else if (mode == MODE_NAME_TABLE_EDITING) {
					if (selectedNameTable != null) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							// Converts to a tile row and clamps it so the whole table stays within
							// the 24 rows.
							y = (y - dragYoffset) / 8;
							if (y < 0)
								y = 0;
							if (y + selectedNameTable.getHeight() > 24) {
								y = 24 - selectedNameTable.getHeight();
							}
							// Only the column is masked: (col << 1) & 0x3F wraps it into 0-31. For
							// example, row 5 and column 3 give 0x140 | 0x06, so the destination is
							// 0x3946. Column 33 wraps to column 1.
							selectedNameTable.setDestination(0x3800 + (y << 6 | ((x - dragXoffset) / 8) << 1 & 0x3F));
							KiddEd.commit();
						}
					}
				}
			}
		});
	}
	
	public void setTitleScreen(TitleScreen titleScreen, Tileset tileset, Palette palette,
			NameTable[] nameTables, Tiles alexTiles, Tiles jankenTiles, SpriteContainer[] sprites) {
		// Detaches the listeners from the previous objects before switching, so old objects no
		// longer trigger re-renders here. Name tables and sprites are detached unconditionally.
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.nameTables != null) {
			for (NameTable nameTable : this.nameTables)
				nameTable.removeChangeListener(nameTableChangeListener);
		}
		if (this.titleScreen != null && this.titleScreen != titleScreen) {
			this.titleScreen.removeChangeListener(titleScreenChangeListener);
		}
		if (this.alexTiles != null && this.alexTiles != alexTiles) {
			this.alexTiles.removeChangeListener(tilesChangeListener);
		}
		if (this.jankenTiles != null && this.jankenTiles != jankenTiles) {
			this.jankenTiles.removeChangeListener(tilesChangeListener);
		}
		if (this.sprites != null) {
			for (SpriteContainer sprite : this.sprites)
				sprite.removeChangeListener(spriteChangeListener);
		}
		
		this.tileset = tileset;
		this.titleScreen = titleScreen;
		this.palette = palette;
		this.nameTables = nameTables;
		this.alexTiles = alexTiles;
		this.jankenTiles = jankenTiles;
		this.sprites = sprites;

		// Rebuilds the whole colour cache from the new palette before the first update() uses it.
		int index = 0;
		for (int color : palette.getColors())
			colors[index++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		for (NameTable nameTable : nameTables)
			nameTable.addChangeListener(nameTableChangeListener);
		titleScreen.addChangeListener(titleScreenChangeListener);
		alexTiles.addChangeListener(tilesChangeListener);
		jankenTiles.addChangeListener(tilesChangeListener);
		for (SpriteContainer sprite : sprites)
			sprite.addChangeListener(spriteChangeListener);

		update();
	}
	
	public NameTable getSelectedNameTable() {
		return this.selectedNameTable;
	}
	
	/**
	 * The removal runs inside a KiddEd transaction, and the selection is cleared because the index
	 * no longer refers to this entity.
	 */
	public void removeSelectedEntity() {
		if (selectedEntity < 0)
			return;
		
		KiddEd.startTransaction(new Runnable() {
			public void run() {
				titleScreen.removeEntity(selectedEntity);
			}
		});
		selectedEntity = -1;
	}
	
	public void increaseScreenNumber() {
		if (this.canIncreaseScreenNumber()) {
			this.screen++;
			this.update();
		}
	}
	
	public boolean canIncreaseScreenNumber() {
		// Allows screen to reach getNumberOfScreens() itself, so valid screens run from 0 to that
		// count inclusive.
		if (this.screen < this.titleScreen.getNumberOfScreens()) {
			return true;
		}
		return false;
	}
	
	public void decreaseScreenNumber() {
		if (this.canDecreaseScreenNumber()) {
			this.screen--;
			this.update();
		}
	}

	public boolean canDecreaseScreenNumber() {
		if (this.screen > 0) {
			return true;
		}
		return false;
	}

	private NameTable getNameTableAt(int x, int y) {
		// Searches tables screen+1 down to 0, so tables with higher indices win where tables
		// overlap. nameTables must therefore hold at least screen+2 entries.
		for (int t = screen + 1; t >= 0; t--) {
			int y2 = ((nameTables[t].getDestination() - 0x3800) / 64) * 8;
			if (y >= y2 && y - y2 < nameTables[t].getHeight() * 8) {
				int x2 = (((nameTables[t].getDestination() - 0x3800) % 64) / 2) * 8;
				if (x >= x2 && x - x2 < nameTables[t].getWidth() * 8) {
					return nameTables[t];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Switching modes drops both kinds of selection, so nothing stays selected from the other
	 * mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.selectedNameTable = null;
		this.selectedEntity = -1;
		this.repaint();
	}
	
	private void update() {
		int[] vram = this.titleScreen.getVRAM(this.screen);
		int[] tilesetVram = this.tileset.getVRAM();
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				// Name table entries are two bytes each, starting at 0x3800. The tile number is
				// the low byte plus the low nibble of the high byte: for example bytes 0x25 and
				// 0x01 give tile 0x125.
				int addr = 0x3800 + (y << 6 | x << 1);
				Renderer.renderCharacter(tilesetVram, (vram[addr | 1] & 0x0F) << 8 | vram[addr], x * 8, y * 8, colors, titleScreenImage);
			}
		}
		
		Renderer.blankLeftMostColumn(colors, titleScreenImage);

		// draw sprite data for the current title screen
		entities = new Entity[30];
		int[] sat = titleScreen.getSAT();
		// Sprites 0-5 are skipped. The scan stops at sprite 0x40 or at a Y value of 0xD0, which
		// ends the Master System sprite list.
		int i = 6;
		while (i < 0x40 && sat[i] != 0xD0) {
			if (entities[titleScreen.getEntityIndex(i)] == null)
				entities[titleScreen.getEntityIndex(i)] = new Entity(titleScreen.getEntityData(titleScreen.getEntityIndex(i)));
			
			// Stored Y is one less than the drawn line. Values of 240 or more wrap negative so
			// sprites can hang above the top: 0xF7 gives 248, which becomes -8.
			int y = sat[i] + 1;
			if (y >= 240)
				y -= 256;
			// X for sprite i sits at 0x80 + 2i and its tile number at the next byte. For sprite 6
			// these are 0x8C and 0x8D.
			int x = sat[0x80 | i << 1];
			// The first pass grows each entity's box to cover every 8x8 sprite it owns. top and
			// left start at 256, so the first sprite always lowers them.
			if (y < entities[titleScreen.getEntityIndex(i)].top)
				entities[titleScreen.getEntityIndex(i)].top = y;
			if (y + 8 > entities[titleScreen.getEntityIndex(i)].bottom)
				entities[titleScreen.getEntityIndex(i)].bottom = y + 8;
			if (x < entities[titleScreen.getEntityIndex(i)].left)
				entities[titleScreen.getEntityIndex(i)].left = x;
			if (x + 8 > entities[titleScreen.getEntityIndex(i)].right)
				entities[titleScreen.getEntityIndex(i)].right = x + 8;
			i++;
		}
		i = 6;
		while (i < 0x40 && sat[i] != 0xD0) {
			int y = sat[i] + 1;
			if (y >= 240)
				y -= 256;
			int x = sat[0x80 | i << 1];
			int c = sat[0x80 | i << 1 | 1];
			Entity entity = entities[titleScreen.getEntityIndex(i)];
			// The second pass allocates each image once, at the final box size, and places each
			// sprite relative to the box corner.
			if (entity.image == null) {
				int width = entity.right - entity.left;
				int height = entity.bottom - entity.top;
				entity.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				entity.imageEmpty = true;
			}
			// imageEmpty stays true only if no sprite render for the entity returns true.
			if (Renderer.renderSpriteCharacter(vram, c, x - entity.left, y - entity.top, colors, entity.image)) {
				entity.imageEmpty = false;
			}
			i++;
		}
		for (Entity entity : this.entities) {
			// An entity with nothing rendered gets a placeholder: its box is widened to at least
			// 16x14, and a grey patch shows its type in hex (type 10 shows "0A"), so it stays
			// visible and clickable.
			if (entity != null && entity.imageEmpty) {
				if (entity.right - entity.left <= 16 || entity.bottom - entity.top <= 14) {
					if (entity.right - entity.left <= 16)
						entity.right = entity.left + 16;
					if (entity.bottom - entity.top <= 14)
						entity.bottom = entity.top + 14;
					entity.image = new BufferedImage(entity.right - entity.left, entity.bottom - entity.top, BufferedImage.TYPE_INT_ARGB);
				}
				Graphics2D g = entity.image.createGraphics();
				g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
				g.fillRect(0, 0, 16, 12);
				g.setColor(Color.RED);
				g.drawString(String.format("%02X", entity.type), 0, 10);
				g.dispose();
			}
		}
		
		// deselect name tables that lie beyond the current screen
		for (int t = nameTables.length - 1; t > screen + 1; t--) {
			if (selectedNameTable != null && selectedNameTable == nameTables[t])
				selectedNameTable = null;
		}
		
		repaint();
	}
	
	public Dimension getPreferredSize() {
		// Image size times the preferred scale, plus the border insets.
		Insets insets = this.getInsets();
		return new Dimension(
			(int)(this.titleScreenImage.getWidth() * this.getPreferredScale()) + insets.left + insets.right,
			(int)(this.titleScreenImage.getHeight() * this.getPreferredScale()) + insets.top + insets.bottom
		);
	}
	
	private int toScreenX(int position) {
		// Inverts the paint mapping. The extra -1 for positions left of the offset stops
		// truncation toward zero from mapping them to pixel 0: with offset 10 and scale 2,
		// position 9 gives -0.5, which truncates to 0 and becomes -1.
		return position >= offsetX ? (int) ((position - offsetX) / scale) : (int) ((position - offsetX) / scale) - 1;
	}
	
	private int toScreenY(int position) {
		return position >= offsetY ? (int) ((position - offsetY) / scale) : (int) ((position - offsetY) / scale) - 1;
	}
	
	public float getScale() {
		return this.scale;
	}
	
	/**
	 * The box is the union of the entity's sprites in screen pixels. hPos and vPos come from
	 * entity data and are used only for the drag offset.
	 */
	private class Entity {
		
		public int type;
		public int hPos;
		public int vPos;
		
		public int top = 256;
		public int bottom;
		public int left = 256;
		public int right;
		
		public boolean imageEmpty;
		public BufferedImage image;
		
		public Entity(int[] data) {
			type = data[0];
			hPos = data[2];
			vPos = data[1];
		}
		
		public boolean contains(int x, int y) {
			if (x >= left && x < right && y >= top && y < bottom)
				return true;
			return false;
		}

	}
	
	/**
	 * Listeners receive a null event and should query the panel's state instead.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}
	
	public final void addActionListener(ActionListener listener) {
		// A listener is only stored once, so a repeated add has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// Composites at native resolution so the selection rectangle is scaled together with the
		// image in the final draw.
		BufferedImage offScreenImage = new BufferedImage(this.titleScreenImage.getWidth(), this.titleScreenImage.getHeight(), this.titleScreenImage.getType());
		Graphics2D g2 = offScreenImage.createGraphics();
		
		// draw the title screen
		g2.drawImage(this.titleScreenImage, 0, 0, null);
		
		// draw the entities
		for (Entity entity : this.entities)
			if (entity != null)
				g2.drawImage(entity.image, entity.left, entity.top, null);
		
		if (mode == MODE_ENTITY_EDITING) {
			if (selectedEntity >= 0 && this.entities[selectedEntity] != null) {
				int left = this.entities[selectedEntity].left;
				int top = this.entities[selectedEntity].top;
				int right = this.entities[selectedEntity].right;
				int bottom = this.entities[selectedEntity].bottom;
				g2.setColor(Color.MAGENTA);
				g2.drawRect(left, top, right - left, bottom - top);
			}
		}
		else if (mode == MODE_NAME_TABLE_EDITING){
			if (selectedNameTable != null) {
				int x = ((selectedNameTable.getDestination() - 0x3800) % 64) / 2;
				int y = (selectedNameTable.getDestination() - 0x3800) / 64;
				g2.setColor(Color.MAGENTA);
				g2.drawRect(x * 8, y * 8, selectedNameTable.getWidth() * 8, selectedNameTable.getHeight() * 8);
			}
		}
		g2.dispose();
		
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		// The largest scale at which the image fits both the inner width and the inner height.
		float scale = Math.min((float) width / offScreenImage.getWidth(), (float) height / offScreenImage.getHeight());
		if (this.isIntegerScaling()) {
			// Integer mode changes the scale by at most one step per paint, never below 1, and
			// only when the target is smaller or at least one step larger. For example, current 2
			// and target 3.4 give 3, while target 1.7 gives (int) 1.7 = 1.
			if (scale - this.scale < 0 || scale - this.scale >= 1) {
				float scale2 = Math.max(1, (int) (this.scale + Math.max(-1f, Math.min(1f, (scale - this.scale) * 1f))));
				if (this.scale != scale2) {
					this.scale = scale2;
					this.scaleUpdated();
				}
			}
		}
		else {
			// Smooth mode moves halfway toward the target each paint, and only while the gap is
			// over 2 pixels in both dimensions. For example, 1 toward 3 goes 2, then 2.5, then
			// 2.75.
			if (Math.abs(scale - this.scale) * offScreenImage.getWidth() > 2 && Math.abs(scale - this.scale) * offScreenImage.getHeight() > 2) {
				this.scale += (scale - this.scale) * 0.5f;
				this.scaleUpdated();
			}
		}
		// Centres the scaled image within the insets, clamping to 0 when it is larger than the
		// panel.
		offsetX = Math.max(0, (int) ((width - offScreenImage.getWidth() * this.scale) / 2)) + insets.left;
		offsetY = Math.max(0, (int) ((height - offScreenImage.getHeight() * this.scale) / 2)) + insets.top;
		
		g.drawImage(offScreenImage, offsetX, offsetY,
				(int) (offScreenImage.getWidth() * this.scale), (int) (offScreenImage.getHeight() * this.scale), null);
	}
}
