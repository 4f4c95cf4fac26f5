package data;

import editors.KiddEd;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import mastersystem.TMS9918A;

public class SpriteTileset extends Tileset {
	private List<Tiles> tilesList = new ArrayList<Tiles>();

	public SpriteTileset(int successor) {
		super(successor, 0x1C000, 0);
		// find 'Tiles' in source
		int numDataSources = countDataSources();
		for (int i = 0; i < numDataSources; i++) {
			// This copy is captured by the anonymous Tiles, so each entry keeps reading its own
			// source through later ROM edits.
			final int sourceIndex = i;
			tilesList.add(new Tiles(0, 0, 0x4000, 0, true) {

				@Override
				public int getLength() {
					int len = getTilesLength(sourceIndex);
					// A following source with no DE load (destination -1) continues this one's
					// upload, so its tiles are added to this range.
					if (sourceIndex + 1 < numDataSources && getTilesDestination(sourceIndex + 1) < 0) {
						len += getTilesLength(sourceIndex + 1);
					}
					// Converts the tile count to bytes at 32 bytes per tile. For example, 10 tiles
					// give 320 bytes.
					return len << 5;
				}

				@Override
				public int getDestination() {
					// Only the low 13 bits are the VRAM offset. setTilesDestination stores the
					// value with 0x6000 set, so 0x6420 reads back as 0x0420.
					return getTilesDestination(sourceIndex) & 0x1fff;
				}

				@Override
				protected int writeByte(int address, int value) {
					throw new UnsupportedOperationException();
				}

				@Override
				protected int[] getVRAM(TMS9918A vdp) {
					throw new UnsupportedOperationException();
				}
			});
		}
	}

	@Override
	protected boolean contains(Tiles tiles) {
		return tilesList.contains(tiles);
	}

	@Override
	public Tiles getTilesAt(int index) {
		if (tilesList != null) {
			// Searches from the last source back, so where ranges overlap the later upload wins.
			for (ListIterator<Tiles> i = tilesList.listIterator(tilesList.size()); i.hasPrevious(); ) {
				Tiles tiles = i.previous();
				if (index >= tiles.getDestination() && index < tiles.getDestination() + tiles.getLength()) {
					return tiles;
				}
			}
		}
		return null;
	}

