/*
 * Edits tile graphics stored in ROM as a compressed stream, writing pixel changes straight into
 * the stream bytes. The stream holds one section per bit plane. Each section is a chain of blocks
 * whose header has bit 7 set for a copy block of literal bytes, with the count in the low seven
 * bits, or clear for a run block of one value byte, and a zero header ends the section. Every edit
 * first hands data that still has run blocks to the decompressor and drops the edit if it stays
 * compressed; only then does getAddresses give a fixed ROM address for each tile line. The decoded
 * length comes from running the tiles through a TMS9918A model and is cached in length until
 * setSource clears it.
 */
package data;

import editors.KiddEd;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;

public class CompressedTiles extends Tiles {

    /**
     * Decompresses tiles whose data is still compressed before they are edited.
     */
    public interface TileDecompressor {

        /**
         * Decompresses the given tiles.
         *
         * @param compressedTiles the tiles
         */
        void decompress(CompressedTiles compressedTiles);
    }

    /**
     * May be null; then decompress does nothing and edits on data with run blocks return without
     * writing.
     */
    private final TileDecompressor decompressor;
    /**
     * Number of VRAM bytes the tiles cover, from the destination to the end of the last 32-byte
     * block written; zero or less means not yet computed, and getLength fills it in.
     */
    protected int length;

    public CompressedTiles(int address, int source, int destination, int bpp, boolean sprite, TileDecompressor decompressor) {
        super(address, source, destination, 0, 0, bpp, sprite);
        this.source = source;
        this.decompressor = decompressor;
    }

    public CompressedTiles(int address, int source, int destination, boolean sprite, TileDecompressor decompressor) {
        super(address, source, destination, 0, sprite);
        this.source = source;
        this.decompressor = decompressor;
    }

