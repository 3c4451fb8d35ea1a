package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API tone player: it makes no sound and only reports what it
 * was asked to play on standard output.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	private int length;
	private int gain;

	public Sound(byte[] data, int type) {
		length = data.length;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * The loop count is ignored; Nokia's Sound repeats the tune.
	 */
	public void play(int loop) {
		System.out.println("sound: " + length + " bytes, gain " + gain);
	}
}
