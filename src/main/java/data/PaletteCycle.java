/*
 * Palette variant whose byte size, used by getColors and moveTo, depends on the preceding opcode.
 */
package data;

import editors.KiddEd;

public class PaletteCycle extends Palette {

    public PaletteCycle(int address) {
        super(address);
    }

    @Override
    public int getSize() {
        // 0x21 is the Z80 "LD HL,nn" opcode; any other byte before the pointer gives an empty
        // palette.
        return KiddEd.readByte(getAddress() - 1) == 0x21 ? 4 : 0;
    }
}
