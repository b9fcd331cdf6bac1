package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's tone player, a device that is not here: it keeps the tone data it is
 * given and plays nothing.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
