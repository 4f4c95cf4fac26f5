/*
 * Emulates the registers of a four-channel sound chip: processInput decodes each port write into
 * three tone periods, four attenuation levels, a noise mode and a stereo mask, and reports each
 * change to the registered OutputListener objects. update counts a per-frame cycle timer down and
 * fires an UPDATE event for every frame boundary it crosses. Sample generators then poll
 * getVolume, getFrequency, isChannelEnabled and calcNextLFSRNumber. getState and setState move
 * every register and the timer in and out.
 */
package mastersystem;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * An SN76489 PSG emulation.
 */
public class SN76489 {

	/**
	 * These codes are passed as the port argument of outputAvailable, so listeners can tell
	 * register writes, stereo writes and frame updates apart.
	 */
	public static final int SIGNATURE = 0x220000;
	public static final int REGISTER_WRITE = SIGNATURE;
	public static final int STEREO_WRITE = SIGNATURE + 1;
	public static final int UPDATE = SIGNATURE + 0x7F;

	private final int UPDATE_CYCLES;
	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	private final int[] regVolume = new int[4];
	private final int[] regTone = new int[3];
	private int regNoise;

	private int regStereo = 0xFF;
	private int regLinearFeedbackShift;

	private int latchedRegister;
	private int timer;

	public SN76489(int cyclesPerSecond, int framesPerSecond) {

		CYCLES_PER_SECOND = cyclesPerSecond;
		FRAMES_PER_SECOND = framesPerSecond;
		// Cycles per frame: for example 3,000,000 cycles at 60 frames gives 50,000, and integer
		// division drops any remainder.
		UPDATE_CYCLES = cyclesPerSecond / framesPerSecond;
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	public int getFramesPerSecond() {
		return FRAMES_PER_SECOND;
	}

	/**
	 * Shifts the 16-bit register right one place and returns the new bit 0. With noise bit 2 set,
	 * the parity of bits 0 and 3 enters at bit 15; otherwise bit 0 rotates into bit 15.
	 */
	public int calcNextLFSRNumber() {

		if ((regNoise & 0x4) != 0) {
			// white noise: feed back the parity of the tapped bits
			int n = regLinearFeedbackShift & 0x9;
			// Folding onto bit 0 XORs the two tapped bits: 0x8 gives 1 and 0x9 gives 0.
			n ^= n >> 8;
			n ^= n >> 4;
			n ^= n >> 2;
			n ^= n >> 1;
			n &= 1;
			regLinearFeedbackShift = (n << 15) | (regLinearFeedbackShift >> 1);
		} else
			regLinearFeedbackShift = ((regLinearFeedbackShift & 1) << 15) | (regLinearFeedbackShift >> 1);

		return regLinearFeedbackShift & 1;
	}

	public int getVolume(int channel) {
		// The noise channel plays one attenuation step quieter, capped at 15, which is silent.
		return channel == 3 ? Math.min(15, regVolume[channel] + 1) : regVolume[channel];
	}

	public int getFrequency(int channel) {

		if (channel == 3)
			switch (regNoise & 3) {

			case 0:
				return CYCLES_PER_SECOND / 0x100;
			case 1:
				return CYCLES_PER_SECOND / 0x200;
			case 2:
				return CYCLES_PER_SECOND / 0x400;
			case 3:
				return getFrequency(2);
			}

		// For example, 3,200,000 cycles with a tone value of 100 gives 3,200,000 / 1,600 = 2,000.
		return CYCLES_PER_SECOND / (16 * regTone[channel]);
	}

	public void processInput(int port, int data, int cycles) {

		// Frame boundaries inside cycles are announced first, then the write's offset into the
		// frame. With UPDATE_CYCLES 50,000, timer 10,000 and cycles 4,000, listeners get 44,000
		// and the timer ends back at 10,000.
		update(cycles);
		fireOutputAvailable(UPDATE, UPDATE_CYCLES - timer);
		timer += cycles;

		// port 6 sets the stereo register
		if (port == 6) {

			regStereo = data;
			fireOutputAvailable(STEREO_WRITE, data);
		}

		else {

			// this inbound byte changes the register mode?
			if ((data & 0x80) != 0) {

				// set the latch register
				latchedRegister = (data & 0x70) >> 4;

				// volume/attenuation data
				if ((latchedRegister & 0x1) != 0)
					regVolume[latchedRegister >> 1] = data & 0xF;

				// noise data
				else if (latchedRegister >> 1 == 3) {
					// Only a latch byte to the noise register reloads the shift register; a later
					// data byte changes the mode alone.
					regNoise = data & 0xF;
					regLinearFeedbackShift = 0x8000;
				}

				// low frequency bits
				else
					regTone[latchedRegister >> 1] = Math.max(1, (regTone[latchedRegister >> 1] & 0x3F0) | (data & 0xF));
			}

			// volume/attenuation data
			else if ((latchedRegister & 0x1) != 0)
				regVolume[latchedRegister >> 1] = data & 0xF;

			// noise data
			else if (latchedRegister >> 1 == 3)
				regNoise = data & 0xF;

			// high order frequency bits
			else
				regTone[latchedRegister >> 1] = Math.max(1, ((data & 0x3F) << 4) | (regTone[latchedRegister >> 1] & 0xF));

			// Latching 0x8A sets tone 0's low bits to 0xA; a following data byte 0x05 makes it
			// 0x5A. Odd latched numbers are attenuation, and 6 is noise.
			fireOutputAvailable(REGISTER_WRITE, latchedRegister);
		}
	}

	public boolean isChannelEnabled(boolean rightChannel, int channel) {
		// Right uses mask bits 0-3 and left bits 4-7, so the initial 0xFF enables every channel on
		// both sides.
		return (regStereo & (1 << (rightChannel ? channel : 4 + channel))) != 0;
	}

	public void reset() {

		// Stereo, shift register, latch and timer keep their values.
		Arrays.fill(regVolume, 0xF);
		Arrays.fill(regTone, 1);

		regNoise = 0;
	}

	public void update(int cycles) {

		timer -= cycles;
		while (timer <= 0) {

			timer += UPDATE_CYCLES;
			// -1 marks a frame boundary, unlike the remaining-cycles value sent before a write.
			fireOutputAvailable(UPDATE, -1);
		}
	}

	protected void fireOutputAvailable(int port, int b) {

		for (OutputListener listener : listeners)
			listener.outputAvailable(port, b, 0);
	}

	public void addOutputListener(OutputListener listener) {

		// Duplicates are ignored, and the array is rebuilt so each fire loop walks a fixed copy.
		if (!listenerList.contains(listener)) {

			listenerList.addFirst(listener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(OutputListener listener) {

		if (listenerList.remove(listener))
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public State getState() {
		// The getters read the fields when called, so this view tracks later changes rather than
		// freezing them.
		return new State() {

			public int getRegVolume(int channel) {
				return regVolume[channel];
			}

			public int getRegTone(int channel) {
				return regTone[channel];
			}

			public int getRegNoise() {
				return regNoise;
			}

			public int getRegStereo() {
				return regStereo;
			}

			public int getRegLinearFeedbackShift() {
				return regLinearFeedbackShift;
			}

			public int getLatchedRegister() {
				return latchedRegister;
			}

			public int getTimer() {
				return timer;
			}
		};
	}

	public void setState(State state) {

		for (int i = 0; i < regVolume.length; i++)
			regVolume[i] = state.getRegVolume(i);

		for (int i = 0; i < regTone.length; i++)
			regTone[i] = state.getRegTone(i);

		regNoise = state.getRegNoise();
		regStereo = state.getRegStereo();
		regLinearFeedbackShift = state.getRegLinearFeedbackShift();

		latchedRegister = state.getLatchedRegister();
		timer = state.getTimer();
	}

	public interface State {

		public int getRegVolume(int channel);

		public int getRegTone(int channel);

		public int getRegNoise();

		public int getRegStereo();

		public int getRegLinearFeedbackShift();

		public int getLatchedRegister();

		public int getTimer();
	}
}
