/*
 * Shows each tileset as a combo box item whose icon is a picture of all its characters, drawn with
 * the current palette. Each tileset has an unscaled image that characters are rendered into and a
 * scaled copy that backs its icon. Palette and tileset change listeners re-render the selected
 * tileset at once and flag the others dirty. Flagged images are redrawn when the popup opens or
 * when the item is selected. Scale requests from the scale parent rebuild all images at the new
 * size.
 */
package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import editors.KiddEd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import mastersystem.Renderer;

import panels.Scalable;
import panels.ScaleListener;

public class TilesetComboBox extends JComboBox<ImageIcon> implements Scalable {
	
	/**
	 * The images array holds the picture at one pixel per character pixel, and scaledImages holds
	 * the same picture resized by scale, which is what the icons show. Both arrays share their
	 * indices with tilesets.
	 */
	private BufferedImage[] images,scaledImages;
	/**
	 * True for a tileset whose images are stale and still need rendering; setDirty renders the
	 * selected tileset instead of flagging it.
	 */
	private boolean[] dirty;
	private Tileset[] tilesets;
	private Palette palette;
	/**
	 * Palette entries turned into colors, with two bits per channel scaled to 0-255; e.g. 45
	 * (binary 101101) gives red 85, green 255 and blue 170. The array has 32 slots, so the palette
	 * must not have more entries.
	 */
	private Color[] colors = new Color[32];
	private float scale = 1.0f;
	/**
	 * The last two requested scales, kept so that setPreferredScale can ignore a request that
	 * bounces back to the value from two requests earlier.
	 */
	private float prevPreferredScale, prevPrevPreferredScale;
	
