/*
 * Stand-in for the Nokia UI API's Sound, over MIDP 2.0 in MicroEmulator. The phone's tone
 * device is not rebuilt: nothing is played.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}
}
