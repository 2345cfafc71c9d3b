import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
	// The game starts: a logo, then the title, then the language screen, then the main menu.
	// Paused and resumed as the phone does on a call, it goes on where it was, on the same game loop.
	@Test
	public void logoThenTitleThenLanguageThenMainMenu() throws Exception {
		Phone.start(Phone.newHome("phone-start"));
		Phone.waitFor("the logo", () -> Phone.showsImage("cm", 0));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the title", () -> Phone.showsImage("title", 0));
		Phone.sleep(600);
		Phone.press(Phone.FIRE);
		Phone.waitState(7);
		Phone.waitForText("Deutsch");
		Phone.press(Phone.FIRE);
		Phone.waitState(1);
		Phone.waitForText("Options");
		assertTrue(Phone.screenText().indexOf("Credits") >= 0);

		PoolGame game = MMPoolMIDlet.game;
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		// Pause and resume through the emulator's MIDlet access, as on a call. The same game
		// object must come back, not a rebuilt one.
		phone.pauseApp();
		phone.startApp();
		assertSame(game, MMPoolMIDlet.game);
		// The menu must still answer keys after resuming: down and fire lead to state 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
	}
}
