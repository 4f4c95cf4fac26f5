package data;

import editors.KiddEd;

import java.util.ArrayList;
import java.util.Arrays;

public class LevelTileset extends Tileset {

	private Tiles mainTileset;
	private Tiles[] additionalTilesets;

	public LevelTileset(int level, Tiles[] bg, Tiles[] obj) {
		super(3692, level);

		// Get the additional tilesets used by this level.
		updateAdditionalTilesets(bg, obj);
		updateLevelTilesImmediately();

	}

	public void setMainTileset(Tiles tiles) {
		// Do nothing if the incoming tiles is null.
		if (tiles == null) {
			return;
		}

		// On the first call there is no old tileset, so only the field and listener are set and
		// the ROM is left unchanged.
		if (mainTileset != null) {

			// If this is a new tileset, stop listening to the old one.
			if (tiles != mainTileset) {
				removeTilesListener(mainTileset);
			}

			// Get the pointer to the main tileset.
			int p = 0xC480 + level * 2;

			// & binds tighter than |, so this keeps the low 14 bits and maps them into the 0x8000
			// bank window; a source of 0x1A345 gives 0xA345.
			int address = 0x8000 | tiles.getSource() & 0x3FFF;

			// If there's no change, do nothing.
			if (KiddEd.readByte(p) != (address & 0xFF)
					|| KiddEd.readByte(p + 1) != (address >> 8)) {

				// Dividing by 32 turns a VRAM byte offset into a tile index, the same unit
				// tileSources uses.
				KiddEd.addTransactionObject(this, tiles.getDestination() / 32);

				// Set the new main tileset.
				KiddEd.writeByte(p, address & 0xFF);
				KiddEd.writeByte(p + 1, address >> 8);

				// Immediately commit to memory.
				memory[0x8000 | p & 0x3FFF] = KiddEd.readByte(p);
				memory[0x8000 | p + 1 & 0x3FFF] = KiddEd.readByte(p + 1);

				// Clear the old tileset.
				Arrays.fill(vram, mainTileset.getDestination(),
						mainTileset.getDestination() + mainTileset.getLength(),
						0);
				Arrays.fill(tileSources, mainTileset.getDestination() / 32,
						(mainTileset.getDestination() + mainTileset.getLength()) / 32,
						Integer.MAX_VALUE);

				// Set the new destination and commit.
				int addr = getPointerToMainTilesetDestination();
				if (addr >= 0) {
					// Bit 14 is set on the stored destination; readers mask it off again with
					// 0x3FFF.
					KiddEd.writeWord(addr, 0x4000 | tiles.getDestination());
					memory[addr] = KiddEd.readByte(addr);
					memory[addr + 1] = KiddEd.readByte(addr + 1);
				}

				memoryDirty = true;
			}

		}

		// Set the new main tileset.
		mainTileset = tiles;

		// Start listening to the new tileset, regardless of whether or not a
		// tileset was actually changed.
		addTilesListener(mainTileset);
	}

