import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Runs MMPoolMIDlet in MicroEmulator's headless device, loaded by the tests' own class loader
// (so the tests see the MIDlet's classes), and presses keys on its GameScreen as a player would.
final class Phone {
	/**
	 * The key codes that keyPressed receives for each key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean holds();
	}

	// A new, empty folder for a phone's record store.
	static String newHome(String name) {
		// Deleted first, so nothing saved by an earlier run is read back.
		File home = new File("target", name);
		delete(home);
		home.mkdirs();
		return home.getPath();
	}

	/**
	 * Deletes children first, because File.delete fails on a folder that is not empty.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	// Starts the MIDlet; its record store lives in files under the given folder.
	static void start(String home) {
		// Must be set before Headless.main, since the file record store goes under user.home.
		System.setProperty("user.home", home);
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"MMPoolMIDlet" });
		// Returns only once the game exists and is in state 0.
		waitFor("the game loop", () -> MMPoolMIDlet.game != null && MMPoolMIDlet.game.currentState == 0);
	}

	// From the start: past the logo and the title, on the language screen.
	static void toLanguageScreen(String home) {
		start(home);
		press(FIRE);
		sleep(600);
		press(FIRE);
		waitState(7);
	}

	// From the start: past the logo and the title, English chosen, on the main menu.
	static void toMainMenu(String home) {
		toLanguageScreen(home);
		waitForText("English");
		press(FIRE);
		waitState(1);
		waitForText("Exit");
	}

	/**
	 * A key is held for 80 ms, and there is 120 ms after release, so the game loop sees the press
	 * and then the release.
	 */
	static void press(int code) {
		MMPoolMIDlet.canvas.keyPressed(code);
		sleep(80);
		MMPoolMIDlet.canvas.keyReleased(code);
		sleep(120);
	}

	static void hold(int code, int ms) {
		MMPoolMIDlet.canvas.keyPressed(code);
		sleep(ms);
		MMPoolMIDlet.canvas.keyReleased(code);
		sleep(120);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Check check) {
		// Gives up after 60 s. The failure names the state, the gameState while in state 6, and
		// the text on screen.
		long end = System.currentTimeMillis() + 60000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + MMPoolMIDlet.game.currentState
						+ (MMPoolMIDlet.game.currentState == 6 ? "/" + gameState() : "") + "; on screen: " + screenText());
			}
			sleep(20);
		}
	}

	static void waitState(int state) {
		waitFor("state " + state, () -> MMPoolMIDlet.game.currentState == state);
	}

	static void waitForText(String text) {
		waitFor("\"" + text + "\" on screen", () -> screenText().indexOf(text) >= 0);
	}

	// The text that the current command list draws, a line per run of characters.
	static String screenText() {
		GameLogic game = MMPoolMIDlet.logic;
		short[] data = game.spriteData;
		int length = game.spriteDataLength;
		int[] cells = (int[]) field("cellWidth");
		StringBuffer text = new StringBuffer();
		int nextX = Integer.MIN_VALUE;
		for (int i = 0; i + 8 <= length; i += 8) {
			if (data[i] != 2) {
				continue;
			}
			int f = data[i + 7] == GameLogic.fontHeight(0) ? 0 : 1;
			int c = data[i + 4] / cells[f] + data[i + 5] / data[i + 7] * 16 + 32;
			// A glyph that does not start where the previous one ended begins a new line.
			if (data[i + 2] != nextX) {
				text.append('\n');
			}
			text.append((char) c);
			nextX = data[i + 2] + data[i + 6];
		}
		return text.toString();
	}

	// True when the current command list draws the image.
	static boolean showsImage(String name, int group) {
		int id = MMPoolMIDlet.logic.loadImage(name, group);
		short[] data = MMPoolMIDlet.logic.spriteData;
		for (int i = 0; i + 8 <= MMPoolMIDlet.logic.spriteDataLength; i += 8) {
			// The command list holds loadImage's id minus one.
			if (data[i] == 1 && data[i + 1] == id - 1) {
				return true;
			}
		}
		return false;
	}

	// Waits for Exit to end the game loop: frames stop coming.
	static void waitForExit() {
		// Reads the static PoolGame.midlet so the check can keep watching that MIDlet's frame
		// count.
		MMPoolMIDlet ending = (MMPoolMIDlet) read(PoolGame.class, null, "midlet");
		waitFor("the game loop to end", () -> {
			int frame = ending.frame;
			sleep(200);
			// Holds once exiting is set and no frame is drawn in 200 ms.
			return ending.exiting && frame == ending.frame;
		});
	}

	// A field of one of the game's classes, of owner or static (owner null).
	static Object read(Class type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void write(Class type, Object owner, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A field of PoolGame, static or of the running game.
	static Object game(String name) {
		return read(PoolGame.class, MMPoolMIDlet.game, name);
	}

	static void setGame(String name, Object value) {
		write(PoolGame.class, MMPoolMIDlet.game, name, value);
	}

	static int intGame(String name) {
		Object value = game(name);
		// Some fields are char, and these are read as their code.
		return value instanceof Character ? ((Character) value).charValue() : ((Number) value).intValue();
	}

	// Calls one of PoolGame's methods on the running (paused) game, then moves the game to the
	// state that the call asked for, as the game loop would.
	static void callGame(String name, Boolean argument) {
		try {
			java.lang.reflect.Method method = argument != null ? PoolGame.class.getDeclaredMethod(name, boolean.class)
					: PoolGame.class.getDeclaredMethod(name);
			method.setAccessible(true);
			if (argument != null) {
				method.invoke(MMPoolMIDlet.game, argument);
			} else {
				method.invoke(MMPoolMIDlet.game);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The paused loop does not move the state, so nextState is copied into gameState here.
		setGame("gameState", game("nextState"));
	}

	static int gameState() {
		return intGame("gameState");
	}

	static void waitGameState(int state) {
		waitFor("game state " + state, () -> gameState() == state);
	}

	// From the main menu into a game of the given type (0 computer, 1 two players, 2 practice).
	static void toGame(int type) {
		// The previous game may have left gameState at 5; -1 makes waitGameState(5) wait for the
		// new game.
		setGame("gameState", Integer.valueOf(-1)); // so that the new game's state is awaited
		press(FIRE);
		waitState(9);
		choose(type);
		if (type == 0) {
			waitState(8);
			press(FIRE);
		}
		waitState(6);
		waitGameState(5);
	}

	// Quit from the pause menu, back to the main menu.
	static void quitGame() {
		if (!((Boolean) game("paused")).booleanValue()) {
			press(SOFT_LEFT);
			waitFor("the pause menu", () -> ((Boolean) game("paused")).booleanValue());
		}
		choose(1);
		waitState(1);
	}

	// Moves the focus down to the menu's item and chooses it.
	static void choose(int item) {
		// Gives up after 16 DOWN presses without reaching the item.
		for (int i = 0; menuFocus() != item; i++) {
			if (i == 16) {
				throw new AssertionError("no item " + item);
			}
			press(DOWN);
		}
		press(FIRE);
	}

	static int menuFocus() {
		return ((Integer) read(MenuScreen.class, MMPoolMIDlet.menu, "focus")).intValue();
	}

	static Object field(String name) {
		return read(GameLogic.class, MMPoolMIDlet.logic, name);
	}
}
