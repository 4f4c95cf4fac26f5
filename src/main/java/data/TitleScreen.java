package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

/**
 * A set of title screens, together with sprites.
 */
public class TitleScreen implements Changable {
	private final int address;
	private int[] vram;
	private int[] sat = new int[0x100];
	private final int[] entityData = new int[0x3C0];
	private int[] entityPointers;
	private int[] entitySources;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	/**
	 * Creates a TitleScreen object.
	 *
	 * @param address an address at which the title screen is located in the ROM
	 */
	public TitleScreen(int address) {
		this.address = address;
	}
	
	/**
	 * Returns the number of title screens set.
	 *
	 * @return the number of title screens set
	 */
	public int getNumberOfScreens() {
		return KiddEd.readByte(0x84C);
	}
	
	/**
	 * Draws a specified number of title screens.
	 *
	 * @param screens the number of title screens to draw
	 * @return the VRAM arrangement for the title screen and sprites
	 */
	public int[] getVRAM(int screens) {
		// Asking for more screens than the ROM sets returns the arrangement from the last call,
		// which may be null.
		if (screens > getNumberOfScreens())
			return vram;
		
		entityPointers = new int[64];
		entitySources = new int[30];
		int[] memory = new int[0x10000];
		KiddEd.copyFromROM(0, memory, 0, 0xC000);
		
		// These bytes of the copy are patched so that the emulated code returns early or skips
		// instructions.
		memory[758] = 0xC9;	// ret
		memory[785] = 0xC9;	// ret
		memory[1950] = 0;	// nop
		memory[1949] = 0;	// nop
		memory[2032] = 0;	// nop
		memory[2031] = 0;	// nop
		memory[2030] = 0;	// nop
		
		memory[0xC0F9] = 0;
		memory[0xC0FA] = 0xC3;
		
		// Tells the emulated code how many entity source slots there are, 30 here.
		memory[0xC0F8] = entitySources.length;
		
		final Z80 cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		vram = vdp.getVRAM();
		
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int port, int value, int time) {
				if (port == 0xFFFF)
					KiddEd.loadBank2(memory, value);
				else if (port == 0xFFFE)
					KiddEd.loadBank1(memory, value);
				else if (port >= 0xC700 && port < 0xC740 && value != 0xD0)
					entityPointers[port & 0x3F] = (cpu.getIX() - 0xC300);
				else if (cpu.getIX() == port && port >= 0xC300 && port < 0xC300 + entityData.length && (port
						& 0x1F) == 0)
					entitySources[(cpu.getIX() - 0xC300) / 32] = cpu.getPC();
				else if (port >= 0xC740 && port < 0xC780)
					throw new ArrayIndexOutOfBoundsException("The SAT has overflown.");
				else if (port >> 6 == 2) {
					if (value < 0)
						cpu.setInput(vdp.readByte(port & 1, time));
					else
						vdp.processInput(port & 1, value, time);
				}
			}
		});
		
		vdp.addOutputListener(new OutputListener() {
			public void outputAvailable(int port, int value, int time) {
				// Returning on pattern writes below 0x2000 or on register writes keeps the title
				// code from loading graphics.
				if ((port == 3) && ((value & 0x3FFF) < 0x2000) || (port == 0x02))
					cpu.ret();
			}
		});
		
		cpu.execute(address);
		
		for (int screen = 0; screen < screens; screen++) {
			// The screen number is passed in register A.
			cpu.setAF(screen << 8);
			cpu.execute(0x866);
			
			// Entity data is captured after each screen, so only the last screen's entities are
			// kept.
			System.arraycopy(memory, 0xC300, entityData, 0, entityData.length);
			KiddEd.loadBank2(memory, 2);
			cpu.execute(0x2694);
		}
		
		System.arraycopy(memory, 0xC700, sat, 0, sat.length);
		return vram;
	}
	
	/**
	 * Returns the sprite attribute table.
	 *
	 * @return an array containing the sprite attribute table
	 */
	public int[] getSAT() {
		return sat;
	}
	
	/**
	 * Sets the position of the entity specified.
	 *
	 * @param entity the number of the entity
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void setEntityPosition(int entity, int x, int y) {
		// The entity's ROM data is written only when it has a record and its stored y (source + 9)
		// or x (source + 13) actually differs, and only the low byte of each is kept.
		if (entityData[entity * 32] > 0) {
			if (KiddEd.readByte(entitySources[entity] + 9) != (y & 0xff) || KiddEd.readByte(entitySources[entity] + 13)
					!= (x & 0xff)) {
				KiddEd.writeByte(entitySources[entity] + 9, y & 0xff);
				KiddEd.writeByte(entitySources[entity] + 13, x & 0xff);
			}
		}
	}
	
	/**
	 * For editor use. Removes the entity specified.
	 *
	 * @param entity the number of the entity
	 */
	public void removeEntity(int entity) {
		if (entitySources[entity] > 0) {
			KiddEd.addTransactionObject(this, entity);
			// Clears the entity's ROM data from 8 bytes before its source up to 14 bytes after.
			KiddEd.fill(entitySources[entity] - 8, entitySources[entity] + 14, 0);
		}
	}
	
	/**
	 * For editor use. Starts entity movement.
	 *
	 * @param entity the number of the entity
	 */
	public void startMoving(int entity) {
		if (entityData[entity * 32] > 0)
			KiddEd.addTransactionObject(this, entity);
	}
	
	/**
	 * Allows to find entities of the same type.
	 *
	 * @param entity the number of the entity
	 * @return the index of the entity of the same type
	 */
	public int getEntityIndex(int entity) {
		// Only the low 6 bits of the entity are used, so indexes beyond the 64 sprites wrap
		// around.
		return entityPointers[entity & 0x3f] / 32;
	}
	
	/**
	 * Returns the data for the entity specified.
	 *
	 * @param entity the number of the entity
	 * @return an array containing the data for the entity specified
	 */
	public int[] getEntityData(int entity) {
		// Returns the bytes at offsets 0, 14 and 12 of the entity's 32-byte record.
		int[] data = new int[3];
		data[0] = entityData[entity * 32];
		data[1] = entityData[entity * 32 + 14];
		data[2] = entityData[entity * 32 + 12];
		
		return data;
	}
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeTitleScreen");
	}
	
	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners)
			listener.changeOccurred(change);
	}
	
	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}
	
	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