	public void setAdditionalTileset(int p, Tiles tiles) {
		if (tiles == null) {
			return;
		}

		Tiles oldTiles = additionalTilesets[p];
		if (oldTiles != null) {

			if (tiles != oldTiles) {
				removeTilesListener(oldTiles);
			}

			// Get a pointer to the primary address, in ROM. It identifies the
			// code to be modified.
			int pp = getPointersToAdditionalTilesetAddresses()[p];

			int address = 0x8000 | tiles.getSource() & 0x3FFF;

			// If it's already what it's supposed to be, do nothing.
			if (KiddEd.readByte(pp) != (address & 0xFF)
					|| KiddEd.readByte(pp + 1) != address >> 8) {

				// Verify the tileset is in the correct format.
				if (tiles instanceof CompressedTiles
						|| KiddEd.readByte(pp + 5) == 205
						|| KiddEd.readByte(pp + 7) == 247) {

					KiddEd.addTransactionObject(this,
							tiles.getDestination() / 32);

					// Set the addresses and write to ROM.
					KiddEd.writeByte(pp, address & 0xFF);
					KiddEd.writeByte(pp + 1, address >> 8);
					// The slot is eight bytes starting at the LD HL operand: pp..pp+1 source, pp+2
					// the LD DE opcode, pp+3..pp+4 destination, pp+5..pp+7 either CALL/JP nn or LD
					// B,n then RST 30H.
					KiddEd.writeWord(pp + 3, 0x4000 | tiles.getDestination());

					if (tiles instanceof CompressedTiles) {
						// The last tileset jumps to the loader unless more
						// code follows it; all others call it.
						KiddEd
								.writeByte(
										pp + 5,
										p >= additionalTilesets.length - 1
												&& (KiddEd
														.readByte(pp + 8) != 0x3A || KiddEd
														.readWord(pp + 9) != 0xC023) ? 0xC3 // JP
												: 0xCD); // CALL

						if (KiddEd.isLevelMainTileset(tiles)) {
							KiddEd.writeWord(pp + 6, 0x106E);
						} else {
							KiddEd.writeWord(pp + 6, 0x0293);
						}
					} else {
						KiddEd.writeByte(pp + 5, 6); // LD B, n
						KiddEd.writeByte(pp + 6, tiles.getLength() * tiles.getBPP() / 4);
						KiddEd.writeByte(pp + 7, 247); // RST 30H
					}

					// Copies the whole eight-byte slot so the emulated code sees the same bytes as
					// the ROM.
					KiddEd.copyFromROM(pp, memory, pp, 8);

					memoryDirty = true;
				}
			}
		}

		// Remember the tileset for this slot. The same one could be used
		// twice.
		additionalTilesets[p] = tiles;
		addTilesListener(tiles);
	}

	@Override
	public boolean canSetTilesDestination(Tiles tiles) {
		// We can only set the destination of a dynamic tileset...
		if (tiles == mainTileset) {
			if (getPointerToMainTilesetDestination() >= 0) {
				return true;
			}
		} else {
			// Look for it in the additional tilesets...
			for (int i = 0; i < additionalTilesets.length; i++) {
				if (tiles == additionalTilesets[i]) {
					if (getPointersToAdditionalTilesetAddresses()[i] >= 0) {
						return true;
					}

					// Only the first match is considered.
					break;
				}
			}
		}

		return false;
	}

	@Override
	public void setTilesDestination(Tiles tiles, int destination) {
		// Move it back inside VRAM bounds.
		if (destination < 0) {
			destination = 0;
		}
		// VRAM is 8192 bytes; a 0x800-byte tileset asked for at 0x1C00 is moved to 0x1800.
		if (destination + tiles.getLength() > 8192) {
			destination = 8192 - tiles.getLength();
		}

		if (tiles != mainTileset) {
			// Try to find the tileset in the additional tilesets list...
			for (int i = 0; i < additionalTilesets.length; i++) {
				if (tiles == additionalTilesets[i]) {

					// Set the new destination.
					int addr = getPointersToAdditionalTilesetAddresses()[i];
					if (addr >= 0) {
						if (KiddEd.readWord(addr + 3) != (0x4000 | destination)) {
							KiddEd.addTransactionObject(this, 0);
							KiddEd.writeWord(addr + 3, 0x4000 | destination);
							memory[addr + 3] = KiddEd.readByte(addr + 3);
							memory[addr + 4] = KiddEd.readByte(addr + 4);
							memoryDirty = true;
						}
					}

				}

			}
		} else {
			// Set the new destination.
			int addr = getPointerToMainTilesetDestination();
			if (addr >= 0) {
				if (KiddEd.readWord(addr) != (0x4000 | destination)) {
					KiddEd.addTransactionObject(this, 0);
					KiddEd.writeWord(addr, 0x4000 | destination);
					memory[addr] = KiddEd.readByte(addr);
					memory[addr + 1] = KiddEd.readByte(addr + 1);
					memoryDirty = true;
				}
			}
		}
	}

