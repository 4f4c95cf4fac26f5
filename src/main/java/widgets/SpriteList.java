package widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import mastersystem.Renderer;

import panels.Scalable;
import panels.ScaleListener;

/**
 * A sprite list view that supports arbitrary sized sprites.
 */
public class SpriteList extends JScrollPane implements Scalable
{
	
	/** The base list displaying the sprites, wrapped into a scroll pane. */
	private final JList<JPanel> list = new JList<JPanel>();

	/** A palette of real RGB colors. */
	private Color[] colors = new Color[32];
	
	/** The palette for the sprites. */
	private Palette palette;
	
	/** The tileset for the sprite characters. */
	private Tileset tileset;
	
	/** The sprite container for the list. */
	private SpriteContainer sprite;

	/** The scale factor for the displayed image. */
	private float scale = 1.0f;
	
	/** The previous scale factor, used for validation change. */
	private float prevPreferredScale;

	/** The previous previous scale factor, used for validation change. */
	private float prevPrevPreferredScale;

	/** The parent in scale update forwarding. */
	private Scalable scaleParent = this;
	
	/** The list of action listeners to be alerted. */
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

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
	 * Constructor.
	 * 
	 * @param container the sprite container for sprite patterns and attributes
	 * @param palette   the palette to use
	 * @param tileset   the tileset used for the sprite tiles
	 */
	public SpriteList(SpriteContainer container, Palette palette, Tileset tileset)
	{
		super(20, 31);
		
		setViewportView(list);
		
		list.setCellRenderer(new ListCellRenderer<JPanel>()
		{
			@Override
			public Component getListCellRendererComponent(JList<? extends JPanel> list, JPanel value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JPanel panel = value;
				if (isSelected)
				{
					panel.setBackground(list.getSelectionBackground());
				}
				else
				{
					panel.setBackground(list.getBackground());
				}
				return panel;
			}
		});
		
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				JList source = (JList) e.getSource();
				// Clicks select the entry under the pointer, and a right click also fires the
				// list's action listeners.
				source.setSelectedIndex(source.locationToIndex(e.getPoint()));
				if (SwingUtilities.isRightMouseButton(e))
					fireActionPerformed();
			}
		});
		
		// Selection cannot be cleared, so some sprite stays selected after the first pick.
		list.setSelectionModel(new DefaultListSelectionModel()
		{
			@Override
			public void clearSelection()
			{
			}
		});
		
		setFocusable(false);
		
		setSprite(container, palette, tileset);
		// Selects the first sprite so there is a selection from the start.
		list.setSelectedIndex(0);
	}

	/**
	 * Updates this sprite list by setting the given parameters, and then constructs the images.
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
		this.palette = palette;
		this.sprite = sprite;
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

	/**
	 * Returns the selected index, forwarding to the inner {@link JList}.
	 * 
	 * @return the selected sprite index
	 * 
	 * @see JList#getSelectedIndex()
	 */
	public int getSelectedIndex()
	{
		return list.getSelectedIndex();
	}

	/**
	 * Sets the selected index, forwarding to the inner {@link JList}.
	 * 
	 * @param index the sprite index to set
	 * 
	 * @see JList#setSelectedIndex(int)
	 */
	public void setSelectedIndex(int index)
	{
		list.setSelectedIndex(index);
	}

	/**
	 * Adds the specified list selection listener to receive list selection events from this list.
	 * 
	 * @param listener the listener to add
	 */
	public void addListSelectionListener(ListSelectionListener listener)
	{
		list.addListSelectionListener(listener);
	}

	/**
	 * Rebuilds the list entries, rendering one scaled image per sprite.
	 */
	private void update()
	{
		Vector<JPanel> items = new Vector<JPanel>();
		
		// The bounds are set once, outside the sprite loop, so each sprite's image also covers
		// every earlier sprite's area and the entries grow down the list.
		int miny = 256;
		int maxy = 0;
		int minx = 256;
		int maxx = 0;
		for (int spriteIndex = 0; spriteIndex < sprite.getSpriteCount(); spriteIndex++)
		{
			int[] vram = sprite.getVRAM(spriteIndex, tileset);
			int[] sat = sprite.getSAT(spriteIndex);
			
			for (int attr = 0; attr < 64; attr++)
			{
				if (sat[attr] == 0xD0)
					break;
				
				int srcY = (sat[attr]) + 1;
				if (srcY >= 240)
					srcY -= 256;
				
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
			
			BufferedImage image = new BufferedImage(Math.max(1, maxx - minx), Math.max(1, maxy - miny), BufferedImage.TYPE_INT_ARGB);
			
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
			
			JPanel panel = new JPanel();
			// Each entry is rescaled when the list is built, so any scale change rebuilds the
			// whole list.
			panel.add(new JLabel(new ImageIcon(image.getScaledInstance((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), Image.SCALE_DEFAULT))));
			items.add(panel);
		}
		
		list.setListData(items);
	}

	@Override
	public boolean isValidateRoot()
	{
		// Returning false lets revalidation travel past this scroll pane to its ancestors.
		return false;
	}
	
	/**
	 * Alerts all listeners that register with this list and notifies them that the action performed event occurred.
	 */
	protected final void fireActionPerformed()
	{
		for (ActionListener listener : listeners)
		{
			// Listeners receive null as the event and must not read from it.
			listener.actionPerformed(null);
		}
	}

	/**
	 * Adds an action listener to this component.
	 * 
	 * @param listener the listener that will be notified
	 */
	public final void addActionListener(ActionListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes an action listener from this component.
	 * 
	 * @param listener the listener to remove
	 */
	public final void removeActionListener(ActionListener listener)
	{
		listeners.remove(listener);
	}
	
	@Override
	public void setScaleParent(Scalable scaleParent)
	{
		if (scaleParent == null)
			throw new IllegalArgumentException("ScaleParent must not be null.");
		
		if (scaleParent != this.scaleParent && this.scaleParent != null)
			this.scaleParent.removeScaleListener(this);
		this.scaleParent = scaleParent;
		this.prevPreferredScale = 0.0f;
		this.prevPrevPreferredScale = 0.0f;
		scaleParent.addScaleListener(this);
	}

	@Override
	public float getScale()
	{
		return this.scale;
	}

	@Override
	public void setBackground(Color bg)
	{
		// During super construction the list is still null, so the call goes to the scroll pane
		// itself.
		if (list != null)
			list.setBackground(bg);
		else
			super.setBackground(bg);
	}

	@Override
	public float getPreferredScale()
	{
		return this.scale;
	}

	@Override
	public boolean isIntegerScaling()
	{
		return false;
	}

	@Override
	public void setPreferredScale(float scale)
	{
		float prevScale = this.scale;
		
		/* Ensure that the scale does not flip-flop when it goes out of range. */
		if (scale < this.prevPreferredScale || scale != this.prevPrevPreferredScale)
			this.scale = scale;
		this.prevPrevPreferredScale = this.prevPreferredScale;
		this.prevPreferredScale = scale;

		// Only changes over 0.01 rebuild the list, to avoid rebuilding all images for rounding
		// noise.
		if (Math.abs(this.scale - prevScale) > 0.01f)
			update();
	}

	/**
	 * Scale listeners are ignored, so this list only receives scales and never forwards them.
	 */
	@Override
	public void addScaleListener(ScaleListener listener)
	{
	}

	@Override
	public void removeScaleListener(ScaleListener listener)
	{
	}

	@Override
	public void setIntegerScaling(boolean integerScaling)
	{
		throw new UnsupportedOperationException();
	}
}