    protected int[] getAddresses(int[][] tiles) {

        int length = 0;
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                length++;
        // Each plane section is planeLength bytes, so a byte of plane p sits planeLength * p past
        // the same byte of plane 0.
        int planeLength = calcPlaneLength();
        // The array has room for every cell, because the index below counts every cell, including
        // those with a negative index.
        int[] addresses = new int[length * 8 * bpp];
        // Cells with a negative index leave their slots at 0, which the move methods read as "no
        // tile here".
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = source + tiles[row][col] * 8 + line
                                    + 1 + (tiles[row][col] * 8 + line) / 127;
                            // Each cell gets bpp groups of eight line addresses, plane-major; the
                            // row stride is the width of the current row, so tiles is taken as
                            // rectangular.
                            addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line]
                                    = address + planeLength * plane;
                        }
        return addresses;
    }

    private int[] getAddresses(int tileIndex) {

        // A single tile maps to indices plane * 8 + line.
        return getAddresses(new int[][]{{tileIndex}});
    }

    @Override
    public void moveLeft(int tileIndex) {

        // If the data is still compressed after this, line addresses would not match the stream,
        // so the edit is dropped; every editing method below follows this pattern.
        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        // Each line byte shifts left one bit; the & 0xFF drops the pixel leaving the tile, and the
        // right column becomes 0.
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                writeByte(addresses[plane * 8 + line], ((KiddEd.readByte(addresses[plane * 8 + line])) << 1) & 0xFF);
    }

    @Override
    public void moveLeft(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        // Columns go left to right so each right neighbour is still unshifted when its top bit is
        // borrowed.
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            // Stays 0 when there is no right neighbour; real addresses include the
                            // +1 header offset and so are above 0.
                            int nextAddress = 0;
                            if (col < tiles[row].length - 1)
                                if (tiles[row][col + 1] >= 0) nextAddress = addresses[(row * tiles[row].length + col + 1) * 8 * bpp + plane * 8 + line];
                            writeByte(address, ((KiddEd.readByte(address)) << 1) & 0xFF);
                            // Bit 7 of the neighbour's line, its leftmost pixel, fills bit 0 of
                            // this line.
                            if (nextAddress > 0) KiddEd.orByteWith(address, KiddEd.readByte(nextAddress) >> 7);
                        }
    }

    @Override
    public void moveUp(int tileIndex) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                writeByte(addresses[plane * 8 + line], (line == 7) ? 0x00 : KiddEd.readByte(addresses[plane * 8 + line + 1]));
    }

    @Override
    public void moveUp(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int nextAddress = 0;
                            if (line == 7) {
                                if (row < tiles.length - 1)
                                    if (tiles[row + 1][col] >= 0) nextAddress = addresses[((row + 1) * tiles[row].length + col) * 8 * bpp + plane * 8];
                            } else nextAddress = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line + 1];
                            writeByte(address, (nextAddress > 0)? KiddEd.readByte(nextAddress) : 0x00);
                        }
    }

    @Override
    public void moveRight(int tileIndex) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                KiddEd.shiftByteRight(addresses[plane * 8 + line], 1);
    }

    @Override
    public void moveRight(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        // Columns go right to left so the left neighbour is still unshifted when its bit 0, its
        // rightmost pixel, moves into bit 7 here.
        for (int row = 0; row < tiles.length; row++)
            for (int col = tiles[row].length - 1; col >= 0; col--)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int previousAddress = 0;
                            // A negative left cell has address 0 in the table, so nothing is
                            // carried in.
                            if (col > 0) previousAddress = addresses[(row * tiles[row].length + col - 1) * 8 * bpp + plane * 8 + line];
                            KiddEd.shiftByteRight(address, 1);
                            if (previousAddress > 0) KiddEd.orByteWith(address, (KiddEd.readByte(previousAddress) & 0x1) << 7);
                        }
    }

    @Override
    public void moveDown(int tileIndex) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 7; line >= 0; line--)
                writeByte(addresses[plane * 8 + line], (line == 0) ? 0x00 : KiddEd.readByte(addresses[plane * 8 + line - 1]));
    }

    @Override
    public void moveDown(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        for (int row = tiles.length - 1; row >= 0; row--)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 7; line >= 0; line--) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int previousAddress = 0;
                            if (line == 0) {
                                if (row > 0)
                                    previousAddress = addresses[((row - 1) * tiles[row].length + col) * 8 * bpp + plane * 8 + 7];
                            } else previousAddress = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line - 1];
                            writeByte(address, (previousAddress > 0)? KiddEd.readByte(previousAddress) : 0x00);
                        }
    }

    @Override
    public void flipH(int tileIndex) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        // Each byte is replaced through the MIRRORED_BITS table, indexed by the byte value.
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                writeByte(addresses[plane * 8 + line], MIRRORED_BITS[KiddEd.readByte(addresses[plane * 8 + line])]);
    }

    @Override
    public void flipH(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        // Only the left half of each row is walked, the middle column included for odd widths;
        // each step handles the cell and its mirror cell width - 1 - col.
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < (tiles[row].length + 1) / 2; col++)
                if (tiles[row][col] >= 0 || tiles[row][tiles[row].length - 1 - col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            // When only one of the pair exists, address and mirroredAddress end up
                            // equal and that tile is mirrored in place; the middle column of an
                            // odd width does the same, since col equals its mirror.
                            int mirroredAddress = address;
                            if (tiles[row][tiles[row].length - 1 - col] >= 0)
                                mirroredAddress = addresses[(row * tiles[row].length + tiles[row].length - 1 - col) * 8 * bpp + plane * 8 + line];
                            if (tiles[row][col] < 0)
                                address = mirroredAddress;
                            // Both bytes are read before either is written, so a pair swaps while
                            // mirroring and a single byte is mirrored exactly once.
                            int temp = MIRRORED_BITS[KiddEd.readByte(address)];
                            writeByte(address, MIRRORED_BITS[KiddEd.readByte(mirroredAddress)]);
                            writeByte(mirroredAddress, temp);
                        }
    }

    @Override
    public void flipV(int tileIndex) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tileIndex);
        KiddEd.addTransactionObject(this, tileIndex);
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 4; line++) {
                int lineByte = KiddEd.readByte(addresses[plane * 8 + line]);
                writeByte(addresses[plane * 8 + line], KiddEd.readByte(addresses[plane * 8 + (line ^ 7)]));
                writeByte(addresses[plane * 8 + (line ^ 7)], lineByte);
            }
    }

    @Override
    public void flipV(int[][] tiles) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        // Walks the top half of rows, the middle row included for odd heights, swapping each line
        // with line ^ 7 of the cell in row height - 1 - row.
        for (int row = 0; row < (tiles.length + 1) / 2; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            // Defaults to this tile's own opposite line, used when the mirror cell
                            // is empty.
                            int mirroredAddress = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + (line ^ 7)];
                            if (tiles[tiles.length - 1 - row][col] >= 0)
                                mirroredAddress = addresses[((tiles.length - 1 - row) * tiles[row].length + col) * 8 * bpp + plane * 8 + (line ^ 7)];
                            // A tile that pairs with itself (the middle row of an odd height, or
                            // an empty mirror cell) has all its lines swapped after the first
                            // four, so the loop stops there and they don't swap back.
                            if ((row == tiles.length - 1 - row || tiles[tiles.length - 1 - row][col] < 0) && line > (line ^ 7)) break;
                            int temp = KiddEd.readByte(address);
                            writeByte(address, KiddEd.readByte(mirroredAddress));
                            writeByte(mirroredAddress, temp);
                        }
    }

    @Override
    public void setPixel(int tile, int pixel, int color) {

        decompress();
        if (isCompressed()) return;
        int col = pixel / 8;
        int[] addresses = getAddresses(tile);
        int bit = 7 - pixel % 8;
        int mask = ~(1 << bit);
        // The first pass only checks whether any plane would change, so setting a pixel to its
        // current colour writes nothing and records no transaction.
        boolean pixelsChanged = false;
        for (int plane = 0; plane < bpp && !pixelsChanged; plane++)
            if (KiddEd.readByte(addresses[plane * 8 + col]) !=
                    (KiddEd.readByte(addresses[plane * 8 + col]) & mask | ((color >> plane) & 0x1) << bit))
                pixelsChanged = true;
        if (pixelsChanged) {
            KiddEd.addTransactionObject(this, tile);
            // Plane p takes bit p of color.
            for (int plane = 0; plane < bpp; plane++)
                writeByte(addresses[plane * 8 + col], (KiddEd.readByte(addresses[plane * 8 + col]) & mask | ((color >> plane) & 0x1) << bit));
        }
    }

    @Override
    public void setPixels(int[][] pixels) {

        decompress();
        if (isCompressed()) return;
        // Tiles are packed row-major with pixels[row].length / 8 tiles per row of the image.
        final int tileLength = 8 * bpp;
        // length / tileLength is the tile count, getLength() / 32, for any bpp; example: getLength
        // 1024 with bpp 2 gives 512 / 16 = 32 tiles.
        int length = getLength() * bpp / 4;
        int planeLength = calcPlaneLength();
        // One address per pixel-row byte and plane; the index is tile * tileLength + line * bpp +
        // plane, so planes interleave per line, unlike the plane-major layout of getAddresses.
        int[] addresses = new int[pixels.length * pixels[0].length / 8 * bpp];
        for (int row = 0; row < pixels.length; row++)
            for (int col = 0; col < pixels[row].length; col += 8)
                if (row / 8 * pixels[row].length / 8 + col / 8 < length / tileLength) {
                    // Same stream offset as getAddresses, with k = tile * 8 + row % 8.
                    int address = source + (row / 8 * pixels[row].length / 8 + col / 8) * 8 +
                            row % 8 + 1 + ((row / 8 * pixels[row].length / 8 + col / 8) * 8 + row % 8) / 127;
                    for (int plane = 0; plane < bpp; plane++)
                        addresses[(row / 8 * pixels[row].length / 8 + col / 8) * tileLength + row % 8 * bpp + plane] = address + planeLength * plane;
                } else break;
        // -1 registers the whole set rather than one tile.
        KiddEd.addTransactionObject(this, -1);
        for (int row = 0; row < pixels.length; row++)
            for (int col = 0; col < pixels[row].length; col++)
                if (row / 8 * pixels[row].length / 8 + col / 8 < length / tileLength) {
                    // Each pixel clears its bit in every plane byte and sets it from bit p of its
                    // colour, leaving the other seven pixels of the byte alone.
                    int bit = 7 - (col & 7);
                    int mask = ~(1 << bit);
                    for (int plane = 0; plane < bpp; plane++) {
                        writeByte(addresses[(row / 8 * pixels[row].length / 8 + col / 8) * tileLength + row % 8 * bpp + plane],
                                (KiddEd.readByte(addresses[(row / 8 * pixels[row].length / 8 + col / 8) * tileLength + row % 8 * bpp + plane])
                                & mask | ((pixels[row][col] >> plane) & 0x1) << bit));
                    }
                } else break;
    }

    @Override
    public void setPixels(int tileIndex, int[][] pixels) {

        decompress();
        if (isCompressed()) return;
        // The transaction is recorded without the change check that setPixel makes.
        KiddEd.addTransactionObject(this, tileIndex);
        int[] addresses = getAddresses(tileIndex);
        // Only the first 8 rows and 8 columns are used; smaller arrays leave the remaining pixels
        // unchanged.
        for (int row = 0, h = Math.min(8, pixels.length); row < h; row++)
            for (int col = 0, w = Math.min(8, pixels[row].length); col < w; col++) {
                int bit = 7 - col;
                int mask = ~(1 << bit);
                for (int plane = 0; plane < bpp; plane++) {
                    // The index follows the plane * 8 layout of the addresses.
                    writeByte(addresses[plane * 8 + row],
                            (KiddEd.readByte(addresses[plane * 8 + row])
                            & mask | ((pixels[row][col] >> plane) & 0x1) << bit));
                }
            }
    }

    @Override
    public void setPixels(int[][] tiles, int[][][][] pixels) {

        decompress();
        if (isCompressed()) return;
        int[] addresses = getAddresses(tiles);
        KiddEd.addTransactionObject(this, tiles[0][0]);
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0 && pixels[row][col] != null)
                    for (int tileRow = 0, h = Math.min(8, pixels[row][col].length); tileRow < h; tileRow++)
                        for (int tileCol = 0, w = Math.min(8, pixels[row][col][tileRow].length); tileCol < w; tileCol++) {
                            int bit = 7 - tileCol;
                            int mask = ~(1 << bit);
                            for (int plane = 0; plane < bpp; plane++)
                                writeByte(addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + tileRow],
                                        (KiddEd.readByte(addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + tileRow])
                                        & mask | ((pixels[row][col][tileRow][tileCol] >> plane) & 0x1) << bit));
                        }
    }

    @Override
    public CompressedTiles toCompressedTiles() {

        return this;
    }

    @Override
    public int[] getVRAM() {

        // A fresh VDP model records writes while the tiles are decoded; only the highest one is
        // kept.
        TMS9918A vdp = new TMS9918A(262);
        // One-element array so the listener can raise the end it shares with this method.
        final int[] end = new int[]{getDestination()};
        vdp.addOutputListener(new OutputListener() {

            @Override
            public void outputAvailable(int target, int address, int value) {

                if (target == 3) {
                    // Rounds the written address down to its 32-byte block in the 16 KB space and
                    // takes that block's end; example: 0x23F5 gives 0x23E0 + 0x20 = 0x2400.
                    if (((address & 0x3FE0) + 0x20) > end[0]) end[0] = (address & 0x3FE0) + 0x20;
                } else if (target == 2)
                    throw new IllegalStateException("Tiles must not write to cram.");
            }
        });
        final int[] vram = getVRAM(vdp);
        // With destination 0x2000 and the example above, length becomes 0x400; without any writes
        // it stays 0.
        length = end[0] - getDestination();
        return vram;
    }

    @Override
    public int getSource() {

        return source;
    }

    private void decompress() {

        // Only data that still has run blocks goes to the decompressor; end is then reset, as
        // setSource also does.
        if (decompressor != null && isCompressed()) {
            decompressor.decompress(this);
            end = 0;
        }
    }

    /** Checks whether the tiles are compressed. Does not check for possible, valid patterns. */
    @Override
    public boolean isCompressed() {

        int i = 0;
        int address = source;
        // Walks only the first plane's headers while they are copy blocks, adding four VRAM bytes
        // per stored byte and skipping the header plus its data.
        while (i < getLength() && (KiddEd.readByte(address) & 0x80) != 0) {
            i += (KiddEd.readByte(address) & 0x7F) * 4;
            address += 1 + (KiddEd.readByte(address) & 0x7F);
        }
        // Uncompressed only when the copy blocks sum exactly to getLength(); a run block header or
        // an overshoot leaves i unequal. Example: getLength 1024 with headers 127, 127, 2 gives
        // 508 + 508 + 8 = 1024.
        return i != getLength();
    }

    /** Checks whether the tiles are valid. */
    @Override
    public boolean isValid() {

        int total = 0;
        int address = source;
        do {
            // A positive header adds its count to the plane total; a copy block skips its data
            // bytes, a run block its one value byte, and then the header itself is skipped.
            if (KiddEd.readByte(address) > 0) {
                total += KiddEd.readByte(address) & 0x7F;
                if ((KiddEd.readByte(address) & 0x80) != 0) address += KiddEd.readByte(address) & 0x7F;
                else address++;
                address++;
                // The stream must stay in the 16 KB bank that holds source.
                if ((address & ~0x3FFF) != (source & ~0x3FFF)) return false;
            } else {
                // At the first zero header, each further plane up to bpp must sum to the same
                // total; its loop stops early once it exceeds that total or reaches the end of
                // KiddEd.getROM()[0].
                for (int plane = 1; plane < bpp; plane++) {
                    address++;
                    int tempTotal = total;
                    total = 0;
                    while (total <= tempTotal && address < KiddEd.getROM()[0].length && KiddEd.readByte(address) > 0) {
                        int length = KiddEd.readByte(address) & 0x7F;
                        total += length;
                        if ((KiddEd.readByte(address) & 0x80) != 0) address += length;
                        else address++;
                        address++;
                        if ((address & ~0x3FFF) != (source & ~0x3FFF)) return false;
                    }
                    if (total != tempTotal) return false;
                }
                break;
            }
        } while (true);
        // total is the byte count of one plane and must be positive and at most 0x4000.
        return (total > 0 && total <= 0x4000);
    }

    /**
     * Sets the source of the data for the tiles and marks the vram as changed.
     *
     * @param source the source
     */
    public void setSource(int source) {

        // Clearing end and length makes getLength decode again from the new source.
        this.source = source;
        end = 0;
        length = 0;
    }

    @Override
    public void moveTo(int address) {

        // Relocation of this data goes through rewrite instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void rewrite(int address, int length) {

        if (length <= 0) throw new IllegalArgumentException("The length of tiles must be positive.");
        int oldSource = getSource();
        // Taken before the old bytes are filled.
        int size = getSize();
        // A new length, or data stored with run blocks, is written out as copy blocks.
        if (length != getLength() || isCompressed()) {
            KiddEd.addTransactionObject(this, -1);
            // Decoded before the fill below overwrites the old stream.
            int[] vram = getVRAM();
            int newAddress = address;
            KiddEd.fill(oldSource, oldSource + size, 0xFF);
            for (int plane = 0; plane < getBPP(); plane++) {
                int n = 0;
                // Plane bytes are every fourth VRAM byte from the destination, starting at the
                // plane's offset.
                for (int index = plane; index < length; index += 4) {
                    // A copy header starts every 127 bytes with count min(127, remaining);
                    // example: length 1024 gives 256 bytes per plane under headers 127, 127, 2.
                    if (n % 127 == 0) {
                        KiddEd.writeByte(newAddress++, 0x80 | Math.min(127, (length / 4 - n)));
                    }
                    KiddEd.writeByte(newAddress++, vram[getDestination() + index]);
                    n++;
                }
                KiddEd.writeByte(newAddress++, 0x00);
            }
            // Planes from bpp up to 3 become run blocks of value 0x00, each covering up to 127
            // bytes (508 VRAM bytes), followed by a zero header; example: bpp 2 and length 1024
            // give runs of 127, 127, 2 per plane.
            for (int plane = getBPP(); plane < 4; plane++) {
                for (int index = 0; index < length; index += 0x7F * 4) {
                    KiddEd.writeByte(newAddress++, Math.min(0x7F, (length - index) / 4));
                    KiddEd.writeByte(newAddress++, 0x00);
                }
                KiddEd.writeByte(newAddress++, 0x00);
            }
            // A drop in the low 14 bits from the start to the last byte written means the stream
            // ran into the next 16 KB bank.
            if (((newAddress - 1) & 0x3FFF) < (address & 0x3FFF))
                throw new IllegalArgumentException("Tiles exceeded bank boundaries.");
            // setSource clears the cached length so it is recomputed from the new stream.
            setSource(address);
            return;
        }
        // Same length and only copy blocks: the bytes move unchanged, so nothing is needed if the
        // address is the same.
        if (address == oldSource) return;
        KiddEd.addTransactionObject(this, -1);
        // Read before the fill, so overlapping old and new ranges still copy correctly.
        int[] tiles = KiddEd.readBytes(new int[size], oldSource);
        KiddEd.fill(oldSource, oldSource + size, 0xFF);
        KiddEd.writeBytes(tiles, address);
        source = address;
        // length is kept because the data is unchanged.
        end = address + size;
    }

    @Override
    public int getLength() {

        // Lazily decodes through getVRAM, which sets length.
        if (length <= 0) getVRAM();
        return length;
    }

    public int calcDecompressedSize() {

        // Size of a stream with all four planes as copy blocks; example: getLength 1024 gives 4 *
        // 260 = 1040.
        return 4 * calcPlaneLength();
    }

    private int calcPlaneLength() {

        // Data bytes per plane, plus one header per 127 of them rounded up, plus the zero
        // terminator; example: getLength 1024 gives 256 + (255 / 127 + 1) + 1 = 260.
        return getLength() / 4 + ((((getLength() - 1) / 4) / 0x7F + 1) + 1);
    }
}
