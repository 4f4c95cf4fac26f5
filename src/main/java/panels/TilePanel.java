/*
 * Shows one 8x8 tile enlarged 16 times, coloured from the 16 palette entries starting at pal * 16,
 * and reports clicks and drags on it as pixel picks. update() renders the tile into an 8x8 image
 * that paintComponent stretches, and the palette listener keeps the cached colours current.
 * Listeners get a null event, so they read getSelectedPixel() and isPipette() when notified.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TilePanel extends JPanel {
	private BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
	/**
	 * All palette entries converted to colours, 2 bits per channel scaled to 0-255.
	 */
	private Color[] colors = new Color[32];
	private int[] tile;
	private Palette palette;
	/**
	 * selectedPixel is row * 8 + column, -1 until the first pick.
	 */
	private int pal, selectedPixel = -1;
	private boolean pipette;
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			int value = change.getData(palette);
			if (value < 0) {
				int changedPal = -value - 1;
				// Group 2 or this panel's own palette reloads the 16 colours of the current half.
				// This branch redraws and returns.
				if (changedPal == 2 || changedPal == pal) {
					for (int i = pal * 16, end = i + 16; i < end; ++i) {
						int colVal = palette.getColors()[i];
						colors[i] = new Color((colVal & 3) * 255 / 3,
								((colVal & 0xC) >> 2) * 255 / 3,
								((colVal & 0x30) >> 4) * 255 / 3);
					}
					update();
					return;
				}
			} else {
				// Only entries inside the displayed 16-colour half need a redraw here.
				int colVal = palette.getColors()[value];
				colors[value] = new Color((colVal & 3) * 255 / 3, ((colVal & 0xC) >> 2) * 255
						/ 3, ((colVal & 0x30) >> 4) * 255 / 3);
				if (value >= pal * 16 && value < pal * 16 + 16) {
					update();
				}
			}
		}
	};

	public TilePanel(int[] tile, Palette palette) {
		setPreferredSize(new Dimension(image.getWidth() * 16, image.getHeight() * 16));
		setTile(tile, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Each tile pixel spans 16 screen pixels, so a press at (40, 20) picks row 1,
					// column 2, pixel 10.
					selectedPixel = e.getY() / 16 * 8 + e.getX() / 16;
					// Alt held marks the pick as a pipette pick for the listeners.
					pipette = e.isAltDown();
					fireActionPerformed();
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				int currentX = e.getX() / 16, currentY = e.getY() / 16;
				// Drags outside the 8x8 grid are ignored.
				if (SwingUtilities.isLeftMouseButton(e) && currentX >= 0 && currentX < 8
						&& currentY >= 0 && currentY < 8) {
					selectedPixel = currentY * 8 + currentX;
					pipette = e.isAltDown();
					fireActionPerformed();
				}
			}
		});
	}

	public void setTile(int[] tile, Palette palette) {
		// Only a replaced palette loses the listener; the new palette gets it added and all its
		// colours are converted.
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tile = tile;
		this.palette = palette;
		int index = 0;
		for (int colVal : palette.getColors()) {
			colors[index++] = new Color((colVal & 3) * 255 / 3, ((colVal & 0xC) >> 2) * 255 / 3,
					((colVal & 0x30) >> 4) * 255 / 3);
		}
		palette.addChangeListener(paletteChangeListener);
		update();
	}

	/**
	 * Swaps the tile data only, keeping the current palette and its listener.
	 */
	public void setTile(int[] tile) {
		this.tile = tile;
		update();
	}

	public void setPal(int pal) {
		this.pal = pal;
		update();
	}

	public int getSelectedPixel() {
		return selectedPixel;
	}

	public boolean isPipette() {
		return pipette;
	}

	private void update() {
		// pal is passed to renderCharacter shifted left by 11, e.g. pal 1 passes 2048.
		Renderer.renderCharacter(tile, pal << 11, 0, 0, colors, image);
		repaint();
	}

	/**
	 * Gets the preferred scale.
	 * 
	 * @return The preferred scale multiplier.
	 */
	private static float getPreferredScale() {
		return 16.0F;
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		return new Dimension((int) (image.getWidth() * getPreferredScale()) + insets.left
				+ insets.right, (int) (image.getHeight() * getPreferredScale()) + insets.top
				+ insets.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		// Keeps layouts from shrinking the panel below the full 128x128 view plus insets.
		return getPreferredSize();
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}

	/**
	 * Adds an action listener.
	 * 
	 * @param listener The listener to add.
	 */
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes an action listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, image.getWidth() * 16, image.getHeight() * 16, null);
	}
}