	@Override
	public int getTilesDestination(Tiles tiles) {
		if (tiles != mainTileset) {
			// Try to find the tileset in the additional tilesets list...
			for (int i = 0; i < additionalTilesets.length; i++) {
				if (tiles == additionalTilesets[i]) {

					int addr = getPointersToAdditionalTilesetAddresses()[i];
					if (addr >= 0) {
						return KiddEd.readWord(addr + 3) & 0x3FFF;
					}
				}
			}
		} else {
			int addr = getPointerToMainTilesetDestination();
			if (addr >= 0) {
				return KiddEd.readWord(addr) & 0x3FFF;
			}
		}

		return super.getTilesDestination(tiles);
	}

	@Override
	public Tiles getTilesAt(int address) {
		// Go through the additional tilesets backwards, so later ones win.
		for (int i = additionalTilesets.length - 1; i >= 0; --i) {
			Tiles t = additionalTilesets[i];
			if (t == null) {
				continue;
			}

			if (address >= getTilesDestination(t)
					&& address < getTilesDestination(t) + t.getLength()) {
				return t;
			}
		}

		// The main tileset is tried last.
		if (mainTileset != null) {
			if (address >= getTilesDestination(mainTileset)
					&& address < getTilesDestination(mainTileset)
							+ mainTileset.getLength()) {
				return mainTileset;
			}
		}

		return super.getTilesAt(address);
	}

	@Override
	public void updateMemory() {
		super.updateMemory();
		// Bank 3 is loaded after super.updateMemory, so it is loaded last.
		KiddEd.loadBank2(memory, 3);
	}

	@Override
	public int[] getVRAM() {

		// The loader is rerun only when the memory has been changed since.
		if (memoryDirty) {
			synchronized (this) {
				int[] vram = super.getVRAM();
				updateLevelTilesImmediately();
				return vram;
			}
		} else {
			return super.getVRAM();
		}

	}

	@Override
	public boolean contains(int tilesetAddress) {

		// Address 0 is always accepted.
		if (tilesetAddress == 0) {
			return true;
		}

		return super.contains(tilesetAddress);
	}

	@Override
	protected boolean contains(Tiles tiles) {
		if (mainTileset == tiles) {
			return true;
		}

		for (Tiles t : additionalTilesets) {
			if (t == tiles) {
				return true;
			}
		}

		return super.contains(tiles);
	}

	/**
	 * The array is rebuilt empty, so setAdditionalTileset only records each slot and never writes
	 * to ROM here. Object tilesets are matched before background ones.
	 */
	public void updateAdditionalTilesets(Tiles[] bg, Tiles[] obj) {

		// Get the additional tilesets used by this level.
		int[] addresses = getAdditionalTilesetAddresses();
		additionalTilesets = new Tiles[addresses.length];

		// For each address...
		for (int i = 0; i < addresses.length; i++) {
			boolean contains = false;

			for (Tiles t : obj) {
				// If we can use this.
				if ((0x8000 | t.getSource() & 0x3FFF) == addresses[i]) {
					setAdditionalTileset(i, t);
					contains = true;
					break;
				}
			}

			// Otherwise try the background tilesets.
			if (!contains) {
				for (Tiles t : bg) {
					// If we can use this.
					if ((0x8000 | t.getSource() & 0x3FFF) == addresses[i]) {
						setAdditionalTileset(i, t);
						break;
					}
				}
			}

		}

	}

	/**
	 * The level's pointer is passed little-endian at 0xC223 and 0xC224 before running the loader
	 * at 0x158F.
	 */
	private void updateLevelTilesImmediately() {
		// Load pointer.
		int pointer = KiddEd.readWord(0x156D + level * 2);

		// Parameters for the tile loading routine.
		memory[0xC220] = 0x01;
		memory[0xC221] = 0x00;
		memory[0xC222] = 0x00;
		memory[0xC223] = pointer & 0xFF;
		memory[0xC224] = pointer >> 8;
		memory[0xC225] = 0x00;

		cpu.execute(0x158F);

		KiddEd.loadBank2(memory, 3);
	}

