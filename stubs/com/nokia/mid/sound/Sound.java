/*
 * Stand-in for the Nokia UI API's Sound, over MIDP 2.0 in MicroEmulator. The phone's tone
 * device is not rebuilt: the sound is kept but not played.
 */
package com.nokia.mid.sound;

public class Sound {

	byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}
}
