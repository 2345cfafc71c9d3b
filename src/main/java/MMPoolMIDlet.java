import javax.microedition.midlet.MIDlet;

public class MMPoolMIDlet extends MIDlet {
	boolean initialized = false;

	boolean started = false;

	public static boolean ready;

	public static GameScreen canvas;

	public static GameLogic state;

	public static PoolGame ticker;

	public static TextLoader texts;

	public static MenuScreen language;

	public static Bluetooth bluetooth;

	public static SoundPlayer sound;

	public static ResourcePool settings;

	int frame;

	boolean exiting;

	boolean paused = false;

	boolean showBanner;

	public void startApp() {
		if (started) {
			return;
		}
		started = true;
		state = new GameLogic();
		ticker = new PoolGame();
		texts = new TextLoader();
		language = new MenuScreen();
		bluetooth = new Bluetooth();
		sound = new SoundPlayer();
		settings = new ResourcePool();
		canvas = new GameScreen(false);
		Runtime.getRuntime();

		canvas.attach(this);

		state.attach(this);
		texts.setMidlet(this);
		PoolGame.attach(this);
		language.attach(this);
		Bluetooth.init(this);
		sound.setMidlet(this);

		canvas.initGraphics();
		state.reset();
		sound.loadSounds(settings.resourcePrefix);
		texts.reload();

		frame = 0;

		(new Thread(ticker)).start();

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
