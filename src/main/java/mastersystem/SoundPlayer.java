package mastersystem;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A class that calculates and plays the sound of the PSG.
 */
public class SoundPlayer {

	/**
	 * This is a float, so the fractional cycles per sample are kept.
	 */
	private float CYCLES_PER_SAMPLE;

	// the PSG that it is linked to
	private SN76489 psg;

	// number of output channels
	private int channels = 1;

	// used for white noise
	private int randomNumber;

	// counters for keeping track of how much time has elapsed between samples
	private int[] frequencyCounter = new int[4];
	private int[] channelDirection = new int[4];

	// settings
	protected boolean soundEnabled;
	private boolean soundSupported;

	// the output line used to play sound samples
	protected SourceDataLine line;

	// the sample rate used for the output line
	protected int sampleRate;

	// how much volume should be reduced by
	protected int volumeShift;

	// the buffer used to store sound samples
	protected byte[] buffer;

	// the number of bytes currently stored in the buffer
	protected int length;

	// amplitude for each attenuation level, the last one being silent
	private final static int[] VOLUMES = { 1784, 1784, 1784, 1520, 1246, 994, 808, 646, 514, 396, 318, 246, 192, 150,
			120, 0 };

	/**
	 * Constructor. Opens the output line for sound playback.
	 */
	public SoundPlayer(int sampleRate, int bufferTime) {

		// store the sample rate for when the line is opened later on
		this.sampleRate = sampleRate;

		// create an output line that outputs 16 bit, mono, little-endian sound
		// samples at the specified sample rate
		AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);

		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		soundSupported = false;

		// if it's supported
		if (AudioSystem.isLineSupported(info)) {

			try {

				// open and start the line
				line = (SourceDataLine) AudioSystem.getLine(info);

				// the buffer is how much time delay in sound
				line.open(format, bufferTime * channels * 2 * sampleRate / 1000);
				line.start();

				soundSupported = true;
			} catch (LineUnavailableException e) {
			}
		}

		// all channels default to high-voltage
		Arrays.fill(channelDirection, 1);
	}

	/**
	 * Links this sound player to a PSG class that is using it to produce
	 * sounds. Settings are then used from the PSG for calculating audio.
	 */
	public void setPSG(SN76489 psg) {

		this.psg = psg;

		// the number of consumed cycles of PSG to each sample point
		CYCLES_PER_SAMPLE = (float) psg.getCyclesPerSecond() / sampleRate;

		// the number of bytes of sound that that this should generate each
		// frame
		buffer = new byte[(int) Math.ceil((double) sampleRate / psg.getFramesPerSecond() * channels * 2)];
	}

	/**
	 * Updates the sound buffer with the current settings from PSG. The samples
	 * are accurate to one sample.
	 */
	public void updateBuffer(int cyclesCompleted) {

		if (!soundEnabled)
			return;

		// how far, in bytes, we have to fill the buffer to
		int target = (int) (cyclesCompleted / CYCLES_PER_SAMPLE) * channels * 2;

		// generate samples until the target is reached
		while (length < target) {

			int leftAmplitude = 0;
			int rightAmplitude = 0;

			// go through all channels and generate the value from the waveform
			for (int i = 0; i < 4; i++) {

				// we use the volume and amplitude to calculate the strength
				// of this channel at this sample point
				int sample = (int) (VOLUMES[psg.getVolume(i)] * calcAmplitude(i));

				// add contributions of channel
				if (psg.isChannelEnabled(false, i))
					leftAmplitude += sample;
				if (psg.isChannelEnabled(true, i))
					rightAmplitude += sample;
			}

			// and add those samples to the buffer
			writeSample16bit(leftAmplitude);
			if (channels > 1)
				writeSample16bit(rightAmplitude);
		}
	}

	/**
	 * Calculates the current amplitude and advances the internal timers.
	 */
	private float calcAmplitude(int channel) {

		// the length of the wave (how long before it flips between high/low)
		int doubleFrequency = psg.getFrequency(channel);

		// determines the amplitude in this row
		int sample = frequencyCounter[channel] * (channel == 3 ? randomNumber : channelDirection[channel]);
		// The counter accounts in units of frequency against the sample rate, so each sample is
		// the fraction of the period spent high.
		frequencyCounter[channel] -= doubleFrequency;

		// check for a state change (ie, when counter overflows)
		while (frequencyCounter[channel] <= 0) {

			// flips between 0 and 1
			channelDirection[channel] ^= 1;

			// when a channel changes state, we are supposed to advance the
			// LFSR by 1 bit
			if (channel == 3) {

				if (channelDirection[channel] == 1)
					randomNumber = psg.calcNextLFSRNumber();

				// The overshoot is capped at sampleRate so that a single sample cannot add more
				// than one period.
				sample += Math.min(-frequencyCounter[channel], sampleRate) * randomNumber;
			} else
				sample += Math.min(-frequencyCounter[channel], sampleRate) * channelDirection[channel];

			// The loop can run several times when the frequency exceeds the sample rate.
			frequencyCounter[channel] += sampleRate;
		}

		// clamp it
		if (sample > doubleFrequency)
			sample = doubleFrequency;

		// now scale it relative to the wave length
		return (float) sample / doubleFrequency;
	}

	/**
	 * Generates the sound samples to fill up the remainder of the buffer.
	 */
	public void finishFrame() {

		if (!soundEnabled)
			return;

		// add on half a sample so the buffer is completely filled
		updateBuffer((int) ((buffer.length / channels / 2 + 0.5f) * CYCLES_PER_SAMPLE));

		// play it
		play();
	}

	/**
	 * Adds a sample point to the sound buffer, clamped to the 16 bit range.
	 * The 16 bit format is stored in the buffer as little-endian.
	 */
	protected void writeSample16bit(int sample) {

		// too loud?
		if (sample > 0x7FFF)
			sample = 0x7FFF;
		else if (sample < -0x8000)
			sample = -0x8000;

		// little-endian
		buffer[length++] = (byte) (sample & 0xFF);
		// An arithmetic shift keeps the sign in the high byte.
		buffer[length++] = (byte) (sample >> 8);
	}

	public void setSoundEnabled(boolean soundEnabled) {

		// Enabling has no effect if the line could not be opened.
		this.soundEnabled = soundSupported && soundEnabled;

		// if we're switching off the sound, make sure the player is flushed
		if (!soundEnabled && line != null)
			line.flush();
	}

	public void setVolumeShift(int volumeShift) {
		this.volumeShift = volumeShift;
	}

	/**
	 * Stops any current plays and clears the cache.
	 */
	public void flush() {
		if (line != null)
			line.flush();
	}

	/**
	 * Plays the buffer, if the line is being used. This is done at the end of
	 * every frame. This method is block-y.
	 */
	private void play() {

		if (!soundEnabled || line == null)
			return;

		// This blocks until the line accepts the bytes.
		line.write(buffer, 0, length);

		// clear the buffer before continuing
		length = 0;
	}
}
