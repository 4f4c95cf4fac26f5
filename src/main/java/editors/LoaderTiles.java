/*
 * Locates tile graphics by running the game's own loader code on an emulated Z80 and video chip
 * rather than by decompressing them. The two output listeners record in pixelSources the ROM
 * address each VRAM row was first written from; getAddresses and setPixels then read and write
 * pixels in ROM through those addresses, so getVRAM must run first.
 */
package editors;

import data.CompressedTiles;

import java.util.Arrays;

import mastersystem.TMS9918A;
import mastersystem.Z80;

class LoaderTiles extends CompressedTiles {
    /**
     * One entry per four VRAM bytes, that is one tile row; 4096 entries cover 16 KB, and -1 marks
     * a row never written.
     */
    final int[] pixelSources;
    private final boolean rearrange;

    LoaderTiles(int address, int source, int destination, boolean sprite, CompressedTiles.TileDecompressor decompressor, boolean rearrange)
    {
      super(address, source, destination, sprite, decompressor);
      this.pixelSources = new int[4096];
      this.rearrange = rearrange;
    }

    public int[] getVRAM()
    {
      if (this.rearrange)
        return getVRAM(new TMS9918A(262));
      return super.getVRAM();
    }

    protected int[] getVRAM(TMS9918A vdp)
    {
      int[] memory = new int[65536];
      KiddEd.copyFromROM(0, memory, 0, 32768);
      KiddEd.loadBank2(memory, getSource() / 16384);
      Z80 cpu = new Z80(memory);
      int[] vram = this.rearrange ? vdp.getVRAM() : super.getVRAM(vdp);
      Arrays.fill(this.pixelSources, -1);
      cpu.addOutputListener(new LoaderTilesCpuListener(this, memory, cpu, vdp));
      vdp.addOutputListener(new LoaderTilesVdpListener(this, memory, cpu));
      // run the game's loader code, repeating the follow-up routine while the RAM flag asks for it
      cpu.execute(KiddEd.ADDRESS_LOAD_JANKEN_TILES);
      while (memory[49666] == 136)
      {
        memory[49666] = 0;
        cpu.execute(17277);
      }
      this.length = 0;
      if (this.rearrange) {
        // pack the used tiles to the start of VRAM
        int tile = 0;
        // A tile counts as used when its first row has a source. With used tiles at slots 0 and 5,
        // tile 5 moves to slot 1, its old bytes and sources are cleared, and length ends at 64.
        for (int i = 0; i < this.pixelSources.length; i += 8)
          if (this.pixelSources[i] >= 0) {
            if (i != tile * 8) {
              System.arraycopy(vram, i * 4, vram, tile * 32, 32);
              Arrays.fill(vram, i * 4, i * 4 + 32, 0);
              System.arraycopy(this.pixelSources, i, this.pixelSources, tile * 8, 8);
              Arrays.fill(this.pixelSources, i, i + 8, -1);
            }
            tile++;
            this.length += 32;
          }
      }
      return vram;
    }

    public boolean isValid()
    {
      return true;
    }

    public boolean isCompressed()
    {
      return false;
    }

    protected int[] getAddresses(int[][] pattern)
    {
      int n = 0;
      for (int i = 0; i < pattern.length; i++)
        for (int j = 0; j < pattern[i].length; j++)
          n++;
      int[] addresses = new int[n * 8 * this.bpp];
      for (int i = 0; i < pattern.length; i++)
        for (int j = 0; j < pattern[i].length; j++)
          if (pattern[i][j] >= 0) {
            // Row m of plane k lies at that row's source plus k; cells with a negative tile index
            // keep address 0.
            for (int k = 0; k < this.bpp; k++)
              for (int m = 0; m < 8; m++)
                addresses[((i * pattern[i].length + j) * 8 * this.bpp + k * 8 + m)] = (this.pixelSources[(pattern[i][j] * 8 + m)] + k);
          }
      return addresses;
    }

    public void setPixels(int[][] p)
    {
      int tileSize = 8 * this.bpp;
      // With bpp 4 and a length of 64, n is 64 and tileSize 32, so only tiles 0 and 1 are written.
      int n = getLength() * this.bpp / 4;
      int[] addresses = new int[p.length * p[0].length / 8 * this.bpp];
      int i;
      int j;
      for (i = 0; i < p.length; i++)
        for (j = 0; j < p[i].length; j += 8) {
          // Tiles are counted row by row; in a 16-pixel-wide image, pixel row 9, column 8 falls in
          // tile 1*16/8+1 = 3.
          int tile = i / 8 * p[i].length / 8 + j / 8;
          if (tile >= n / tileSize)
            break;
          for (int k = 0; k < this.bpp; k++)
            addresses[(tile * tileSize + i % 8 * this.bpp + k)] = (this.pixelSources[(tile * 8 + i % 8)] + k);
        }
      KiddEd.addTransactionObject(this, -1);
      for (i = 0; i < p.length; i++)
        for (j = 0; j < p[i].length; j++) {
          int tile = i / 8 * p[i].length / 8 + j / 8;
          if (tile >= n / tileSize)
            break;
          // Bit 7 holds the leftmost pixel, and each plane takes one bit of the value: value 5 at
          // column 1 sets bit 6 in planes 0 and 2 and clears it in planes 1 and 3.
          int bitMask = 7 - (j & 0x7);
          int clearMask = ~(1 << bitMask);
          for (int k = 0; k < this.bpp; k++)
            writeByte(addresses[(tile * tileSize + i % 8 * this.bpp + k)], KiddEd.readByte(addresses[(tile * tileSize + i % 8 * this.bpp + k)]) & clearMask | (p[i][j] >> k & 0x1) << bitMask);
        }
    }

    public void rewrite(int diff, int delta)
    {
      throw new UnsupportedOperationException();
    }

    public void setSource(int value)
    {
      throw new UnsupportedOperationException();
    }

    public int calcDecompressedSize()
    {
      throw new UnsupportedOperationException();
    }
  }
