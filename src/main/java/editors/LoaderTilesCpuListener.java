/*
 * Routes the emulated Z80's port output during a loader run.
 */
package editors;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

class LoaderTilesCpuListener implements OutputListener {
    final LoaderTiles tiles;
    
    private final int[] memory;
    private final Z80 cpu;
    private final TMS9918A vdp;

    LoaderTilesCpuListener(LoaderTiles tiles, int[] memory, Z80 cpu, TMS9918A vdp)
    {
      this.tiles = tiles;
      this.memory = memory;
      this.cpu = cpu;
      this.vdp = vdp;
    }

    public void outputAvailable(int port, int value, int cycle)
    {
      // Port 65535 switches the bank loaded into memory; ports 128 to 191 go to the video chip,
      // the low bit picking one of its two ports, with writes passed on and reads answered.
      if (port == 65535)
        KiddEd.loadBank2(this.memory, value);
      else if (port >> 6 == 2) {
        // a negative value means the CPU is reading from the VDP
        if (value < 0)
          this.cpu.setInput(this.vdp.readByte(port & 0x1, cycle));
        else
          this.vdp.processInput(port & 0x1, value, cycle);
      }
    }
  }
