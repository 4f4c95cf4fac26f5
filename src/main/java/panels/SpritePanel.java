/*
 * Renders one frame of a sprite container as a 256×256 preview and lets the user select and
 * reposition its hardware sprite entries with the mouse or arrow keys. `update()` rebuilds a
 * cached image from the frame's sprite attribute table, VRAM and a 32-entry colour cache;
 * `paintComponent` overlays the origin cross, selection, hover and hitbox boxes on it, then scales
 * and centres the result. Change listeners on the palette, sprite container and tileset rebuild or
 * refresh the view, and every position edit goes through KiddEd transactions. Mouse hit-testing
 * depends on the scale and offsets stored by the most recent paint.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tileset;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class SpritePanel extends ScalablePanel {
	
	private static final Color BRIGHTER_DARK_GRAY = Color.DARK_GRAY.brighter();
	private static final Color DARKER_LIGHT_GRAY = Color.LIGHT_GRAY.darker();
	
	private BufferedImage image;
	/**
	 * Cache of the palette as AWT colours: each 6-bit value packs two bits per channel, scaled to
	 * 0..255; e.g. 0x1B gives red 3→255, green 2→170, blue 1→85.
	 */
	private Color[] colors = new Color[32];
	
	private SpriteContainer sprite;
	private Palette palette;
	private Tileset tileset;
	/**
	 * Attribute table of the current frame: y values sit at 0..63, and x/character pairs start at
	 * 0x80.
	 */
	private int[] sat;
	private int frame;
	/**
	 * Frame origin in preview coordinates; `update()` adds 16 to the vertical one, matching the
	 * 16-pixel shift applied when drawing characters.
	 */
	private int originX, originY;
	private int selectedSprite = -1;
	private int highlightedSprite = -1;
	private int dragXstart, dragYstart;
	private int dragXoffset, dragYoffset;
	private boolean hitboxEnabled;
	
	private int offsetX, offsetY;
	private float scale = 1;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int id = change.getData(palette);
			// A negative id is read as `-id - 1`; only when that is at least 1 (id ≤ -2) are the
			// upper 16 entries rebuilt in one go.
			if (id < 0) {
				if (-id - 1 >= 1) {
					for (int i = 16; i < 32; i++) {
						int c = palette.getColors()[i];
						colors[i] = new Color((c & 3) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
					}
					update();
				}
			}
			else if (id > 16) {
				int c = palette.getColors()[id];
				colors[id] = new Color((c & 3) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
				update();
			}
		}
		
	};
	
	private final ChangeListener spriteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			// Takes its selection from the change data, which also notifies the action listeners.
			setSelectedSprite(change.getData(sprite));
			update();
		}
		
	};
	
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			update();
		}
		
	};
	
	public SpritePanel(SpriteContainer container, Palette palette, Tileset tileset) {
		setSprite(container, palette, tileset);
		Cursor def = getCursor();
		Cursor hnd = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				// Coordinates are made relative to the frame origin, because sprite positions are
				// stored relative to it.
				int scrx = toScreenX(e.getX()) - originX;
				int scry = toScreenY(e.getY()) - originY;
				if (SwingUtilities.isLeftMouseButton(e)) {
					// A left click clears the selection first, so clicking empty space deselects;
					// other buttons keep it.
					selectedSprite = -1;
				}
				// Clicks outside the 256×256 area still repaint and notify so the cleared
				// selection is shown.
				if (scrx + originX < 0 || scry + originY < 0 || scrx + originX >= 256 || scry + originY >= 256) {
					repaint();
					fireActionPerformed();
					return;
				}
				Sprite s = sprite.getSprites()[frame];
				// The lowest-indexed entry under the pointer wins, because the loop breaks at the
				// first hit.
				for (int i = 0; i < s.getSpriteCount(); i++) {
					if (!s.contains(i, (byte) scrx, (byte) scry)) continue;
					if (SwingUtilities.isLeftMouseButton(e)) {
						// Opens a transaction that the drag events commit; the start point and
						// grab offset let the drag keep the sprite under the pointer.
						KiddEd.startTransaction(KiddEd.NOP);
						s.startMoving(i);
						selectedSprite = i;
						dragXoffset = scrx - s.getSpriteX(i);
						dragYoffset = scry - s.getSpriteY(i);
						dragXstart = scrx;
						dragYstart = scry;
					}
					break;
				}
				repaint();
				fireActionPerformed();
			}
			
			
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(MouseEvent e) {
				int scrx = toScreenX(e.getX()) - originX;
				int scry = toScreenY(e.getY()) - originY;
				highlightedSprite = -1;
				// Outside the preview nothing is highlighted and the default cursor is restored.
				if (scrx + originX < 0 || scry + originY < 0 || scrx + originX >= 256 || scry + originY >= 256) {
					setCursor(def);
					repaint();
					return;
				}
				Sprite s = sprite.getSprites()[frame];
				for (int i = 0; i < s.getSpriteCount(); i++) {
					if (!s.contains(i, (byte) scrx, (byte) scry)) continue;
					highlightedSprite = i;
					setCursor(hnd);
					repaint();
					return;
				}
				setCursor(def);
				repaint();
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				int scrx = toScreenX(e.getX());
				int scry = toScreenY(e.getY());
				// Unlike the press handler, the bounds are checked before the origin is
				// subtracted, so drags past the edge are ignored rather than applied.
				if (scrx < 0 || scry < 0 || scrx >= 256 || scry >= 256) {
					return;
				}
				scrx -= originX;
				scry -= originY;
				// Shift locks movement to whichever axis has moved farther from the press point.
				if (e.isShiftDown()) {
					if (Math.abs(scrx - dragXstart) > Math.abs(scry - dragYstart)) {
						scry = dragYstart;
					}
					else {
						scrx = dragXstart;
					}
				}
				// holding the menu shortcut key snaps to the 8 pixel grid
				int mask = 0xFF;
				if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
					mask = 0xF8;
				}
				Sprite s = sprite.getSprites()[frame];
				if (selectedSprite >= 0 && SwingUtilities.isLeftMouseButton(e)) {
					// The mask wraps the position into a byte and, with 0xF8, snaps it down to a
					// multiple of 8; e.g. 13 & 0xF8 = 8, and -3 & 0xFF = 253. Each drag event
					// commits.
					s.setSpritePosition(selectedSprite, (scrx - dragXoffset) & mask, (scry - dragYoffset) & mask);
					KiddEd.commit();
				}
			}
			
			
		});
		addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Shift makes each arrow press move four pixels instead of one.
				int s = e.isShiftDown() ? 4 : 1;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT: moveLeft(s); break;
				case KeyEvent.VK_RIGHT: moveRight(s); break;
				case KeyEvent.VK_UP: moveUp(s); break;
				case KeyEvent.VK_DOWN: moveDown(s); break;
				}
			}
			
		});
		addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				repaint();
			}
			
		});
		setFocusable(true);
	}
	
	private void moveLeft(int s) {
		moveBy(-s, 0);
	}
	
	private void moveRight(int s) {
		moveBy(s, 0);
	}
	
	private void moveUp(int s) {
		moveBy(0, -s);
	}
	
	private void moveDown(int s) {
		moveBy(0, s);
	}
	
	private void moveBy(int stepX, int stepY) {
		// With nothing selected, the key press is ignored and no transaction starts.
		if (selectedSprite < 0) return;
		KiddEd.startTransaction(new Runnable() {
			
			@Override
			public void run() {
				Sprite s = sprite.getSprites()[frame];
				byte rx = s.getSpriteX(selectedSprite);
				byte ry = s.getSpriteY(selectedSprite);
				// The sprite is registered with the transaction before it changes, with the
				// position read at run time.
				KiddEd.addTransactionObject(s, selectedSprite);
				s.setSpritePosition(selectedSprite, rx + stepX, ry + stepY);
				repaint();
			}
			
		});
	}
	
	public void setHitboxEnabled(boolean b) {
		hitboxEnabled = b;
		repaint();
	}
	
	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		// Listeners are removed only from objects that are being replaced; the new objects are
		// registered below.
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.sprite != null && this.sprite != sprite) {
			this.sprite.removeChangeListener(spriteChangeListener);
		}
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
		// Frame and selection reset because indices from the previous container may not exist in
		// the new one.
		frame = 0;
		setSelectedSprite(-1);
		int id = 0;
		// The palette must be non-null and supply at most 32 values for the colour cache.
		for (int m : palette.getColors()) {
			colors[id++] = new Color((m & 3) * 255 / 3, ((m & 0xC) >> 2) * 255 / 3, ((m & 0x30) >> 4) * 255 / 3);
		}
		palette.addChangeListener(paletteChangeListener);
		sprite.addChangeListener(spriteChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		update();
	}
	
	public void setFrame(int frame) {
		// Out-of-range frames are silently ignored.
		if (frame < 0 || frame >= sprite.getSpriteCount()) return;
		this.frame = frame;
		setSelectedSprite(-1);
		update();
	}
	
	public int getSelectedSprite() {
		return selectedSprite;
	}
	
	public void setSelectedSprite(int id) {
		selectedSprite = id;
		// The hover mark is dropped so it can't refer to a sprite from another frame or container.
		highlightedSprite = -1;
		repaint();
		fireActionPerformed();
	}
	
	public void copyToClipboard() {
	}
	
	public boolean canPasteFromClipboard() {
		return false;
	}
	
	public void pasteFromClipboard() {
	}
	
	private void update() {
		// The cache is 272×272 (34 tiles), but `paintComponent` copies only its top-left 256×256.
		image = new BufferedImage(8 * 34, 8 * 34, BufferedImage.TYPE_INT_ARGB);
		originX = sprite.getHpos(frame);
		originY = sprite.getVpos(frame) + 16;
		int[] vram = sprite.getVRAM(frame, tileset);
		sat = sprite.getSAT(frame);
		for (int i = 0; i < 64; i++) {
			// a y position of 208 terminates the sprite list
			if (sat[i] == 208) {
				break;
			}
			// The stored y is one less than the drawn row; values of 240 and above wrap to
			// negative, so 250 becomes 251, then -5, and is drawn at 11 after the 16-pixel shift.
			int ry = sat[i] + 1;
			if (ry >= 240) {
				ry -= 256;
			}
			// For entry 3, x is read from 0x86 and the character from 0x87.
			int cx = sat[0x80 | i << 1];
			int cid = sat[0x80 | i << 1 | 1];
			// When the renderer returns false, a half-transparent grey box marks the cell, with a
			// red diagonal if the tileset has no such character.
			if (!Renderer.renderSpriteCharacter(vram, cid, cx, ry + 16, colors, image)) {
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
				g.fillRect(cx, ry + 16, 8, 8);
				if (!tileset.contains(cid)) {
					g.setColor(Color.RED);
					g.drawLine(cx + 1, ry + 16 + 1, cx + 6, ry + 16 + 6);
				}
				g.dispose();
			}
		}
		repaint();
	}
	
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		return new Dimension((int) (image.getWidth() * getPreferredScale()) + insets.left + insets.right, (int) (image.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}
	
	private int toScreenX(int x) {
		// Casting truncates toward zero, so points left of the image get an extra -1; with scale
		// 2, a pixel one left of the offset maps to -1, not 0, and fails the bounds checks.
		return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x - offsetX) / scale) - 1;
	}
	
	private int toScreenY(int y) {
		return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y - offsetY) / scale) - 1;
	}
	
	@Override
	public float getScale() {
		return scale;
	}
	
	protected final void fireActionPerformed() {
		for (ActionListener l : listeners) {
			// Listeners receive a null event and must re-query the panel's state.
			l.actionPerformed(null);
		}
	}
	
	public final void addActionListener(ActionListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public final void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}
	
	@Override
	protected void paintComponent(Graphics g2) {
		super.paintComponent(g2);
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.setColor(Color.WHITE);
		g.drawLine(originX - 5, originY, originX + 5, originY);
		g.drawLine(originX, originY - 5, originX, originY + 5);
		
		// The selection box is drawn only while the panel has focus; the arithmetic is `(origin +
		// pos) & 0xFF`, which wraps boxes into the visible area.
		if (hasFocus() && selectedSprite >= 0) {
			g.setColor(Color.WHITE);
			g.drawRect(originX + sprite.getSprites()[frame].getSpriteX(selectedSprite) & 0xFF, originY + sprite.getSprites()[frame].getSpriteY(selectedSprite) & 0xFF, 8, 8);
		}
		if (highlightedSprite >= 0 && highlightedSprite != selectedSprite) {
			g.setColor(DARKER_LIGHT_GRAY);
			g.drawRect(originX + sprite.getSprites()[frame].getSpriteX(highlightedSprite) & 0xFF, originY + sprite.getSprites()[frame].getSpriteY(highlightedSprite) & 0xFF, 8, 8);
		}
		if (hitboxEnabled) {
			g.setColor(Color.GREEN);
			g.drawRect(originX + sprite.getHitboxX(frame) & 0xFF, originY + sprite.getHitboxY(frame) & 0xFF, sprite.getHitboxWidth(frame), sprite.getHitboxHeight(frame));
		}
		
		g.dispose();
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		float newScale = Math.min((float) width / img.getWidth(), (float) height / img.getHeight());
		if (isIntegerScaling()) {
			// In integer mode the scale moves by at most one step per paint toward the fitting
			// scale, never below 1; e.g. at scale 2 with a fit of 4.6 it becomes 3, and it shrinks
			// as soon as the fit drops below the current scale.
			if (newScale - scale < 0 || newScale - scale >= 1) {
				float ns = Math.max(1, (int) (scale + Math.max(-1, Math.min(+1, (newScale - scale) * 1))));
				if (scale != ns) {
					scale = ns;
					scrollRectToVisible(new Rectangle(width / 2 - width / 5, height / 2 - height / 5, width / 2 + width / 5, height / 2 + height / 5));
					scaleUpdated();
				}
			}
		}
		else if (Math.abs(newScale - scale) * img.getWidth() > 2 && Math.abs(newScale - scale) * img.getHeight() > 2) {
			scale += (newScale - scale) * 0.5f;
			scrollRectToVisible(new Rectangle(width / 2 - width / 5, height / 2 - height / 5, width / 2 + width / 5, height / 2 + height / 5));
			scaleUpdated();
		}
		// Offsets centre the image and are stored for the mouse handlers' coordinate conversion.
		offsetX = Math.max(0, (int) ((width - img.getWidth() * scale) / 2f)) + insets.left;
		offsetY = Math.max(0, (int) ((height - img.getHeight() * scale) / 2f)) + insets.top;
		drawGrid(g2);
		g2.drawImage(img, offsetX, offsetY, (int)(img.getWidth() * scale), (int)(img.getHeight() * scale), null);
	}
	
	private void drawGrid(Graphics g) {
		g.setColor(BRIGHTER_DARK_GRAY);
		// A line every 8 image pixels; the end is inset by the same offset as the start, so the
		// grid stays centred.
		for (int i = 0; offsetY + i * scale <= getHeight() - offsetY; i += 8) {
			int y = offsetY + Math.round(i * scale);
			g.drawLine(offsetX, y, getWidth() - offsetX, y);
		}
		for (int i = 0; offsetX + i * scale <= getWidth() - offsetX; i += 8) {
			int x = offsetX + Math.round(i * scale);
			g.drawLine(x, offsetY, x, getHeight() - offsetY);
		}
	}
	
}
