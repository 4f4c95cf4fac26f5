package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tiles;
import data.Tileset;

import editors.KiddEd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TilesetPanel extends ScalablePanel
{
	/** Whole tileset image */
	private BufferedImage tiles;
	/** Overlay image for sub-tilesets */
	private BufferedImage subTileset;
	/** Palette for all 32 colors of the system */
	private Color[] colors=new Color[32];
	/** Tileset being drawn */
	private Tileset tileset;
	/** Palette with which the tiles are drawn */
	private Palette palette;
	/** True if selection is enabled */
	private boolean selectionEnabled;
	/** True if sub-tilesets can be dragged */
	private boolean editable;
	/** Currently selected tile */
	private int selectedTile=-1;
	/** Currently selected sub-tileset */
	private Tiles selectedSubTileset;
	/** X position (in screen coordinates) where dragging started */
	private int dragXstart;
	/** Y position (in screen coordinates) where dragging started */
	private int dragYstart;
	/** X offset (in screen coordinates) between where dragging started and where selectedSubTileset begins */
	private int dragXoffset;
	/** Y offset (in screen coordinates) between where dragging started and where selectedSubTileset begins */
	private int dragYoffset;
	/** X position where the image starts after offsetting it to center */
	private int offsetX;
	/** Y position where the image starts after offsetting it to center */
	private int offsetY;
	/** Current tileset scale */
	private float scale=1f;
	/** Attributes for the tileset */
	private int attributes;
	/** True if this panel should always match parent's width */
	private boolean matchParentWidth;
	/** List of listeners */
	private final LinkedList<ActionListener> listeners=new LinkedList<>();
	
	/**
	 * Repaints tileset when it changes
	 */
	private final ChangeListener tilesetChangeListener=new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			update();
		}
	};
	
	/**
	 * Updates colors when the palette changes
	 */
	private final ChangeListener paletteChangeListener=new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			int index=change.getData(palette);
			if (index<0)
			{
				// A negative index marks a whole color group: -1 is group 0 (colors 0-15), -2 is
				// group 1 (16-31), and -3 is group 2, which refreshes all 32 colors.
				int group=-index-1;
				int start=group*16, end=start+16;
				if (group==2) //Change both sprite and background color groups
				{
					start=0;
					end=32;
				}
				for (int c=start; c<end; c++)
				{
					int raw=palette.getColors()[c];
					// Each raw entry packs 2 bits per channel: bits 0-1 red, 2-3 green, 4-5 blue.
					// Each level 0..3 is scaled to 0..255, so raw 0x3F gives white and 0x01 gives
					// (85,0,0).
					colors[c]=new Color((raw&3)*255/3,((raw&0xC)>>2)*255/3,((raw&0x30)>>4)*255/3);
				}
			}
			else
			{
				int raw=palette.getColors()[index];
				colors[index]=new Color((raw&3)*255/3,((raw&0xC)>>2)*255/3,((raw&0x30)>>4)*255/3);
			}
			update();
		}
	};
	
	/**
	 * Creates a tileset panel
	 * @param tileset Tileset to draw
	 * @param palette Palette to use when drawing tiles
	 */
	public TilesetPanel(Tileset tileset, Palette palette)
	{
		setTileset(tileset,palette);
		
		final Cursor defaultCursor=getCursor();
		final Cursor moveCursor=Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		final Cursor handCursor=Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if ((selectionEnabled||editable)&&SwingUtilities.isLeftMouseButton(e))
				{
					int screenX=toScreenX(e.getX()), screenY=toScreenY(e.getY());
					int tx=screenX/8, ty=screenY/8;
					// Tiles are laid out 32 per row, so tile index = row*32 + column. Tile
					// addresses elsewhere are 32 bytes per tile.
					int t=ty*32+tx;
					if (screenX>=0&&screenX<tiles.getWidth()&&screenY>=0&&screenY<tiles.getHeight()&&TilesetPanel.this.tileset.contains(t))
						setSelectedTile(t);
					if (selectedSubTileset!=null)
					{
						//Compute offset between where the user clicked and where the subtileset begins
						int offsetXpx=8*(TilesetPanel.this.tileset.getTilesDestination(selectedSubTileset)/32%32);
						int offsetYpx=8*(TilesetPanel.this.tileset.getTilesDestination(selectedSubTileset)/32/32);
						
						// Masking with ~7 rounds the grab offset down to a whole tile, so the
						// sub-tileset moves in steps of 8 pixels.
						dragXoffset=(screenX-offsetXpx)&(~7);
						dragYoffset=(screenY-offsetYpx)&(~7);
						dragXstart=screenX;
						dragYstart=screenY;
					}
				}
			}
			
			public void mouseExited(MouseEvent e)
			{
				if (editable)
				{
					selectedSubTileset=null;
					repaint();
				}
				setCursor(defaultCursor);
			}
		});
		addMouseMotionListener(new MouseMotionListener()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				int screenX=toScreenX(e.getX()), screenY=toScreenY(e.getY());
				// Flooring division keeps negative pixel coordinates left of or above the grid
				// negative, so they never alias onto tile 0 or the row above.
				int tx=screenX>=0?(screenX/8):(screenX/8-1), ty=screenY>=0?(screenY/8):(screenY/8-1);
				int t=ty*32+tx;
				
				if (editable)
				{
					selectedSubTileset=null;
					
					// The hovered tile index is multiplied by 32 to form the byte address the
					// tileset is queried with.
					Tiles subTileset=TilesetPanel.this.tileset.getTilesAt(t*32);
					if (subTileset!=null&&TilesetPanel.this.tileset.canSetTilesDestination(subTileset)&&TilesetPanel.this.tileset.getTilesDestination(subTileset)>=0)
						selectedSubTileset=subTileset;
					repaint();
				}
				
				if (selectedSubTileset!=null)
					setCursor(moveCursor);
				else if (selectionEnabled&&screenX>=0&&screenX<tiles.getWidth()&&screenY>=0&&screenY<tiles.getHeight()&&TilesetPanel.this.tileset.contains(t))
					setCursor(handCursor);
				else
					setCursor(defaultCursor);
			}
			
			@Override
			public void mouseDragged(MouseEvent e)
			{
				int screenX=toScreenX(e.getX()), screenY=toScreenY(e.getY());
				if (selectedSubTileset!=null&&SwingUtilities.isLeftMouseButton(e))
				{
					if (e.isShiftDown())
					{
						//Limit to a single axis
						if (Math.abs(screenX-dragXstart)>Math.abs(screenY-dragYstart))
							screenY=dragYstart;
						else
							screenX=dragXstart;
					}
					
					final int tileY=(screenY-dragYoffset)/8;
					final int tileX=(screenX-dragXoffset)/8;
					
					KiddEd.startTransaction(new Runnable()
					{
						@Override
						public void run()
						{
							// The new destination is a byte address: tile (tileY*32+tileX) times
							// 32 bytes. The change runs inside a transaction.
							TilesetPanel.this.tileset.setTilesDestination(selectedSubTileset,(tileY*32+tileX)*32);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Sets the tileset and palette to draw
	 * @param tileset Tileset to draw
	 * @param palette Palette to use when drawing tiles
	 */
	public void setTileset(Tileset tileset, Palette palette)
	{
		if (tileset==this.tileset&&palette==this.palette)
			return;
		
		// Listeners are detached only from objects actually being replaced. The early return above
		// keeps listeners from being registered twice.
		if (this.tileset!=null&&this.tileset!=tileset)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette!=null&&this.palette!=palette)
			this.palette.removeChangeListener(paletteChangeListener);
		this.tileset=tileset;
		this.palette=palette;
		// A destination of 8192 (0x2000) or more shows 6 rows (48 px) of tiles; anything lower
		// shows 8 rows (64 px). The image is rebuilt only when this height changes.
		if (tiles==null||tiles.getHeight()!=(tileset.getDestination()>=8192?48:64))
			tiles=new BufferedImage(256,tileset.getDestination()>=8192?48:64,BufferedImage.TYPE_INT_ARGB);
		
		//Update colors to use
		int i=0;
		for (int c:palette.getColors())
			colors[i++]=new Color((c&3)*255/3,((c&0xC)>>2)*255/3,((c&0x30)>>4)*255/3);
		
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		selectedTile=-1;
		selectedSubTileset=null;
		update();
	}
	
	/**
	 * Sets the tileset attributes
	 * @param attributes Attributes to set
	 */
	public void setAttributes(int attributes)
	{
		this.attributes=attributes;
		update();
	}
	
	/**
	 * Sets whether selection with the mouse is enabled
	 * @param selectionEnabled New value for selection mode
	 */
	public void setSelectionEnabled(boolean selectionEnabled)
	{
		this.selectionEnabled=selectionEnabled;
		repaint();
	}
	
	/**
	 * Sets whether the sub-tilesets can be dragged
	 * @param editable New value for edit mode
	 */
	public void setEditable(boolean editable)
	{
		this.editable=editable;
		repaint();
	}
	
	/**
	 * Sets the currently selected tile
	 * @param selectedTile Tile to select
	 */
	public void setSelectedTile(int selectedTile)
	{
		this.selectedTile=selectedTile;
		repaint();
		fireActionPerformed();
	}
	
	/**
	 * Returns the currently selected tile
	 * @return The selected tile index, or -1 if no tile is selected
	 */
	public int getSelectedTile()
	{
		return selectedTile;
	}
	
	/**
	 * Shows a specific sub-tileset
	 * @param tileset Sub-tileset to show
	 */
	public void showSubTileset(Tileset tileset)
	{
		int[] vram=tileset.getVRAM();
		int dest=tileset.getDestination();
		int end=dest+tileset.getLength();
		this.subTileset=new BufferedImage(256,48,BufferedImage.TYPE_INT_ARGB);
		if (tileset.isSprite())
		{
			for (int t=dest/32; t<end/32; t++)
				Renderer.renderSpriteCharacter(vram,t,(t%32)*8,(t/32)*8-this.tileset.getDestination()/32/32*8,colors,this.subTileset);
		}
		else
		{
			for (int t=dest/32; t<end/32; t++)
				Renderer.renderCharacter(vram,0x800|t,(t%32)*8,(t/32)*8-this.tileset.getDestination()/32/32*8,colors,this.subTileset);
		}
		repaint();
	}
	
	/**
	 * Hides the sub-tileset that was being shown
	 */
	public void hideSubTileset()
	{
		this.subTileset=null;
		repaint();
	}
	
	private void update()
	{
		int[] vram=tileset.getVRAM();
		if (tileset.isSprite()) //Draw sprite tiles, 6 tiles high by 32 tiles wide, over a cleared image
		{
			Graphics2D g=tiles.createGraphics();
			// Sprite tiles leave transparent pixels, so the image is cleared first or earlier
			// content would show through.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0,0,tiles.getWidth(),tiles.getHeight());
			g.dispose();
			for (int t=0; t<192; t++)
				Renderer.renderSpriteCharacter(vram,t,(t%32)*8,(t/32)*8,colors,tiles);
		}
		else if (tileset.getDestination()>=0x2000) //Draw background 2 tileset, 6 full tiles high by 32 tiles wide
		{
			for (int t=0; t<192; t++)
				Renderer.renderCharacter(vram,0x900|t,(t%32)*8,(t/32)*8,colors,tiles);
		}
		else //Draw background 1 tileset, 8 full tiles high by 32 tiles wide
		{
			for (int t=0; t<256; t++)
				Renderer.renderCharacter(vram,(attributes<<8)|t,(t%32)*8,(t/32)*8,colors,tiles);
		}
		repaint();
	}
	
	/**
	 * Sets whether this panel should always match parent's width
	 * @param matchParentWidth True to always match parent's width
	 */
	public void setMatchParentWidth(boolean matchParentWidth)
	{
		this.matchParentWidth=matchParentWidth;
	}
	
	@Override
	public float getScale()
	{
		return scale;
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		float preferredScale=getPreferredScale();
		if (matchParentWidth&&getParent()!=null&&getParent().getWidth()>0)
		{
			preferredScale=(float)getParent().getWidth()/tiles.getWidth();
			if (isIntegerScaling())
				preferredScale=(int)preferredScale;
		}
		return new Dimension((int)(tiles.getWidth()*preferredScale),(int)(tiles.getHeight()*preferredScale));
	}
	
	private int toScreenX(int x)
	{
		// Points left of the image map to a negative coordinate, one lower than truncation gives,
		// so the tile division below stays negative instead of landing on column 0.
		return x>=offsetX?(int)((x-offsetX)/scale):((int)((x-offsetX)/scale)-1);
	}
	
	private int toScreenY(int y)
	{
		return y>=offsetY?(int)((y-offsetY)/scale):((int)((y-offsetY)/scale)-1);
	}
	
	/**
	 * Notifies all listeners that an action event has happened on this panel
	 */
	protected final void fireActionPerformed()
	{
		for (ActionListener al:listeners)
			al.actionPerformed(null);
	}
	
	/**
	 * Adds an action listener that will be notified every time an action is performed on this panel
	 * @param listener Listener to add
	 */
	public final void addActionListener(ActionListener listener)
	{
		// Duplicate registrations are ignored, so each listener is notified at most once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removes an action listener
	 * @param listener Listener to remove
	 */
	public final void removeActionListener(ActionListener listener)
	{
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		
		// All overlays are drawn onto a copy, so the cached tile image stays unmarked between
		// paints.
		BufferedImage img=new BufferedImage(tiles.getWidth(),tiles.getHeight(),tiles.getType());
		Graphics2D g=img.createGraphics();
		g.drawImage(tiles,0,0,null);
		g.setColor(Color.RED);
		Stroke stroke=g.getStroke();
		g.setStroke(new BasicStroke(1.5f));
		//Draw cross on unused tiles
		if (tileset.getDestination()>=0x2000)
		{
			for (int t=0; t<192; t++)
				if (!tileset.contains(t))
					g.drawLine((t%32)*8+1,(t/32)*8+1,(t%32)*8+6,(t/32)*8+6);
		}
		else
		{
			for (int t=0; t<256; t++)
				if (!tileset.contains(t))
					g.drawLine((t%32)*8+1,(t/32)*8+1,(t%32)*8+6,(t/32)*8+6);
		}
		
		if (subTileset!=null)
			g.drawImage(subTileset,0,0,null);
		
		if (editable&&selectedSubTileset!=null)
		{
			g.setColor(tileset.isSprite()?Color.MAGENTA:Color.WHITE);
			g.setStroke(stroke);
			int t=tileset.getTilesDestination(selectedSubTileset)/32;
			int x=t%32*8, y=t/32*8;
			// Length in bytes divided by 32 gives tiles, multiplied by 8 gives outline pixels. For
			// example, 96 bytes gives 3 tiles, which is 24 px.
			int len=selectedSubTileset.getLength()/32*8;
			g.drawLine(x,y,x,y+7);
			// The selection outline can wrap past the right edge. Each pass draws the top and
			// bottom edges for one row segment, then continues at column 0 of the next row.
			do
			{
				int x2=x%img.getWidth();
				int w=Math.min(img.getWidth()-x2,len);
				g.drawLine(x2,y,x2+w-1,y);
				g.drawLine(x2,y+7,x2+w-1,y+7);
				x=x2+w;
				y+=8;
				len-=w;
			} while (len>0);
			// The closing vertical edge sits at the end of the last segment, one row above where
			// the loop stopped.
			g.drawLine(x-1,y-7,x-1,y);
		}
		else if (selectionEnabled&&selectedTile>=0)
		{
			g.setColor(tileset.isSprite()?Color.MAGENTA:Color.WHITE);
			g.setStroke(stroke);
			g.drawRect((selectedTile%32)*8,(selectedTile/32)*8,7,7);
		}
		g.dispose();
		
		Insets insets=getInsets();
		int width=getWidth()-(insets.left+insets.right), height=getHeight()-(insets.top+insets.bottom);
		
		float scale=Math.min((float)width/img.getWidth(),(float)height/img.getHeight());
		if (isIntegerScaling())
		{
			//Update scale with a little bit of hysteresis, avoiding updating it if it is close to what it already is
			if (scale-this.scale<0||scale-this.scale>=1)
			{
				float newScale;
				if (matchParentWidth)
					newScale=Math.max(1,(int)scale);
				else
					newScale=Math.max(1,(int)(this.scale+Math.max(-1,Math.min(1,(scale-this.scale)*1))));
				if (this.scale!=newScale)
				{
					this.scale=newScale;
					// A scale change is reported while painting, before the offsets below are
					// recomputed from the new scale.
					scaleUpdated();
				}
			}
		}
		else
		{
			//Update scale with a little bit of hysteresis, avoiding updating it if it is close to what it already is
			if (Math.abs(scale-this.scale)*img.getWidth()>2&&Math.abs(scale-this.scale)*img.getHeight()>2)
			{
				this.scale+=(scale-this.scale)*0.5f;
				scaleUpdated();
			}
		}
		// The image is centered inside the insets. The offset is never negative, so an oversized
		// image is pinned to the top-left corner.
		offsetX=Math.max(0,(int)((width-img.getWidth()*this.scale)/2))+insets.left;
		offsetY=Math.max(0,(int)((height-img.getHeight()*this.scale)/2))+insets.top;
		
		//Draw using nearest neighbor with set scale
		graphics.drawImage(img,offsetX,offsetY,(int)(img.getWidth()*this.scale),(int)(img.getHeight()*this.scale),null);
	}
}
