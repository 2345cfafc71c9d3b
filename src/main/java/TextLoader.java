/**
 * Loads the text lines for the language chosen by menu.language from a ResourcePool entry named by
 * languageCodes plus ".txt". It reads the entry twice: first to count lines and size the array,
 * then to fill it. Lines end at a carriage return, and any following bytes up to 32 or equal to
 * 255 are skipped, so blank lines and line feeds vanish. Each byte becomes one char, lines
 * starting with '!' are stored as null, and getLine returns " " past the end.
 */
public final class TextLoader {
	private MMPoolMIDlet midlet;

	private MenuScreen menu;

	private ResourcePool resources;

	private static String[] languageCodes = { "000_eng", "001_fre", "002_ita",
			"003_ger", "004_spa", "005_por" };

	private StringBuffer[] lines;

	private int lineCount;

	final void setMidlet(MMPoolMIDlet midlet) {
		this.midlet = midlet;
		menu = MMPoolMIDlet.menu;
		resources = MMPoolMIDlet.resources;
	}

	final void reload() {
		loadText();
	}

	final void loadText() {
		lines = null;
		// The old lines are released before the collection runs, so their memory can be reclaimed
		// before the new array is built.
		MMPoolMIDlet.collectGarbage();
		lines = new StringBuffer[readLines(languageCodes[menu.language], null, true)];
		readLines(languageCodes[menu.language], lines, false);
	}

	// With countOnly set, only counts the lines; otherwise also fills the buffers.
	private int readLines(String name, StringBuffer[] buffers, boolean countOnly) {
		int count = 0;
		int start = 0;
		name = (new StringBuffer()).append(name).append(".txt").toString();
		// The first call passes no buffer and its result sizes the array; the second call fills
		// it.
		byte bytes[] = new byte[resources.readEntry(1, name, null, true, 0, 0, false)];
		resources.readEntry(1, name, bytes, false, 0, 0, false);
		do {
			count++;
		} while ((start = nextLineStart(bytes, start)) != -1);
		if (!countOnly) {
			start = 0;
			for (int line = 0; line < count; line++) {
				int end = findLineEnd(bytes, start);
				buffers[line] = new StringBuffer(end - start + 1);
				for (int k = start; k <= end; k++) {
					char c = (char) (bytes[k] & 0xff);
					buffers[line].append(c);
				}

				// Lines marked with '!' are kept as null entries, so line indexes stay aligned
				// with the file.
				if (buffers[line].charAt(0) == '!') {
					buffers[line] = null;
				}
				start = nextLineStart(bytes, start);
			}
		}
		lineCount = count;
		return count;
	}

	/**
	 * For "AB\r\nC", findLineEnd from 0 returns 1; the CR and LF are then skipped and the result
	 * is 4, the index of 'C'. It returns -1 when only whitespace remains.
	 */
	private int nextLineStart(byte bytes[], int i) {
		int length = bytes.length;
		i = findLineEnd(bytes, i);
		if (i == -1) {
			return i;
		}
		for (i++; i < length;) {
			int k = bytes[i++];
			k &= 0xff;
			if (k > 32 && k != 255) {
				return i - 1;
			}
		}

		return -1;
	}

	/**
	 * Returns the index of the last byte before the next CR, or the last byte index when no CR
	 * follows.
	 */
	private static int findLineEnd(byte bytes[], int i) {
		int length = bytes.length;
		int k = 0;
		do {
			k = bytes[i++];
			k &= 0xff;
			if (i >= length || k == 13) {
				break;
			}
		} while (true);
		if (k != 13) {
			return i - 1;
		} else {
			return i - 2;
		}
	}

	final String getLine(int i) {
		if (i >= lineCount) {
			return " ";
		}
		return lines[i].toString();
	}
}
