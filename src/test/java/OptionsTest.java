/*
 * Sets each option on one phone, then exits through the main menu. It starts the MIDlet again on
 * the same home folder, so the record store files written on the first run are read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
	// Each option changes and shows its value; the main menu saves the volumes and the aim guide, and
	// they come back after a restart.
	@Test
	public void optionsChangeAreSavedAndComeBackAfterRestart() {
		String home = Phone.newHome("phone-options");
		Phone.toMainMenu(home);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		Phone.waitForText("8 ball");
		Phone.press(Phone.RIGHT);
		Phone.waitForText("9 ball");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.waitForText("Octagon");
		Phone.press(Phone.DOWN);
		// The presses on the third and fourth rows give the effect and music volumes of 30 and 10
		// that the asserts check.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForText("On");
		assertEquals(30, MMPoolMIDlet.sound.effectVolume);
		assertEquals(10, MMPoolMIDlet.sound.musicVolume);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1);
		// After Back the focus stays on Options, so three DOWN presses reach Exit, which is state
		// 10.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		Phone.waitForExit();

		// The same home folder means the saved record store is loaded, so the static sound and
		// menu fields hold what this second start restored.
		Phone.toMainMenu(home);
		assertEquals(30, MMPoolMIDlet.sound.effectVolume);
		assertEquals(10, MMPoolMIDlet.sound.musicVolume);
		assertEquals(1, MMPoolMIDlet.menu.aimGuide);
	}
}
