import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the application.
 */
public class main extends MIDlet {

	private GameScreen canvas;
	public static Display display;
	private static main midlet;

	/**
	 * Constructor initializes the MIDlet and loads sounds.
	 */
	public main() {
		midlet = this;
		display = Display.getDisplay(this);
		// Sounds load once here, before the first startApp.
		SoundPlayer.loadDefaultSounds(this);
		
	}

	/**
	 * Called when the MIDlet starts.
	 * Creates the GameScreen and starts the game.
	 */
	public void startApp() {
		// startApp runs again on resume after pauseApp, creating a new GameScreen each time.
		canvas = new GameScreen();
		display.setCurrent(canvas);
		canvas.startThread();
	}

	/**
	 * Called when the MIDlet is paused.
	 */
	public void pauseApp() {
	}

	/**
	 * Called when the MIDlet is destroyed.
	 * @param unconditional true if the destroy is forced
	 */
	public void destroyApp(boolean unconditional) {
		canvas.saveStatus();
	}

	/**
	 * Static method to exit the application from anywhere.
	 */
	public static void exitApp() {

			// notifyDestroyed does not call destroyApp, so it is called first to release the
			// canvas.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			midlet = null;
	}
}
