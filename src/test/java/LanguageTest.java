import org.junit.Test;

public class LanguageTest {
	// Choosing a language on the language screen shows the game in it, accents drawn.
	@Test
	public void choosingGermanShowsTheGameInGerman() {
		Phone.toLanguageScreen(Phone.newHome("phone-language"));
		Phone.waitForText("Deutsch");
		// Deutsch is three items below where the focus starts.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(1);
		Phone.waitForText("Spielen");
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		Phone.waitForText("Zwei Spieler");
		Phone.waitForText("Zur\u00fcck");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1);
	}
}
