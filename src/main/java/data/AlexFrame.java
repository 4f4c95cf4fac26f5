/*
 * Runs a ROM routine on an emulated Z80 with a TMS9918A attached and keeps the resulting VRAM.
 * Construction does all the work: it copies the ROM's first 0xC000 bytes into 64K of memory,
 * routes CPU port output to bank loading or the VDP, loads the position into register A and
 * executes from codeAddress. The getters then expose the VRAM and a fixed address window that
 * contains tests against.
 */
package data;

import editors.KiddEd;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class AlexFrame {

	private int[] vram;
	private int destination;
	private int length;

	public AlexFrame(final int codeAddress, final int position) {
		super();
		final int[] memory = new int[0x10000];
		KiddEd.copyFromROM(0x0000, memory, 0x0000, 0xC000);
		final Z80 cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		vram = vdp.getVRAM();
		cpu.addOutputListener(new OutputListener() {

			@Override
			public void outputAvailable(final int destination, final int value, final int time) {
				// Writes to 0xFFFF load a ROM bank into the CPU's memory, so the routine can reach
				// paged code.
				if (destination == 0xFFFF) {
					// Paged ROMs.
					KiddEd.loadBank2(memory, value);
				} else if (destination >> 6 == 2) {
					// TMS9918A VDP
					if (value < 0) {
						cpu.setInput(vdp.readByte(destination & 1, time));
					} else {
						vdp.processInput(destination & 1, value, time);
					}
				}
			}

		});
		destination = 0x2000;
		length = 0x160;
		// The position goes into the high byte of AF, so position 3 gives AF = 0x0300.
		cpu.setAF(position << 8);
		cpu.execute(codeAddress);
	}

	public int getDestination() {
		return destination;
	}

	public int getLength() {
		return length;
	}

	public int[] getVRAM() {
		return vram;
	}

	public boolean contains(final int horizontalPosition) {
		// A horizontal position is 32 bytes apart in the window; position 5 gives 0x2000 | 0xA0 =
		// 0x20A0, which is inside 0x2000 to 0x215F, while position 11 gives 0x2160, which is
		// outside.
		final int address = destination & 0x2000 | horizontalPosition << 5;
		if (address >= destination && address < destination + length) {
			return true;
		} else {
			return false;
		}
	}

}
