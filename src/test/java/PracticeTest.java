import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Practice, and the table's physics tried in it: balls are set on the table with the game paused,
// then the game runs the shot.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {
	@BeforeClass
	public static void startPractice() {
		Phone.toMainMenu(Phone.newHome("phone-practice"));
		// Volumes are set above zero so that zMusicPlaysAndQuitGoesToTheMenu hears music; its z
		// name runs it last, since it quits the game.
		MMPoolMIDlet.sound.effectVolume = 50;
		MMPoolMIDlet.sound.musicVolume = 40;
		Phone.toGame(2);
		Phone.press(Phone.FIRE);
		Phone.waitGameState(0);
	}

	@Before
	public void pause() {
		// Every test starts with the game paused, which place relies on.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the pause menu", () -> ((Boolean) Phone.game("paused")).booleanValue());
	}

	// Takes every ball off the table, then puts ball i at x, z (world units) moving by vx, vz.
	private static int[] place(int[][] balls) {
		int[] state = (int[]) Phone.game("ballState");
		for (int b = 0; b < 16; b++) {
			// The top bit marks a ball as off the table.
			state[b * 13] |= 0x80000000;
		}
		for (int i = 0; i < balls.length; i++) {
			int b = balls[i][0] * 13;
			state[b] = 5;
			// Positions keep 8 fraction bits, so 500 becomes 128000. Speeds are stored as given.
			state[b + 1] = balls[i][1] << 8;
			state[b + 3] = balls[i][2] << 8;
			state[b + 4] = balls[i][3];
			state[b + 5] = balls[i][4];
		}
		// rackAgain false and gameState 3 make the game run the placed balls as a shot; Continue
		// then resumes it.
		Phone.setGame("rackAgain", Boolean.FALSE);
		Phone.setGame("gameState", Integer.valueOf(3));
		Phone.press(Phone.FIRE); // Continue
		return state;
	}

	// One player shoots again and again; a cleared table is racked again.
	@Test
	public void practiceKeepsThePlayerAndRacksAClearedTable() {
		int[] state = place(new int[][] { { 0, 500, 0, 0, 0 } });
		// Balls 1 and 2 back on the table show that the table was racked again.
		Phone.waitFor("a new rack", () -> (state[13] & 0x80000000) == 0 && (state[2 * 13] & 0x80000000) == 0);
		Phone.waitGameState(0);
		assertEquals(0, Phone.intGame("currentPlayer"));
	}

	// A ball running into a cushion comes back off it.
	@Test
	public void cushionTurnsTheBallBack() {
		int[] state = place(new int[][] { { 0, -600, 0, 0, 0 }, { 2, 600, 0, 4000, 0 } });
		Phone.waitFor("the bounce", () -> state[2 * 13 + 4] < 0);
		// The ball has turned back before reaching x = 908.
		assertTrue(state[2 * 13 + 1] < 908 << 8);
		assertEquals(0, state[2 * 13] & 0x80000000);
	}

	// A ball running into a corner drops into the pocket.
	@Test
	public void ballDropsIntoAPocket() {
		int[] state = place(new int[][] { { 0, -600, 0, 0, 0 }, { 3, 780, 310, 3000, 2600 } });
		Phone.waitFor("the pot", () -> (state[3 * 13] & 0x80000000) != 0);
	}

	// The white hitting a still ball head on passes its speed on to it.
	@Test
	public void collisionPassesTheSpeedOn() {
		int[] state = place(new int[][] { { 0, -400, 0, 4000, 0 }, { 4, -200, 0, 0, 0 } });
		Phone.waitFor("the collision", () -> state[4 * 13 + 4] > 1000);
		// The white is left with a speed under 1000.
		assertTrue(state[4] < 1000);
		Phone.waitGameState(0);
	}

	// With the volumes set, the game's music plays in the game and the theme in the menus;
	// Quit in the pause menu goes to the main menu.
	@Test
	public void zMusicPlaysAndQuitGoesToTheMenu() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game's music", () -> "game.mid".equals(field("currentTrack")));
		Phone.quitGame();
		Phone.waitFor("the theme", () -> "theme.mid".equals(field("currentTrack"))
				&& ((Player) field("music")).getState() == Player.STARTED);
	}

	private static Object field(String name) {
		return Phone.read(SoundPlayer.class, MMPoolMIDlet.sound, name);
	}
}
