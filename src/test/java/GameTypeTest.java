/*
 * Drives one emulated phone from the main menu into the play menu and then the opponent screen,
 * checking each step by state number and by text that Phone reads back from the game's draw list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTypeTest {
	// Play shows the four game types; Computer leads to the opponents, the locked ones crossed out.
	@Test
	public void playShowsGameTypesAndComputerShowsOpponents() {
		Phone.toMainMenu(Phone.newHome("phone-types"));
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		Phone.waitForText("Vs computer");
		Phone.waitForText("Two players");
		Phone.waitForText("Practice");
		Phone.waitForText("Bluetooth");
		Phone.press(Phone.FIRE);
		Phone.waitState(8);
		Phone.waitForText("Bubbles");
		Phone.waitForText("Bubbles has only just");
		Phone.waitFor("the first opponent not crossed out", () -> !Phone.showsImage("charcross", 0));
		Phone.press(Phone.RIGHT);
		Phone.waitForText("Pogo");
		Phone.waitFor("the locked opponent crossed out", () -> Phone.showsImage("charcross", 0));
		Phone.press(Phone.LEFT);
		Phone.waitForText("Bubbles");
		// Pressing RIGHT and then LEFT brings the selection back to the first opponent, index 0.
		assertEquals(0, MMPoolMIDlet.menu.character);
	}
}
