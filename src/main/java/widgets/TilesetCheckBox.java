/*
 * Renders the characters of one tileset from VRAM into an image and shows it, scaled, in a label
 * laid over a check box. The image is redrawn when the tileset or its palette reports a change and
 * when the scale parent sets a new scale. setTileset must run before any rendering, since update
 * reads the tileset, the colors and the image sizes.
 */
package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import mastersystem.Renderer;

import panels.Scalable;
import panels.ScaleListener;

public class TilesetCheckBox extends JCheckBox implements Scalable {

	private BufferedImage image;
	private BufferedImage scaledImage;
	private ImageIcon imageIcon;
	private Tileset tileset;
	private Palette palette;
	
	/**
	 * Each palette byte holds 2 bits per channel, red lowest, then green, then blue, stretched to
	 * 0-255; for example 0x1B gives red 255, green 170, blue 85.
	 */
	private Color[] colors = new Color[32];
	
	private float scale = 1.0f;
	//Help prevent an excessive amount of repainting.
	private float prevPreferredScale;
	private float prevPrevPreferredScale;
	
	private Scalable scaleParent = this;

	/**
	 * A change listener for tileset changes.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			update();
		}
	};
	
	/**
	 * A change listener for palette changes.
	 */
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int data = change.getData(palette);
			if (data < 0) {
				//If data is negative, a whole subpalette was modified instead of a specific index
				int n = -data - 1;
				// -1 refreshes entries 0-15, -2 refreshes entries 16-31, and -3 refreshes all 32.
				int j = n * 16;
				int end = j + 16;
				if (n == 2) {
					j = 0;
					end = 32;
				}
				for (int i = j; i < end; i++) {
					int c = palette.getColors()[i];
					colors[i] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
				}
			} else {
				int c = palette.getColors()[data];
				colors[data] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
			}
			update();
		}
	};
	
	public TilesetCheckBox(boolean selected, Tileset tileset, Palette palette) {
		super("", selected);		
		setLayout(new BorderLayout());
			
		int length = tileset.getLength();
		if (length > 0) {
			// Each 32-byte character becomes an 8x8 cell, 32 cells per row, so the width caps at
			// 256; for example length 1280 gives 40 characters, a 256x16 image.
			image = new BufferedImage(Math.min(256, (length / 32) * 8), (((length / 32 - 1)/32 + 1) * 8), BufferedImage.TYPE_INT_ARGB);
		} else {
			// A non-positive length would give a zero width, which BufferedImage rejects, so an
			// 8x8 placeholder is used.
			image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		}
		
		imageIcon = new ImageIcon();
		add(new JLabel(imageIcon), BorderLayout.CENTER);

		// This also renders the first image, so scaledImage is set before any size query.
		setTileset(tileset, palette);
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension pref = super.getMinimumSize();
		// The width follows the scaled image plus 48 pixels; the height stays the check box's own.
		return new Dimension(scaledImage.getWidth() + 48, pref.height);
	}
	
	@Override
	public Dimension getPreferredSize() { return getMinimumSize(); }
		
	public Tileset getTileset() { return tileset; }
	
	public void setTileset(Tileset tileset, Palette palette) {
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		this.tileset = tileset;
		this.tileset.addChangeListener(tilesetChangeListener);
		setPalette(palette);
	}
	
	public void setPalette(Palette palette) {
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.palette = palette;
		
		int index = 0;
		for (int c : palette.getColors()) {
			colors[index++] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
		}
		palette.addChangeListener(paletteChangeListener);
		update();
	}

	/**
	 * Updates the image.
	 */
	private void update() {
		// Resizing comes first, so a tileset whose length changed draws into a correctly sized
		// image.
		ensureImageDimensions();
		Graphics2D g = image.createGraphics();
		// The Clear composite resets every pixel to transparent, so no stale characters remain.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0, image.getWidth(), image.getHeight());
		g.dispose();
		
		int[] vram = tileset.getVRAM();
		if (tileset.isSprite()) {
			for (int i = 0; i < tileset.getLength(); i+=32) {
				// Cell i/32 goes to column (i/32 % 32) and row (i/32 / 32); for example i = 1056
				// is cell 33, drawn at x 8, y 8.
				Renderer.renderSpriteCharacter(vram, (tileset.getDestination() + i)/32, (i/32 % 32) * 8, ((i/32/32) * 8), colors, image);
			}
		} else {
			for (int i = 0; i < tileset.getLength(); i+=32) {
				Renderer.renderCharacter(vram, (tileset.getDestination() + i)/32, (i/32 % 32) * 8, ((i/32/32) * 8),	colors, image);
			}
		}
		
		//Scale
		scaledImage = new BufferedImage((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), image.getType());
		Graphics2D scaledG = scaledImage.createGraphics();
		scaledG.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
		scaledG.dispose();
		
		// The label shares this icon, so revalidate lets the check box pick up a changed size.
		imageIcon.setImage(scaledImage);
		revalidate();
		repaint();
	}
	
	/**
	 * Ensures that the image's dimensions are correct.
	 */
	private void ensureImageDimensions() {
		int length = tileset.getLength();
		int width = Math.min(256, (length / 32) * 8);
		int height = (((length / 32 - 1) / 32) + 1) * 8;
		//An empty tileset keeps an 8x8 image.
		if (length <= 0) {
			width = 8;
			height = 8;
		}

		// Images are reallocated only when the size changes; otherwise update just redraws them.
		if (image.getWidth() != width || image.getHeight() != height) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			scaledImage = new BufferedImage((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), image.getType());
		}
	}
	
	@Override
	public void setScaleParent(Scalable parent) {
		if (parent == null) throw new IllegalArgumentException("ScaleParent must not be null.");
		if (parent != scaleParent && scaleParent != null) {
			scaleParent.removeScaleListener(this);
		}
		scaleParent = parent;
		// Clearing the history means the new parent's first scales are always applied.
		prevPreferredScale = prevPrevPreferredScale = 0.0f;
		parent.addScaleListener(this);		
	}
	
	@Override
	public float getScale() { return scale; }
	@Override
	public float getPreferredScale() { return scale; }
	
	//Won't implement. We follow scaleParent.
	@Override public void addScaleListener(ScaleListener l) {}
	@Override public void removeScaleListener(ScaleListener l) {}
	/**
	 * Scaling is driven only by the scale parent.
	 */
	@Override public void setIntegerScaling(boolean integerScaling) {
		throw new UnsupportedOperationException();
	}
	@Override public boolean isIntegerScaling() { return false; }

	@Override
	public void setPreferredScale(float scale) {
		float prevScale = this.scale;
		//Skip an increase that only returns to the scale from two calls ago.
		if (scale < prevPreferredScale || scale != prevPrevPreferredScale) {
			// For example, calls of 2.0, 1.5, then 2.0 leave the scale at 1.5, because the third
			// call is not smaller than 1.5 and equals 2.0.
			this.scale = scale;
		}
		prevPrevPreferredScale = prevPreferredScale;
		prevPreferredScale = scale;
		// Changes of 0.01 or less do not trigger a re-render.
		if (Math.abs(this.scale - prevScale) > 0.01f) {
			update();
		}		
	}
}
