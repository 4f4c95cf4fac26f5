/*
 * Exports a level, its palette, its tiles and its metatiles as a set of binary files and one
 * assembler include file that refers to them by label and ends with a header table. export derives
 * every sibling file name from the chosen file, then calls each writer before printing the section
 * that includes that writer's output. The level is handled as a grid of screens, each a 16-by-12
 * layout of metatile numbers cut into 3 rows of 4 composite blocks, each block 4 by 4 metatiles.
 * Blocks that hold any metatile numbered 1, 2, 3 or 10 go to the RAM composite file and all others
 * go to the plain one. The scroll table lists one address per block in the same row-major order
 * that both block writers use, so its counters and the block files must stay in step. Each reader
 * of the level runs inside KiddEd.startTransaction and rebuilds the screen grid by itself.
 */
package mivovik;

import data.Level;
import data.MetaTileset;
import data.Palette;
import data.Tileset;

import editors.KiddEd;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MivoVikExporter {

	/**
	 * A null file returns without writing anything. Every generated file sits beside the chosen
	 * one and is named from baseName: choosing level1 writes level1.inc, level1_palette.bin,
	 * level1_tiles.bin and so on. Any IOException, including a FileNotFoundException from a
	 * helper, lands in the catch, which prints it and skips all remaining steps.
	 */
	public static void export(File file, final Palette palette, final Tileset tileset,
			final MetaTileset metaTileset, final Level level) {
		if (file == null) {
			return;
		}
		
		// A name with no dot gets .inc appended, so the substring below always finds a dot. A name
		// like a.b.inc keeps everything before the last dot, giving the base name a.b.
		if (file.getName().lastIndexOf('.') < 0) {
			file = new File(file.getParentFile(), file.getName() + ".inc");
		}
		String baseName = file.getName().substring(0, file.getName().lastIndexOf('.'));
		
		File filePalette = new File(file.getParentFile(), baseName + "_palette.bin");
		File fileTiles = new File(file.getParentFile(), baseName + "_tiles.bin");
		File fileMetaTiles = new File(file.getParentFile(), baseName + "_metatiles.bin");
		File fileCompositeTiles = new File(file.getParentFile(), baseName + "_compositetiles.bin");
		File fileCompositeTilesRam = new File(file.getParentFile(), baseName + "_compositetiles_ram.bin");
		File fileScrolltable = new File(file.getParentFile(), baseName + "_scrolltable.inc");
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			
			// levelDimensions holds {screen rows, screen columns}. The height and width defines
			// are those counts times 192 and 256.
			int[] levelDimensions = getLevelDimensions(level);
			out.println(".define " + baseName.toUpperCase() + "_HEIGHT " + (levelDimensions[0] * 192));
			out.println(".define " + baseName.toUpperCase() + "_WIDTH " + (levelDimensions[1] * 256));
			// Finds the smallest power of two not below the column count, capped at 64. For 5
			// columns the loop steps 1, 2, 4, 8 and stops at 8, so the define is 8 * 4 = 32: one
			// scroll table entry for each block column, at four per screen.
			int scrolltableWidth;
			for (scrolltableWidth = 1; scrolltableWidth < 64 && scrolltableWidth < levelDimensions[1]; scrolltableWidth <<= 1) {
			}
			out.println(".define " + baseName.toUpperCase() + "_SCROLLTABLE_WIDTH " + (scrolltableWidth * 4));
			out.println();
			// Each loop finds the exponent k of the smallest power of two not below the screen
			// count, stopping at 6. For 5 columns, 2^3 = 8 is the first value not below 5, so k =
			// 3. The column exponent picks the lookup label in the header.
			int numCompositeBlockRowsRoundedUpToPow2, numCompositeBlockColumnsRoundedUpToPow2;
			for (numCompositeBlockRowsRoundedUpToPow2 = 0; numCompositeBlockRowsRoundedUpToPow2 < 6 && 1 << numCompositeBlockRowsRoundedUpToPow2 < levelDimensions[0]; numCompositeBlockRowsRoundedUpToPow2++) {
			}
			for (numCompositeBlockColumnsRoundedUpToPow2 = 0; numCompositeBlockColumnsRoundedUpToPow2 < 6 && 1 << numCompositeBlockColumnsRoundedUpToPow2 < levelDimensions[1]; numCompositeBlockColumnsRoundedUpToPow2++) {
			}
			
			writePaletteToFile(palette, filePalette);
			out.println(".slot 1");
			out.println(".section \"" + baseName + " Palette" + "\" superfree");
			out.println(baseName + "Palette:");
			out.println(".incbin \"" + filePalette.getName() + "\"");
			out.println(baseName + "PaletteEnd:");
			out.println(".ends");
			out.println();
			
			writeTilesetToFile(tileset, fileTiles);
			out.println(".slot 1");
			out.println(".section \"" + baseName + " Tiles" + "\" superfree");
			out.println(baseName + "Tiles:");
			out.println(".incbin \"" + fileTiles.getName() + "\"");
			out.println(baseName + "TilesEnd:");
			out.println(".ends");
			out.println();
			
			writeMetaTilesetToFile(metaTileset, fileMetaTiles);
			out.println(".slot 1");
			// The metatile section is aligned to 256 bytes.
			out.println(".section \"" + baseName + " Metatiles" + "\" align 256 superfree");
			out.println(baseName + "Metatiles:");
			out.println(".incbin \"" + fileMetaTiles.getName() + "\"");
			out.println(baseName + "MetatilesEnd:");
			out.println(".ends");
			out.println();
			
			writeCompositeTilesToFile(level, fileCompositeTiles, false);
			// This section stays open until after the scroll table, so the composite tiles and the
			// table, whose entries are offsets from the CompositeTiles label, are placed in one
			// section.
			out.println(".slot 2");
			out.println(".section \"" + baseName + " CompositeTilesAndScrollTable" + "\" superfree");
			out.println(baseName + "CompositeTiles:");
			out.println(".incbin \"" + fileCompositeTiles.getName() + "\"");
			out.println(baseName + "CompositeTilesEnd:");
			out.println();
			
			writeScrolltableToFile(level, fileScrolltable, baseName + "CompositeTiles");
			out.println(baseName + "Scrolltable:");
			out.println(".include \"" + fileScrolltable.getName() + "\"");
			out.println(baseName + "ScrolltableEnd:");
			out.println(".ends");			
			out.println();
			
			// Writes the blocks that the earlier call skipped, so together the two files hold
			// every block once.
			writeCompositeTilesToFile(level, fileCompositeTilesRam, true);
			out.println(".slot 1");
			out.println(".section \"" + baseName + " CompositeTilesRam" + "\" superfree");
			out.println(baseName + "CompositeTilesRam:");
			out.println(".incbin \"" + fileCompositeTilesRam.getName() + "\"");
			out.println(baseName + "CompositeTilesRamEnd:");
			out.println(".ends");			
			out.println();
			
			// There are seven labels, indexed by the column exponent, which never exceeds 6. For
			// example, k = 3 picks GSE_CTx32Lookup.
			String[] ctLookups = {"GSE_CTx4Lookup", "GSE_CTx8Lookup", "GSE_CTx16Lookup", "GSE_CTx32Lookup", "GSE_CTx64Lookup", "GSE_CTx128Lookup", "GSE_CTx256Lookup"};
			
			// The SCROLLTABLE_WIDTH * 2 entry is the byte length of one scroll table row, at two
			// bytes per .dw entry. The * 6 entry is the length of three rows, which span one
			// screen of blocks.
			out.println(".section \"" + baseName + " Header" + "\" superfree");
			out.println(baseName + "Header:");
			out.println(".db :" + baseName + "Metatiles");
			out.println(".db :" + baseName + "CompositeTiles");
			out.println(".dw " + baseName + "Metatiles");
			out.println(".dw " + baseName + "CompositeTiles");
			out.println(".dw " + baseName + "Scrolltable");
			out.println(".dw " + baseName.toUpperCase() + "_SCROLLTABLE_WIDTH" + " * 2" );
			out.println(".dw " + baseName.toUpperCase() + "_SCROLLTABLE_WIDTH" + " * 6" );
			out.println(".dw " + baseName.toUpperCase() + "_WIDTH");
			out.println(".dw " + baseName.toUpperCase() + "_HEIGHT");
			out.println(".dw " + ctLookups[numCompositeBlockColumnsRoundedUpToPow2]);
			
			out.println(".dw " + baseName + "Tiles");
			out.println(".dw " + baseName + "TilesEnd" + " - " + baseName + "Tiles");
			out.println(".db :" + baseName + "Tiles");
			
			out.println(".dw " + baseName + "Palette");
			out.println(".dw " + baseName + "PaletteEnd" + " - " + baseName + "Palette");
			out.println(".db :" + baseName + "Palette");
			
			out.println(".dw " + baseName + "CompositeTilesRam");
			out.println(".dw " + baseName + "CompositeTilesRamEnd" + " - " + baseName + "CompositeTilesRam");
			out.println(".db :" + baseName + "CompositeTilesRam");
			
			out.println(".ends");
			
			// Closing flushes the buffered text to the include file.
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes one byte per colour. Each int is cut to its low 8 bits, so only values 0 to 255 pass
	 * through unchanged.
	 */
	private static void writePaletteToFile(Palette palette, File file) throws FileNotFoundException {
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		int[] data = palette.getColors();
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)data[i];
		}
		try {
			stream.write(bytes);
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes VRAM from index 0 through destination + length - 1, so the bytes before the
	 * destination are included. The VRAM array must hold that many entries, or the loop throws
	 * ArrayIndexOutOfBoundsException after the file is opened but before any byte is written.
	 */
	private static void writeTilesetToFile(Tileset tileset, File file) throws FileNotFoundException {
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		int[] data = tileset.getVRAM();
		byte[] bytes = new byte[tileset.getDestination() + tileset.getLength()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)data[i];
		}
		try {
			stream.write(bytes);
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Flattens the table row after row, taking 8 entries from each inner array through i / 8 and i
	 * % 8, and takes the total size from the first row's length. An empty table fails at data[0].
	 */
	private static void writeMetaTilesetToFile(MetaTileset metaTileset, File file) throws FileNotFoundException {
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		int[][] data = metaTileset.getMetaTiles();
		byte[] bytes = new byte[data.length * data[0].length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)data[i / 8][i % 8];
		}
		try {
			stream.write(bytes);
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns {rows, columns} of the screen grid using the same sizing rules as the two grid
	 * writers. The runnable stores its results in the final array because an inner class cannot
	 * assign the method's locals.
	 */
	private static int[] getLevelDimensions(final Level level) {
		final int[] levelDimensions = new int[2];
		KiddEd.startTransaction(new Runnable() {

			public void run() {
				// Scrollability values other than 1, 8 and 128 are converted to 128, using the
				// current screen maxima plus one as the grid size. Each helper repeats this check,
				// so none relies on a conversion left by another call.
				if (level.getScrollability() != 1 && level.getScrollability() != 8 && level.getScrollability() != 128) {
					level.convertToScrollability(128, level.getMaxHorizontalScreenNumber() + 1, level.getMaxVerticalScreenNumber() + 1);
				}
				
				int dataXDim = level.getMaxHorizontalScreenNumber() + 1;
				int dataYDim = level.getMaxVerticalScreenNumber() + 1;
				int[][][] metaTileNumbers;
				if (level.getScrollability() == 128) {
					// The grid is trimmed to the furthest valid row and column. Each row scan
					// starts at column 0, so a row with screens only on the left still counts
					// towards the height.
					int lastValidY = 0, lastValidX = 1;
					// lastValidX starts at 1, so the grid always has at least one column, while
					// the row count can stay 0.
					for (int y = 0; y < dataYDim; y++) {
						for (int x = 0; x < dataXDim; x++) {
							if (level.isValidScreen(x, y)) {
								if (y + 1 > lastValidY) {
									lastValidY = y + 1;
								}
								if (x + 1 > lastValidX) {
									lastValidX = x + 1;
								}
							}
						}
					}
					// Only the counts are needed here, so the per-screen arrays are left
					// unallocated.
					metaTileNumbers = new int[lastValidY][lastValidX][];
				} else if (level.getScrollability() == 1) {
					metaTileNumbers = new int[dataYDim][1][];
				} else {
					metaTileNumbers = new int[1][dataXDim][];
				}
				
				levelDimensions[0] = metaTileNumbers.length;
				levelDimensions[1] = metaTileNumbers[0].length;
				
				// The runnable always ends by throwing. levelDimensions is already filled before
				// this throw.
				throw new RuntimeException("Finished");
			}
		});
		return levelDimensions;
	}
	
	/**
	 * writeRam picks which blocks go to this file: false writes blocks with no changeable metatile
	 * and true writes only blocks with one. The stream is opened before the transaction and closed
	 * after it.
	 */
	private static void writeCompositeTilesToFile(final Level level, File file, final boolean writeRam) throws FileNotFoundException {
		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		KiddEd.startTransaction(new Runnable() {

			public void run() {
				if (level.getScrollability() != 1 && level.getScrollability() != 8 && level.getScrollability() != 128) {
					level.convertToScrollability(128, level.getMaxHorizontalScreenNumber() + 1, level.getMaxVerticalScreenNumber() + 1);
				}
				
				int dataXDim = level.getMaxHorizontalScreenNumber() + 1;
				int dataYDim = level.getMaxVerticalScreenNumber() + 1;
				int[][][] metaTileNumbers;
				if (level.getScrollability() == 128) {
					int lastValidY = 0, lastValidX = 1;
					for (int y = 0; y < dataYDim; y++) {
						for (int x = 0; x < dataXDim; x++) {
							if (level.isValidScreen(x, y)) {
								if (y + 1 > lastValidY) {
									lastValidY = y + 1;
								}
								if (x + 1 > lastValidX) {
									lastValidX = x + 1;
								}
							}
						}
					}
					metaTileNumbers = new int[lastValidY][lastValidX][192];
					for (int y = 0; y < metaTileNumbers.length; y++) {
						for (int x = 0; x < metaTileNumbers[0].length; x++) {
							// An invalid screen inside the trimmed grid gets a zero-filled
							// 192-entry layout, so every block in the grid can be read.
							if (level.isValidScreen(x, y)) {
								metaTileNumbers[y][x] = level.getLayout(x, y);
							} else {
								metaTileNumbers[y][x] = new int[192];
							}
						}
					}
				} else if (level.getScrollability() == 1) {
					metaTileNumbers = new int[dataYDim][1][192];
					for (int y = 0; y < metaTileNumbers.length; y++) {
						metaTileNumbers[y][0] = level.getLayout(0, y);
					}
				} else {
					metaTileNumbers = new int[1][dataXDim][192];
					for (int x = 0; x < metaTileNumbers[0].length; x++) {
						metaTileNumbers[0][x] = level.getLayout(x, 0);
					}
				}
				
				ArrayList<Byte> byteList = new ArrayList<Byte>();
				// Visits blocks row by row: i covers 3 block rows per screen row and j covers 4
				// block columns per screen column. The scroll table walks the blocks in this same
				// order.
				for (int i = 0; i < metaTileNumbers.length * 3; i++) {
					for (int j = 0; j < metaTileNumbers[0].length * 4; j++) {
						if (compositeBlockContainsChangableMetaTile(metaTileNumbers, i, j) == writeRam) {
							for (int y = 0; y < 4; y++) {
								for (int x = 0; x < 4; x++) {
									// Metatile (x, y) of block (i, j) lies in screen [i / 3][j /
									// 4] at index (i % 3 * 4 + y) * 16 + j % 4 * 4 + x. For
									// example, i = 4, j = 6, y = 1, x = 2 reads screen [1][1] at
									// index 5 * 16 + 8 + 2 = 90.
									int metaTileNumber = metaTileNumbers[i / 3][j / 4][(i % 3 * 4 + y) * 16 + j % 4 * 4 + x];
									// For numbers 0 to 255 this is an 8-bit rotate left by 3. For
									// example, 33 (0x21) gives 0x108 | 0x01 = 0x109, which is
									// stored as the byte 0x09.
									byteList.add((byte)((metaTileNumber << 3) | (metaTileNumber >> 5)));
								}
							}
						}
					}
				}				
				try {
					// Copies the list into an array so all block bytes go out in one write.
					byte[] bytes = new byte[byteList.size()];
					for (int i = 0; i < bytes.length; i++) {
						bytes[i] = byteList.get(i);
					}
					out.write(bytes);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
				// The bytes are handed to the stream before this final throw.
				throw new RuntimeException("Finished");
			}
		});
		try {
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes one .dw line per block row, with one address per block. labelCompositeTiles is the
	 * label that offsets for non-RAM blocks are added to.
	 */
	private static void writeScrolltableToFile(final Level level, File file, final String labelCompositeTiles) throws FileNotFoundException {
		final PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
		KiddEd.startTransaction(new Runnable() {

			public void run() {
				if (level.getScrollability() != 1 && level.getScrollability() != 8 && level.getScrollability() != 128) {
					level.convertToScrollability(128, level.getMaxHorizontalScreenNumber() + 1, level.getMaxVerticalScreenNumber() + 1);
				}
				
				int dataXDim = level.getMaxHorizontalScreenNumber() + 1;
				int dataYDim = level.getMaxVerticalScreenNumber() + 1;
				int[][][] metaTileNumbers;
				if (level.getScrollability() == 128) {
					int lastValidY = 0, lastValidX = 1;
					for (int y = 0; y < dataYDim; y++) {
						for (int x = 0; x < dataXDim; x++) {
							if (level.isValidScreen(x, y)) {
								if (y + 1 > lastValidY) {
									lastValidY = y + 1;
								}
								if (x + 1 > lastValidX) {
									lastValidX = x + 1;
								}
							}
						}
					}
					metaTileNumbers = new int[lastValidY][lastValidX][192];
					for (int y = 0; y < metaTileNumbers.length; y++) {
						for (int x = 0; x < metaTileNumbers[0].length; x++) {
							if (level.isValidScreen(x, y)) {
								metaTileNumbers[y][x] = level.getLayout(x, y);
							} else {
								metaTileNumbers[y][x] = new int[192];
							}
						}
					}
				} else if (level.getScrollability() == 1) {
					metaTileNumbers = new int[dataYDim][1][192];
					for (int y = 0; y < metaTileNumbers.length; y++) {
						metaTileNumbers[y][0] = level.getLayout(0, y);
					}
				} else {
					metaTileNumbers = new int[1][dataXDim][192];
					for (int x = 0; x < metaTileNumbers[0].length; x++) {
						metaTileNumbers[0][x] = level.getLayout(x, 0);
					}
				}
				
				int scrolltableWidth;
				// Uses the same capped power-of-two width that export computes for the
				// SCROLLTABLE_WIDTH define.
				for (scrolltableWidth = 1; scrolltableWidth < 64 && scrolltableWidth < metaTileNumbers[0].length; scrolltableWidth <<= 1) {
				}
				
				int nextCompositeTileNumber = 0;
				int nextRamCompositeTileNumber = 0;
				// Keeps one counter per block file, each advancing in the composite writer's
				// order, so the nth entry of each kind points at the nth block written to that
				// file.
				for (int i = 0; i < metaTileNumbers.length * 3; i++) {
					out.print(".dw");
					int j;
					for (j = 0; j < metaTileNumbers[0].length * 4; j++) {
						if (j > 0) {
							out.print(",");
						}
						if (compositeBlockContainsChangableMetaTile(metaTileNumbers, i, j)) {
							// (n >> 4 << 8) | ((n & 0xf) << 4) equals n * 16 for non-negative n,
							// which is the offset of block n at 16 bytes per block. For example, n
							// = 18 gives 256 | 32 = 288.
							out.print(" (GSE_RAM_CT_ADDRESS + " + ((nextRamCompositeTileNumber >> 4 << 8) | ((nextRamCompositeTileNumber & 0xf) << 4)) + ")");
							nextRamCompositeTileNumber++;
						} else {
							out.print(" (" + labelCompositeTiles + " + " + ((nextCompositeTileNumber >> 4 << 8) | ((nextCompositeTileNumber & 0xf) << 4)) + ")");
							nextCompositeTileNumber++;
						}
					}
					// Pads short rows with zeros up to scrolltableWidth * 4 entries. For example,
					// 5 screen columns give 20 entries, padded to 32.
					for (; j < scrolltableWidth * 4; j++) {
						out.print(", 0");
					}
					out.println();
				}
				
				throw new RuntimeException("Finished");
			}
		});
		
		// Closing flushes the buffered table text to its file.
		out.close();
	}
	
	/**
	 * Checks the 16 metatiles of the block with the same indexing as the composite writer and
	 * returns true at the first changeable one.
	 */
	private static boolean compositeBlockContainsChangableMetaTile(int[][][] metaTileNumbers, int compositeBlockRow, int compositeBlockColumn) {
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				if (metaTileIsChangable(metaTileNumbers[compositeBlockRow / 3][compositeBlockColumn / 4][(compositeBlockRow % 3 * 4 + y) * 16 + compositeBlockColumn % 4 * 4 + x])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only 1, 2, 3 and 10 count as changeable. Any other number, including the 0 that fills
	 * invalid screens, does not.
	 */
	private static boolean metaTileIsChangable(int metaTileNumber) {
		if (metaTileNumber == 1 || metaTileNumber == 2 || metaTileNumber == 3 || metaTileNumber == 10) {
			return true;
		} else {
			return false;
		}
	}

}
