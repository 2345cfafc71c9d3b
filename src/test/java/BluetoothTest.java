import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two phones, each in a process of its own, play over BlueCove's emulated Bluetooth through
// its emulator server on this machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
	private static Process server;
	private static Remote host;
	private static Remote guest;

	// A phone process and the commands of PhoneProcess.
	static final class Remote {
		final Process process;
		final BufferedReader out;
		final OutputStream in;

		Remote(Process process) {
			this.process = process;
			out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			in = process.getOutputStream();
		}

		String ask(String command) throws Exception {
			in.write((command + "\n").getBytes());
			in.flush();
			for (String line; (line = out.readLine()) != null;) {
				if (line.startsWith("@")) {
					assertTrue(command + ": " + line, line.startsWith("@ok"));
					// Drops "@ok", so "@ok 3" gives "3" and a bare "@ok" gives "".
					return line.substring(3).trim();
				}
			}
			throw new AssertionError("the phone ended on " + command);
		}
	}

	private static Process java(String port, String... args) throws Exception {
		// Seven fixed words come before the extra arguments, which are copied in from index 7.
		String[] command = new String[7 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-XX:-UseOnStackReplacement";
		command[2] = "-Djava.awt.headless=true";
		command[3] = "-Dbluecove.stack=emulator";
		command[4] = "-Dbluecove.emu.rmiRegistryPort=" + port;
		command[5] = "-cp";
		command[6] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 7, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@BeforeClass
	public static void startServerAndPhones() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed at once so that the
		// emulator server can bind that port, and the server and both phones are given the same
		// number.
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		File settings = new File("target", "bluetooth-emulator.properties");
		FileOutputStream out = new FileOutputStream(settings);
		// A two-second inquiry with no random delay keeps the guest's search short, and the
		// three-second wait in aHostThenJoin counts on it.
		out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n".getBytes());
		out.close();
		server = java(port, "-Dbluecove.emulator.properties=" + settings.getPath(), "com.intel.bluetooth.emu.EmuServer",
				"--port", port);
		// Gives the emulator server time to come up before any phone connects to it.
		Phone.sleep(2000);
		host = new Remote(java(port, "PhoneProcess", Phone.newHome("phone-host")));
		guest = new Remote(java(port, "PhoneProcess", Phone.newHome("phone-guest")));
	}

	@AfterClass
	public static void stop() {
		host.process.destroy();
		guest.process.destroy();
		server.destroy();
	}

	private static void toBluetoothMenu(Remote phone) throws Exception {
		phone.ask("choose 0");
		phone.ask("state 9");
		phone.ask("choose 3");
		phone.ask("state 12");
	}

	// One phone hosts; the other finds it by name, chooses it and links up; both enter the game.
	@Test
	public void aHostThenJoin() throws Exception {
		toBluetoothMenu(host);
		toBluetoothMenu(guest);
		host.ask("choose 0");
		host.ask("state 13");
		guest.ask("choose 1");
		guest.ask("state 14");
		String name;
		// A null localName comes back as the text "null" through string concatenation.
		while ((name = host.ask("name")).equals("null")) {
			Phone.sleep(200); // the host's Bluetooth is still starting
		}
		guest.ask("text " + name);
		Phone.sleep(3000); // the search for phones ends
		guest.ask("press " + Phone.FIRE);
		host.ask("state 6");
		guest.ask("state 6");
	}

	// The joining side's table went to the host, was merged there and came back: both hold both phones.
	@Test
	public void bScoresAreMergedOnBoth() throws Exception {
		String hostName = host.ask("name");
		String guestName = guest.ask("name");
		String hostScores = host.ask("scores");
		assertTrue(hostScores, hostScores.indexOf(hostName) >= 0 && hostScores.indexOf(guestName) >= 0);
		assertEquals(hostScores, guest.ask("scores"));
	}

	// The host plays first; its shot plays out the same way on the other phone, and the turn is the same on both.
	@Test
	public void cAShotPlaysTheSameOnBoth() throws Exception {
		host.ask("gamestate 5");
		host.ask("press " + Phone.FIRE);
		host.ask("gamestate 0");
		for (int i = 0; i < 3; i++) {
			host.ask("press " + Phone.FIRE);
		}
		guest.ask("gamestate 3");
		host.ask("gamestate 3");
		// Waits on each phone until its gameState leaves 3.
		for (Remote phone : new Remote[] { host, guest }) {
			while (Integer.parseInt(phone.ask("get gameState")) == 3) {
				Phone.sleep(200);
			}
		}
		assertEquals(host.ask("balls"), guest.ask("balls"));
		assertEquals(host.ask("get currentPlayer"), guest.ask("get currentPlayer"));
	}

	// Quitting on one phone takes the other to the "opponent left" screen, and from there to the main
	// menu. Both then drop the link: the host is a host no more.
	@Test
	public void dLeavingShowsTheOtherSideItsOpponentLeft() throws Exception {
		// Player 0 is taken to be the host, so this picks the phone whose turn it is.
		Remote player = host.ask("get currentPlayer").equals("0") ? host : guest;
		Remote other = player == host ? guest : host;
		player.ask("press " + Phone.SOFT_LEFT);
		player.ask("choose 1");
		player.ask("state 1");
		other.ask("state 19");
		other.ask("text left");
		other.ask("press " + Phone.SOFT_LEFT);
		other.ask("state 1");
		// Waits at most 50 × 100 ms = 5 s for the host's connection field to become null.
		for (int i = 0; i < 50 && !host.ask("bt connection").equals("null"); i++) {
			Phone.sleep(100);
		}
		assertEquals("false", host.ask("bt connected"));
	}
}
