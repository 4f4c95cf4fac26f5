package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

/**
 * A set of tiles.
 */
public class Tileset implements Changable {
	protected final int address;
	protected int level;
	protected boolean memoryDirty = true;
	private volatile boolean dirty;
	protected final int[] vram;
	
	protected int destination;
	private int length;
	
	/**
	 * ROM source address of each 32-byte tile slot in VRAM, indexed by VRAM address / 32;
	 * Integer.MAX_VALUE marks a slot that no tile was loaded into.
	 */
	protected int[] tileSources = new int[0x200];
	private LinkedList<Tiles> tilesList;
	
	protected final int[] memory;
	protected final Z80 cpu;
	
	private final ChangeListener tilesChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			if (cpu != null) {
				for (int[] change2 : change.getOldData()) {
					int address = change2[0];
					// Only writes to fixed memory below 0x8000, or to the bank currently paged
					// into the 0x8000 slot, are mirrored into the local copy; e.g. ROM address
					// 0x1C010 lies in bank 7 and maps to 0x8010 while bank 7 is paged.
					if (address < 0x8000 || address / 0x4000 == (memory[0xFFFF] & 0x7f)) {
						if (address >= 0x8000)
							address = 0x8000 | (address & 0x3FFF);
						memory[address] = KiddEd.readByte(change2[0]);
						memoryDirty = true;
					}
					else if (address >= 0x8000)
						memoryDirty = true;
				}
			}
			else {
				memoryDirty = true;
			}
			