	/**
	 * Returns the address of the main tileset used by the level.
	 * 
	 * @return The address of the tileset as the game sees it.
	 */
	public int getMainTilesetAddress() {
		// Return the address.
		return KiddEd.READ_WORD(0x8480 + level * 2, 3);
	}

	public boolean hasClearTiles() {
		int tmp = KiddEd.READ_WORD(0x0E7D + level * 2, 3);

		// Return it by checking for a CALL.
		if (KiddEd.readByte(tmp) == 0xCD) {
			return true;
		}

		return false;
	}

	public boolean hasMainTileset() {
		// Just return whether or not there is a main tileset.
		if (getPointerToMainTilesetDestination() >= 0) {
			return true;
		}

		return false;
	}

	public int[] getAdditionalTilesetAddresses() {
		Integer[] addresses = getPointersToAdditionalTilesetAddresses();
		int[] addressesDereferenced = new int[addresses.length];

		// Loop through all the ones we found and read the address stored at
		// each location.
		for (int i = 0; i < addressesDereferenced.length; i++) {
			addressesDereferenced[i] = KiddEd.READ_WORD(addresses[i], 3);
		}

		return addressesDereferenced;
	}

	/**
	 * Scans the level's Z80 tileset code and returns the offset of the LD DE operand that a
	 * zone-tileset load for this level uses, or -1 when none qualifies.
	 */
	private int getPointerToMainTilesetDestination() {
		// Get the pointer to the code.
		int p = KiddEd.READ_WORD(0x0E7D + level * 2, 3);

		int address = -1;

		// Set once the zone tileset routine (RST 10H) was seen.
		boolean is3 = false;

		// Set when the tileset is loaded for this level.
		boolean isNow = false;

		boolean done = false;
		while (!done) {

			int b = KiddEd.readByte(p++);
			switch (b) {
			case 1:
				p += 2;
				break; // ld bc, nn
			case 46: // ld l, n
				is3 = false;
				p++;
				break;
			case 6:
				p++;
				break; // ld b, n
			case 17:
				// Candidate address.
				address = p;
				p += 2;
				break; // ld de, nn
			case 33:// ld hl, nn
				is3 = false;
				p += 2;
				break;
			case 58: // ld a, (nn)
				isNow = (KiddEd.readWord(p) == 0xC023);
				p += 2;
				break;
			case 62: // ld a, n
				isNow = (KiddEd.readByte(p++) == level + 1);
				break;
			case 195:
				// End of method!
				done = true;
			// A JP falls through into this case on purpose, so its target is checked like a
			// CALL's; done is already set, so the loop ends after this opcode either way.
			case 205:
				if (KiddEd.hasLevelTilesetsPerLevel()
						&& KiddEd.readWord(p) == 0x1067) {
					isNow = true;
					is3 = true;
				}

				if (address >= 0 && isNow && is3) {
					return address;
				} else {
					if (KiddEd.readWord(p) != 0x0184) {
						// A different call. Clear out everything.
						address = -1;
					}

					p += 2;
				}
				break;
			case 215: // RST 10H
				// Meaning zone tileset.
				if (!isNow) {
					address = -1;
				}
				is3 = true;

				break;
			case 247: // RST 30H
				// Clear everything.
				address = -1;
				break;
			default:
				break;
			}
		}

		// If we've got a previous address.
		if (isNow && is3 && address >= 0) {
			return address;
		} else {
			return -1;
		}
	}

