/*
 * Shows up to 32 palette entries as a grid of square swatches, 16 per row, and lets the user
 * select, copy and paste them. Each entry is a 6-bit value with red in bits 0-1, green in 2-3 and
 * blue in 4-5, widened into the colors cache. Edits go through KiddEd.startTransaction into the
 * Palette, whose change listener refreshes the cache and repaints. paintComponent sets scale and
 * offsets, which the mouse handlers use to turn pixels back into cells, so hit-testing follows the
 * last paint.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;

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
import java.util.ArrayList;
import java.util.LinkedList;

public class PalettePanel extends ScalablePanel {
	/**
	 * Displayed colors indexed by absolute palette position; 32 slots cover page 2, which spans
	 * both 16-entry pages.
	 */
	private final Color[] colors = new Color[32];
	private Palette palette;
	private int selectedColor = -1;
	/**
	 * The shown slice runs from start inclusive to end exclusive; selection and layout use indices
	 * relative to start.
	 */
	private int start = 0, end = colors.length;
	
	/**
	 * offsetX and offsetY place the top-left cell and scale is the cell size in pixels;
	 * paintComponent updates all three.
	 */
	private float offsetX, offsetY, scale = 16;
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	
	public PalettePanel(Palette palette) {
		setPalette(palette);
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Row times 16 plus column gives the index relative to start; clicks beside or
				// above the swatches select nothing, and setSelectedColorIndex drops values at or
				// past end - start.
				int x = toScreenX(e.getX()), y = toScreenY(e.getY());
				if (x >= 0 && x < 16 && y >= 0)
					setSelectedColorIndex(y * 16 + x);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int x = toScreenX(e.getX()), y = toScreenY(e.getY());
				// The hand cursor shows only in the first two rows and in columns below the shown
				// entry count.
				if (x >= 0 && y >= 0 && x < 16 && x < end - start && y < 2)
					setCursor(handCursor);
				else
					setCursor(defaultCursor);
			}
		});
	}
	
	/**
	 * Page 0 covers entries 0-15, page 1 entries 16-31 and page 2 all 32. The clipboard gets an
	 * image of 16-pixel swatches plus text of $XX hex values, space-separated with a line break
	 * after every 16.
	 */
	public void copyToClipboard(int page) {
		final BufferedImage dataImage = new BufferedImage(256, page == 2 ? 32 : 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = dataImage.createGraphics();
		int x = 0, y = 0;
		int i = page * 16,	e = i + 16;
		String dataString = "";
		if (page == 2) {
			i = 0;
			e = 32;
		}
		for (; i < e; ++i) {
			if (x > 0)
				dataString += " ";
			else if (!dataString.isEmpty())
				dataString += '\n';

			// Each 8-bit channel is rounded back to 0..3, e.g. 200 * 3 / 255 = 2.35 gives 2.
			int r = Math.round(colors[i].getRed() * 3 / 255f);
			int g2 = Math.round(colors[i].getGreen() * 3 / 255f);
			int b = Math.round(colors[i].getBlue() * 3 / 255f);
			// Red 1, green 2, blue 3 pack to (3 << 4) | (2 << 2) | 1 = 0x39, written as $39.
			int color = (b << 4) | (g2 << 2) | r;
			
			dataString += String.format("$%02X", color);
			g.setColor(colors[i]);
			g.fillRect(x, y, 16, 16);
			x += 16;
			if (x >= 256) {
				x = 0;
				y += 16;
			}
		}
		g.dispose();
		final String clipboardText = dataString;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new Transferable() {
					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						if (DataFlavor.stringFlavor.equals(flavor) || DataFlavor.imageFlavor.equals(flavor))
							return true;
						return false;
					}
					
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[]{DataFlavor.stringFlavor, DataFlavor.imageFlavor};
					}
					
					@Override
					public Object getTransferData(DataFlavor flavor)
							throws UnsupportedFlavorException, IOException {
						if (!isDataFlavorSupported(flavor))
							throw new UnsupportedFlavorException(flavor);
						if (DataFlavor.stringFlavor.equals(flavor))
							return clipboardText;
						return dataImage;
					}
				},
				null);
	}
	
	public boolean canPasteFromClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor) ||
				Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
	}
	
	public void pasteFromClipboard(int page) {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
        	if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
        		setPalette(page, (String) clipboard.getData(DataFlavor.stringFlavor));
        	else if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)){
        		Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
				// convert to BufferedImage (if necessary)
				if (!(image instanceof BufferedImage)) {
					// create BufferedImage
					BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
					// get Graphic2D
					Graphics2D g2 = bufferedImage.createGraphics();
					// draw image on canvas
					g2.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), null);
					// release resources
					g2.dispose();
					// overwrite image
					image = bufferedImage;
				}
        		setPalette(page, (BufferedImage) image); 
        	}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void setPalette(int page, String dataString) {
		// Splitting on single spaces or line breaks parses the copied text back; each token's
		// first character is dropped before hex parsing.
		String[] str = dataString.split(" |\n");
		final ArrayList<Integer> values = new ArrayList<>();
		int i = 0;
		// Reading stops at 32 values for page 2 or 16 otherwise; tokens that fail to parse are
		// skipped uncounted, so a page may get fewer values.
		while (i < str.length && ((page == 2 && values.size() < 32) || (page < 2 && values.size() < 16))) {
			try {
				values.add(Integer.parseInt(str[i].substring(1), 16));
			} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			}
			++i;
		}
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				palette.setColors(page, values.toArray(new Integer[values.size()]));
			}
		});
	}
	
	/**
	 * Pixels are read row by row, quantized like copyToClipboard and kept once each in order of
	 * first appearance, so repeated colors are dropped.
	 */
	private void setPalette(int page, BufferedImage image) {
		ArrayList<Integer> values = new ArrayList<>();
		for (int y = 0; y < image.getHeight(); ++y) {
			for (int x = 0; x < image.getWidth(); ++x) {
				Color color = new Color(image.getRGB(x, y));
				int r = Math.round(color.getRed() * 3 / 255f);
				int g = Math.round(color.getGreen() * 3 / 255f);
				int b = Math.round(color.getBlue() * 3 / 255f);
				int value = (b << 4) | (g << 2) | r;
				if (!values.contains(value))
					values.add(value);
				if ((page == 2 && values.size() >= 32) || (page < 2 && values.size() >= 16))
					break;
			}
		}
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				palette.setColors(page, values.toArray(new Integer[values.size()]));
			}
		});
	}
	
	/**
	 * The change listener moves to the new palette, the cache is rebuilt and end reset to the
	 * palette's size, while start stays.
	 */
	public void setPalette(Palette palette) {
		if (this.palette != null && this.palette != palette)
			this.palette.removeChangeListener(paletteChangeListener);
		this.palette = palette;
		this.palette.addChangeListener(paletteChangeListener);
		int i = 0;
		for (int c : palette.getColors())
			colors[i++] = new Color((c & 0x03) * 255 / 3, ((c & 0x0C) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
		end = palette.getSize();
		repaint();
	}
	
	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		revalidate();
		repaint();
	}
	
	public void setColor(final int color, final int bgr) {
		KiddEd.startTransaction(new Runnable() {
			@Override
			public void run() {
				palette.setColor(color, bgr);
			}
		});
		setPalette(palette);
	}
	
	public void setSelectedColorIndex(int selectedColor) {
		// Only indices below the shown count are accepted, -1 included; listeners then get a null
		// event.
		if (selectedColor < end -start) {
			this.selectedColor = selectedColor;
			repaint();
			fireActionPerformed();
		}
	}
	
	public int getSelectedColorIndex() {
		return selectedColor;
	}
	
	public int getSelectedColor() {
		// The index counts from start; with nothing selected it is -1, so callers check it first.
		return palette.getColors()[start + selectedColor];
	}
	
	protected final void fireActionPerformed() {
		for (ActionListener l : listeners)
			l.actionPerformed(null);
	}
	
	public final void addActionListener(ActionListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}
	
	public final void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	private int toScreenX(int x) {
		// A cast truncates toward zero, so points left of the grid would land in column 0;
		// subtracting 1 makes them negative. E.g. offsetX 10, scale 16, x 5: -0.31 truncates to 0,
		// giving -1.
		return x >= offsetX ? (int)((x - offsetX) / scale) : (int)((x - offsetX) / scale) - 1;
	}
	
	private int toScreenY(int y) {
		return y >= offsetY ? (int)((y - offsetY) / scale) : (int)((y - offsetY) / scale) - 1;
	}
	
	@Override
	public float getScale() {
		return scale;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		int count = end - start;
		// Rows are the count divided by 16 rounded up, with 16 columns once there are two rows; 20
		// entries give 2 by 16, 5 give 1 by 5.
		int y = (count - 1) / 16 + 1;
		int x = y > 1 ? 16 : (count - 1) % 16 + 1;
		return new Dimension((int)(x * getPreferredScale()) + insets.left + insets.right, (int)(y * getPreferredScale()) + insets.top + insets.bottom);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int count = end - start;
		int y = (count - 1) / 16 + 1;
		int x = y > 1 ? 16 : (count - 1) % 16 + 1;
		Insets insets = getInsets();
		int w = getWidth() - (insets.left + insets.right);
		int h = getHeight() - (insets.top + insets.bottom);
		float aimScale = Math.min((float) w / x, (float) h / y);
		if (isIntegerScaling()) {
			// The scale moves at most one step per paint toward the target, never below 1, and
			// only when the target is below it or at least one above. E.g. scale 16 with target
			// 18.5 becomes 17, with target 15.3 becomes 15; scaleUpdated repaints until it
			// settles.
			if (aimScale - scale < 0 || aimScale - scale >= 1) {
				float s = Math.max(1, (int)(scale + Math.max(-1f, Math.min(1f, (aimScale - scale) * 1))));
				if (scale != s) {
					scale = s;
					scaleUpdated();
				}
			}
		} else if (Math.abs(aimScale - scale) * x > 2 && Math.abs(aimScale - scale) * y > 2) {
			// Otherwise the scale closes half the gap per paint until the gap times the column or
			// row count is at most 2 pixels.
			scale += (aimScale - scale) * .5f;
			scaleUpdated();
		}
		offsetX = Math.max(0, (int)((w - x * scale) / 2f)) + insets.left;
		offsetY = Math.max(0, (int)((h - y * scale) / 2f)) + insets.top;
		for (int i = 0; i < count; ++i) {
			g.setColor(colors[start + i]);
			g.fillRect((int)(offsetX + i % x * scale), (int)(offsetY + i / x * scale), (int)(scale + .5f), (int)(scale + .5f));
		}
		if (selectedColor >= 0) {
			g.setColor(Color.WHITE);
			g.drawRect((int)(offsetX + selectedColor % x * scale), (int)(offsetY + selectedColor / x * scale), (int)(scale + .5f), (int)(scale + .5f));
		}
	}

	/**
	 * getData gives an entry index or, when negative, a page as -page - 1: -1 is entries 0-15, -2
	 * is 16-31, -3 all 32. Only those entries are refreshed.
	 */
	private ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			if(index < 0) {
				index = -index - 1;
				int i = index * 16, e = i + 16;
				if (index == 2) {
					i = 0;
					e = 32;
				}
				while (i < e) {
					int c = palette.getColors()[i];
					colors[i++] = new Color((c & 0x03) * 255 / 3, ((c & 0x0C) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);;
				}
			} else {
				int c = palette.getColors()[index];
				colors[index] = new Color((c & 0x03) * 255 / 3, ((c & 0x0C) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);;
			}
			repaint();
		}
	};
}
