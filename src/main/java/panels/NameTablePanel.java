/*
 * Renders a name table as an image of 8×8 characters, drawing each one from the tileset's VRAM in
 * the palette's colours, and redraws whenever any of those three models reports a change. A left
 * click selects a cell. Edits to that cell, and pastes of a whole image, go to the name table
 * inside KiddEd transactions, and the name table's own change event then triggers the redraw.
 * paintComponent scales and centres the image and stores scale and offsets, which the mouse
 * handlers use to map pointer positions back to image pixels. setNameTable runs in the constructor
 * and builds the image and colours before any painting.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.Tileset;

import editors.KiddEd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class NameTablePanel extends ScalablePanel {
	private BufferedImage image;
	/**
	 * One Color per palette entry, built from 2-bit channels: bits 0-1 red, 2-3 green, 4-5 blue,
	 * each scaled from 0..3 to 0..255. For example, 0x1B gives red 255, green 170 and blue 85.
	 */
	private Color[] colors = new Color[32];
	private Tileset tileset;
	private NameTable nameTable;
	private Palette palette;

	private int selectedTile;

	private int offsetX;
	private int offsetY;
	private float scale = 1;

	private final LinkedList<ActionListener> listeners;
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Only change data below 256 redraws; any other value is ignored.
			if (change.getData(tileset) < 256) {
				update();
			}
		}
	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// A negative index selects a group of entries: -1 refreshes 0-15, -2 refreshes 16-31,
			// and -3 (group 2) refreshes all 32. Any other index refreshes that single entry.
			int index = change.getData(palette);
			if (index < 0) {
				int group = -index - 1;
				int offset = group * 16;
				int length = 16;
				if (group == 2) {
					offset = 0;
					length = 32;
				}
				for (int i = offset; i < offset + length; i++) {
					int v = palette.getColors()[i];
					colors[i] = new Color((v & 3) * 255 / 3, ((v & 0xc) >> 2) * 255 / 3, ((v & 0x30) >> 4) * 255 / 3);
				}
			}
			else {
				int v = palette.getColors()[index];
				colors[index] = new Color((v & 3) * 255 / 3, ((v & 0xc) >> 2) * 255 / 3, ((v & 0x30) >> 4) * 255 / 3);
			}
			update();
		}
	};
	private final ChangeListener nameTableChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Negative change data means no redraw.
			if (change.getData(nameTable) < 0)
				return;
			update();
		}
	};

	public NameTablePanel(NameTable nameTable, Tileset tileset, Palette palette) {
		listeners = new LinkedList<>();

		// The cursor is captured before anything changes it, so mouseMoved can restore it off the
		// image.
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		setNameTable(nameTable, tileset, palette);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final int x = toScreenX(e.getX());
				final int y = toScreenY(e.getY());

				if (SwingUtilities.isLeftMouseButton(e)) {
					if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
						// Cells are numbered row by row. With a width of 32, pixel (20,17) falls
						// in cell 2*32+2 = 66.
						setSelectedTile(y / 8 * NameTablePanel.this.nameTable.getWidth() + x / 8);
					}
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				final int x = toScreenX(e.getX());
				final int y = toScreenY(e.getY());

				if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
					setCursor(handCursor);
				}
				else {
					setCursor(defaultCursor);
				}
			}
		});
	}

	public float getScale() {
		return scale;
	}

	public Dimension getPreferredSize() {
		final Insets insets = getInsets();

		return new Dimension((int)(image.getWidth() * getPreferredScale()) + insets.left + insets.right, (int)(image.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}

	private int toScreenX(int x) {
		// A cast truncates toward zero, so a pixel just left of the image would map to 0.
		// Subtracting 1 keeps it negative so the bounds checks reject it. For example, -1 at scale
		// 2 gives -0.5, which truncates to 0 and then becomes -1.
		return (x >= offsetX) ? (int)((x - offsetX) / scale) : (int)((x - offsetX) / scale) - 1;
	}

	private int toScreenY(int y) {
		return (y >= offsetY) ? (int)((y - offsetY) / scale) : (int)((y - offsetY) / scale) - 1;
	}

	public void copyToClipboard() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			// The pixels are copied when the clipboard is set, so later redraws of image do not
			// change what was copied.
			private BufferedImage data = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return data;
			}
		}, null);
	}

	public boolean canPasteFromClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
	}

	public void pasteFromClipboard() {
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

		try {
			if (cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				final Image img = (Image)cb.getData(DataFlavor.imageFlavor);
				// The pasted image is redrawn into an RGB buffer, so setTiles can read every pixel
				// through getRGB whatever type the clipboard supplied.
				final BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
				final Graphics2D g = bimg.createGraphics();
				g.drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
				g.dispose();
				setTiles(bimg);
			}
		}
		catch (UnsupportedFlavorException e) {
			// Clipboard failures are printed and the paste is dropped, leaving the name table
			// unchanged.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setTiles(BufferedImage bimg) {
		// Despite the names, w counts rows and h counts columns. Only the overlap of the pasted
		// image and the table is matched, and any cells outside it are passed as part of a smaller
		// array.
		final int w = Math.min(image.getHeight(), bimg.getHeight()) / 8;
		final int h = Math.min(image.getWidth(), bimg.getWidth()) / 8;
		final int tiles[][] = new int[w][h];
		final int vram[] = tileset.getVRAM();
		final int charCodes[] = tileset.getCharCodes();

		final BufferedImage temp = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);

		// The search for each cell starts at the previous cell's match, so runs of repeated
		// characters are found early and can end the search at once.
		int lastTile = 0;
		for (int y = 0; y < w; y++) {
			for (int x = 0; x < h; x++) {
				int maxCharCode = 0;
				double minDiff = Double.MAX_VALUE;

				// Each character is tried with each of the 8 values placed at bits 9 and up of its
				// code. The first exact match, with a difference of 0, stops the whole search.
				out:for (int ch = 0; ch < charCodes.length; ch++) {
					if (minDiff <= 0) break;

					for (int p = 0; p < 8; p++) {
						if (minDiff <= 0) break out;

						Renderer.renderCharacter(vram, charCodes[(lastTile + ch) % charCodes.length] | (p << 9), 0, 0, colors, temp);
						double diff = 0;
						// Stop summing once this candidate can no longer beat the best match
						for (int py = 0; py < 8 && diff < minDiff; py++) {
							for (int px = 0; px < 8 && diff < minDiff; px++) {
								final Color c1 = new Color(bimg.getRGB((x * 8) + px, (y * 8) + py), true);
								final Color c2 = new Color(temp.getRGB(px, py));
								final int dr = c2.getRed() - c1.getRed();
								final int dg = c2.getGreen() - c1.getGreen();
								final int db = c2.getBlue() - c1.getBlue();
								// The difference is the sum, over all 64 pixels, of the Euclidean
								// RGB distance between the pasted pixel and the rendered pixel.
								diff += Math.sqrt(dr * dr + dg * dg + db * db);
							}
						}

						if (diff < minDiff) {
							minDiff = diff;
							maxCharCode = charCodes[(lastTile + ch) % charCodes.length] | (p << 9);
						}
					}
				}

				tiles[y][x] = maxCharCode;

				// Only the low 9 bits are kept, as the starting point for the next cell's rotation
				// through charCodes.
				lastTile = maxCharCode & 511;
			}
		}

		// All matched cells are written in one transaction.
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.setTiles(tiles);
			}
		});
	}

	public void setNameTable(NameTable nameTable, Tileset tileset, Palette palette) {
		// Listeners are detached only from models being replaced.
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.nameTable != null && this.nameTable != nameTable) {
			this.nameTable.removeChangeListener(nameTableChangeListener);
		}

		this.tileset = tileset;
		this.nameTable = nameTable;
		this.palette = palette;

		int i = 0;
		for (int v : palette.getColors()) {
			colors[i++] = new Color((v & 3) * 255 / 3, ((v & 0xc) >> 2) * 255 / 3, ((v & 0x30) >> 4) * 255 / 3);
		}

		// The image is reallocated to the table's size, 8 pixels per cell.
		image = new BufferedImage(nameTable.getWidth() * 8, nameTable.getHeight() * 8, BufferedImage.TYPE_INT_RGB);

		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		nameTable.addChangeListener(nameTableChangeListener);

		update();
	}

	/**
	 * There is no range check, and listeners receive a null event.
	 */
	public void setSelectedTile(int n) {
		selectedTile = n;

		repaint();
		fireActionPerformed();
	}

	public int getSelectedTileIndex() {
		return selectedTile;
	}

	public int[] getSelectedTile() {
		return nameTable.getTile(selectedTile);
	}

	public void setTile(final int tile) {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.setTile(selectedTile, tile);
			}
		});
	}

	public void setFlags(final int flags) {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.setFlags(selectedTile, flags);
			}
		});
	}

	public void setPalette(final int palette) {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.setPalette(selectedTile, palette);
			}
		});
	}

	public void setPriority(final boolean priority) {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.setPriority(selectedTile, priority);
			}
		});
	}

	public void flipH() {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.flipH(selectedTile);
			}
		});
	}

	public void flipV() {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				nameTable.flipV(selectedTile);
			}
		});
	}

	private void update() {
		final int tableData[] = nameTable.getVRAM();
		final int tileData[] = tileset.getVRAM();

		for (int y = 0; y < nameTable.getHeight(); y++) {
			for (int x = 0; x < nameTable.getWidth(); x++) {
				// Each cell takes 2 bytes and each row takes 64 bytes from the destination. For
				// example, x=3, y=2 gives destination + 134. The character code is the high byte
				// shifted left by 8, OR the low byte.
				int offset = nameTable.getDestination() + (y << 6 | x << 1);
				Renderer.renderCharacter(tileData, (tableData[offset | 1] << 8) | tableData[offset], x * 8, y * 8, colors, image);
			}
		}

		revalidate();
		repaint();
	}

	protected final void fireActionPerformed() {
		for (ActionListener al : listeners) {
			al.actionPerformed(null);
		}
	}

	public final void addActionListener(ActionListener listener) {
		// Duplicate registrations are ignored.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The selection rectangle is drawn on a copy, so the cached image stays free of it.
		final BufferedImage bimg = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		final Graphics2D g2d = bimg.createGraphics();
		g2d.drawImage(image, 0, 0, null);

		if (selectedTile >= 0) {
			g2d.setColor(Color.WHITE);
			g2d.drawRect((selectedTile % nameTable.getWidth()) * 8, (selectedTile / nameTable.getWidth()) * 8, 8, 8);
		}

		g2d.dispose();

		final Insets insets = getInsets();
		final int cw = getWidth() - (insets.left + insets.right);
		final int ch = getHeight() - (insets.top + insets.bottom);
		// This is the largest scale at which the whole image fits both the width and the height.
		final float nscale = Math.min((float)cw / bimg.getWidth(), (float)ch / bimg.getHeight());

		if (isIntegerScaling()) {
			// With integer scaling the scale moves only when it is too large or at least 1 too
			// small, and it changes by at most 1 per paint, never below 1. For example, going from
			// scale 1 to a fit of 3.4 takes two paints: first to 2, then to 3.
			if (nscale - this.scale < 0 || nscale - this.scale >= 1) {
				float scale = Math.max(1, (int)(this.scale + Math.max(-1.0f, Math.min(1.0f, (nscale - this.scale) * 1.0f))));
				if (this.scale != scale) {
					this.scale = scale;
					scaleUpdated();
				}
			}
		}
		else {
			// Otherwise the scale moves halfway toward the fit each paint, but only while the size
			// would change by more than 2 pixels in both directions.
			if (Math.abs(nscale - this.scale) * bimg.getWidth() > 2 && Math.abs(nscale - this.scale) * bimg.getHeight() > 2) {
				this.scale += (nscale - this.scale) * 0.5f;
				scaleUpdated();
			}
		}

		// The image is centred in the area inside the insets, and never placed left of or above
		// it.
		offsetX = Math.max(0, (int)((cw - bimg.getWidth() * this.scale) / 2.0f)) + insets.left;
		offsetY = Math.max(0, (int)((ch - bimg.getHeight() * this.scale) / 2.0f)) + insets.top;

		g.drawImage(bimg, offsetX, offsetY, (int)(bimg.getWidth() * this.scale), (int)(bimg.getHeight() * this.scale), null);
	}
}
