/*
 * Edits a Master System name table stored in ROM as two zero-terminated run-length streams: the
 * tile-number low bytes, then the flag bytes. In each run a control byte with bit 7 set is
 * followed by that many literal bytes (at most 127); otherwise one byte follows and is repeated.
 * getVRAM runs the ROM routine at addressLoadNameTable on an emulated Z80 to fill the vram cache,
 * which getTile and the setters compare against. Each setter calls decompress and then rechecks
 * isCompressed, so ROM is written only when the first stream is all literal runs. Changes are
 * registered with addTransactionObject before the bytes are written.
 */
package data;

import editors.KiddEd;

import mastersystem.OutputListener;
import mastersystem.Z80;

public class CompressedNameTable extends NameTable {
	// Decompresses a compressed name table in the ROM
	public static interface NameTableDecompressor {
		public void decompress(CompressedNameTable table);
	}
	
	private final NameTableDecompressor decompressor;
	
	/**
	 * A 16KB VRAM image filled by getVRAM; the entries sit at getDestination(), two bytes per
	 * tile.
	 */
	private final int[] vram = new int[0x4000]; 
	
	public CompressedNameTable(int source, int destination, NameTableDecompressor decompressor) {
		super(source, destination);
		
		this.decompressor = decompressor;
	}
	
	/**
	 * Setters recheck isCompressed afterwards, so with no decompressor, or data that stays
	 * compressed, their edit is dropped.
	 */
	private void decompress() {
		if (decompressor != null && isCompressed())
			decompressor.decompress(this);
	}
	
	/**
	 * This walks only the leading literal runs of the first stream and adds two bytes per entry.
	 * If they cover the whole table, the data is treated as uncompressed.
	 */
	public boolean isCompressed() {
		int pos = getSource();
		
		int count = 0;
		while (count < getLength() && (KiddEd.readByte(pos) & 128) != 0) {
			int length = KiddEd.readByte(pos) & 127;
			count += length * 2;
			if ((KiddEd.readByte(pos) & 128) != 0)
				pos += length;
			pos++;
		}
		
		return count != getLength();
	}
	
	/**
	 * This needs both streams to stay inside the source's 16KB bank and to hold the same entry
	 * count, between 1 and 16384.
	 */
	public boolean isValid() {
		int pos = getSource();
		
		int size = 0;
		
		while (true) {
			if (KiddEd.readByte(pos) > 0) {
				int length = KiddEd.readByte(pos) & 127;
				size += length;
				if ((KiddEd.readByte(pos) & 128) != 0)
					pos += length;
				else
					pos++;
				pos ++;
			} else
				break;
			
			if ((pos & ~0x3fff) != (getSource() & ~0x3fff))
				return false;
		}
		// This skips the zero terminator of the tile stream to reach the flag stream.
		pos++;
		int decompressedSize = 0;
		
		while (decompressedSize <= size && pos < KiddEd.getROM()[0].length && KiddEd.readByte(pos) > 0) {
			int length = KiddEd.readByte(pos) & 127;
			decompressedSize += length;
			if ((KiddEd.readByte(pos) & 128) != 0)
				pos += length;
			else
				pos++;
			pos++;
			if ((pos & ~0x3fff) != (getSource() & ~0x3fff))
				return false;
		}
		if (decompressedSize != size)
			return false;
		
		if (decompressedSize <= 0 || decompressedSize > 16384)
			return false;
		
		return true;
	}
	
	/**
	 * A control byte precedes every 127 entries, plus the first one. For example, tile 127 is at
	 * source+129, just after the second control byte at source+128.
	 */
	private int getTileAddress(int tile) {
		return getSource() + tile + tile / 127 + 1;
	}
	
