import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	// The game starts: a logo, then the title, then the language screen, then the main menu.
	@Test
	public void logoThenTitleThenLanguageThenMainMenu() {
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
	}
}
