/*
 * Harness for all the test classes. live starts the MIDlet named main once in MicroEmulator's
 * headless host and keeps the GameScreen it shows, which the MIDlet's own thread runs; screen and
 * match make further GameScreens that only the calling test steps, after live has brought the
 * platform up. Recorder takes the place of the phone's Graphics so a test can ask which strings
 * were painted, and in which colour. Every wait polls each 10 ms up to a bound and then asserts,
 * so a hang shows as a failure instead of a stuck run.
 */
import java.awt.Graphics2D;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet main in MicroEmulator once for all tests (record stores in memory), and
 * drives its GameScreen as the phone would.
 */
public class Host {

	/**
	 * Set once by live; the synchronized method keeps two callers from starting the MIDlet twice.
	 */
	static GameScreen live;

	/**
	 * The GameScreen the MIDlet shows, at the main menu on the first call.
	 */
	static synchronized GameScreen live() throws Exception {
		if (live == null) {
			// With the system class loader the MIDlet and the tests share classes, so statics such
			// as main.display and SoundPlayer can be read directly.
			Headless.main(new String[] { "--appclassloader", "system", "main" });
			// Up to 5 s for the MIDlet to put its GameScreen on the display.
			for (int i = 0; i < 500 && !(main.display.getCurrent() instanceof GameScreen); i++)
				Thread.sleep(10);
			live = (GameScreen) main.display.getCurrent();
			waitFor(live, GameScreen.SCREEN_MAIN_MENU);
			// A non-zero drawn shows a frame has been painted; up to 1 s.
			for (int i = 0; i < 100 && live.drawn == 0; i++)
				Thread.sleep(10);
		}
		return live;
	}

	/**
	 * A GameScreen of the test's own, with its resources, stepped without a thread.
	 */
	static GameScreen screen() throws Exception {
		live();
		// live comes first so the emulator and MIDlet are up before a GameScreen is made.
		GameScreen gs = new GameScreen();
		gs.loadResources();
		return gs;
	}

	/**
	 * A friendly match of the test's own in its line-up: the player's side kicks off, from the
	 * bottom end.
	 */
	static GameScreen match() throws Exception {
		GameScreen gs = screen();
		gs.playerCountry = 0;
		gs.opponentCountry = 1;
		gs.setScreen(GameScreen.SCREEN_GAME);
		// The player's side A kicks off and plays from the bottom end; the line-up phase then
		// walks the teams on.
		gs.turnSide = GameScreen.SIDE_A;
		gs.bottomSide = GameScreen.SIDE_A;
		gs.topSide = GameScreen.SIDE_B;
		gs.setState(GameScreen.PHASE_LINE_UP, 0);
		return gs;
	}

	/**
	 * Steps the match until the phase is reached, at most the given number of frames.
	 */
	static void runTo(GameScreen gs, int phase, int frames) {
		// One runState is one frame; the loop stops on the phase, so the match is left in it for
		// the next step.
		for (int i = 0; i < frames && gs.phase != phase; i++)
			gs.runState();
		assertEquals("phase", phase, gs.phase);
	}

	static void waitFor(GameScreen gs, int screen) throws InterruptedException {
		// Up to 10 s.
		for (int i = 0; i < 1000 && gs.screen != screen; i++)
			Thread.sleep(10);
		assertEquals("screen", screen, gs.screen);
	}

	/**
	 * Presses and releases a key on the MIDlet's running screen. The press waits for the last
	 * change to be painted, and the release for the press to be handled, so no frame drops it.
	 */
	static void press(GameScreen gs, int keyCode) throws InterruptedException {
		// Not waited for during a match; elsewhere up to 1 s for a painted frame.
		for (int i = 0; i < 100 && gs.drawn == 0 && gs.screen != GameScreen.SCREEN_GAME; i++)
			Thread.sleep(10);
		gs.keyPressed(keyCode);
		// Up to 1 s for the game thread to take the press and clear keyMask.
		for (int i = 0; i < 100 && gs.keyMask != 0; i++)
			Thread.sleep(10);
		gs.keyReleased(keyCode);
	}

	/**
	 * Paints the screen anew and returns the strings it drew.
	 */
	static Recorder paint(GameScreen gs) {
		gs.drawn = 0;
		Recorder r = new Recorder();
		gs.paint(r);
		return r;
	}

	/**
	 * A 128x128 screen that records each string drawn, after its colour: "ffff00 Won".
	 */
	static class Recorder extends J2SEDisplayGraphics {
		StringBuffer text = new StringBuffer();

		Recorder() {
			this(new J2SEMutableImage(128, 128));
		}

		Recorder(J2SEMutableImage image) {
			// The AWT Graphics of the image itself, clipped to the 128x128 screen.
			super(clipped(image), image);
		}

		static Graphics2D clipped(J2SEMutableImage image) {
			Graphics2D g = (Graphics2D) image.getImage().getGraphics();
			g.setClip(0, 0, 128, 128);
			return g;
		}

		public void drawString(String s, int x, int y, int anchor) {
			// getColor gives RGB without alpha and toHexString drops leading zeros, so white is
			// "ffffff" and black "0".
			text.append(Integer.toHexString(getColor())).append(' ').append(s).append('\n');
			super.drawString(s, x, y, anchor);
		}

		boolean has(String line) {
			// The match must end where the drawn string ends: "ffff00 3" does not match "ffff00
			// 31".
			return text.toString().indexOf(line + "\n") >= 0;
		}
	}
}
