package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.image.BufferedImage;

import mastersystem.Renderer;

/**
 * An icon that can display a sprite, using a given palette.
 */
public class SpriteIcon extends ScalableIcon
{
	/** A palette of real RGB colors. */
	private Color[] colors = new Color[32];
	
	/** The sprite pattern. */
	private SpriteContainer sprite;
	
	/** The palette to use for the character color mapping. */
	private Palette palette;
	
	/** The tileset to find the tiles corresponding to each sprite character. */
	private Tileset tileset;
	
	/** A change listener for updating the image as the palette is updated. */
	private final ChangeListener paletteChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			int data = change.getData(palette);
			
			if (data < 0)
			{
				int index = -data - 1;
				// Only block 1 or 2, which cover colors 16-31, can affect sprites; block 0 is
				// ignored.
				if (index < 1)
					return;
				
				for (int i = 16; i < 32; i++)
				{
					int color = palette.getColors()[i];
					colors[i] = new Color(
							255 * (color & 0x03) / 3,
							255 * ((color & 0x0C) >> 2) / 3,
							255 * ((color & 0x30) >> 4) / 3);
				}
				update();
			}
			else
			{
				// Single-entry changes at index 16 or below are ignored; both single-entry changes
				// and block reloads redraw.
				if (data <= 16)
					return;
				
				int color = palette.getColors()[data];
				colors[data] = new Color(
						255 * (color & 0x03) / 3,
						255 * ((color & 0x0C) >> 2) / 3,
						255 * ((color & 0x30) >> 4) / 3);
				update();
			}
		}
	};

	/** A change listener for updating the image as the sprite is updated. */
	private final ChangeListener spriteChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			update();
		}
	};

	/** A change listener for updating the image as the tileset is updated. */
	private final ChangeListener tilesetChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			update();
		}
	};

	/**
	 * Updates this sprite icon by setting the given parameters, and then constructs the image.
	 * 
	 * @param sprite  the sprite pattern
	 * @param palette the palette to use for the character color mapping
	 * @param tileset the tileset to find the tiles corresponding to each sprite character
	 */
	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset)
	{
		if (this.palette != null && this.palette != palette)
		{
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.sprite != null && this.sprite != sprite)
		{
			this.sprite.removeChangeListener(spriteChangeListener);
		}
		if (this.tileset != null && this.tileset != tileset)
		{
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
		
		int paletteIndex = 0;
		
		for (int color : palette.getColors())
		{
			this.colors[paletteIndex++] = new Color(
					255 * (color & 0x03) / 3,
					255 * ((color & 0x0C) >> 2) / 3,
					255 * ((color & 0x30) >> 4) / 3);
		}
		
		palette.addChangeListener(paletteChangeListener);
		sprite.addChangeListener(spriteChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		
		update();
	}
	
	@Override
	protected BufferedImage getBaseImage()
	{
		// Builds the image on first use.
		if (image == null)
			update();
		
		return super.getBaseImage();
	}

	/**
	 * Updates the image, drawing the tiles of the sprite using the current palette.
	 */
	private void update()
	{
		int miny = 256;
		int maxy = 0;
		int minx = 256;
		int maxx = 0;
		
		// Only the last sprite in the container is drawn.
		int[] vram = sprite.getVRAM(sprite.getSpriteCount() - 1, tileset);
		int[] sat = sprite.getSAT(sprite.getSpriteCount() - 1);
		
		for (int attr = 0; attr < 64; attr++)
		{
			// A Y value of 0xD0 ends the sprite attribute list, and any later entries are skipped.
			if (sat[attr] == 0xD0)
				break;
			
			// Entries are drawn one line below their stored Y, and values from 240 up wrap to
			// negative so sprites can start above the top edge; 255 gives 256, which becomes 0.
			int srcY = (sat[attr]) + 1;
			if (srcY >= 240)
				srcY -= 256;
			
			// X and the tile index are interleaved from 0x80: entry n keeps X at 0x80 + 2n and the
			// tile at 0x81 + 2n.
			int srcX = sat[0x80 | (attr << 1)];
			
			if (srcY < miny)
				miny = srcY;
			if (srcY + 8 > maxy)
				maxy = srcY + 8;
			if (srcX < minx)
				minx = srcX;
			if (srcX + 8 > maxx)
				maxx = srcX + 8;
		}
		
		// The image is cropped to the union of the 8x8 characters, so drawing is offset by minx
		// and miny; if the first entry is already 0xD0, the image is a single blank pixel.
		super.image = new BufferedImage(Math.max(1, maxx - minx), Math.max(1, maxy - miny), BufferedImage.TYPE_INT_ARGB);
		
		for (int attr = 0; attr < 64; attr++)
		{
			if (sat[attr] == 0xD0)
				break;
			
			int srcY = (sat[attr]) + 1;
			if (srcY >= 240)
				srcY -= 256;
			
			int srcX = sat[0x80 | (attr << 1)];
			
			Renderer.renderSpriteCharacter(vram, sat[0x80 | (attr << 1) | 1],
					srcX - minx, srcY - miny, colors, image);
		}

		setPreferredScale(getScale());
	}
	
}
