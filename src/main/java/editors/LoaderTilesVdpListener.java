/*
 * Records which ROM address each VRAM row reported on port 3 was copied from.
 */
package editors;

import mastersystem.OutputListener;
import mastersystem.Z80;

class LoaderTilesVdpListener implements OutputListener {
    final LoaderTiles tiles;
    
    private final int[] memory;
    private final Z80 cpu;

    LoaderTilesVdpListener(LoaderTiles tiles, int[] memory, Z80 cpu) 
    {
      this.tiles = tiles;
      this.memory = memory;
      this.cpu = cpu;
    }

    public void outputAvailable(int port, int value, int cycle)
    {
      if (port == 3) {
        int index = (value & 0x3FFF) / 4;
        // Bank number from the last memory byte times 16384, plus the low 14 bits of HL: bank 3
        // with HL 0x8123 gives 0xC123.
        int addr = (this.memory[65535] & 0x3F) * 16384 | this.cpu.getHL() & 0x3FFF;
        if (this.tiles.pixelSources[index] < 0)
          this.tiles.pixelSources[index] = addr;
        if (addr + 1 > this.tiles.end)
          this.tiles.end = (addr + 1);
      }
    }
  }