	private Scalable scaleParent = this;
	
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			// a negative value marks a whole 16-color bank; bank 2 stands for both banks
			if(index<0) {
				// Index -1 gives colors 0-15 and -2 gives colors 16-31. Index -3 gives first = 32,
				// which the next check widens to all 32 colors.
				int first = (-index - 1)*16;
				int end = first + 16;
				if(first==2*16) {
					first = 0;
					end = 32;
				}
				for(int i=first; i<end; i++) {
					int color = palette.getColors()[i];
					colors[i] = new Color((color&3)*255/3, ((color&12)>>2)*255/3,
							((color&48)>>4)*255/3);
				}
			} else {
				int color = palette.getColors()[index];
				colors[index] = new Color((color&3)*255/3, ((color&12)>>2)*255/3,
						((color&48)>>4)*255/3);
			}
			// Every tileset is drawn with these colors, so all of them are re-rendered or flagged.
			update();
		}
	};
	
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		
		public void changeOccurred(Change change) {
			for (KiddEd.TransactionObject transactionObject : change.getTransactionObjects()) {
				if(transactionObject.getObject() instanceof Tileset)
					setDirty((Tileset)transactionObject.getObject());
			}
		}
	};
	
	public TilesetComboBox(Tileset[] tilesets, Palette palette) {
		setTilesets(tilesets,palette);
		this.addPopupMenuListener(new PopupMenuListener() {
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Dirty tilesets are rendered just before the list shows, so every icon in the
				// popup is current.
				updateDirty();
			}
			
			public void popupMenuCanceled(PopupMenuEvent e) {
				
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				
			}
		});
	}
	
	public void setSelectedTileset(int spritePalette) {
		for(int i=0; i<tilesets.length; i++) {
			// A tileset matches when its source's low 14 bits, with bit 15 set, equal the given
			// value. With no match, the selection stays as it is and a message goes to standard
			// error.
			if(spritePalette==(0x8000|(tilesets[i].getSource()&0x3fff))) {
				setSelectedIndex(i);
				return;
			}
		}
		System.err.println("TilesetComboBox couldn't find tileset at " +
				Integer.toHexString(spritePalette));
	}
	
	public void setSelectedIndex(int index) {
		// A negative index, such as -1 for no selection, falls back to the first item.
		if(index<0)
			index = 0;
		super.setSelectedIndex(index);
		// This covers a tileset that was flagged while it was not selected; the flag itself stays
		// set until the next popup.
		if(dirty[index])
			renderTileset(index);
	}
	
	public int getSelectedIndex() {
		// Never returns -1, so callers can index tilesets directly even when nothing is selected.
		return Math.max(0, super.getSelectedIndex());
	}
	
	public Tileset getSelectedTileset() {
		return tilesets[getSelectedIndex()];
	}
	
	public void setTilesets(Tileset[] tilesets, Palette palette) {
		
		
		// Listeners move from the old objects to the new ones, so that edits to tilesets no longer
		// shown don't trigger renders.
		if(this.tilesets != null) {
			for (Tileset tileset : this.tilesets) {
				tileset.removeChangeListener(tilesetChangeListener);
			}
		}
		if(this.palette != null && this.palette != palette)
			this.palette.removeChangeListener(paletteChangeListener);
		this.tilesets = tilesets;
		this.palette = palette;
		
		int i=0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color&3)*255/3, ((color&12)>>2)*255/3,
					((color&48)>>4)*255/3);
		}
		for (Tileset tileset : tilesets) {
			tileset.addChangeListener(tilesetChangeListener);
		}
		palette.addChangeListener(paletteChangeListener);
		
		updateImages();
	}
	
	private void updateImages() {
		images = new BufferedImage[tilesets.length];
		scaledImages = new BufferedImage[images.length];
		dirty = new boolean[images.length];
		for(int i=0; i<tilesets.length; i++) {
			int length = tilesets[i].getLength();
			// Characters sit 32 per row, each 8 pixels square, counting length/32 characters. E.g.
			// length 3200 gives 100 characters, a width of min(256, 800) = 256 and a height of
			// ((100-1)/32+1)*8 = 32.
			images[i] = new BufferedImage(Math.min(32*8, (length/32)*8),
					(((length/32)-1)/32 + 1)*8, BufferedImage.TYPE_INT_ARGB);
			scaledImages[i] = new BufferedImage(
					(int) (images[i].getWidth()*scale),
					(int) (images[i].getHeight()*scale),
					images[i].getType());
		}
		ImageIcon[] icons = new ImageIcon[tilesets.length];
		for(int i=0; i<scaledImages.length; i++)
			icons[i] = new ImageIcon(scaledImages[i]);
		if(getItemCount()>0) {
			int selectedIndex = getSelectedIndex();
			// Action listeners are detached while the model is swapped, so replacing the items and
			// restoring the selection fires no actions at them. The old selection is clamped to
			// the new item count.
			ActionListener[] actionListeners = getActionListeners();
			for(ActionListener actionListener : actionListeners)
				this.removeActionListener(actionListener);
			setModel(new JComboBox<>(icons).getModel());
			setSelectedIndex(Math.min(selectedIndex, icons.length-1));
			for(ActionListener actionListener : actionListeners)
				this.addActionListener(actionListener);
		} else
			setModel(new JComboBox<>(icons).getModel());
		// The new images are blank and the dirty flags are all false, so this renders the selected
		// tileset and flags the rest.
		update();
	}
	
	/**
	 * Rebuilds one tileset's images, and the whole model, only when the tileset's length now calls
	 * for a different size, because the icon holds the old image object.
	 */
	private void ensureImageDimensions(int paletteIndex) {
		int length = tilesets[paletteIndex].getLength();
		int width = Math.min(32*8, (length/32)*8);
		int height = (((length/32)-1)/32 + 1)*8;
		if(images[paletteIndex].getWidth() != width ||
				images[paletteIndex].getHeight() != height) {
			images[paletteIndex] = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_ARGB);
			scaledImages[paletteIndex] = new BufferedImage(
					(int) (images[paletteIndex].getWidth()*scale),
					(int) (images[paletteIndex].getHeight()*scale),
					images[paletteIndex].getType());
			ImageIcon[] icons = new ImageIcon[tilesets.length];
			for(int i=0; i<scaledImages.length; i++)
				icons[i] = new ImageIcon(scaledImages[i]);
			if(getItemCount()>0) {
				int selectedIndex = getSelectedIndex();
				ActionListener[] actionListeners = getActionListeners();
				for(ActionListener actionListener : actionListeners)
					this.removeActionListener(actionListener);
				setModel(new JComboBox<>(icons).getModel());
				// The item count is unchanged here, so the old index needs no clamping.
				setSelectedIndex(selectedIndex);
				for(ActionListener actionListener : actionListeners)
					this.addActionListener(actionListener);
			} else
				setModel(new JComboBox<>(icons).getModel());
		}
	}
	
	private void setDirty(Tileset tileset) {
		for(int i=0; i<tilesets.length; i++) {
			if(tilesets[i]==tileset) {
				if(i==getSelectedIndex()) {
					renderTileset(i);
					revalidate();
					repaint();
				} else {
					dirty[i] = true;
				}
				return;
			}
		}
	}
	
	private void updateDirty() {
		for(int i=0; i<dirty.length; i++) {
			if(dirty[i]) {
				renderTileset(i);
				dirty[i] = false;
			}
		}
		revalidate();
		repaint();
	}
	
	private void renderTileset(int index) {
		if(index>=tilesets.length)
			return;
		// Sizing must come first, because clearing and drawing use the image objects it may
		// replace.
		ensureImageDimensions(index);
		clearImage(index);
		int[] vram = tilesets[index].getVRAM();
		int i=0;
		for (int charCode : tilesets[index].getCharCodes()) {
			// Character i goes to column i%32 and row i/32; e.g. i=39 lands at x=56, y=8.
			Renderer.renderSpriteCharacter(vram, charCode, (i%32)*8, (i/32)*8, colors, images[index]);
			i++;
		}
		
		// The scaled icon image is redrawn from the full unscaled picture only after every
		// character is drawn.
		Graphics2D g = scaledImages[index].createGraphics();
		g.drawImage(images[index], 0, 0, scaledImages[index].getWidth(),
				scaledImages[index].getHeight(), null);
		
		g.dispose();
	}
	
	private void clearImage(int index) {
		clearImage(images[index]);
		clearImage(scaledImages[index]);
	}
	
	private static void clearImage(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		// The Clear composite makes every pixel fully transparent, so pixels that a character
		// leaves undrawn don't keep the previous picture.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}
	
	/**
	 * Renders the selected tileset now and flags all the others.
	 */
	private void update() {
		for(int i=0; i<tilesets.length; i++) {
			setDirty(tilesets[i]);
		}
	}

	public void setScaleParent(Scalable s) {
		if(s==null)
			throw new IllegalArgumentException("ScaleParent must not be null.");
		// The old parent stops notifying this box. The history is reset, so the next nonzero scale
		// request is always taken.
		if(s != scaleParent && scaleParent!=null)
			scaleParent.removeScaleListener(this);
		scaleParent = s;
		prevPreferredScale = 0;
		prevPrevPreferredScale = 0;
		s.addScaleListener(this);
	}
	
	public float getScale() {
		return scale;
	}

	public void setIntegerScaling(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public float getPreferredScale() {
		return scale;
	}

	public boolean isIntegerScaling() {
		return false;
	}

	/**
	 * Scale listeners are ignored; this box only receives scale changes and never sends them.
	 */
	public void addScaleListener(ScaleListener l) {}

	public void removeScaleListener(ScaleListener l) {}

	public void setPreferredScale(float scale) {
		float oldScale = this.scale;
		// A request is taken when it is smaller than the previous one or differs from the one two
		// requests back, which stops alternation between two sizes. For example, requests of 2.0,
		// 1.5 and 2.0 leave the scale at 1.5.
		if(scale < prevPreferredScale || scale != prevPrevPreferredScale)
			this.scale = scale;
		prevPrevPreferredScale = prevPreferredScale;
		prevPreferredScale = scale;
		
		// Images are rebuilt only for a change above 0.01, so tiny rounding shifts don't
		// reallocate them.
		if(Math.abs(this.scale-oldScale)>0.01f) {
			updateImages();
		}
	}
}
