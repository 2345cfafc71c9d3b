/*
 * Builds every game component once, publishes each one in a static field, and then wires them
 * together, since the attach, init and set methods read those static fields. After that it
 * initializes graphics, logic state, sounds and texts, and starts the game and Bluetooth threads.
 */
import javax.microedition.midlet.MIDlet;

public class MMPoolMIDlet extends MIDlet {
	boolean touchScreen = false;

	boolean started = false;

	public static boolean keyHeld;

	public static GameScreen canvas;

	public static GameLogic logic;

	public static PoolGame game;

	public static TextLoader texts;

	public static MenuScreen menu;

	public static Bluetooth bluetooth;

	public static SoundPlayer sound;

	public static ResourcePool resources;

	int frame;

	boolean exiting;

	boolean paused = false;

	boolean showBanner;

	public void startApp() {
		// startApp is called again when the app resumes from a pause, and the flag keeps it from
		// rebuilding everything.
		if (started) {
			return;
		}
		started = true;
		logic = new GameLogic();
		game = new PoolGame();
		texts = new TextLoader();
		menu = new MenuScreen();
		bluetooth = new Bluetooth();
		sound = new SoundPlayer();
		resources = new ResourcePool();
		canvas = new GameScreen(false);

		// canvas.attach reads the static resources, sound, logic and game fields, so all of them
		// must be constructed first.
		canvas.attach(this);

		logic.attach(this);
		texts.setMidlet(this);
		PoolGame.attach(this);
		menu.attach(this);
		Bluetooth.init(this);
		sound.setMidlet(this);

		canvas.initGraphics();
		logic.reset();
		sound.loadSounds(resources.resourcePrefix);
		texts.reload();

		frame = 0;

		(new Thread(game)).start();

		(new Thread(bluetooth)).start();
	}

	static void collectGarbage() {
		System.gc();
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean flag) {
		sound.releaseMusic();
		GameScreen.hideDisplay();

		System.gc();
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
