import org.junit.Test;

public class MainMenuTest {
	// The main menu reaches Play, Options, Credits and Help, Back returns from each, and Exit ends the MIDlet.
	@Test
	public void eachItemOpensItsScreenBackReturnsAndExitEnds() {
		Phone.toMainMenu(Phone.newHome("phone-menu"));
		// The states of the main menu's items, in menu order.
		int[] screens = { 9, 2, 11, 15 };
		for (int i = 0; i < screens.length; i++) {
			if (i > 0) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.waitState(screens[i]);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitState(1);
		}
		// Exit comes after Help; state 10 is shown before the loop ends.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		Phone.waitForExit();
	}
}