			for (KiddEd.TransactionObject object : change.getTransactionObjects()) {
				if (object.getObject() instanceof Tiles) {
					// A change to Tiles that belong to this tileset always affects it; otherwise
					// the change matters only when its tile index falls inside this tileset's ROM
					// source range.
					if (Tileset.this.contains((Tiles) object.getObject())) {
						fireChangeOccurred(new Change(Tileset.this, destination / 32, change.getOldData()));
						break;
					}
					
					int index = change.getData(object.getObject());
					int source = ((Tiles) object.getObject()).getSource() + index * 32;
					
					// A negative index means the change covers no single tile, so it is forwarded
					// as well.
					if (index < 0 || (source >= getSource() && source < getSource() + getLength())) {
						fireChangeOccurred(new Change(Tileset.this, destination / 32, change.getOldData()));
						break;
					}
				}
			}
		}
	};
	
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		public void changeOccurred(Change change) {
			if (cpu != null) {
				for (int[] change2 : change.getOldData()) {
					int address = change2[0];
					if (address < 0x8000 || address / 0x4000 == (memory[0xFFFF] & 0x7f)) {
						if (address >= 0x8000)
							address = 0x8000 | (address & 0x3FFF);
						memory[address] = KiddEd.readByte(change2[0]);
						memoryDirty = true;
					}
					else if (address >= 0x8000)
						memoryDirty = true;
				}
			}
			
			for (KiddEd.TransactionObject object : change.getTransactionObjects()) {
				// Changes from a SpriteTileset are forwarded with 0x100, other changes with 0.
				if (object.getObject() instanceof SpriteTileset) {
					fireChangeOccurred(new Change(Tileset.this, 0x100, change.getOldData()));
					return;
				}
			}
			
			fireChangeOccurred(new Change(Tileset.this, 0, change.getOldData()));
		}
	};
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<>();
	
	/**
	 * Creates a Tileset object.
	 *
	 * @param address an address at which the tileset is located in the ROM
	 */
	public Tileset(int address) {
		this(address, 1);
	}
	
	/**
	 * Creates a Tileset object.
	 *
	 * @param address an address at which the tileset is located in the ROM
	 * @param level the level to which the tileset belongs
	 */
	protected Tileset(final int address, int level) {
		this.address = address;
		// Stored as zero based, while the level byte poked into RAM at 0xC023 keeps the one based
		// value.
		this.level = level - 1;
		memory = new int[0x10000];
		
		updateMemory();
		// Bank 3 is paged into the 0x8000 slot before the loading code is run.
		KiddEd.loadBank2(memory, 3);
		memory[0xC023] = level;
		
		cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		vram = vdp.getVRAM();
		
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int port, int value, int time) {
				if (port == 0xFFFE)
					KiddEd.loadBank1(memory, value);
				else if (port == 0xFFFF)
					KiddEd.loadBank2(memory, value);
				else if (port >> 6 == 2) {
					// A negative value marks a port read, which is answered from the VDP rather
					// than written to it.
					if (value < 0)
						cpu.setInput(vdp.readByte(port & 1, time));
					else
						vdp.processInput(port & 1, value, time);
				}
			}
		});
		
		vdp.addOutputListener(new OutputListener() {
			private int end;
			
			public void outputAvailable(int port, int value, int time) {
				// Each VRAM address set below 0x3800 counts as the start of a tile write; HL is
				// taken as the ROM source of that tile, and the smallest source seen for a slot is
				// kept.
				if (port == 3 && (value & 0x3FFF) < 0x3800) {
					// A destination of vram.length is the sentinel getVRAM sets before a run, so
					// the span tracked from an earlier run is discarded.
					if (destination >= vram.length) {
						end = 0;
						length = 0;
					}
					
					if (KiddEd.RESOLVE_ADDRESS(cpu.getHL(), memory[0xFFFF]) < tileSources[(value & 0x3FFF) >> 5])
						tileSources[(value & 0x3FFF) >> 5] = KiddEd.RESOLVE_ADDRESS(cpu.getHL(), memory[0xFFFF]);
					
					// The span grows both ways in 32-byte steps; e.g. writes at 0x0040 and then
					// 0x0000 give a destination of 0 and a length of 0x60.
					if ((value & 0x3FE0) < destination) {
						destination = value & 0x3FE0;
						length = end - destination;
					}
					
					if ((value & 0x3FE0) + 32 > end) {
						end = (value & 0x3FE0) + 32;
						length = end - destination;
					}
				}
			}
		});
	}
	
	/**
	 * Creates a Tileset object.
	 *
	 * @param address an address at which the tileset is located in the ROM
	 * @param hl the HL register pair value to load
	 * @param de the DE register pair value to load
	 */
	public Tileset(final int address, int hl, int de) {
		this.address = address;
		memory = new int[0x10000];
		
		updateMemory();
		if (hl != 0)
			KiddEd.loadBank2(memory, hl / 0x4000);
		
		cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		
		// HL is given as a ROM address; addresses from 0x8000 up are folded into the 0x8000 slot,
		// whose bank was paged in from hl / 0x4000 just above.
		cpu.setHL(hl < 0x8000 ? hl : (0x8000 | (hl & 0x3FFF)));
		cpu.setDE(de);
		vram = vdp.getVRAM();
		
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int port, int value, int time) {
				if (port == 0xFFFF)
					KiddEd.loadBank2(memory, value);
				else if (port == 0xFFFE)
					KiddEd.loadBank1(memory, value);
				else if (port >> 6 == 2) {
					if (value < 0)
						cpu.setInput(vdp.readByte(port & 1, time));
					else
						vdp.processInput(port & 1, value, time);
				}
			}
		});
		
		vdp.addOutputListener(new OutputListener() {
			private int end;
			
			public void outputAvailable(int port, int value, int time) {
				if (port == 3 && (value & 0x3FFF) < 0x3800) {
					if (destination >= vram.length) {
						end = 0;
						length = 0;
					}
					
					if (KiddEd.RESOLVE_ADDRESS(cpu.getHL(), memory[0xFFFF]) < tileSources[(value & 0x3FFF) >> 5])
						tileSources[(value & 0x3FFF) >> 5] = KiddEd.RESOLVE_ADDRESS(cpu.getHL(), memory[0xFFFF]);
					
					if ((value & 0x3FE0) < destination) {
						destination = value & 0x3FE0;
						length = end - destination;
					}
					
					if ((value & 0x3FE0) + 32 > end) {
						end = (value & 0x3FE0) + 32;
						length = end - destination;
					}
				}
			}
		});
	}
	
	/**
	 * Creates a tileset consisting of a single <code>Tiles</code> object.
	 *
	 * @param tiles a <code>Tiles</code> object
	 */
	public Tileset(Tiles tiles) {
		// Without a CPU the tileset is built only from the Tiles given, and fireChangeOccurred
		// does no memory mirroring.
		address = 0;
		memory = null;
		cpu = null;
		vram = new int[0x4000];
		addTiles(tiles);
		addTilesListener(tiles);
	}
	
	/**
	 * Returns the address where the tileset begins in the ROM.
	 *
	 * @return the address where the tileset begins in the ROM
	 */
	protected final int getAddress() {
		return address;
	}
	
	/**
	 * Returns the ROM source address of the first tile of the tileset.
	 *
	 * @return the ROM source address of the first tile of the tileset
	 */
	public int getSource() {
		// getVRAM rebuilds destination, length and tileSources when memory is dirty, so it has to
		// run before they are read.
		getVRAM();
		return tileSources[(getDestination() & 0x3FFF) >> 5];
	}
	
	/**
	 * Returns the beginning of the tileset in the VRAM.
	 *
	 * @return the beginning of the tileset in the VRAM
	 */
	public int getDestination() {
		getVRAM();
		return destination;
	}
	
	/**
	 * Returns the length of the tileset.
	 *
	 * @return the length of the tileset
	 */
	public int getLength() {
		getVRAM();
		return length;
	}
	
	/**
	 * Returns the number of possible character codes in the tileset.
	 *
	 * @return the number of possible character codes in the tileset
	 */
	public int getCount() {
		getVRAM();
		int count = 0;
		
		for (int i = destination / 32; i < (destination + length) / 32; i++)
			if (tileSources[i] < Integer.MAX_VALUE && getTilesAt(i * 32) == null)
				count++;
		
		if (tilesList != null)
			for (Tiles tiles : tilesList)
				count += tiles.getLength() / 32;
		
		// Code 0 is counted even when no tile was loaded there; getCharCodes and contains(int)
		// follow the same rule.
		if ((destination & 0x2000) == 0)
			count++;
		
		return count;
	}
	
	/**
	 * Gets the array of character codes of the current tileset.
	 *
	 * @return an array containing the character codes of the current tileset
	 */
	public int[] getCharCodes() {
		int[] codes = new int[getCount()];
		
		int n = 0;
		if ((destination & 0x2000) == 0)
			codes[n++] = 0;
		for (int i = destination / 32; i < (destination + length) / 32; i++)
			if (tileSources[i] < Integer.MAX_VALUE && getTilesAt(i * 32) == null)
				codes[n++] = i;
		if (tilesList != null) {
			for (Tiles tiles : tilesList) {
				for (int i = tiles.getDestination() / 32; i < (tiles.getDestination() + tiles.getLength()) / 32;
						i++) {
					codes[n++] = i;
				}
			}
			
			return codes;
		}
		
		return codes;
	}
	
	/**
	 * Determines whether the tileset contains a tile having the character code specified.
	 *
	 * @param charCode the character code of the tile
	 * @return <code>true</code> if the tileset contains a tile having the character code specified,
	 * <code>false</code> otherwise
	 */
	public boolean contains(int charCode) {
		if (charCode < 0)
			return false;
		
		if ((destination & 0x2000) == 0 && charCode == 0)
			return true;
		
		getVRAM();
		// Bit 0x2000 of the destination becomes bit 0x100 of the code, so a code given relative to
		// the upper half is looked up in the upper half.
		charCode |= (destination & 0x2000) >> 5;
		
		if (tilesList != null) {
			for (Tiles tiles : tilesList) {
				if ((charCode << 5) >= tiles.getDestination()
						&& (charCode << 5) < tiles.getDestination() + tiles.getLength())
					return true;
			}
		}
		
		if (charCode < tileSources.length && tileSources[charCode] < Integer.MAX_VALUE)
			return true;
		
		return false;
	}
	
	/**
	 * Determines whether the tileset contains tiles obtained from the tiles specified.
	 *
	 * @param tiles the <code>Tiles</code> object
	 * @return <code>true</code> if the tileset contains tiles obtained from the tiles specified,
	 * <code>false</code> otherwise
	 */
	protected boolean contains(Tiles tiles) {
		if (tilesList != null && tilesList.contains(tiles))
			return true;
		
		return false;
	}
	
	/**
	 * Determines whether the tileset is a tileset of sprites.
	 *
	 * @return <code>true</code> if the tileset is a tileset of sprites, <code>false</code> otherwise
	 */
	public boolean isSprite() {
		if (tilesList != null && !tilesList.isEmpty())
			return tilesList.get(0).isSprite();
		
		return false;
	}
	
	/**
	 * For internal use. Signals that the VRAM data should be rebuilt.
	 */
	public void clearDirty() {
		memoryDirty = true;
	}
	
	/**
	 * For internal use. Signals that the tileset should be updated.
	 *
	 * @param index the address of the cell in the VRAM
	 * @param value the newly written byte
	 */
	public synchronized void setDirty(int index, int value) {
		// The listeners are told only if a byte actually changed; updateDirty then sends one
		// change for any number of writes.
		if (vram[index] != value) {
			vram[index] = value;
			dirty = true;
		}
	}
	
	/**
	 * For internal use. Updates the tileset in the editor views.
	 */
	public synchronized void updateDirty() {
		if (dirty)
			fireChangeOccurred(new Change(0));
		
		dirty = false;
	}
	
	/**
	 * For internal use. Copies the whole memory from ROM into local cache.
	 */
	public void updateMemory() {
		// Only the lower 32 KB is taken from ROM; the 0x8000 slot is filled by bank loads.
		KiddEd.copyFromROM(0, memory, 0, 0x8000);
		memoryDirty = true;
	}
	
	/**
	 * Adds the <code>Tiles</code> object to the tileset.
	 *
	 * @param tiles the <code>Tiles</code> object to add
	 */
	public void addTiles(Tiles tiles) {
		if (tilesList == null)
			tilesList = new LinkedList<Tiles>();
		
		tilesList.add(tiles);
		memoryDirty = true;
	}
	
	/**
	 * For internal use. Allows to update the tileset automatically.
	 *
	 * @param tiles a <code>Tiles</code> object to listen for changes in
	 */
	public void addTilesListener(Tiles tiles) {
		tiles.addChangeListener(tilesChangeListener);
	}
	
	/**
	 * For internal use. Stops the tileset from updating automatically.
	 *
	 * @param tiles a <code>Tiles</code> object to stop listening for changes in
	 */
	public void removeTilesListener(Tiles tiles) {
		tiles.removeChangeListener(tilesChangeListener);
	}
	
	/**
	 * For internal use. Enables the tileset to synchronize with <code>tileset</code>.
	 *
	 * @param tileset a <code>Tileset</code>
	 */
	public void addTilesetListener(Tileset tileset) {
		tileset.addChangeListener(tilesetChangeListener);
	}
	
	/**
	 * For internal use. Stops the tileset synchronization.
	 *
	 * @param tileset a <code>Tileset</code>
	 */
	public void removeTilesetListener(Tileset tileset) {
		tileset.removeChangeListener(tilesetChangeListener);
	}
	
	/**
	 * Returns the <code>Tiles</code> object at the VRAM address specified.
	 *
	 * @param vramAddress the VRAM address of the desired tiles
	 * @return the <code>Tiles</code> object at the VRAM address specified or <code>null</code>
	 * if there are no user-defined tiles there
	 */
	public Tiles getTilesAt(int vramAddress) {
		if (tilesList != null)
			for (Tiles tiles : tilesList)
				if (vramAddress >= tiles.getDestination()
						&& vramAddress < tiles.getDestination() + tiles.getLength())
					return tiles;
		
		return null;
	}
	
	/**
	 * Determines whether the destination for the tiles specified can be adjusted.
	 *
	 * @param tiles a <code>Tiles</code> object
	 * @return <code>true</code> if the destination for the tiles specified can be adjusted,
	 * <code>false</code> otherwise
	 */
	public boolean canSetTilesDestination(Tiles tiles) {
		return false;
	}
	
	/**
	 * Adjusts the destination for the tiles specified.
	 *
	 * @param tiles a <code>Tiles</code> object
	 * @param vramAddress the address to which the tiles should be set
	 * @throws UnsupportedOperationException if the adjustment of the destination is not supported
	 */
	public void setTilesDestination(Tiles tiles, int vramAddress) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Gets the destination for the tiles specified.
	 *
	 * @param tiles a <code>Tiles</code> object
	 * @return the destination for the tiles specified
	 */
	public int getTilesDestination(Tiles tiles) {
		if (tiles == null)
			return -1;
		
		return tiles.getDestination();
	}
	
	/**
	 * Gets a list of character codes within the tileset referring to the VRAM addresses specified.
	 *
	 * @param addresses an array of VRAM addresses for which to find the codes referring
	 * @param tiles the <code>Tiles</code> object
	 * @return an array containing character codes referring to the position of the <code>Tiles</code>
	 * object in VRAM
	 */
	public int[][] getTiles(int[][] addresses, Tiles tiles) {
		getVRAM();
		int[][] result = new int[addresses.length][addresses[0].length];
		
		for (int i = 0; i < addresses.length; i++) {
			for (int j = 0; j < addresses[i].length; j++) {
				// Negative addresses stay -1; the rest become tile indexes relative to the source
				// of tiles, with 32 bytes per tile.
				if (addresses[i][j] < 0)
					result[i][j] = -1;
				else
					result[i][j] = (tileSources[addresses[i][j]] - tiles.getSource()) / 32;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the VRAM arrangement for the tileset.
	 *
	 * @return the VRAM arrangement for the tileset
	 */
	public int[] getVRAM() {
		if (memoryDirty)
			synchronized (this) {
				Arrays.fill(vram, 0);
				Arrays.fill(tileSources, Integer.MAX_VALUE);
				destination = vram.length;
				length = 0;
				
				if (cpu != null) {
					destination = vram.length;
					cpu.execute(address);
				}
				
				if (tilesList != null) {
					// The end is worked out from the loader's span before that span is widened by
					// the Tiles objects.
					int end = (destination + length) & 0x3FE0;
					for (Tiles tiles : tilesList) {
						if ((tiles.getDestination() & 0x3FE0) < destination)
							destination = tiles.getDestination() & 0x3FE0;
						
						if (tiles.getDestination() + tiles.getLength() > end)
							end = tiles.getDestination() + tiles.getLength();
						
						System.arraycopy(tiles.getVRAM(), tiles.getDestination(), vram, tiles.getDestination(),
								tiles.getLength());
						
						for (int i = 0; i < tiles.getLength() / 32; i++)
							tileSources[(tiles.getDestination() & 0x3FFF) / 32 + i] = tiles.getSource() + i * 32;
					}
					
					length = end - destination;
				}
				
				memoryDirty = false;
			}
		
		return vram;
	}
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeTileset");
	}
	
	@Override
	public final void fireChangeOccurred(Change change) {
		if (cpu != null) {
			for (int[] change2 : change.getOldData()) {
				int address = change2[0];
				// The same bank-aware mirroring as in the listeners, so the local memory shows
				// every change before the listeners are told.
				if (address < 0x8000 || address / 0x4000 == (memory[0xFFFF] & 0x7f)) {
					if (address >= 0x8000)
						address = 0x8000 | (address & 0x3FFF);
					memory[address] = KiddEd.readByte(change2[0]);
					memoryDirty = true;
				}
			}
		}
		
		if (this instanceof LevelTileset)
			KiddEd.updateAdditionalTilesets((LevelTileset) this);
		
		for (ChangeListener listener : listeners)
			listener.changeOccurred(change);
	}
	
	@Override
	public final void addChangeListener(ChangeListener listener) {
		// A listener is added once only; later listeners are notified first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}
	
	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
