import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules that play rests on, tried on a running game against the computer. The game is paused
// (its pause menu open) while a test sets a shot's outcome and asks PoolGame to settle the turn.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	@BeforeClass
	public static void startGame() {
		Phone.toMainMenu(Phone.newHome("phone-rules"));
		Phone.toGame(0);
	}

	@Before
	public void pause() {
		if (!((Boolean) Phone.game("paused")).booleanValue()) {
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("the pause menu", () -> ((Boolean) Phone.game("paused")).booleanValue());
		}
	}

	// A shot whose cue ball first hit ball 'first' and that potted the balls in 'potted'.
	private static void shot(int mode, int group, int first, int[] potted) {
		// Modes are 0 UK pool, 1 8 ball, and 2 9 ball.
		PoolGame.gameMode = mode;
		Phone.setGame("currentPlayer", Integer.valueOf(0));
		((int[]) Phone.game("playerGroup"))[0] = group;
		((int[]) Phone.game("playerGroup"))[1] = group == 1 ? 2 : (group == 2 ? 1 : group);
		Phone.setGame("foul", Character.valueOf((char) 0));
		Phone.setGame("firstHitBall", Integer.valueOf(first));
		// Groups: 0 the white, 3 ball 1 (the black), 2 balls 2 to 8, 1 balls 9 to 15.
		Phone.setGame("firstHitGroup", Character.valueOf((char) (first == 0 ? 0 : first == 1 ? 3 : first < 9 ? 2 : 1)));
		Phone.setGame("firstPocketedGroup", Character.valueOf((char) 0));
		Phone.setGame("stripePocketed", Boolean.FALSE);
		Phone.setGame("spotPocketed", Boolean.FALSE);
		Phone.setGame("blackPocketed", Boolean.FALSE);
		Phone.setGame("nineBallPocketed", Boolean.FALSE);
		Phone.setGame("cueBallPocketed", Boolean.FALSE);
		Phone.setGame("shotInProgress", Boolean.FALSE);
		Phone.setGame("rackAgain", Boolean.FALSE);
		// In 9 ball, ball 2 is the one that must be hit first.
		Phone.setGame("lowestBall", Integer.valueOf(2));
		for (int i = 0; i < potted.length; i++) {
			int ball = potted[i];
			if (ball == 0) {
				Phone.setGame("cueBallPocketed", Boolean.TRUE);
			} else if (ball == 1) {
				Phone.setGame("blackPocketed", Boolean.TRUE);
			} else {
				Phone.setGame(ball >= 9 ? "stripePocketed" : "spotPocketed", Boolean.TRUE);
			}
			// The first ball potted that is not the white sets firstPocketedGroup.
			if (Phone.intGame("firstPocketedGroup") == 0 && ball != 0) {
				Phone.setGame("firstPocketedGroup", Character.valueOf((char) (ball == 1 ? 3 : ball >= 9 ? 1 : 2)));
			}
		}
		// Settles the turn, then moves gameState on to nextState.
		Phone.callGame("updateTurn", null);
	}

	// Groups and fouls in each mode: the first pot on an open table gives the groups; potting or
	// first hitting the opponent's group, hitting nothing or potting the white are fouls.
	@Test
	public void groupsAndFoulsInEachMode() {
		shot(1, 0, 10, new int[] { 10 });
		assertEquals(1, ((int[]) Phone.game("playerGroup"))[0]);
		assertEquals(2, ((int[]) Phone.game("playerGroup"))[1]);
		assertEquals(0, Phone.intGame("currentPlayer"));
		assertEquals(0, Phone.intGame("foul"));

		// Foul codes: potting the opponent's ball gives 1, first hitting the wrong ball 2, potting
		// the white 4, hitting nothing 5.
		shot(1, 1, 10, new int[] { 3 });
		assertEquals(1, Phone.intGame("foul"));
		assertEquals(1, Phone.intGame("currentPlayer"));
		// State 4 follows a foul.
		assertEquals(4, Phone.gameState());
		shot(1, 1, 3, new int[] {});
		assertEquals(2, Phone.intGame("foul"));
		shot(0, 2, 0, new int[] {});
		assertEquals(5, Phone.intGame("foul"));
		shot(0, 2, 4, new int[] { 0 });
		assertEquals(4, Phone.intGame("foul"));
		shot(2, 0, 5, new int[] {});
		assertEquals(2, Phone.intGame("foul"));
		// A clean miss passes the turn without a foul.
		shot(1, 1, 12, new int[] {});
		assertEquals(0, Phone.intGame("foul"));
		assertEquals(1, Phone.intGame("currentPlayer"));
	}

	// After a foul the player gets ball in hand when the mode says so, and the white moves with the arrows.
	@Test
	public void ballInHandAfterAFoul() {
		// UK pool after a wrong first hit, 8 ball after no hit: no ball in hand;
		// 8 ball after potting the white, 9 ball after a wrong first hit: ball in hand
		int[] expected = { 0, 0, 5, 5 };
		// Pairs of {mode, foul}; state 0 plays on, and state 5 is ball in hand.
		int[][] fouls = { { 0, 2 }, { 1, 5 }, { 1, 4 }, { 2, 2 } };
		for (int i = 0; i < fouls.length; i++) {
			PoolGame.gameMode = fouls[i][0];
			Phone.setGame("currentPlayer", Integer.valueOf(0));
			((int[]) Phone.game("playerGroup"))[0] = 1;
			Phone.setGame("foul", Character.valueOf((char) fouls[i][1]));
			Phone.setGame("foulDelay", Character.valueOf((char) 1));
			Phone.setGame("gameState", Integer.valueOf(4));
			Phone.callGame("updateState", null);
			assertEquals("foul " + i, expected[i], Phone.gameState());
		}
		int[] balls = (int[]) Phone.game("ballState");
		// Puts the white at x = 0, z = 0 before moving it.
		balls[1] = 0;
		balls[3] = 0;
		Phone.press(Phone.FIRE);
		int z = balls[3];
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(balls[3] > z);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the white placed", () -> Phone.gameState() != 5);
	}

	// On the black in 8 ball the player first chooses its pocket; potting it there wins, elsewhere loses.
	@Test
	public void theBlackGoesInTheChosenPocket() {
		PoolGame.gameMode = 1;
		Phone.setGame("currentPlayer", Integer.valueOf(0));
		((int[]) Phone.game("playerGroup"))[0] = 3;
		Phone.callGame("resetRound", Boolean.FALSE);
		assertEquals(13, Phone.gameState());
		Phone.press(Phone.FIRE);
		Phone.waitForText("Choose a pocket");
		int chosen = Phone.intGame("selectedBall");
		Phone.press(Phone.FIRE);
		Phone.waitGameState(0);
		pause();
		// The black goes into a pocket other than the chosen one, so the opponent wins.
		Phone.setGame("pocketedBallIndex", Integer.valueOf(chosen == 0 ? 1 : 0));
		shot(1, 3, 1, new int[] { 1 });
		assertTrue(((boolean[]) Phone.game("playerWon"))[1]);
	}

	// A win (the black legally potted) unlocks the next opponent, saves it, and returns to the
	// opponents; a loss returns to the main menu. A win over Bluetooth counts once in the wins.
	@Test
	public void winUnlocksTheNextOpponentAndLossGoesToTheMenu() {
		((boolean[]) Phone.game("playerWon"))[0] = false;
		((boolean[]) Phone.game("playerWon"))[1] = false;
		int unlocked = MMPoolMIDlet.game.unlockCount;
		int wins = Phone.intGame("winCount");
		PoolGame.opponentType = 2;
		// The pot and the chosen pocket are the same, so the black is potted legally.
		Phone.setGame("pocketedBallIndex", Integer.valueOf(2));
		Phone.setGame("selectedBall", Integer.valueOf(2));
		shot(1, 3, 1, new int[] { 1 });
		assertTrue(((boolean[]) Phone.game("playerWon"))[0]);
		assertEquals(unlocked + 1, MMPoolMIDlet.game.unlockCount);
		byte[] record = new byte[MMPoolMIDlet.resources.getSize()];
		MMPoolMIDlet.resources.load(record);
		// Byte 3 of the saved record holds the unlock count.
		assertEquals(unlocked + 1, record[3]);
		assertEquals(6, Phone.gameState());
		Phone.press(Phone.FIRE);
		Phone.waitForText("YOU WIN!");
		Phone.waitState(8);
		assertEquals(wins + 1, Phone.intGame("winCount"));
		PoolGame.opponentType = 0;
		Phone.waitFor("the next opponent open", () -> MMPoolMIDlet.game.unlockCount >= 1);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the next opponent not crossed out", () -> !Phone.showsImage("charcross", 0));
		Phone.press(Phone.FIRE);
		Phone.waitState(6);
		Phone.waitGameState(5);
		pause();
		// Potting the black while on group 1 loses the game.
		shot(1, 1, 10, new int[] { 1 });
		assertTrue(((boolean[]) Phone.game("playerWon"))[1]);
		Phone.press(Phone.FIRE);
		Phone.waitForText("YOU LOSE");
		Phone.waitState(1);
	}
}
