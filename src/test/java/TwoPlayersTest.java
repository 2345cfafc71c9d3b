/*
 * Plays a two-player game through the phone keys: Fire shoots for the first player until the turn
 * passes, then the second player aims and shoots, and the turn stays with that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayersTest {
	// Two players on one phone: both sides are played with the keys, and the turn passes.
	@Test
	public void bothPlayersShootWithTheKeys() {
		Phone.toMainMenu(Phone.newHome("phone-two"));
		Phone.toGame(1);
		assertEquals(1, ((char[]) Phone.game("playerSide"))[1]);
		// Fire is pressed only on the first player's turn in states 0 to 2 or 5.
		Phone.waitFor("the second player's turn", () -> {
			int state = Phone.gameState();
			if (Phone.intGame("currentPlayer") == 0 && (state <= 2 || state == 5)) {
				Phone.press(Phone.FIRE);
			}
			return Phone.intGame("currentPlayer") == 1 && (state == 0 || state == 5);
		});
		if (Phone.gameState() == 5) {
			Phone.press(Phone.FIRE);
			Phone.waitGameState(0);
		}
		// The array is read live, so index 1 shows the second player's aim changing.
		int[] angle = (int[]) Phone.game("cueAngle");
		int aim = angle[1];
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(angle[1] != aim);
		// As in the game against the computer, three presses step from aim through spin and power
		// to the shot, state 3.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitGameState(3);
		assertEquals(1, Phone.intGame("currentPlayer"));
	}
}
