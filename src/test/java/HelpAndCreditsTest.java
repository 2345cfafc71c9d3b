/*
 * Walks one emulated phone through the credits screen and the three help pages using the soft
 * keys, checking each state number and a fragment of each page's text.
 */
import org.junit.Test;

public class HelpAndCreditsTest {
	// Credits and the three help pages show their text; Back walks back through them.
	@Test
	public void creditsAndHelpPagesShowTheirText() {
		Phone.toMainMenu(Phone.newHome("phone-help"));
		// Two DOWN presses move the focus from Play past Options to Credits.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(11);
		Phone.waitForText("Programming");
		Phone.waitForText("Producer");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(15);
		Phone.waitForText("Pot all your balls,");
		// SOFT_LEFT steps forward through the help pages, from state 15 to 16 to 17, and
		// SOFT_RIGHT steps back the same way to the main menu.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(16);
		Phone.waitForText("UK pool: pot your");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(17);
		Phone.waitForText("A foul gives your");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(16);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(15);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1);
	}
}
