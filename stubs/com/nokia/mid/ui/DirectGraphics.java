/*
 * Stand-in for the Nokia UI API's DirectGraphics, over MIDP 2.0 in MicroEmulator. Only the
 * members the game calls; DirectUtils gives the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/**
	 * Draws 16-bit pixels, format 4444 (ARGB) or 444 (RGB, opaque). Manipulation is not done.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	/**
	 * Reads the pixels under the Graphics as 4444 ARGB values.
	 */
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format);

	void setARGBColor(int argb);
}