	public boolean canEditTiles(int offset) {
		int z80Pointer = 0x0000;
		// assumed memory bank at start address of the routine
	int retroBasicBank = KiddEd.getSourceOfSpriteTiles() / 0x4000;
		// The loop steps 3 bytes by default, the size of a three-byte instruction. A branch that
		// does i-- makes a 2-byte step, and i -= 2 makes a 1-byte step. Scanning stops at 0x4000.
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			if (opcode == 0xC3) { // JP nn: editable only if it leads to a
									// tiles loading function in the item or
									// sprite tiles bank
			
				if (retroBasicBank != KiddEd.getSourceOfItemTiles() / 0x4000 && retroBasicBank != KiddEd.getSourceOfSpriteTiles() / 0x4000) {
					return false;
				}
				// The operand is little-endian: low byte at i+1, high byte at i+2.
				int address = memory[i + 2] << 8 | memory[i + 1];
				// If the jump target starts with a CALL, that call's target is checked instead.
				if (memory[address] == 0xCD) { // forward to other source
					address = memory[address + 2] << 8 | memory[address + 1];
				}
				if (address == 325 || address == 709 || address == 388) {
					return true;
				}
				return false;
			} else if (opcode == 0x3E) { // LD A,n
				// The loaded constant clears the tracked RAM pointer, so a later JR is not
				// evaluated against a stale LD A,(nn) address.
				z80Pointer = 0x0000;
				// Steps 2 bytes so that the following LD (nn),A is seen and can detect the bank
				// switch.
				i--;
			} else if (opcode == 0x32) { // LD (nn),A
				// Matches LD A,n followed by LD (0xFFFF),A. The 7-bit operand of that LD A,n
				// becomes the bank in effect for later calls.
				if (memory[i - 2] == 0x3E && memory[i + 1] == 0xFF && memory[i + 2] == 0xFF) { // new Page?
					retroBasicBank = memory[i - 1] & 0x7F;
				} else {
					retroBasicBank = 0;
				}
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
				// offset counts CALLs, so only the offset-th CALL is checked. Earlier CALLs only
				// decrement offset.
				if (offset == 0) {
					// the requested data source must call a tiles loading function in the item or sprite tiles bank
					if (retroBasicBank != KiddEd.getSourceOfItemTiles() / 0x4000
							&& retroBasicBank != KiddEd.getSourceOfSpriteTiles() / 0x4000) {
						return false;
					}
					if (KiddEd.readWord(i + 1) != 325
							&& KiddEd.readWord(i + 1) != 709
							&& KiddEd.readWord(i + 1) != 388) {
						return false;
					}
					return true;
				} else {
					offset--;
				}
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Finds the address of the operand of the CALL or JP in the routine that
	 * loads hardcoded tiles to the VDP VRAM.
	 * 
	 * @param offset
	 *            the index of the data source
	 * @return the address or -1 if it does not exist or cannot be safely
	 *         changed
	 */
	private int getFunctionAddress(int offset) {
		int z80Pointer = 0x0000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			if (opcode == 0xC3) { // JP nn
				int address = memory[i + 2] << 8 | memory[i + 1];
				if (memory[address] == 0xCD) { // forward to other resource
					// Points at the forwarded CALL, so the returned operand address is that CALL's
					// operand.
					i = address;
				}
				return i + 1;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				// Skips 5 bytes, that is LD A,n together with the LD (nn),A that follows it, so
				// bank switches are not read here.
				i += 2;
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
				if (offset == 0) {
					return i + 1;
				} else {
					offset--;
				}
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return -1;
			}
		}
		return -1;
	}

	private int getSourceAddress(int offset) {
		int z80Pointer = 0x0000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			// Returns the operand address of the first LD HL,nn after offset CALLs have been
			// passed. A JP before that gives -1.
			if (opcode == 0x21 && offset == 0) { // LD HL,nn
				return i + 1;
			} else if (opcode == 0xC3) { // JP nn
				return -1;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				i+=2;
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
					offset--;
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the hardcoded tiles start address in the PAGE specified by the offset
	 * 
	 * @param offset
	 *            the index of the data source
	 * @return the start address or -1 if not present in VDP loading routine
	 */
	public int getTilesSource(int offset) {
		int address = getSourceAddress(offset);
		if (address < 0) {
			return -1;
		}
		return KiddEd.readWord(address);
	}

	public void setTilesSource(int offset, int source)
	{
		if (!isTiles(offset) && !isMirroredTiles(offset)) {
			return;
		}
		int address = getSourceAddress(offset);
		if (address < 0) {
			return;
		}
		writeWord(address, source);
	}
	

	private int getDestinationAddress(int offset) {
		int z80Pointer = 0x0000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			if (opcode == 0x11 && offset == 0) { // LD DE,nn
				return i + 1;
			} else if (opcode == 0xC3) { // JP nn
				return -1;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				i+=2;
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
					offset--;
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the VRAM destination address of the tiles specified by the offset
	 * 
	 * @param offset
	 *            the index of the data source
	 * @return the destination address or -1 if not present in VDP loading routine
	 */
	public int getTilesDestination(int offset) {
		int address = getDestinationAddress(offset);
		if (address < 0) {
			return -1;
		}
		return KiddEd.readWord(address);
	}

	private int getLengthAddress(int offset) {
		int z80Pointer = 0x0000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			if (opcode == 0x01 && offset == 0) { // LD BC,nn
				return i + 1;
			} else if (opcode == 0xC3) { // JP nn
				return -1;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				i+=2;
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
					offset--;
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the total number of tiles loaded by the PAGE specified by the offset
	 * 
	 * @param offset
	 *            the index of the data source
	 * @return the number of tiles or -1 if not present in VDP loading routine
	 */
	public int getTilesLength(int offset) {
		int address = getLengthAddress(offset);
		if (address < 0) {
			return -1;
		}
		// The BC word holds the byte count, so shifting right by 5 converts it to 32-byte tiles.
		// For example, 0x0140 gives 10.
		return KiddEd.readWord(address)>>5;
	}

	public void setTilesLength(int offset, int length) {
		int address = getLengthAddress(offset);
		if (address < 0) {
			return;
		}
		// Stores a byte count. Lengths are whole tiles, so the low 5 bits are always zero.
		writeWord(address, length << 5);
	}

	private int getFunction(int sourceOffset) {
		int address = getFunctionAddress(sourceOffset);
		if (address < 0) {
			return -1;
		}
		return KiddEd.readWord(address);
	}

	public boolean canSetFunction(int offset, int function) {
		if (offset == 0 && function == 709) { // suppress linking to mirrored tiles from
												// data source 0
			return false;
		}
		// Applies the same checks as setFunction, which silently returns when one of these
		// addresses is missing.
		if (getFunctionAddress(offset) < 0 || getSourceAddress(offset) < 0 || getBaseAddress(offset) < 0) {
			return false;
		}
		return true;
	}

	public void setFunction(int offset, int function) {
		if (offset == 0 && function == 709) { // suppress linking to mirrored tiles from
												// data source 0
			throw new IllegalArgumentException("Mirrored tiles must not be loaded before setting the VDP Address."); //$NON-NLS-1$
		}
		int functionAddress = getFunctionAddress(offset);
		int sourceAddress = getSourceAddress(offset);
		int baseAddress = getBaseAddress(offset);
		if (functionAddress < 0 || sourceAddress < 0 || baseAddress < 0) {
			return;
		}
		if (function == 388) { // invisible tiles: clear the low byte of the source address
			// Only the low byte of the little-endian source word is cleared.
			writeByte(sourceAddress, 0);
		} else { // otherwise keep the source address at or above the base address
					// of the tiles bank
			writeWord(sourceAddress, Math.max(baseAddress, getTilesSource(offset) | baseAddress & 31));
		}
		writeWord(functionAddress, function);
	}

	private int getBaseAddress(int offset) {
		boolean addressIsTiles = isItemTiles(offset);
		boolean addressIsSpriteTiles = isSpriteTiles(offset);
		if (!addressIsTiles && !addressIsSpriteTiles) {
			return -1;
		}
		// & binds tighter than |, so the bank-relative offset is placed in the 0x8000 window. For
		// example, a source of 0x1C040 gives 0x8040.
		return 0x8000 | (addressIsTiles ? KiddEd.getSourceOfItemTiles() : KiddEd.getSourceOfSpriteTiles()) & 0x3FFF; // minimum
																											// tile
																											// source
	}

	public boolean isItemTiles(int offset) {
		if (getBank(offset) == KiddEd.getSourceOfItemTiles() / 0x4000) {
			return true;
		}
		return false;
	}
	
	public boolean isSpriteTiles(int offset) {
		if (getBank(offset) == KiddEd.getSourceOfSpriteTiles() / 0x4000) {
			return true;
		}
		return false;
	}
	

	private int getBank(int offset) {
		int z80Pointer = 0x0000;
		// assumed memory bank at start address of the routine
	int retroBasicBank = KiddEd.getSourceOfSpriteTiles() / 0x4000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			if (opcode == 0xC3) { // JP nn
			// A JP ends the routine, and its target uses the bank in effect at that point.
			return retroBasicBank;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				i--;
			} else if (opcode == 0x32) { // LD (nn),A
				if (memory[i - 2] == 0x3E && memory[i + 1] == 0xFF && memory[i + 2] == 0xFF) { // new Page?
					retroBasicBank = memory[i - 1] & 0x7F;
				} else {
					retroBasicBank = 0;
				}
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
				if (offset == 0) {
					return retroBasicBank;
				} else {
					offset--;
				}
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				return -1;
			}
		}
		return -1;
	}

	public boolean isTiles(int offset) {
		if (getFunction(offset) == 325) {
			return true;
		}
		return false;
	}

	public boolean isMirroredTiles(int offset) {
		if (getFunction(offset) == 709) {
			return true;
		}
		return false;
	}

	public boolean isInvisible(int offset) {
		if (getFunction(offset) == 388) {
			return true;
		}
		return false;
	}

	public int countDataSources() {
		int nrSources = 0;
		int z80Pointer = 0x0000;
		for (int i = getAddress(); i < 0x4000; i += 3) {
			int opcode = memory[i];
			// The JP's target is counted as the last data source.
			if (opcode == 0xC3) { // JP nn: the jump target counts as one more data source
			return nrSources + 1;
			} else if (opcode == 0x3E) { // LD A,n
				z80Pointer = 0x0000;
				i += 2;
			} else if (opcode == 0x2E) { // LD L,n
				i--;
			} else if (opcode == 0xCD) { // Call
					++nrSources;
			} else if (opcode == 0xFE) { // CP n
				i--;
			} else if ((opcode == 0x20 || opcode == 0x30) && i >= 2 && memory[i - 2] == 0xFE && z80Pointer >= 0xC000
					&& z80Pointer < 0xE000) { // JR N/Z or N/C, with last compare operation on RAM offset
				// evaluate operation first
				if ((opcode == 0x20 && memory[z80Pointer] != memory[i - 1])
						|| (opcode == 0x30 && memory[z80Pointer] >= memory[i - 1])) // jump
					i += memory[i + 1];
				i--;
			} else if (opcode == 0x3A) { // LD A,(nn)
				z80Pointer = memory[i + 2] << 8 | memory[i + 1];
			} else if (opcode == 0x00) { // NOP
				i -= 2;
			} else if (opcode != 0x31 && (opcode & 0xCF) == 0x01) { // LD BC,nn or LD DE,nn or LD HL,nn
				// permitted, do nothing
			} else {
				// Any instruction the scanner does not recognise ends the routine, so sources
				// counted up to that point are kept.
				return nrSources;
			}
		}
		// Running off the end of the bank without a JP or an unknown opcode gives zero sources.
		return 0;
	}

	
	@Override
	public boolean isSprite() {
		return true;
	}

	@Override
	public boolean canSetTilesDestination(Tiles tiles) {
		// Any non-null entry of this tileset whose source has a DE load can be moved. The range
		// limit is applied when the destination is set.
		if (tiles != null && getDestinationAddress(tilesList.indexOf(tiles)) >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public void setTilesDestination(Tiles tiles, int destination) {
		if (destination < 0) {
			destination = 0;
		}
		// Clamps the range to end at 0x1800 or lower. For example, with a length of 0x100 a
		// destination of 0x1780 becomes 0x1700.
		if (destination + tiles.getLength() > 0x1800) {
			destination = 0x1800 - tiles.getLength();
		}
		// Sets bits 0x6000 on the stored word, which getDestination masks off again. The list
		// index is the data source index, because the constructor adds one entry per source in
		// order.
		writeWord(getDestinationAddress(tilesList.indexOf(tiles)), destination |0x6000);
	}

	protected void writeByte(int address, int value) {
		// Writes only on change, so unchanged values add no transaction and do not mark memory
		// dirty.
		if (KiddEd.readByte(address) != value) {
			// The transaction is recorded before the ROM is written. The local memory copy is then
			// updated to match.
			KiddEd.addTransactionObject(this, -1);
			KiddEd.writeByte(address, value);
			memory[address] = value;
			memoryDirty = true;
		}
	}

	protected void writeWord(int address, int value) {
		if (KiddEd.readWord(address) != value) {
			KiddEd.addTransactionObject(this, -1);
			KiddEd.writeWord(address, value);
			// The local copy is written little-endian, the same byte order as readWord.
			memory[address] = value & 0xFF;
			memory[address + 1] = value >> 8;
			memoryDirty = true;
		}
	}

	

}
