/*
 * Drives the running MIDlet from Host.live as a user would, pressing keys through Host.press and
 * waiting for each screen the game thread reaches, so every step goes through the MIDlet's own
 * loop. Because that screen is shared, the tests form one sequence: NAME_ASCENDING fixes their
 * order, each begins where the one before ended, mostly at the main menu, and z9 exits, which
 * stops the game loop, so it must sort last. The cup save and the sound setting carry over between
 * tests in the record stores. The resource test also reads the loaders' input through a stream
 * that returns at most three bytes a read and compares with what the live screen loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The MIDlet as it runs in the host, driven with the phone's keys. The tests run in name order
 * and each goes on from the screen the last one left; exit ends the MIDlet, so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

	/**
	 * Key codes GameScreen receives for the arrows, FIRE and the left and right soft keys.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	@Test
	public void a1StartShowsTheMainMenu() throws Exception {
		GameScreen gs = Host.live();
		String[] items = { "Friendly", "Cup", "Hall of fame", "Help", "Exit" };
		assertEquals(items.length, gs.menuCount);
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], gs.menuItems[i]);
		assertNotNull(gs.splashImage);
		// countryNames holds two strings per country; odd entries are full names.
		assertEquals("Brazil", gs.countryNames[5 * 2 + 1]);
		assertEquals(64, ImageTools.table.length);
		assertEquals(2, SoundPlayer.sounds.length);
	}

	/**
	 * A stream that hands out at most three bytes a read, as one from a compressed jar may.
	 */
	static InputStream inPieces(byte[] data) {
		return new ByteArrayInputStream(data) {
			// Never more than three bytes a call, so a reader that counts on one read filling its
			// buffer gets short reads.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	/**
	 * The bytes of a file next to the classes.
	 */
	static byte[] file(String name) throws Exception {
		InputStream in = MidletTest.class.getResourceAsStream(name);
		byte[] b = new byte[in.available()];
		// readFully loops over short reads until the array is full, or throws EOFException.
		new DataInputStream(in).readFully(b);
		return b;
	}

	/**
	 * A MIDlet with empty lifecycle methods, made only to be defined by PiecesLoader;
	 * Class.getResourceAsStream goes to the defining loader, so resources read through this class
	 * come from the loader's bytes.
	 */
	public static class Owner extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/**
	 * Defines its own Owner, whose resources are the given bytes in pieces.
	 */
	static class PiecesLoader extends ClassLoader {
		byte[] data;

		PiecesLoader(byte[] data) {
			super(MidletTest.class.getClassLoader());
			this.data = data;
		}

		/**
		 * Only Owner is defined here, from its own class file, so it gets this loader; every other
		 * class comes from the parent, so MIDlet and the game classes stay the ones the tests use.
		 */
		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals(Owner.class.getName()))
				return super.loadClass(name, resolve);
			try {
				// Owner's name is MidletTest$Owner, so this reads the class file next to the test
				// classes.
				byte[] b = file("/" + name + ".class");
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		public InputStream getResourceAsStream(String name) {
			// Any name gets the same bytes, three at a time.
			return inPieces(data);
		}
	}

	@Test
	public void a1ResourcesReadInPieces() throws Exception {
		GameScreen gs = Host.live();
		// /res holds the player sprites, then the ball sprites; read again in pieces they must
		// equal what the MIDlet loaded.
		DataInputStream images = new DataInputStream(inPieces(file("/res")));
		assertArrayEquals(gs.playerSprites, ImageTools.readPixels(ImageTools.readImage(images, true)));
		assertArrayEquals(gs.ballSprites, ImageTools.readPixels(ImageTools.readImage(images, true)));

		// The bytes loadSounds is given as "/fx", in pieces.
		byte[] fx = { 0, 2, 0, 4, -1, -1, -1, -1, 0, 4, -1, -1, -1, -1 };
		final Class owner = new PiecesLoader(fx).loadClass(Owner.class.getName());
		final MIDlet[] app = new MIDlet[1];
		// Made on a thread of its own, so the running MIDlet keeps its context.
		Thread maker = new Thread() {
			public void run() {
				try {
					// On a failure app[0] stays null and the assertion below fails.
					app[0] = (MIDlet) owner.newInstance();
				} catch (Exception e) {
				}
			}
		};
		maker.start();
		maker.join();
		assertNotNull(SoundPlayer.loadSounds(app[0], "/fx")[1]);
	}

	@Test
	public void a2FriendlySetUp() throws Exception {
		GameScreen gs = Host.live();
		// FIRE on Friendly, the first item, opens the country choice.
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_COUNTRY);
		// LEFT from country 0 wraps to the last of 16; RIGHT wraps back to 0.
		Host.press(gs, LEFT);
		assertEquals(15, gs.menuCursor);
		Host.press(gs, RIGHT);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_OPPONENT);
		assertEquals(0, gs.playerCountry);
		// The player's country is skipped both ways.
		assertEquals(1, gs.menuCursor);
		Host.press(gs, LEFT);
		assertEquals(15, gs.menuCursor);
		// SOFT_LEFT goes back to the country choice, where FIRE keeps country 0.
		Host.press(gs, SOFT_LEFT);
		Host.waitFor(gs, GameScreen.SCREEN_COUNTRY);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_OPPONENT);
		// DOWN moves the opponent cursor from 1 to 5, as the check after the line-up shows.
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_DIFFICULTY);
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_DURATION);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		assertEquals(5, gs.opponentCountry);
		assertEquals(1, gs.difficulty);
		assertEquals(0, gs.durationIndex);
	}

	@Test
	public void a3PauseKeepsTheClock() throws Exception {
		GameScreen gs = Host.live();
		// The teams walk on; the player kicks off with FIRE, the computer at once.
		for (int i = 0; i < 3000 && gs.phase < GameScreen.PHASE_KICKOFF; i++)
			Thread.sleep(10);
		if (gs.phase == GameScreen.PHASE_KICKOFF)
			Host.press(gs, FIRE);
		// The clock runs a little before the pause.
		Thread.sleep(300);
		Host.press(gs, SOFT_RIGHT);
		Host.waitFor(gs, GameScreen.SCREEN_PAUSE);
		// remainingMs holds the time left when the pause began; durations[0] is the length chosen
		// in a2.
		long remaining = gs.remainingMs;
		assertTrue(remaining < GameScreen.durations[0]);
		Thread.sleep(1000);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		// Resuming sets the deadline from the saved time, so the second spent in the pause isn't
		// counted; 300 ms is allowed for thread timing.
		assertEquals(remaining, gs.deadline - System.currentTimeMillis(), 300);

		Host.press(gs, SOFT_LEFT);
		Host.waitFor(gs, GameScreen.SCREEN_PAUSE);
		// SOFT_LEFT pauses as well; two DOWNs reach item 2, the sound toggle, whose label changes
		// in place.
		Host.press(gs, DOWN);
		Host.press(gs, DOWN);
		// A one-element byte array holding 1 or 0.
		int sound = SoundPlayer.soundEnabled[0];
		Host.press(gs, FIRE);
		assertEquals(1 - sound, SoundPlayer.soundEnabled[0]);
		assertEquals(sound == 1 ? "Sound : Off" : "Sound : On", gs.menuItems[2]);
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);

		// Losing the display pauses too.
		main.display.setCurrent(new Form(""));
		Host.waitFor(gs, GameScreen.SCREEN_PAUSE);
		// Shown again, it stays paused; two UPs and FIRE pick the item that leads to the main
		// menu.
		main.display.setCurrent(gs);
		Host.press(gs, UP);
		Host.press(gs, UP);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_MAIN_MENU);
	}

	/**
	 * Ends the match in the pause, where the game thread waits for keys, with the given score.
	 */
	static void result(GameScreen gs, int own, int other) throws Exception {
		// The game thread waits for keys in the pause, so the scores and the result screen are set
		// from this thread without a frame in between; the last SOFT_RIGHT then leaves the result
		// screen.
		Host.press(gs, SOFT_RIGHT);
		Host.waitFor(gs, GameScreen.SCREEN_PAUSE);
		gs.scores[GameScreen.SIDE_A] = own;
		gs.scores[GameScreen.SIDE_B] = other;
		gs.setScreen(GameScreen.SCREEN_RESULT);
		Host.press(gs, SOFT_RIGHT);
	}

	static void shown(Object displayable) throws InterruptedException {
		// Up to 3 s for the display to show it.
		for (int i = 0; i < 300 && main.display.getCurrent() != displayable; i++)
			Thread.sleep(10);
		assertSame(displayable, main.display.getCurrent());
	}

	@Test
	public void a4FriendlyResultGoesToTheMainMenu() throws Exception {
		GameScreen gs = Host.live();
		// Four FIREs take the first choice on country, opponent, difficulty and duration.
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_COUNTRY);
		Host.press(gs, FIRE);
		Host.press(gs, FIRE);
		Host.press(gs, FIRE);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		// A friendly lost 0-2 goes back to the main menu.
		result(gs, 0, 2);
		Host.waitFor(gs, GameScreen.SCREEN_MAIN_MENU);
	}

	@Test
	public void a5Cup() throws Exception {
		GameScreen gs = Host.live();
		// DOWN and FIRE pick Cup, the second item.
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_CUP_COUNTRY);
		// RIGHT picks country 1; the next three FIREs lead on to the cup menu.
		Host.press(gs, RIGHT);
		Host.press(gs, FIRE);
		Host.press(gs, FIRE);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_CUP_MENU);
		assertTrue(gs.hasSave);
		assertEquals(1, gs.saveData[GameScreen.SAVE_PLAYER_IDX]);
		assertEquals("Play", gs.menuItems[0]);
		// The opponent is the second team of the player's match.
		int opponent = gs.saveData[gs.findSlot() + 1];

		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		assertEquals(1, gs.mode);
		assertEquals(1, gs.playerCountry);
		assertEquals(opponent, gs.opponentCountry);
		result(gs, 1, 1);
		// A draw is played again.
		Host.waitFor(gs, GameScreen.SCREEN_CUP_MENU);
		// Still stage 0 after the draw; the 3-1 win then moves the cup to stage 1.
		assertEquals(0, gs.saveData[GameScreen.SAVE_STAGE_IDX]);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		result(gs, 3, 1);
		Host.waitFor(gs, GameScreen.SCREEN_CUP_MENU);
		assertEquals(1, gs.saveData[GameScreen.SAVE_STAGE_IDX]);
	}

	@Test
	public void a6CupTableStopsAtTheFirstAndCurrentStage() throws Exception {
		GameScreen gs = Host.live();
		// From the cup menu DOWN and FIRE open the table, at stage 1, the current one.
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_CUP_TABLE);
		assertEquals(1, gs.menuCursor);
		Host.press(gs, RIGHT);
		assertEquals(1, gs.menuCursor);
		// The cursor does not wrap: two LEFTs from 1 leave it at 0.
		Host.press(gs, LEFT);
		Host.press(gs, LEFT);
		assertEquals(0, gs.menuCursor);
		Host.press(gs, SOFT_LEFT);
		Host.waitFor(gs, GameScreen.SCREEN_CUP_MENU);
	}

	@Test
	public void a7CupWonAsksForTheName() throws Exception {
		GameScreen gs = Host.live();
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_GAME);
		// Stage 3 is the final, so this win ends the cup.
		gs.saveData[GameScreen.SAVE_STAGE_IDX] = 3;
		result(gs, 2, 0);
		Host.waitFor(gs, GameScreen.SCREEN_ENTER_NAME);
		// The name is asked on an LCDUI Form, not on the canvas.
		shown(gs.form);
		gs.nameField.setString("Al");
		// "Al" is refused, and an Alert is shown instead of the hall of fame.
		gs.commandAction(gs.okCommand, gs.form);
		assertTrue(main.display.getCurrent() instanceof Alert);
		// Dismissed, as the user would.
		main.display.setCurrent(gs.form);
		shown(gs.form);
		gs.nameField.setString("Alice");
		gs.commandAction(gs.okCommand, gs.form);
		assertEquals(GameScreen.SCREEN_HALL_OF_FAME, gs.screen);
		shown(gs);
		// The winner is kept under the difficulty played, with country 1.
		assertEquals("Alice", gs.playerNames[gs.difficulty]);
		assertEquals(1, gs.playerCountries[gs.difficulty]);
		Host.press(gs, SOFT_LEFT);
		Host.waitFor(gs, GameScreen.SCREEN_MAIN_MENU);
	}

	@Test
	public void a8HelpFormAndBack() throws Exception {
		GameScreen gs = Host.live();
		// Three DOWNs reach Help, the fourth item.
		Host.press(gs, DOWN);
		Host.press(gs, DOWN);
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		Host.waitFor(gs, GameScreen.SCREEN_HELP);
		shown(gs.form);
		assertEquals("Help", gs.form.getTitle());
		String help = ((StringItem) gs.form.get(0)).getText();
		assertTrue(help.startsWith("Keys:"));
		// Back returns to the main menu, and the GameScreen is shown again.
		gs.commandAction(gs.backCommand, gs.form);
		assertEquals(GameScreen.SCREEN_MAIN_MENU, gs.screen);
		shown(gs);
	}

	@Test
	public void z9ExitSavesTheSoundSetting() throws Exception {
		GameScreen gs = Host.live();
		int sound = SoundPlayer.soundEnabled[0];
		// The cursor was left on Help, 3; DOWN moves to Exit, 4.
		Host.press(gs, DOWN);
		Host.press(gs, FIRE);
		// The game loop has ended: keys change nothing.
		Host.press(gs, UP);
		assertEquals(4, gs.menuCursor);
		// The next start reads the setting back.
		SoundPlayer.soundEnabled = new byte[] { (byte) (1 - sound) };
		Host.screen();
		assertEquals(sound, SoundPlayer.soundEnabled[0]);
	}
}
