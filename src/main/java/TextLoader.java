public final class TextLoader {
	private MMPoolMIDlet midlet;

	private MenuScreen menu;

	private ResourcePool resources;

	private static String[] languageCodes = { "000_eng", "001_fre", "002_ita",
			"003_ger", "004_spa", "005_por" };

	private StringBuffer[] lines;

	private int lineCount;

	final void setMidlet(MMPoolMIDlet mmpoolmidlet) {
		midlet = mmpoolmidlet;
		menu = MMPoolMIDlet.menu;
		resources = MMPoolMIDlet.resources;
	}

	final void reload() {
		loadText();
	}

	final void loadText() {
		lines = null;
		MMPoolMIDlet.collectGarbage();
		lines = new StringBuffer[readLines(languageCodes[menu.language], null, true)];
		readLines(languageCodes[menu.language], lines, false);
	}

	// With countOnly set, only counts the lines; otherwise also fills the buffers.
	private int readLines(String s, StringBuffer[] buffers, boolean countOnly) {
		int i = 0;
		int l = 0;
		s = (new StringBuffer()).append(s).append(".txt").toString();
		byte abyte0[] = new byte[resources.readEntry(1, s, null, true, 0, 0, false)];
		resources.readEntry(1, s, abyte0, false, 0, 0, false);
		do {
			i++;
		} while ((l = nextLineStart(abyte0, l)) != -1);
		if (!countOnly) {
			l = 0;
			for (int i1 = 0; i1 < i; i1++) {
				int j = findLineEnd(abyte0, l);
				buffers[i1] = new StringBuffer(j - l + 1);
				for (int j1 = l; j1 <= j; j1++) {
					char c = (char) (abyte0[j1] & 0xff);
					buffers[i1].append(c);
				}

				if (buffers[i1].charAt(0) == '!') {
					buffers[i1] = null;
				}
				l = nextLineStart(abyte0, l);
			}
		}
		lineCount = i;
		return i;
	}

	private int nextLineStart(byte abyte0[], int i) {
		int j = abyte0.length;
		i = findLineEnd(abyte0, i);
		if (i == -1) {
			return i;
		}
		for (i++; i < j;) {
			int k = 0;
			k = abyte0[i++];
			k &= 0xff;
			if (k > 32 && k != 255) {
				return i - 1;
			}
		}

		return -1;
	}

	private static int findLineEnd(byte abyte0[], int i) {
		int j = abyte0.length;
		int k = 0;
		do {
			k = abyte0[i++];
			k &= 0xff;
			if (i >= j || k == 13) {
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
