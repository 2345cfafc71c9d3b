import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextLoaderTest {
	private static TextLoader load(int language) {
		// Fresh pool and menu on each load, so reload reads the language set here and nothing left
		// from the last load.
		MMPoolMIDlet.resources = new ResourcePool();
		MMPoolMIDlet.menu = new MenuScreen();
		MMPoolMIDlet.menu.language = (byte) language;
		TextLoader texts = new TextLoader();
		texts.setMidlet(null);
		texts.reload();
		return texts;
	}

	// Lines are read as ISO-8859-1 bytes; blank lines and leading spaces are skipped; the last line
	// needs no line break. 005_por.txt is a test file in the slot of a language that the game does not offer.
	@Test
	public void blankLinesAndLeadingSpacesAreSkippedAndBytesAreLatin1() {
		TextLoader texts = load(5);
		assertEquals("first", texts.getLine(0));
		assertEquals("second", texts.getLine(1));
		// Each byte maps to one char, so the two e-acute bytes come back as U+00E9.
		assertEquals("\u00e9t\u00e9", texts.getLine(2));
		assertEquals("last", texts.getLine(3));
		assertEquals(" ", texts.getLine(4));
	}

	// Every id up to the last one the game uses holds visible text, in each language.
	@Test
	public void everyLanguageHoldsEveryId() {
		String[] back = { "Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s" };
		for (int language = 0; language < back.length; language++) {
			TextLoader texts = load(language);
			assertEquals(back[language], texts.getLine(3));
			// Id 116 holds the same name in every language.
			assertEquals("Fran\u00e7ais", texts.getLine(116));
			// Trimming makes a line of only spaces fail. Ids 0 to 159 are checked.
			for (int id = 0; id < 160; id++) {
				assertEquals(language + ": " + id, true, texts.getLine(id).trim().length() > 0);
			}
		}
	}
}
