/*
 * Answers each command line with exactly one stdout line that starts with "@": "@ok", followed by
 * a value for queries, or "@error" and the message. BluetoothTest's reader uses that prefix to
 * skip the emulator's other output. An unknown command still gets "@ok".
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

// One phone in a process of its own (the second phone of a Bluetooth game needs its own JVM):
// starts the MIDlet as Phone does, then answers commands read a line at a time.
public class PhoneProcess {
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// The line is split at most once, so a text argument keeps its spaces.
			String[] word = line.split(" ", 2);
			String answer = "ok";
			try {
				if (word[0].equals("press")) {
					Phone.press(Integer.parseInt(word[1]));
				} else if (word[0].equals("choose")) {
					Phone.choose(Integer.parseInt(word[1]));
				} else if (word[0].equals("state")) {
					Phone.waitState(Integer.parseInt(word[1]));
				} else if (word[0].equals("gamestate")) {
					Phone.waitGameState(Integer.parseInt(word[1]));
				} else if (word[0].equals("text")) {
					Phone.waitForText(word[1]);
				} else if (word[0].equals("get")) {
					answer = "ok " + Phone.intGame(word[1]);
				} else if (word[0].equals("bt")) {
					answer = "ok " + Phone.read(Bluetooth.class, MMPoolMIDlet.bluetooth, word[1]);
				} else if (word[0].equals("name")) {
					answer = "ok " + MMPoolMIDlet.bluetooth.localName;
				} else if (word[0].equals("scores")) {
					answer = "ok " + String.join(",", MMPoolMIDlet.game.playerNames);
				} else if (word[0].equals("balls")) {
					int[] state = (int[]) Phone.game("ballState");
					StringBuffer balls = new StringBuffer("ok");
					// Each ball takes 13 ints in ballState; slots 0, 1 and 3 of all 16 balls are
					// sent, so the two phones' tables can be compared as strings.
					for (int b = 0; b < 16; b++) {
						balls.append(' ').append(state[b * 13]).append(':').append(state[b * 13 + 1]).append(',')
								.append(state[b * 13 + 3]);
					}
					answer = balls.toString();
				}
			} catch (Throwable e) {
				answer = "error " + e.getMessage().replace('\n', ' ');
			}
			System.out.println("@" + answer);
		}
		// End of input means the test closed the pipe, and exit also stops the emulator's threads.
		System.exit(0);
	}
}
