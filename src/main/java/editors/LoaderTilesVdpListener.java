package editors;

import mastersystem.OutputListener;
import mastersystem.Z80;

class KiddEd$107$2 implements OutputListener {
    final KiddEd$107 this$0;
    
    private final int[] val$memory;
    private final Z80 val$cpu;

    KiddEd$107$2(KiddEd$107 paramAnonymous107, int[] paramArrayOfInt, Z80 paramZ80) 
    {
      this.this$0 = paramAnonymous107;
      this.val$memory = paramArrayOfInt;
      this.val$cpu = paramZ80;
    }

    public void outputAvailable(int port, int value, int cycle)
    {
      // Port 3 reports a VDP write. Value holds the VRAM address, and each index covers 4 bytes,
      // so 16384 / 4 gives the 4096 entries.
      if (port == 3) {
        int index = (value & 0x3FFF) / 4;
        // Bank number times 16384 plus HL's low 14 bits; bank 5 with HL 0x8123 gives 81920 | 0x123
        // = 82211.
        int addr = (this.val$memory[65535] & 0x3F) * 16384 | this.val$cpu.getHL() & 0x3FFF;
        // Only the first source written to each 4-byte row is kept.
        if (this.this$0.pixelSources[index] < 0)
          this.this$0.pixelSources[index] = addr;
        if (addr + 1 > this.this$0.end)
          this.this$0.end = (addr + 1);
      }
    }
  }