	/**
	 * This skips n entries plus ceil(n/127) control bytes and the terminator. With n=768, flag 0
	 * is at source+1+768+8 = source+777.
	 */
	private int getFlagsAddress(int tile) {
		return getTileAddress(tile) + getLength() / 2 + (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0) + 1);
	}
	
	public int[] getTile(int tile) {
		return new int[] {vram[getDestination() + tile * 2], vram[getDestination() + tile * 2 + 1]};
	}

	public void setTile(int tile, int number) {
		// Unchanged numbers and values outside 0-511 are ignored before anything gets
		// decompressed.
		if ((((vram[getDestination() + tile * 2 + 1] & 1) << 8) | vram[getDestination() + tile * 2]) == number || number < 0 || number >= 512)
			return;
		
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		writeByte(getTileAddress(tile), number & 0xFF);
		// Only bit 0 of the flag byte is replaced; it holds bit 8 of the 9-bit tile number.
		writeByte(getFlagsAddress(tile), (vram[getDestination() + tile * 2 + 1] & ~1) | ((number >> 8) & 1));
	}
	
	@Override
	public void setTiles(int[][] tiles) {
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, 0);
		
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].length; j++) {
				writeByte(getTileAddress(i * getWidth() + j), tiles[i][j] & 0xFF);
				// This keeps the top three flag bits and puts the tile's high bits below them.
				writeByte(getFlagsAddress(i * getWidth() + j), (KiddEd.readByte(getFlagsAddress(i * getWidth() + j)) & 0xE0) | (tiles[i][j] >> 8));
			}
	}

	public void setFlags(int tile, int flags) {
		if ((vram[getDestination() + tile * 2 + 1] & 0xE0) == flags)
			return;
		
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		writeByte(getFlagsAddress(tile), (KiddEd.readByte(getFlagsAddress(tile)) & ~0xE0) | flags);
	}
	
	public void setPalette(int tile, int palette) {
		// palette is expected to be 0 or 1, since it is scaled to bit 3 alone.
		if ((vram[getDestination() + tile * 2 + 1] & 0x08) == palette * 0x08)
			return;
		
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		writeByte(getFlagsAddress(tile), (KiddEd.readByte(getFlagsAddress(tile)) & ~0x08) | (0x08 * palette));
	}
	
	public void setPriority(int tile, boolean priority) {
		int flags = (priority) ? 0x10 : 0x00;
		
		if ((vram[getDestination() + tile * 2 + 1] & 0x10) == flags)
			return;
		
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		writeByte(getFlagsAddress(tile), (KiddEd.readByte(getFlagsAddress(tile)) & ~0x10) | flags);
	}
	
	public void flipH(int tile) {
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		KiddEd.flipBitInByte(getFlagsAddress(tile), 1);
	}
	
	public void flipV(int tile) {
		decompress();
		if (isCompressed()) {
			return;
		}
		
		KiddEd.addTransactionObject(this, tile);
		KiddEd.flipBitInByte(getFlagsAddress(tile), 2);
	}

	public int[] getVRAM() {
		// Address space for the CPU: the first 32KB of ROM, with the table's bank mapped into slot
		// 2.
		final int[] RAM = new int[0x10000];
		KiddEd.copyFromROM(0x0000, RAM, 0x0000, 0x8000);
		KiddEd.loadBank2(RAM, getBank());
		
		//
		// Use internal Z80 to copy the tile info into VRAM
		//
		Z80 cpu = new Z80(RAM);
		
		final int[] vram = this.vram;
		
		// ROM offsets above 32KB are mapped into the 0x8000 window. For example, 0x1A123 becomes
		// 0xA123.
		int onrHL = getSource();
		if (onrHL >= 0x8000)
			onrHL = 0x8000 | (onrHL & 0x3FFF);
		
		cpu.setHL(onrHL);
		cpu.setDE(0xC800);

		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int port, int data, int clockCycles) {
				if (port == 0xFFFF)
					KiddEd.loadBank2(RAM, data);
				else if (port >= 0xC800 && port < 0xC800 + getLength()) {
					// The loader writes to 0xC800 upward, and subtracting 0x9000 places byte 0 at
					// 0x3800, the table's destination.
					vram[port - 0x9000] = data;
				}
			}
		});
		
		cpu.execute(addressLoadNameTable);

		return vram;
	}
	
	public int getDestination() {
		return 0x3800;
	}
	
	public int getWidth() {
		return 32;
	}
	
	public int getHeight() {
		return getLength() / 2 / getWidth();
	}
	
	/**
	 * Only the tile stream is summed and each entry is counted as two bytes. The result is 0 if
	 * the stream crosses the bank.
	 */
	public int getLength() {
		int pos = getSource();
		
		int size = 0;
		while (true) {
			if (KiddEd.readByte(pos) > 0) {
				int length = KiddEd.readByte(pos) & 127;
				size += length;
				if ((KiddEd.readByte(pos) & 128) != 0)
					pos += length;
				else
					pos++;
				pos ++;
			} else
				break;
			
			if ((pos & ~0x3fff) != (getSource() & ~0x3fff))
				return 0;
		}
		
		return size * 2;
	}
	
	@Override
	public int getSize() {
		// This adds a control byte for every 127 entries plus a terminator, counted for both
		// streams.
		return super.getSize() + 2 * (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0) + 1);
	}
	
	@Override
	public void moveTo(int address) {
		// Relocating the table is not supported.
		throw new UnsupportedOperationException();
	}
}