	/**
	 * Collects the offset of each LD HL operand that is followed by a CALL to 0x0293 or 0x106E, or
	 * by RST 30H; these are the slots setAdditionalTileset patches.
	 */
	private Integer[] getPointersToAdditionalTilesetAddresses() {
		ArrayList<Integer> addressPointers = new ArrayList<Integer>();

		// Get the pointer to the code.
		int p = KiddEd.READ_WORD(0x0E7D + level * 2, 3);

		int datap = -1;

		// Stop at the JP that ends the method.
		while (KiddEd.readByte(p) != 195) {

			int b = KiddEd.readByte(p++);
			switch (b) {
			case 1: // ld bc, nn
			case 17: // ld de, nn
			case 58: // ld a, (nn)
				p += 2;
				break;
			case 6: // ld b, n
			case 46: // ld l, n
			case 62: // ld a, n
				p++;
				break;
			case 33: // ld hl, nn
				// Possible pointer to a tileset address.
				datap = p;
				p += 2;
				break;
			case 205:
				if (datap >= 0
						&& (KiddEd.readWord(p) == 0x0293 || KiddEd
								.readWord(p) == 0x106E)) {
					addressPointers.add(datap);
				}

				datap = -1;
				p += 2;
				break;
			case 215: // RST 10H
				// Meaning zone tileset.
				datap = -1;

				break;
			case 247: // RST 30H
				if (datap >= 0) {
					addressPointers.add(datap);
				}

				datap = -1;
				break;
			default:
				break;
			}
		}

		// Keep a pointer left over at the end.
		if (datap >= 0) {
			addressPointers.add(datap);
		}

		return addressPointers.toArray(new Integer[addressPointers.size()]);
	}

	/**
	 * Moves the additional tileset code to another place in the ROM and updates
	 * the level to point to it.
	 * 
	 * @param newLocation
	 *            The new location of the code.
	 */
	public void moveCodeTo(int newLocation) {
		int p = getCodePointer();

		// Get the current location of the method.
		int oldLocation = KiddEd.readWord(p);

		// Copy the code.
		KiddEd.copyBytes(oldLocation, newLocation, findEndOfCode()
				- oldLocation);

		// Update pointer.
		KiddEd.writeWord(p, newLocation);

		// Add the transaction object.
		KiddEd.addTransactionObject(this, -1);

	}

	/**
	 * Locates and returns the address of the end of the level's tileset
	 * initialization code.
	 * 
	 * @return The first byte after the end of the code.
	 */
	public int findEndOfCode() {
		int p = getCodePointer();

		// Get the current location of the method.
		p = KiddEd.readWord(p);

		boolean done = false;
		// The byte at p is not consumed in the switch; the p++ below does it, so a JP at 0x1000
		// returns 0x1003. Scanning stops at 0x105C, and an unknown opcode throws.
		while (p < 0x105C && !done) {

			// Read the instruction.
			int b = KiddEd.readByte(p);

			switch (b) {

			case 0:
			case 215:
			case 247:
				break;

			case 195:
				// JP marks the end.
				done = true;
			case 1:
			case 58:
			case 205:
			case 17:
			case 33:
				p += 2;
				break;
			case 46:
			case 62:
			case 6:
				p++;
				break;
			default:
				throw new IllegalStateException("Unknown instruction: "
						+ Integer.toHexString(KiddEd.readByte(p)) + " at "
						+ Integer.toHexString(p));
			}

			// Try the next byte.
			p++;
		}

		return p;

	}

	/**
	 * Gets the pointer to the code for the additional tilesets.
	 * 
	 * @return The address of the pointer to the code.
	 */
	private int getCodePointer() {
		// Entry 0 of the table is skipped, so level 0 uses the second word.
		return findCodePointerTable() + (level + 1) * 2;
	}

	/**
	 * Finds the table of pointers to level tileset code.
	 * 
	 * @return The location of the table.
	 */
	private static int findCodePointerTable() {
		// Opcodes 0x21, 0x11, 0xCD and 0x3A have their two operand bytes skipped; the scan stops
		// at LD HL,nn followed by RST 20H, whose operand is the table address.
		int p = 3692;

		// Scan up to a RET, or an LD HL,nn followed by RST 20H.
		while (KiddEd.readByte(p) != 0xC9) {
			if (KiddEd.readByte(p) == 0x21 && KiddEd.readByte(p + 3) == 0xE7) {
				break;
			}

			if (KiddEd.readByte(p) == 0x21 || KiddEd.readByte(p) == 0x11
					|| KiddEd.readByte(p) == 0xCD || KiddEd.readByte(p) == 0x3A) {
				p += 2;
			}

			p++;
		}

		p = KiddEd.readWord(p + 1);
		return p;
	}

}
