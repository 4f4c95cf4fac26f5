package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tiles;

import editors.KiddEd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import mastersystem.Renderer;

import panels.Scalable;
import panels.ScaleListener;

/**
 * A combo box which displays a Tiles' image, updating it when edits to loaded
 * Tiles objects occur.
 */
@SuppressWarnings("rawtypes")
public class TilesComboBox extends JComboBox<ImageIcon> implements Scalable {

	/**
	 * Unscaled render of each Tiles entry, one per list index; scaledImages holds the copies the
	 * combo box icons show.
	 */
	private BufferedImage[] images;
	private BufferedImage[] scaledImages;
	/**
	 * Bit i set means images[i] is stale and is re-rendered when the popup opens or index i is
	 * selected.
	 */
	private final BitSet dirty = new BitSet();
	private List<Tiles> tiles;
	private Palette palette;
	
	/**
	 * 32 entries, because change indices up to 31 and subpalette ranges up to 31 are written here.
	 */
	private Color[] colors = new Color[32];
	
	private float scale = 1.0f;
	//Help prevent an excessive amount of repainting.
	private float prevPreferredScale;
	private float prevPrevPreferredScale;
	
	private Scalable scaleParent = this;

	/**
	 * A change listener for palette changes.
	 */
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			// A negative value names a subpalette: -1 covers indices 0-15, -2 covers 16-31, and -3
			// (n == 2) covers all 32.
			int data = change.getData(palette);
			if (data < 0) {
				//If data is negative, a whole subpalette was modified instead of a specific index
				int n = -data - 1;
				int j = n * 16;
				int end = j + 16;
				if (n == 2) {
					j = 0;
					end = 32;
				}
				for (int i = j; i < end; i++) {
					int c = palette.getColors()[i];
					// Each colour packs 2 bits per channel: bits 0-1 red, 2-3 green, 4-5 blue.
					// Each 0-3 level maps to 0, 85, 170 or 255, so 0x3F gives white and 0x01 gives
					// (85, 0, 0).
					colors[i] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
				}
			} else {
				int c = palette.getColors()[data];
				colors[data] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
			}
			// Every Tiles entry depends on the palette, so all are re-rendered or marked dirty.
			update();
		}
	};
	
	/**
	 * A change listener for tiles changes. Marks the changed tiles as dirty,
	 * so they are re-rendered when the popup is opened.
	 */
	private final ChangeListener tilesChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			// Only Tiles objects that are in this box's list have any effect; setDirty ignores the
			// rest.
			for (KiddEd.TransactionObject obj : change.getTransactionObjects()) {
				if (obj.getObject() instanceof Tiles) {
					setDirty((Tiles) obj.getObject());
				}
			}
		}
	};
		
	/**
	 * Constructor, with the given list of Tiles to display.
	 * @param tiles the tiles to display.
	 * @param palette the palette to render with.
	 */
	public TilesComboBox(List<Tiles> tiles, Palette palette) {		
		super();
		setTiles(tiles, palette);
		// Unselected entries are rendered lazily, just before the list becomes visible.
		addPopupMenuListener(new PopupMenuListener() {
			@Override public void popupMenuCanceled(PopupMenuEvent e) {}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				updateDirty();
			}

			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
		});
	}
	
	/**
	 * Constructor, with the given array of Tiles to display.
	 * @param tiles the tiles to display.
	 * @param palette the palette to render with.
	 */
	public TilesComboBox(Tiles[] tiles, Palette palette) { this(Arrays.asList(tiles), palette); }
	
	/**
	 * Selects the Tiles at the given source in VRAM. Prints an error message if
	 * no such tiles exist.
	 * @param source the tiles to select.
	 */
	public void setSelectedTiles(int source) {
		for (int i = 0; i < tiles.size(); i++) {
			//Compare against the lower 14 bits of the tiles' source, with the top bit set.
			if (source == ((tiles.get(i).getSource() & 0x3FFF) | 0x8000)) {
				setSelectedIndex(i);
				return;
			}
		}
		System.err.println("TilesComboBox couldn't find tiles at " + Integer.toHexString(source));
	}
	
	@Override
	public void setSelectedIndex(int index) {
		// A negative index (no selection) is treated as the first entry.
		if (index < 0) index = 0;
		super.setSelectedIndex(index);
		// A stale entry is rendered as soon as it is shown in the box.
		if (dirty.get(index)) {
			renderTiles(index);
		}
	}
	
	@Override
	public int getSelectedIndex() { return Math.max(0, super.getSelectedIndex()); }
	
	/**
	 * Returns the currently selected Tiles.
	 * @return the selected Tiles.
	 */
	public Tiles getSelectedTiles() { return tiles.get(getSelectedIndex()); }

	/**
	 * Sets the tiles to display.
	 * @param tiles the new tiles to display.
	 * @param palette the palette to render with.
	 */
	public void setTiles(Tiles[] tiles, Palette palette) { setTiles(Arrays.asList(tiles), palette); }
	
	/**
	 * Sets the tiles to display.
	 * @param tiles the new tiles to display.
	 * @param palette the palette to render with.
	 */
	public void setTiles(List<Tiles> tiles, Palette palette) {
		// Detaches from the old list first, so edits to Tiles no longer shown cannot mark indices
		// of the new list.
		if (this.tiles != null) {
			for (Tiles t : this.tiles) {
				t.removeChangeListener(tilesChangeListener);
			}
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tiles = tiles;
		this.palette = palette;
		
		int index = 0;
		// Assumes the palette has at most 32 colours; more would overrun colors.
		for (int c : palette.getColors()) {
			colors[index++] = new Color((c & 0x03) * 255 / 0x03, ((c & 0x0C) >> 2) * 255 / 0x03, ((c & 0x30) >> 4) * 255 / 0x03);
		}
		
		//Add listeners and update
		for (Tiles t : tiles) t.addChangeListener(tilesChangeListener);
		palette.addChangeListener(paletteChangeListener);
		updateImages();
	}

	/**
	 * Updates all images.
	 */
	private void updateImages() {
		images = new BufferedImage[tiles.size()];
		scaledImages = new BufferedImage[images.length];
		//Make the images
		for (int i = 0; i < images.length; i++) {
			int length = tiles.get(i).getLength();
			// Each tile is 32 bytes and 8x8 pixels, laid out 32 tiles per row. For example, 2048
			// bytes is 64 tiles, giving a 256x16 image.
			images[i] = new BufferedImage(Math.min(256, (length / 32) * 8), (((length / 32 - 1)/32 + 1) * 8), BufferedImage.TYPE_INT_ARGB);
			scaledImages[i] = new BufferedImage((int) (images[i].getWidth() * scale), (int) (images[i].getHeight() * scale), images[i].getType());
		}
		
		//ImageIcons out of the scaled images
		ImageIcon[] icons = new ImageIcon[scaledImages.length];
		for (int i = 0; i < scaledImages.length; i++) {
			icons[i] = new ImageIcon(scaledImages[i]);
		}
		if (getItemCount() > 0) {
			//Just do a setModel, and set the selected index back.
			int index = getSelectedIndex();
			// Listeners are detached so that replacing the model and restoring the selection do
			// not reach them as user actions.
			ActionListener[] listeners = getActionListeners();
			for (ActionListener a : listeners) removeActionListener(a);
			setModel(new JComboBox<>(icons).getModel());
			// Failures while restoring the old index are ignored; the list may now be shorter.
			try { setSelectedIndex(index); } catch (Exception ex) {}
			for (ActionListener a : listeners) addActionListener(a);

		} else {
			setModel(new JComboBox<>(icons).getModel());
		}
		// The new images are blank, so every entry must be rendered or marked dirty.
		update();
	}
	
	/**
	 * Re-renders the given Tiles if it is selected, otherwise marks it as
	 * dirty so its image is updated later.
	 * @param tiles the Tiles to mark as dirty.
	 */
	private void setDirty(Tiles tiles) {
		for (int i = 0; i < this.tiles.size(); i++) {
			if (this.tiles.get(i) == tiles) {
				// The selected entry is visible in the closed box, so it is redrawn now rather
				// than deferred.
				if (i == getSelectedIndex()) {
					renderTiles(i);
					revalidate();
					repaint();
				} else {
					dirty.set(i);
				}
				return;
			}
		}
	}
	
	/**
	 * Updates all dirty tiles. 
	 */
	private void updateDirty() {
		int i = dirty.nextSetBit(0);
		//Update dirty tiles and remove them from the list
		while (i >= 0) {
			renderTiles(i);
			dirty.clear(i);
			// Bit i is already cleared, so the search resumes after it.
			i = dirty.nextSetBit(i + 1);
		}
		revalidate();
		repaint();
	}
	
	/**
	 * Renders the tiles at the given index of the tiles list.
	 * @param index the index of the tiles list to render.
	 */
	private void renderTiles(int index) {
		//Ignore indices outside the tiles list.
		if (index >= tiles.size()) return;
		
		clearImage(index);
		int[] vram = tiles.get(index).getVRAM();
		for (int i = 0; i < tiles.get(index).getLength()/32; i++) {
			// Tile i is drawn at column i % 32 and row i / 32. Its character number is its VRAM
			// byte offset divided by 32.
			Renderer.renderCharacter(vram, tiles.get(index).getDestination()/32 + i, i%32 * 8, i/32 * 8, colors, images[index]);
		}
		
		// The scaled copy is what the icon displays, so it must be refreshed after every render.
		Graphics2D g = scaledImages[index].createGraphics();
		g.drawImage(images[index], 0, 0, scaledImages[index].getWidth(), scaledImages[index].getHeight(), null);
		g.dispose();
	}
	
	/**
	 * Clears the image at the given index of the images list.
	 * @param i the index of the image to clear.
	 */
	private void clearImage(int i) {
		clearImage(images[i]);
		clearImage(scaledImages[i]);
	}
	
	/**
	 * Clears the given image.
	 * @param img the image to clear.
	 */
	private static void clearImage(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		// Clear mode resets the pixels to transparent. Plain painting would blend with the old
		// content.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0, img.getWidth(), img.getHeight());
		g.dispose(); 
	}
	
	/**
	 * Marks every entry stale. Only the selected one is rendered immediately.
	 */
	private void update() {
		for (int i = 0; i < tiles.size(); i++) {
			setDirty(tiles.get(i));
		}
	}
	
	@Override
	public void setScaleParent(Scalable parent) {
		if (parent == null) throw new IllegalArgumentException("ScaleParent must not be null.");
		if (parent != scaleParent && scaleParent != null) {
			scaleParent.removeScaleListener(this);
		}
		scaleParent = parent;
		// Resetting the history keeps the first scale from the new parent from being mistaken for
		// a repeat.
		prevPreferredScale = prevPrevPreferredScale = 0.0f;
		parent.addScaleListener(this);		
	}
	
	@Override
	public float getScale() { return scale; }

	//Won't implement. We follow scaleParent.
	@Override public void addScaleListener(ScaleListener listener) {}
	@Override public void removeScaleListener(ScaleListener listener) {}
	@Override public void setIntegerScaling(boolean integerScaling) { throw new UnsupportedOperationException(); }
	@Override public float getPreferredScale() { return scale; }
	@Override public boolean isIntegerScaling() { return false; }

	@Override
	public void setPreferredScale(float scale) {
		float prevScale = this.scale;
		//Skip an increase that only returns to the scale from two calls ago.
		if (scale < prevPreferredScale || scale != prevPrevPreferredScale) {
			this.scale = scale;
		}
		prevPrevPreferredScale = prevPreferredScale;
		prevPreferredScale = scale;
		// Changes of 0.01 or less do not rebuild the images.
		if (Math.abs(this.scale - prevScale) > 0.01f) {
			updateImages();
		}
	}
}
