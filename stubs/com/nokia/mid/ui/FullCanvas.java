/*
 * Stand-in for the Nokia UI API's FullCanvas, over MIDP 2.0 in MicroEmulator: a Canvas in
 * full-screen mode, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no KEY_SOFTKEY constants and lets addCommand work
 * instead of throwing IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
