/*
 * Renders the 256 metatiles as a 16 by 16 grid of 16-pixel cells into a cached 256x256 image, lets
 * the user pick one with the mouse, and routes edits, pastes and flips to the metatile set through
 * KiddEd transactions. Change listeners on the tileset, palette and metatile set keep the cached
 * image current, redrawing one cell or the whole grid. paintComponent copies the cache into a
 * second image, draws the selection box and red crosses on that copy, and scales it into the
 * panel. The offsets and scale that painting leaves behind are what the mouse handlers use to map
 * clicks back to cells.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import editors.KiddEd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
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

public class MetaTilesetPanel extends ScalablePanel 
{
	/**
	 * Captured when the panel is built, so the pointer can return to whatever cursor the panel
	 * started with once the mouse leaves the grid.
	 */
	private final Cursor   DEFAULT_CURSOR = this.getCursor();
	private final Cursor   HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	/**
	 * Cached rendering of all metatiles without overlays; cell i sits at x = i % 16 * 16, y = i /
	 * 16 * 16.
	 */
	private final BufferedImage metaTiles = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    /**
     * Scratch copy of the cache that overlays are drawn on each paint, so the cache itself never
     * holds selection boxes or crosses.
     */
    private final BufferedImage buffer = new BufferedImage(metaTiles.getWidth(), metaTiles.getHeight(), metaTiles.getType());
	/**
	 * Decoded palette entries: each 6-bit value holds 2 bits each of red, green and blue, scaled
	 * from 0..3 to 0..255, so 0x06 becomes (170, 85, 0).
	 */
	private Color[]      colors = new Color[32];
	
    private MetaTileset  metaTileset;
    private Tileset      tileset;
    private Palette      palette;
	
    private int               selectedMetaTile;
    /**
     * -1 means the whole metatile is selected; 0..3 picks a quarter, left to right then top to
     * bottom.
     */
    private int               selectedSubTile = -1;
    private boolean           selectUnusableEnabled;
    private boolean           showTileAttributes;
    /**
     * Set by a right-click and cleared on every press, so listeners can tell an edit request from
     * a plain selection.
     */
    private boolean           editRequested;
    
    /**
     * Placement and zoom of the image from the last paint; the mouse mapping relies on them.
     */
    private int offsetX, offsetY;
    private float scale = 1;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	
	
	
    private final ChangeListener tilesetChangeListener = new ChangeListener() 
    {
        @Override
        public void changeOccurred(Change change) 
        {
            // Redraws only when the value the change reports for the tileset is below 256; other
            // values leave the image as it is.
            if (change.getData(tileset) < 256) update();
        }
    };
    

    
    private final ChangeListener paletteChangeListener = new ChangeListener() 
    {
        @Override
        public void changeOccurred(Change change) 
        {
        	// A negative index means a whole palette group has changed (group 2: both palettes)
        	int index = change.getData(palette);
            if (index < 0)
            {
            	// -1 maps to group 0 (colors 0..15), -2 to group 1 (16..31) and -3 to group 2,
            	// which is widened to all 32 colors.
            	int group = -index - 1;
            	int first = group * 16;
            	int end = first + 16;
            	
            	if (group == 2) {
            		first = 0;
            		end = 32;
            	}
            	
            	for (int c = first; c < end; c++) {
            		int color = palette.getColors()[c];
            		colors[c] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
            	}
            }
            else
            {
        		int color = palette.getColors()[index];
        		colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
        	}
            // Every palette change redraws the whole grid, since any cell may use the changed
            // colors.
            update();
        }
    };
    
    
    
    private final ChangeListener metaTileChangeListener = new ChangeListener() 
    {
        @Override
        public void changeOccurred(Change change) 
        {
        	int index = change.getData(metaTileset);
            if (index < 0) update();
            else {
	            // Only the changed cell is redrawn; index 37, for example, lands at x = 80, y =
	            // 32.
	            Renderer.renderMetaTile(tileset.getVRAM(), metaTileset.getMetaTile(index), 
	            		index % 16 * 16, index / 16 * 16, showTileAttributes, colors, metaTiles);
            	repaint();
            }
        }
    };

    
    
	private final MouseAdapter mouseAdapter = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent event)
		{
			int screenX = toScreenX(event.getX());
	        int screenY = toScreenY(event.getY());
	        
	        // Reset first so a left-click after a right-click does not keep reporting an edit
	        // request.
	        editRequested = false;
	        
	        if (screenX >= 0 && screenX < metaTiles.getWidth() && screenY >= 0 && screenY < metaTiles.getHeight()) {
	        	// The cell index is row * 16 + column, so the image point (40, 20) selects 1 * 16
	        	// + 2 = 18.
	        	if (SwingUtilities.isLeftMouseButton(event)) setSelectedMetaTile(screenY / 16 * 16 + screenX / 16);	
	        	else if (SwingUtilities.isRightMouseButton(event)) {
	        		// Set before selecting because setSelectedMetaTile fires the action listeners,
	        		// which can then read isEditRequested.
	        		editRequested = true;
	        		setSelectedMetaTile(screenY / 16 * 16 + screenX / 16);	
	        	}
	        }
		}
	};
	
	
	
	private final MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter()
	{
		@Override
		public void mouseMoved(MouseEvent event)
		{
			int screenX = toScreenX(event.getX());
	        int screenY = toScreenY(event.getY());
	        
	        // Shows the hand cursor only over the grid; the bounds match those mousePressed uses
	        // for selection.
	        if (screenX < 0 || screenX >= metaTiles.getWidth() || screenY < 0 || screenY >= metaTiles.getHeight()) 
	        	MetaTilesetPanel.this.setCursor(DEFAULT_CURSOR);
	        else MetaTilesetPanel.this.setCursor(HAND_CURSOR);
		}
	};
	
	
	
	
	public MetaTilesetPanel(MetaTileset metaTileset, Tileset tileset, Palette palette) 
	{
	    setTileset(metaTileset, tileset, palette);
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseMotionAdapter);	
	}
	
	
	
	
    public void copyToClipboard()
    {
    	String dataString = "";
    	for (int[] tileRow: metaTileset.getMetaTiles()) {
	    	for (int value: tileRow) {
		    	if (!dataString.isEmpty()) dataString += " ";
		    	// Each value becomes a dollar sign and at least two upper-case hex digits, so 10
		    	// gives "$0A"; all metatiles are joined in order with single spaces.
		    	dataString += String.format("$%02X", value);
	    	}
    	}
    	
    	final String dataString1 = dataString;
    	
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        c.setContents(new Transferable() 
        {
        	// The field is set when the Transferable is built, so it copies the cache's pixels at
        	// that moment; later redraws do not alter what was copied.
        	private BufferedImage data = new BufferedImage(metaTiles.getColorModel(), 
        			metaTiles.copyData(null), metaTiles.isAlphaPremultiplied(), null);
        	
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) 
            {
                if (!DataFlavor.stringFlavor.equals(flavor) && !DataFlavor.imageFlavor.equals(flavor)) return false;
                return true;
            }
            
            @Override
            public DataFlavor[] getTransferDataFlavors() 
            {
                return new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.imageFlavor };
            }
            
            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException 
            {
                if (!this.isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
                if (DataFlavor.stringFlavor.equals(flavor)) return dataString1;
                else return data;
            }
        }, null);
    }
	
	
	
	
    public void copySelectedMetaTileToClipboard()
    {
        BufferedImage dataImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);;
    	Renderer.renderMetaTile(tileset.getVRAM(), metaTileset.getMetaTile(selectedMetaTile), 0, 0, false, colors, dataImage);
    	
    	String dataString = "";
    	// The same "$XX" format as the full copy, but only the selected metatile's 8 values.
    	for (int value: metaTileset.getMetaTile(selectedMetaTile)) {
	    	if (!dataString.isEmpty()) dataString += " ";
	    	dataString += String.format("$%02X", value);
    	}
    	
    	final String dataString1 = dataString;
    	
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        c.setContents(new Transferable() 
        {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) 
            {
                if (!DataFlavor.stringFlavor.equals(flavor) && !DataFlavor.imageFlavor.equals(flavor)) return false;
                return true;
            }
            
            @Override
            public DataFlavor[] getTransferDataFlavors() 
            {
                return new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.imageFlavor };
            }
            
            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException 
            {
                if (!this.isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
                if (DataFlavor.stringFlavor.equals(flavor)) return dataString1;
                else return dataImage;
            }
        }, null);
    }
    
    
    public boolean canPasteFromClipboard()
    {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
	        if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
	        	// Accepts only exactly 2048 tokens, 256 metatiles of 8 values each, matching what
	        	// copyToClipboard writes.
	        	String[] string = ((String) c.getData(DataFlavor.stringFlavor)).split(" ");
	        	if (string.length != 2048) return false;
	        	for (int i = 0; i < string.length; i++) {
		        	// The first character of each token is dropped without checking it, and the
		        	// rest must parse as hex.
		        	try { Integer.parseInt(string[i].substring(1), 16); }
		        	catch (NumberFormatException e) { return false; } 
	        	}
	        	return true;
	        }	
    	}
    	// Happens if clipboard is used by another application
    	catch (IllegalStateException e) { return false; }
    	catch (UnsupportedFlavorException e) { e.printStackTrace(); }
    	catch (IOException e) { e.printStackTrace(); }
    	return false;
    }
    
    
    public void pasteFromClipboard()
    {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
	        if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
	        	setMetaTiles((String) c.getData(DataFlavor.stringFlavor));
	        }	
    	}
    	// Happens if clipboard is used by another application
    	catch (IllegalStateException e) {}
    	catch (UnsupportedFlavorException e) { e.printStackTrace(); }
    	catch (IOException e) { e.printStackTrace(); }
    }
    
    
    private void setMetaTiles(String s)
    {
    	String[] string = s.split(" ");
    	// The token count and every value are checked before anything is applied, so a bad token
    	// leaves the metatile set untouched.
    	if (string.length != 2048) return;
    	final int[][] metaTiles = new int[256][8];
    	for (int row = 0; row < metaTiles.length; row++) {
    		for (int col = 0; col < metaTiles[0].length; col++) {
	        	// Token index is row * 8 + col, so metatile 3, value 5 is token 29.
	        	try { metaTiles[row][col] = Integer.parseInt(string[row * 8 + col].substring(1), 16); }
	        	catch (NumberFormatException e) { return; } 
    		}
    	}
		// The whole set is replaced inside one transaction, as a single change.
		KiddEd.startTransaction(new Runnable() { public void run() { 
			metaTileset.setMetaTiles(metaTiles);
		}});
    }
    
    
    
    public boolean canPasteMetaTileFromClipboard()
    {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
	        if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
	        	String[] string = ((String) c.getData(DataFlavor.stringFlavor)).split(" ");
	        	if (string.length != 8) return false;
	        	for (int i = 0; i < string.length; i++) {
		        	try { Integer.parseInt(string[i].substring(1), 16); }
		        	catch (NumberFormatException e) { return false; } 
	        	}
	        	return true;
	        }	
    	}
    	// Happens if clipboard is used by another application
    	catch (IllegalStateException e) { return false; }
    	catch (UnsupportedFlavorException e) { e.printStackTrace(); }
    	catch (IOException e) { e.printStackTrace(); }
    	return false;
    }
    
    
    public void pasteMetaTileFromClipboard()
    {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
	        if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
	        	setMetaTile((String) c.getData(DataFlavor.stringFlavor));
	        }	
    	}
    	// Happens if clipboard is used by another application
    	catch (IllegalStateException e) {}
    	catch (UnsupportedFlavorException e) { e.printStackTrace(); }
    	catch (IOException e) { e.printStackTrace(); }
    }
    
    
    private void setMetaTile(String s)
    {
    	String[] string = s.split(" ");
    	// Same checks as setMetaTiles but for one metatile of 8 values, which replaces the
    	// currently selected one.
    	if (string.length != 8) return;
    	final int[] metaTile = new int[8];
    	for (int i = 0; i < metaTile.length; i++) {
        	try { metaTile[i] = Integer.parseInt(string[i].substring(1), 16); }
        	catch (NumberFormatException e) { return; } 
    	}
		KiddEd.startTransaction(new Runnable() { public void run() { 
			metaTileset.setMetaTile(selectedMetaTile, metaTile);
		}});
    }
	
	

	
	public void setTileset(MetaTileset metaTileset, Tileset tileset, Palette palette)
	{
        // Listeners are removed only from objects being replaced, so changes to the old data stop
        // redrawing this panel.
        if (this.tileset != null && this.tileset != tileset) this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null && this.palette != palette) this.palette.removeChangeListener(paletteChangeListener);
	    if (this.metaTileset != null && this.metaTileset != metaTileset) this.metaTileset.removeChangeListener(metaTileChangeListener);
        this.tileset = tileset;
	    this.metaTileset = metaTileset;
	    this.palette = palette;

	    // Decode palette colors
	    int index = 0;
	    // Fills the color table in palette order with the same 2-bits-per-channel decoding the
	    // palette listener uses.
	    for (int rgb: palette.getColors()) colors[index++] = new Color((rgb & 0x03) * 255 / 3, ((rgb & 0x0C) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3); 

	    tileset.addChangeListener(tilesetChangeListener);
	    palette.addChangeListener(paletteChangeListener);
	    metaTileset.addChangeListener(metaTileChangeListener);
	    
	    // The sub-tile selection is cleared because it belonged to the old data; the selected
	    // metatile index is kept.
	    selectedSubTile = -1;
	    update();
	}
	
	
	
	public void setShowTileAttributes(boolean value)
	{
		showTileAttributes = value;
		update();
	}
	
	
	
	public boolean isShowTileAttributes()
	{
		return showTileAttributes;
	}
	
	
	
	@Override
	public float getScale()
	{
		return scale;
	}
	
	
	
    @Override
	public Dimension getPreferredSize()
	{
	    Insets insets = getInsets();
	    // The preferred size is the 256x256 grid times the preferred scale, plus the border
	    // insets.
	    return new Dimension((int)(metaTiles.getWidth()*getPreferredScale()) + insets.left + insets.right, (int)(metaTiles.getHeight()*getPreferredScale()) + insets.top + insets.bottom);
	}
	
	
	
	/**
	 * Casting truncates toward zero, so points just left of or above the offset would map to 0 and
	 * count as inside; subtracting 1 keeps them negative. With offset 10 and scale 2, x = 9 gives
	 * -1.
	 */
	private int toScreenX(int screenX) { return screenX >= offsetX ? (int) ((screenX - offsetX) / scale) : ((int) ((screenX - offsetX) / scale)) - 1; }
	private int toScreenY(int screenY) { return screenY >= offsetY ? (int) ((screenY - offsetY) / scale) : ((int) ((screenY - offsetY) / scale)) - 1; }
	
	
	
    public void setSelectedMetaTile(int index)
    {
        // Requests for unusable metatiles are ignored unless selectUnusableEnabled is set; a
        // successful selection clears the sub-tile and notifies listeners.
        if (selectUnusableEnabled || metaTileset.isUsable(index, tileset)) 
        {
            this.selectedMetaTile = index;
            selectedSubTile = -1;
            this.repaint();
            fireActionPerformed();   
        }
    }
    
    
    
    public boolean isSelectUnusableEnabled() { return selectUnusableEnabled; }
    public void setSelectUnusableEnabled(boolean value) { selectUnusableEnabled = value; }
    
    
	
    /**
     * No range check here; paintComponent treats any negative value as no sub-tile selection.
     */
    public void setSelectedMetaSubTile(int index)
    {
        this.selectedSubTile = index;
        this.repaint();
    }
    
    
    
    public int getSelectedMetaTileIndex()
    {
    	return selectedMetaTile;
    }
	
	
    
    public int[] getSelectedMetaTile()
    {
        return metaTileset.getMetaTile(selectedMetaTile);
    }
	
	
	
    public void setSubTile(final int tile)
    {
    	// Does nothing unless a sub-tile is selected.
    	if (selectedSubTile >= 0) KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.setSubTile(selectedMetaTile, selectedSubTile, tile);
    	}});
    }
    

    
    public void setPalette(final int palette)
    {
    	// Unlike setSubTile, this and the flag, priority and flip setters below pass
    	// selectedSubTile as is, -1 included, and leave its meaning to the metatile set.
    	KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.setPalette(selectedMetaTile, selectedSubTile, palette);
    	}});
    }
    
    
    
    public void setFlags(final int flags)
    {
    	KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.setFlags(selectedMetaTile, selectedSubTile, flags);
    	}});
    }
    
    
    
    public void setPriority(final boolean priority)
    {
    	KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.setPriority(selectedMetaTile, selectedSubTile, priority);
    	}});
    }
    
    
    
    public void flipH()
    {
    	KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.flipH(selectedMetaTile, selectedSubTile);
    	}});
    }
    
    
    
    public void flipV()
    {
    	KiddEd.startTransaction(new Runnable() { public void run() {
        	metaTileset.flipV(selectedMetaTile, selectedSubTile);
    	}});
    }
    
    

    public boolean isEditRequested() 
    {
    	return editRequested;
    }


    
    private void update()
    {
		int[] vram = tileset.getVRAM();
        int[][] metaTiles = metaTileset.getMetaTiles();
        for (int i = 0; i < metaTiles.length; i++) Renderer.renderMetaTile(vram, metaTiles[i], i % 16 * 16, i / 16 * 16, showTileAttributes, colors, this.metaTiles);
        this.repaint();
    }
	
	
	
	protected final void fireActionPerformed()
	{
	    // Listeners receive a null event, so they must query the panel for state.
	    for (ActionListener l: listeners) l.actionPerformed(null);
	}
	
	
	
	public final void addActionListener(ActionListener l)
	{
	    // A listener already present is not added twice, so it is notified once per selection.
	    if (!listeners.contains(l)) listeners.add(l);
	}
	
	
	
	public final void removeActionListener(ActionListener l)
	{
	    listeners.remove(l);
	}
	
	
	
	@Override
	protected void paintComponent(Graphics g)
	{
	    super.paintComponent(g);
	    
        // Overlays go on the scratch buffer, leaving the cached rendering clean for the next
        // paint.
        Graphics2D b = (Graphics2D) buffer.createGraphics();
		b.drawImage(metaTiles, 0, 0, null);
        
        // Selected metatile
        if (selectedMetaTile >= 0) {
        	if (selectedSubTile >= 0)
        	{
	        	b.setColor(Color.WHITE);
	        	// Quarter columns come from subTile % 2 and rows from subTile / 2; metatile 18
	        	// with sub-tile 3 boxes (40, 24).
	        	b.drawRect(selectedMetaTile % 16 * 16 + selectedSubTile % 2 * 8, selectedMetaTile / 16 * 16 + selectedSubTile / 2 * 8, 8, 8);
        	}
        	else
        	{
	        	b.setColor(Color.WHITE);
	        	b.drawRect(selectedMetaTile % 16 * 16, selectedMetaTile / 16 * 16, 16, 16);
        	}
        }
        
        // Cross out unusable (\) and invalid (/) metatiles
        b.setColor(Color.RED);
        b.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 256; i++) {
        	// A backslash line marks metatiles that are unusable with the current tileset; the
        	// next line adds a slash for invalid ones, so a cell failing both shows an X.
        	if (!metaTileset.isUsable(i, tileset)) b.drawLine(i % 16 * 16 + 1, i / 16 * 16 + 1, i % 16 * 16 + 14, i / 16 * 16 + 14);
        	if (!metaTileset.isValid(i)) b.drawLine(i % 16 * 16 + 1, i / 16 * 16 + 14, i % 16 * 16 + 14, i / 16 * 16 + 1);
        }
		b.dispose();
		
        // Draw centered
        Insets insets = getInsets();
	    int width = getWidth() - (insets.left + insets.right);
	    int height = getHeight() - (insets.top + insets.bottom);
	    
		// Auto scaling
		float _scale = Math.min((float)width / buffer.getWidth(), (float)height / buffer.getHeight());
		// In integer mode the scale changes only when the fitting scale is lower, or at least one
		// higher; each paint moves it at most one step and never below 1. From 1 toward 3.4 it
		// goes to 2; from 3 toward 2.7 it drops to 2.
		if (isIntegerScaling()) {
			if (_scale - scale < 0 || _scale - scale >= 1) {
				float i = Math.max(1, (int)(scale + Math.max(-1, Math.min(1, (_scale - scale) * 1.0f))));
				if (scale != i) {
					scale = i;
					scaleUpdated();
				}
			}
		}
		else {
			// Otherwise the scale moves halfway toward the fit when the gap exceeds 2 pixels in
			// both dimensions; from 1 toward 2 it becomes 1.5.
			if (Math.abs(_scale - scale) * buffer.getWidth() > 2 && Math.abs(_scale - scale) * buffer.getHeight() > 2) {
				scale += (_scale - scale) * 0.50f;
				scaleUpdated();
			}
		}
	
		// The image is centered, but the offset is clamped at zero so an image larger than the
		// panel starts at the top-left inset.
		offsetX = Math.max(0, (int) ((width - buffer.getWidth() * scale) / 2)) + insets.left;
	    offsetY = Math.max(0, (int) ((height - buffer.getHeight() * scale) / 2)) + insets.top;
	    g.drawImage(buffer, offsetX, offsetY, (int)(buffer.getWidth() * scale), (int)(buffer.getHeight() * scale), null);
	}
}
