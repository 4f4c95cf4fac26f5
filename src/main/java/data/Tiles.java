/*
 * Edits tile graphics in the ROM image that KiddEd manages. Each 8x8 tile takes 8 rows of bpp
 * bitplane bytes starting at source, and column 0 of a row is bit 7. Every shift, flip and pixel
 * setter first registers the object with KiddEd's transaction, then writes through writeByte,
 * which rejects addresses outside source up to source plus getSize. getVRAM rebuilds four-plane
 * video memory, either by running a Z80 loader routine on an emulated VDP or by a plain
 * three-plane copy, and it sets end as a side effect that getSize and writeByte rely on.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class Tiles implements Changable {

	/**
	 * When positive, address is the Z80 routine getVRAM runs to load the tiles; otherwise tiles
	 * are copied raw. It also picks the default bpp.
	 */
	protected final int address;
	protected int source;
	protected final int destination, length;
	/**
	 * One past the last source byte, set by getVRAM and moveTo.
	 */
	public int end;
	protected final boolean sprite;
	protected final int color, bpp;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/**
	 * Bit-reversal table used to mirror a row of pixels; s counts the unfilled positions so the
	 * last shift moves the reversed bits to the top, e.g. 6 (00000110) becomes 0x60 (01100000) and
	 * 1 becomes 0x80.
	 */
	protected static final int[] MIRRORED_BITS = new int[256];
	static {
		for (int i=0; i<MIRRORED_BITS.length; i++) {
			int x = i;
			int s = 8;
			while (x > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= x & 1;
				x >>= 1;
				s--;
			}
			MIRRORED_BITS[i] <<= s;
		}
	}
	
	public Tiles(int address, int source, int destination, int length, boolean sprite) {
		this(address, source, destination, length, 0, sprite);
	}

	public Tiles(int address, int source, int destination, int length, int color, boolean sprite) {
		// Default bpp: 1 when a color is given, else 4 for a loader routine, 2 for a negative
		// address and 3 for address 0.
		this(address, source, destination, length, color, color > 0 ? 1 : address > 0 ? 4 : address < 0 ? 2 : 3, sprite);
	}
	
	public Tiles(int address, int source, int destination, int length, int color, int bpp, boolean sprite) {
		if (address >= 0xc000)
			System.err.println("Invalid address: " + Integer.toHexString(address));
		if (length < 0)
			throw new IllegalArgumentException("Length must not be negative");
		
		this.address = address;
		this.source = source;
		// Bit 14 is forced on so getVRAM can send destination straight to the VDP control port;
		// getDestination strips it again, e.g. 0x2000 is stored as 0x6000.
		if ((destination & 0x4000) == 0)
			System.err.println("Incorrect destination for tiles starting from " + Integer.toHexString(source));
		this.destination = 0x4000 | destination;
		this.length = length;
		this.color = color;
		this.bpp = bpp;
		this.sprite = sprite;
	}
	
	/**
	 * Shifts every plane byte left, dropping column 0 and clearing column 7.
	 */
	public void moveLeft(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		final int height = 8;
		
		for (int i=0; i<height; i++) {
			int address = source + tile * 8 * bpp + i * bpp;
			for (int j=0; j<bpp; j++)
				writeByte(address + j, (KiddEd.readByte(address + j) << 1) & 0xff);
		}
	}

	/**
	 * indices is a grid of tile numbers by row then column, with negative entries as gaps. Columns
	 * run left to right so the right neighbour is still unshifted when its bit 7 is carried into
	 * this tile's column 7.
	 */
	public void moveLeft(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		final int height = 8;
		
		for (int j=0; j<indices.length; j++)
			for (int i=0; i<indices[j].length; i++) {
				if (indices[j][i] < 0)
					continue;
				
				for (int k=0; k<height; k++) {
					int address = source + indices[j][i] * 8 * bpp + k * bpp;
					int n = 0;
					if (i < indices[j].length - 1 && indices[j][i+1] >= 0)
						n = source + indices[j][i+1] * 8 * bpp + k * bpp;
					for (int b=0; b<bpp; b++) {
						writeByte(address + b, (KiddEd.readByte(address + b) << 1) & 0xff);
						// n stays 0 without a right neighbour, so nothing is carried in.
						if (n > 0)
							KiddEd.orByteWith(address + b, KiddEd.readByte(n + b) >> 7);
					}
				}
			}
	}

	/**
	 * Each row takes the row below it and row 7 becomes zero; the conditional picks 0 before row 8
	 * would be read.
	 */
	public void moveUp(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		for (int i=0; i<8; i++) {
			int address = source + tile * 8 * bpp + i * bpp;
			int a = source + tile * 8 * bpp + (i + 1) * bpp;
			for (int b=0; b<bpp; b++)
				writeByte(address + b, i == 7 ? 0 : KiddEd.readByte(a + b));
		}
	}

	/**
	 * Tile rows run top to bottom so row 0 of the tile below is read before that tile is shifted
	 * itself.
	 */
	public void moveUp(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		for (int i=0; i<indices.length; i++)
			for (int j=0; j<indices[i].length; j++) {
				if (indices[i][j] < 0)
					continue;

				for (int k=0; k<8; k++) {
					int address = source + indices[i][j] * 8 * bpp + k * bpp;
					int s = source + indices[i][j] * 8 * bpp + (k + 1) * bpp;
					// The last row takes row 0 of the tile directly below, or zero when there is
					// none.
					if (k == 7)
						if (i < indices.length - 1 && indices[i+1][j] >= 0)
							s = source + indices[i + 1][j] * 8 * bpp;
						else
							s = 0;
					for (int b=0; b<bpp; b++)
						writeByte(address + b, s > 0 ? KiddEd.readByte(s + b) : 0);
				}
			}
	}

	/**
	 * shiftByteRight writes through KiddEd directly, not through writeByte's range check.
	 */
	public void moveRight(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		for (int i=0; i<8; i++) {
			int address = source + tile * 8 * bpp + i * bpp;
			for (int b=0; b<bpp; b++)
				KiddEd.shiftByteRight(address + b, 1);
		}
	}

	public void moveRight(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		for (int j=0; j<indices.length; j++)
			for (int i=indices[j].length-1; i>=0; i--) {
				if (indices[j][i] < 0)
					continue;

				for (int k=0; k<8; k++) {
					int address = source + indices[j][i] * 8 * bpp + k * bpp;
					int n = 0;
					if (i > 0 && indices[j][i-1] >= 0)
						n = source + indices[j][i-1] * 8 * bpp + k * bpp;
					for (int b=0; b<bpp; b++) {
						KiddEd.shiftByteRight(address + b, 1);
						if (n > 0)
							KiddEd.orByteWith(address + b, (KiddEd.readByte(n + b) & 1) << 7);
					}
				}
			}
	}

	public void moveDown(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		// Rows run bottom up so each row copies the row above before that one is overwritten.
		for (int i=7; i>=0; i--) {
			int address = source + tile * 8 * bpp + i * bpp;
			int a = source + tile * 8 * bpp + (i - 1) * bpp;
			for (int b=0; b<bpp; b++)
				writeByte(address + b, i == 0 ? 0 : KiddEd.readByte(a + b));
		}
	}

	public void moveDown(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		// Tile rows run bottom up; row 0 of each tile takes row 7 of the tile above, or zero.
		for (int i=indices.length-1; i>=0; i--)
			for (int j=0; j<indices[i].length; j++) {
				if (indices[i][j] < 0)
					continue;

				for (int k=7; k>=0; k--) {
					int address = source + indices[i][j] * 8 * bpp + k * bpp;
					int s = source + indices[i][j] * 8 * bpp + (k - 1) * bpp;
					if (k == 0)
						if (i > 0 && indices[i-1][j] >= 0)
							s = source + indices[i - 1][j] * 8 * bpp + 7 * bpp;
						else
							s = 0;
					for (int b=0; b<bpp; b++)
						writeByte(address + b, s > 0 ? KiddEd.readByte(s + b) : 0);
				}
			}
	}

	public void flipH(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		for (int i=0; i<8; i++) {
			int address = source + tile * 8 * bpp + i * bpp;
			for (int b=0; b<bpp; b++)
				writeByte(address + b, MIRRORED_BITS[KiddEd.readByte(address + b)]);

		}
	}

	public void flipH(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		for (int i=0; i<indices.length; i++)
			for (int j=0; j<(indices[i].length+1)/2; j++) {
				if (indices[i][j] < 0 && indices[i][indices[i].length-1-j] < 0)
					continue;

				for (int k=0; k<8; k++) {
					int address = source + indices[i][j] * 8 * bpp + k * bpp;
					int n = source + indices[i][indices[i].length-1-j] * 8 * bpp + k * bpp;
					// A gap on one side points both addresses at one tile; then s and the second
					// write store the same mirrored byte, so that tile is flipped once in place.
					if (indices[i][indices[i].length-1-j] < 0)
						n = address;
					if (indices[i][j] < 0)
						address = n;
					for (int b=0; b<bpp; b++) {
						int s = MIRRORED_BITS[KiddEd.readByte(address + b)];
						writeByte(address + b, MIRRORED_BITS[KiddEd.readByte(n + b)]);
						writeByte(n + b, s);
						}
				}
			}
	}

	public void flipV(int tile) {
		KiddEd.addTransactionObject(this, tile);
		
		// Swaps row i with row 7 - i (i ^ 7), so only rows 0 to 3 are walked.
		for (int i=0; i<4; i++) {
			int address = source + tile * 8 * bpp + i * bpp;
			int n = source + tile * 8 * bpp + (i ^ 7) * bpp;
			for (int b=0; b<bpp; b++) {
				int x = KiddEd.readByte(address + b);
				writeByte(address + b, KiddEd.readByte(n + b));
				writeByte(n + b, x);
			}

		}
	}

	public void flipV(int[][] indices) {
		KiddEd.addTransactionObject(this, indices[0][0]);

		// Pairs tile row i with its mirror row over the top half, rounded up; row k of one tile
		// swaps with row 7 - k of the other, so both tiles are flipped and exchanged.
		for (int i=0; i<(indices.length+1)/2; i++)
			for (int j=0; j<indices[i].length; j++) {
				if (indices[i][j] < 0)
					continue;

				for (int k=0; k<8; k++) {
					int address = source + indices[i][j] * 8 * bpp + k * bpp;
					int n = source + indices[indices.length-1-i][j] * 8 * bpp + (k ^ 7) * bpp;
					if (indices[indices.length-1-i][j] < 0)
						n = source + indices[i][j] * 8 * bpp + (k ^ 7) * bpp;
					// When the partner is the tile itself (a gap opposite, or the middle grid
					// row), only rows 0 to 3 are swapped; going on would swap each pair back.
					if (k > 3 && n == source + indices[i][j] * 8 * bpp + (k ^ 7) * bpp)
						break;
					for (int b=0; b<bpp; b++) {
						int s = KiddEd.readByte(address + b);
						writeByte(address + b, KiddEd.readByte(n + b));
						writeByte(n + b, s);
					}
				}
			}
	}
	
	/**
	 * x is a tile number and y packs row * 8 + column; e.g. y = 19 reads row 2, column 3, bit 4 of
	 * the four planes. The result is 0 to 15, and each call rebuilds VRAM.
	 */
	public int getPixel(int x, int y) {		
		int[] vram = getVRAM();
		
		int base = getDestination() + x * 32 + y/8 * 4;
		int shift = 7 - y % 8;
		
		int data = 0;
		for (int b=0; b<4; b++)
			data |= (vram[base + b] >> shift & 1) << b;
		
		return data;
	}
	
	/**
	 * Same x and y packing as getPixel, but addressed in source with bpp planes; bits of value
	 * above bpp are dropped.
	 */
	public void setPixel(int x, int y, int value) {
		int address = source + x * 8 * bpp + y/8 * bpp;
		int shift = 7 - y % 8;
		int mask = ~(1 << shift);
		
		boolean write = false;
		// Returns before registering a transaction when no plane bit would change.
		for (int b=0; b<bpp && !write; b++)
			if (KiddEd.readByte(address + b) != ((KiddEd.readByte(address + b) & mask) | ((value >> b & 1) << shift)))
				write = true;
		
		if (!write)
			return;
		
		KiddEd.addTransactionObject(this, x);

		for (int b=0; b<bpp; b++)
			writeByte(address + b, (KiddEd.readByte(address + b) & mask) | ((value >> b & 1) << shift));
	}
	
	public void setPixels(int[][] pixels) {
		// Converts the VRAM length into source bytes; e.g. 256 with bpp 3 gives 192.
		int length = getLength() * bpp / 4;
		
		KiddEd.addTransactionObject(this, -1);
		
		for (int x=0; x<pixels.length; x++)
			for (int y=0; y<pixels[x].length; y++) {
				// pixels[x][y] is image row x, column y, with tiles laid out row by row: a band of
				// tiles is width * bpp bytes, a tile 8 * bpp, a row bpp.
				int address = source + (x / 8) * pixels[x].length * bpp + (y / 8) * 8 * bpp + (x % 8) * bpp;
				// Ends only the current image row; the outer loop moves on to the next row.
				if (address - source >= length)
					break;
				int shift = 7 - (y & 7);
				int mask = ~(1 << shift);
		
				for (int b=0; b<bpp; b++)
					writeByte(address + b, (KiddEd.readByte(address + b) & mask) | ((pixels[x][y] >> b & 1) << shift));
			}
	}
	
	/**
	 * pixels[i][j] is row i, column j of one tile; shorter arrays leave the other pixels
	 * untouched.
	 */
	public void setPixels(int index, int[][] pixels) {
		KiddEd.addTransactionObject(this, index);
		
		for (int i=0; i<pixels.length; i++) {
			int address = source + index * 8 * bpp + i * bpp;
			for (int j=0; j<pixels[i].length; j++) {
				int shift = 7 - j;
				int mask = ~(1 << shift);
				for (int b=0; b<bpp; b++)
					writeByte(address + b, (KiddEd.readByte(address + b) & mask) | ((pixels[i][j] >> b & 1) << shift));
			}
		}
	}
	
	public void setPixels(int[][] indices, int[][][][] pixels) {
		KiddEd.addTransactionObject(this, indices[0][0]);
		
		for (int i=0; i<indices.length; i++)
			for (int j=0; j<indices[i].length; j++) {
				// Gaps and null tile images are skipped.
				if (indices[i][j] < 0 || pixels[i][j] == null)
					continue;
				
				for (int k=0; k<pixels[i][j].length; k++) {
					int address = source + indices[i][j] * 8 * bpp + k * bpp;
					for (int l=0; l<pixels[i][j][k].length; l++) {
						int shift = 7 - l;
						int mask = ~(1 << shift);
						for (int b=0; b<bpp; b++)
							writeByte(address + b, (KiddEd.readByte(address + b) & mask) | ((pixels[i][j][k][l] >> b & 1) << shift));
					}
				}
			}
	}
	
	public int[] getTile(int index) {
		int[] tile = new int[32];
		System.arraycopy(getVRAM(), getDestination() + index * 32, tile, 0, tile.length);
		return tile;
	}
	
	/**
	 * Size is taken before source changes, since getSize measures from source; end then moves by
	 * that size.
	 */
	public void moveTo(int address) {
		KiddEd.addTransactionObject(this, -1);
		
		int size = getSize();
		KiddEd.copyBytes(source, address, length);
		source = address;
		end = address + size;
	}
	
	public void rewrite(int address, int length) {
		KiddEd.addTransactionObject(this, -1);
		
		KiddEd.copyBytes(source, address, length);
		source = address;
	}

	public int getAddress() {
		return address;
	}

	public int getSource() {
		return source;
	}

	public int getDestination() {
		return destination & 0x3fff;
	}

	/**
	 * A set color multiplies the stored length by four, e.g. 64 becomes 256.
	 */
	public int getLength() {
		if (color > 0)
			return length * 4;
		else
			return length;
	}
	
	public int getSize() {
		// An end below source makes getSize run getVRAM, which sets end again.
		if (end < getSource())
			getVRAM();
		
		int size = end - getSource();
		
		if (size < 0)
			throw new IllegalStateException("Size must not be negative.");
		
		return size;
	}
	
	public int getBPP() {
		return bpp;
	}

	public boolean isSprite() {
		return sprite;
	}

	public boolean isValid() {
		return true;
	}

	@SuppressWarnings("static-method")
	public boolean isCompressed() {
		return false;
	}
	
	public boolean canAddTileToTileset() {
		return KiddEd.canAddTileToTileset(this);
	}
	
	public void addTile() {
		KiddEd.addTileToTileset(this);
	}
	
	public void removeTile() {
		KiddEd.removeTileFromTileset(this);
	}

	/**
	 * Moves every listener to the new object and empties this list, so this object stops notifying
	 * them.
	 */
	public CompressedTiles toCompressedTiles() {
		CompressedTiles ct = new CompressedTiles(0x293, source, destination, bpp, sprite, null);
		
		for (ChangeListener l : listeners)
			ct.addChangeListener(l);
		
		listeners.clear();
		return ct;
	}
	
	public int[] getVRAM() {
		return getVRAM(new TMS9918A(262));
	}
	
	/**
	 * Builds 64 KiB of Z80 memory from the first 32 KiB of ROM plus the bank holding source in the
	 * third 16 KiB slot, runs the routine at address and captures the VDP's VRAM.
	 */
	protected int[] getVRAM(TMS9918A vdp) {
		int[] vram;
		if (address > 0) {
			final int[] memory = new int[0x10000];
			KiddEd.copyFromROM(0, memory, 0, 0x8000);
			KiddEd.loadBank2(memory, getSource() / 0x4000);
			
			final Z80 cpu = new Z80(memory);
			vram = vdp.getVRAM();

			cpu.addOutputListener(new OutputListener() {
				
				@Override
				public void outputAvailable(int addr, int value, int count) {
					// A write to 0xffff reloads the third slot with bank value; ports 0x80 to 0xbf
					// go to the VDP, bit 0 choosing its port, and a negative value is a read whose
					// result becomes the CPU input.
					if (addr == 0xffff)
						KiddEd.loadBank2(memory, value);
					else if ((addr >> 6) == 2)
						if (value < 0)
							cpu.setInput(vdp.readByte(addr & 1, count));
						else
							vdp.processInput(addr & 1, value, count);
				}
			});
			
			// Sends the low then high byte of destination to the control port, setting the VDP
			// write address before the routine runs.
			vdp.processInput(1, destination & 0xff, 0);
			vdp.processInput(1, destination >> 8, 0);
			
			// A gets color, HL the source mapped into the 0x8000 window when past 0x7fff, DE the
			// destination, and BC the length, or B alone when the routine is at 0x30.
			cpu.setAF(color << 8);
			cpu.setHL(getSource() < 0x8000 ? getSource() : 0x8000 | getSource() & 0x3fff);
			cpu.setDE(destination);
			cpu.setBC(address == 0x30 ? length << 8 : length);
			cpu.execute(address);
			
			// Maps the final HL back to a ROM offset in source's bank; subtracting one before
			// masking keeps HL 0xc000 at the bank's end. Source 0x1c000 with HL 0x8345 gives
			// 0x1c345; HL 0xc000 gives 0x20000.
			end = (getSource() & ~0x3fff | (cpu.getHL() - 1) & 0x3fff) + 1;
			
		} else {
			vram = new int[0x4000];
			int address = getSource();
			int index = destination & 0x3fff;
			// Each four VRAM bytes take three source bytes and a zero fourth plane; e.g. length 32
			// reads 24 bytes and end becomes source + 24.
			for (int i=0; i<length; i+=4) {
				vram[index++] = KiddEd.readByte(address++);
				vram[index++] = KiddEd.readByte(address++);
				vram[index++] = KiddEd.readByte(address++);
				vram[index++] = 0;
			}
			end = address;
		}
		
		return vram;
	}
	
	protected int writeByte(int address, int data) {
		// Out-of-range addresses throw; in range, KiddEd's return value is passed back.
		if (address >= getSource() && address < getSource() + getSize()) {
			data = KiddEd.writeByte(address, data);
			if (!isValid())
				throw new IllegalStateException("Failed to write to " + Integer.toHexString(address) + " because the tiles starting from " + Integer.toHexString(getSource()) + " are invalid.");
			return data;
		} else
			throw new IllegalArgumentException(Integer.toHexString(address) + " is outside of current tiles.");
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeTiles");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		// Compressed tiles are updated through KiddEd before listeners are told.
		if (this instanceof CompressedTiles)
			KiddEd.updateTilesSource((CompressedTiles) this);
		for (ChangeListener l : listeners)
			l.changeOccurred(change);
	}

	@Override
	public final void addChangeListener(ChangeListener l) {
		// Listeners go to the front, so the newest is notified first; one already present is not
		// added twice.
		if (!listeners.contains(l))
			listeners.addFirst(l);
	}

	@Override
	public final void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
}
