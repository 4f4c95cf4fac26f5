package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.image.BufferedImage;

import mastersystem.Renderer;

/**
 * An image icon that can display a meta tile, using a given tileset and palette.
 */
public class MetaTileIcon extends ScalableIcon
{
	/** A palette of real RGB colors. */
	private Color[] colors = new Color[32];
	
	/** The tileset to find the tiles in the VRAM. */
	private Tileset tileset;
	
	/** The indices of the tiles of the meta tile, to be used as source image. */
	private int[] metaTile;
	
	/** The palette to use for the character color mapping. */
	private Palette palette;
	
	/** A change listener for updating the image as the tileset is updated. */
	private final ChangeListener tilesetChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			// Only tileset changes with data below 256 trigger a redraw here.
			if (change.getData(tileset) < 256)
				update();
		}
	};

	/** A change listener for updating the image as the palette is updated. */
	private final ChangeListener paletteChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			int data = change.getData(palette);
			
			// A negative data value names a whole palette block as -(index + 1): index 0 reloads
			// colors 0-15, index 1 reloads 16-31, and index 2 reloads all 32.
			if (data < 0)
			{
				int index = -data - 1;
				
				int from = index * 16;
				int to = from + 16;
				if (index == 2)
				{
					from = 0;
					to = 32;
				}
				
				for (int i = from; i < to; i++)
				{
					int color = palette.getColors()[i];
					
					// Each 6-bit entry holds 2 bits per channel, red lowest; each is scaled to
					// 0-255, so 0x3F gives white and 0x01 gives (85, 0, 0).
					colors[i] = new Color(
							255 * (color & 0x03) / 3,
							255 * ((color & 0x0C) >> 2) / 3,
							255 * ((color & 0x30) >> 4) / 3);
				}
			}
			else
			{
				int color = palette.getColors()[data];
				colors[data] = new Color(
						255 * (color & 0x03) / 3,
						255 * ((color & 0x0C) >> 2) / 3,
						255 * ((color & 0x30) >> 4) / 3);
			}
			
			update();
		}
	};

	/**
	 * Constructor, creating an empty meta tile icon.
	 */
	public MetaTileIcon()
	{
		super(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
	}

	/**
	 * Updates this scalable icon with a new meta tile, creating the image.
	 * 
	 * @param metaTile the indices of the tiles of the meta tile, as source for image
	 * @param tileset  the tileset to find the tiles in the VRAM
	 * @param palette  the palette to use for the character color mapping
	 */
	public void setMetaTile(int[] metaTile, Tileset tileset, Palette palette)
	{
		// The old sources are detached only when they change, so setting the same objects again
		// adds no duplicate listener.
		if (this.tileset != null && this.tileset != tileset)
		{
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette)
		{
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tileset = tileset;
		this.metaTile = metaTile;
		this.palette = palette;
		
		int paletteIndex = 0;
		for (int color : palette.getColors())
		{
			this.colors[paletteIndex++] = new Color(
					255 * (color & 0x03) / 3,
					255 * ((color & 0x0C) >> 2) / 3,
					255 * ((color & 0x30) >> 4) / 3);
		}
		
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		
		update();
	}

	/**
	 * Updates the image, drawing the tiles of the meta tile using the current palette.
	 */
	private void update()
	{
		Renderer.renderMetaTile(tileset.getVRAM(), metaTile, 0, 0, false, colors, image);
		
		// Re-applying the current scale rebuilds the scaled copy from the freshly drawn base
		// image.
		setPreferredScale(getScale());
	}

}
