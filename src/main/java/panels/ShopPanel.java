/*
 * Renders one shop screen from the shop's VRAM into a 256x192 image and draws it scaled and
 * centred, with a white box around the selected item slot. setShop registers listeners on the
 * tileset, palette, name table, shop and item tiles, so their changes feed update(), which
 * rebuilds the image and repaints. paintComponent moves the scale toward the size that fits and
 * stores the offsets that toScreenX and toScreenY use for mouse hit-testing on the three 24x24
 * item slots.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import mastersystem.Renderer;

public class ShopPanel extends ScalablePanel
{
	private BufferedImage shopImage;

	private Color[] colors;

	private Tileset tileset;

	private Shop shop;

	private Palette palette;

	private Tiles itemTiles;

	private NameTable nameTable;

	private Shop.ShopHandle shopHandle;

	private int[] vram;

	private int selectedItem = 0;

	private int offsetX, offsetY;

	private float scale = 1;

	/**
	 * Only changes whose data is below 256 for this tileset cause a re-render; others are ignored.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener()
	{
		public void changeOccurred(Change change)
		{
			if (change.getData(ShopPanel.this.tileset) < 256) ShopPanel.this.update();
		}
	};

	private final ChangeListener paletteChangeListener = new ChangeListener()
	{
		public void changeOccurred(Change change)
		{
			int index = change.getData(ShopPanel.this.palette);
			// A negative index names a whole palette row: -1 gives entries 0..15, -2 gives 16..31,
			// and -3 (row 2) refreshes all 32 entries.
			if (index < 0)
			{
				int row = -index - 1;
				int start = row * 16;
				int end = start + 16;
				if (row == 2)
				{
					start = 0;
					end = 32;
				}
				for (int k = start; k < end; k++)
				{
					int c = ShopPanel.this.palette.getColors()[k];
					// Each colour uses two bits per channel, scaled to 0..255: c = 0x1B gives red
					// 3 → 255, green 2 → 170, blue 1 → 85.
					ShopPanel.this.colors[k] = new Color((c & 3) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
				}
			}
			else
			{
				int c = ShopPanel.this.palette.getColors()[index];
				ShopPanel.this.colors[index] = new Color((c & 3) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
			}
			ShopPanel.this.update();
		}
	};

	private final ChangeListener nameTableChangeListener = new ChangeListener()
	{
		public void changeOccurred(Change change)
		{
			ShopPanel.this.update();
		}
	};

	private final ChangeListener shopChangeListener = new ChangeListener()
	{
		public void changeOccurred(Change change)
		{
			// The shop reports which item slot it changed, so the selection follows an edit made
			// through nextItem or prevItem.
			ShopPanel.this.selectedItem = change.getData(ShopPanel.this.shop);
			ShopPanel.this.update();
		}
	};

	private final ChangeListener tilesChangeListener = new ChangeListener()
	{
		public void changeOccurred(Change change)
		{
			ShopPanel.this.update();
		}
	};

	public ShopPanel(Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles itemTiles)
	{
		shopImage = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
		// The colour array must exist before setShop runs, because setShop fills it from the
		// palette.
		colors = new Color[32];
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		this.setShop(shop, tileset, palette, nameTable, itemTiles);
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				// Converts the click to image pixels and selects the first slot whose 24x24 box
				// contains it; a click outside every box keeps the current selection.
				for (int k = 0; k < 3; k++)
				{
					int sx = ShopPanel.this.shop.getItemX(k) * 8;
					int sy = ShopPanel.this.shop.getItemY(k) * 8;
					if (ShopPanel.this.toScreenX(event.getX()) >= sx && ShopPanel.this.toScreenX(event.getX()) < sx + 24 && ShopPanel.this.toScreenY(event.getY()) >= sy && ShopPanel.this.toScreenY(event.getY()) < sy + 24)
					{
						ShopPanel.this.selectedItem = k;
						break;
					}
				}
				ShopPanel.this.repaint();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent event)
			{
				for (int k = 0; k < 3; k++)
				{
					int sx = ShopPanel.this.shop.getItemX(k) * 8;
					int sy = ShopPanel.this.shop.getItemY(k) * 8;
					if (ShopPanel.this.toScreenX(event.getX()) >= sx && ShopPanel.this.toScreenX(event.getX()) < sx + 24 && ShopPanel.this.toScreenY(event.getY()) >= sy && ShopPanel.this.toScreenY(event.getY()) < sy + 24)
					{
						ShopPanel.this.setCursor(handCursor);
						return;
					}
				}
				ShopPanel.this.setCursor(defaultCursor);
			}
		});
	}

	public void setShop(int index)
	{
		shopHandle = shop.getShopHandles().get(index);
		update();
	}

	public void setShop(Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles itemTiles)
	{
		// Listeners are detached only from sources that are being replaced.
		if (this.tileset != null && this.tileset != tileset) this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null && this.palette != palette) this.palette.removeChangeListener(paletteChangeListener);
		if (this.nameTable != null  && this.nameTable != nameTable) this.nameTable.removeChangeListener(nameTableChangeListener);
		if (this.shop != null && this.shop != shop) this.shop.removeChangeListener(shopChangeListener);
		if (this.itemTiles != null && this.itemTiles != itemTiles) this.itemTiles.removeChangeListener(tilesChangeListener);

		this.tileset = tileset;
		this.shop = shop;
		this.palette = palette;
		this.nameTable = nameTable;
		this.itemTiles = itemTiles;

		int index = 0;
		// Rebuilds every colour from the new palette, using the same two-bits-per-channel
		// conversion as the palette listener.
		for (int c : palette.getColors())
		{
			colors[index++] = new Color((c & 3) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
		}

		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		nameTable.addChangeListener(nameTableChangeListener);
		shop.addChangeListener(shopChangeListener);
		itemTiles.addChangeListener(tilesChangeListener);

		// Shows the first shop handle, which also performs the first render.
		setShop(0);
	}

	public void selectNextItem()
	{
		// The selection stays within the three slots, 0 to 2.
		if (selectedItem < 2)
		{
			selectedItem++;
			repaint();
		}
	}

	public void selectPrevItem()
	{
		if (selectedItem > 0)
		{
			selectedItem--;
			repaint();
		}
	}

	public void nextItem()
	{
		// The item change runs inside an editor transaction; the shop listener then re-renders the
		// view.
		KiddEd.startTransaction(new Runnable()
		{
			public void run()
			{
				ShopPanel.this.shop.nextItem(ShopPanel.this.selectedItem);
			}
		});
	}

	public void prevItem()
	{
		KiddEd.startTransaction(new Runnable()
		{
			public void run()
			{
				ShopPanel.this.shop.prevItem(ShopPanel.this.selectedItem);
			}
		});
	}

	public int[] getVRAM()
	{
		return vram;
	}

	private void update()
	{
		vram = shop.getVRAM(shopHandle);
		// Walks the 32x24 grid of 8x8 cells: each row of the name table takes 64 bytes, so x=3,
		// y=2 reads 0x3800+128+6 = 0x3886.
		for (int y = 0; y < 24; y++)
		{
			for (int x = 0; x < 32; x++)
			{
				// two-byte name table entries starting at VRAM 0x3800
				int m = 0x3800 + ((y << 6) | (x << 1));
				// The tile number takes its low byte from the entry's first byte and bits 8 to 11
				// from the second: 0x40 and 0x01 give 0x140.
				Renderer.renderCharacter(vram, ((vram[m | 1] & 0xF) << 8) | vram[m], x * 8, y * 8, colors, shopImage);
			}
		}
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		return new Dimension((int)(shopImage.getWidth() * getPreferredScale()) + insets.left + insets.right, (int)(shopImage.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}

	private int toScreenX(int x)
	{
		// The int cast truncates toward zero, so points left of the image get one subtracted; with
		// offset 10 and scale 2, x=9 maps to -1, not 0.
		return x >= offsetX ? (int)((x - offsetX) / scale) : (int)((x - offsetX) / scale) - 1;
	}

	private int toScreenY(int y)
	{
		return y >= offsetY ? (int)((y - offsetY) / scale) : (int)((y - offsetY) / scale) - 1;
	}

	public float getScale()
	{
		return scale;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The selection box goes onto a copy, so shopImage keeps only the rendered screen.
		BufferedImage image = new BufferedImage(shopImage.getWidth(), shopImage.getHeight(), shopImage.getType());
		Graphics2D ig = image.createGraphics();
		ig.drawImage(shopImage, 0, 0, null);
		if (selectedItem >= 0)
		{
			ig.setColor(Color.WHITE);
			ig.drawRect(shop.getItemX(selectedItem) * 8, shop.getItemY(selectedItem) * 8, 24, 24);
		}

		Insets insets = getInsets();
		int availableWidth = getWidth() - (insets.left + insets.right);
		int availableHeight = getHeight() - (insets.top + insets.bottom);
		float min = Math.min((float)availableWidth / image.getWidth(), (float)availableHeight / image.getHeight());
		if (isIntegerScaling())
		{
			// With integer scaling, the scale changes only when the fit size is below it or at
			// least one above, and by at most one step per paint, never below 1: scale 2 and fit
			// 3.4 give 3; scale 3 and fit 2.5 give 2.
			if (min - scale < 0 || min - scale >= 1)
			{
				float newScale = Math.max(1, (int)(scale + Math.max(-1, Math.min(1, (min - scale) * 1))));
				if (scale != newScale)
				{
					scale = newScale;
					scaleUpdated();
				}
			}
		}
		else
		{
			// Otherwise the scale moves half the remaining gap to the fit size, but only while
			// that gap exceeds two pixels in both width and height.
			if (Math.abs(min - scale) * image.getWidth() > 2 && Math.abs(min - scale) * image.getHeight() > 2)
			{
				scale += (min - scale) * 0.5f;
				scaleUpdated();
			}
		}
		// Centres the image inside the insets; the offset is clamped at zero when the scaled image
		// is larger than the space.
		offsetX = Math.max(0, (int)((availableWidth - image.getWidth() * scale) / 2)) + insets.left;
		offsetY = Math.max(0, (int)((availableHeight - image.getHeight() * scale) / 2)) + insets.top;

		g.drawImage(image, offsetX, offsetY, (int)(image.getWidth() * scale), (int)(image.getHeight() * scale), null);
	}
}
