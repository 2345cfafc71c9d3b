import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VsComputerTest {
	// Against the computer: the view and HUD show; the player places the white, aims, sets the
	// camera and the cue, goes through spin and power to the shot; then the computer shoots.
	@Test
	public void playerShootsThenComputerShoots() {
		Phone.toMainMenu(Phone.newHome("phone-computer"));
		Phone.toGame(0);
		Phone.waitForText("Ball in hand");
		Phone.waitFor("the 3D view", () -> {
			short[] d = MMPoolMIDlet.logic.spriteData;
			for (int i = 0; i < MMPoolMIDlet.logic.spriteDataLength; i += 8) {
				// The sprite data holds records of 8 shorts. The view counts as shown once a
				// record starts with 10.
				if (d[i] == 10) {
					return true;
				}
			}
			return false;
		});
		Phone.press(Phone.FIRE);
		Phone.waitGameState(0);
		Phone.waitForText("Aim, then press Fire");
		int[] angle = (int[]) Phone.game("cueAngle");
		int[] distance = (int[]) Phone.game("cameraDistance");
		int[] cue = (int[]) Phone.game("cueElevation");
		int aim = angle[0];
		int camera = distance[0];
		int raise = cue[0];
		// Each hold of 300 ms must move its value: left turns the aim, down pulls the camera back,
		// '3' raises the cue.
		Phone.hold(Phone.LEFT, 300);
		assertTrue(angle[0] != aim);
		Phone.hold(Phone.DOWN, 300);
		assertTrue(distance[0] > camera);
		Phone.hold('3', 300);
		assertTrue(cue[0] > raise);
		// These two holds are not checked. They only move the aim and the camera before the shot.
		Phone.hold(Phone.RIGHT, 300);
		Phone.hold(Phone.UP, 300);
		Phone.press(Phone.FIRE);
		Phone.waitGameState(1);
		Phone.waitForText("Set the spin, Fire");
		Phone.hold(Phone.UP, 200);
		assertNotEquals(0, ((Integer) Phone.game("aimOffsetY")).intValue());
		Phone.press(Phone.FIRE);
		Phone.waitGameState(2);
		Phone.press(Phone.FIRE);
		Phone.waitGameState(3);
		int[] balls = (int[]) Phone.game("ballState");
		// The array is read live, and word 4 of ball 2 or 3 turns non-zero once those balls move.
		Phone.waitFor("the balls to roll", () -> balls[2 * 13 + 4] != 0 || balls[3 * 13 + 4] != 0);
		Phone.waitFor("the computer's turn", () -> {
			int state = Phone.gameState();
			if (((Integer) Phone.game("currentPlayer")).intValue() == 0 && (state <= 2 || state == 5)) {
				Phone.press(Phone.FIRE); // a pot, or a foul by the computer: the player shoots again
			}
			// The state is read afresh here, and a computer shot still in state 3 does not count
			// yet.
			return ((Integer) Phone.game("currentPlayer")).intValue() == 1 && Phone.gameState() != 3;
		});
		Phone.waitGameState(3);
		assertEquals(1, ((Integer) Phone.game("currentPlayer")).intValue());
	}
}
