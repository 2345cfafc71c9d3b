import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The rules under a Bluetooth game, on the game's own objects joined as the MIDlet joins them,
// with the link replaced by the bytes that one phone's Bluetooth sends to the other's.
public class BluetoothRulesTest {
	private PoolGame game;
	private Bluetooth link;

	@Before
	public void join() {
		MMPoolMIDlet.logic = new GameLogic();
		MMPoolMIDlet.texts = new TextLoader();
		MMPoolMIDlet.menu = new MenuScreen();
		MMPoolMIDlet.bluetooth = link = new Bluetooth();
		MMPoolMIDlet.sound = new SoundPlayer();
		MMPoolMIDlet.resources = new ResourcePool();
		MMPoolMIDlet.game = game = new PoolGame();
		// Runs after every static above is set. The tests call it again after switching
		// MMPoolMIDlet.bluetooth to another link.
		PoolGame.attach(null);
	}

	private static Object get(Object owner, String name) {
		return Phone.read(owner.getClass(), owner, name);
	}

	private static void set(Object owner, String name, Object value) {
		Phone.write(owner.getClass(), owner, name, value);
	}

	private static Object call(Object owner, String name) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(owner);
	}

	// What the other phone receives: link's sent bytes read by its Bluetooth.
	private static void deliver(Bluetooth from, Bluetooth to) throws Exception {
		set(to, "input", new DataInputStream(new ByteArrayInputStream(from.sendBuffer.clone())));
		call(to, "receive");
	}

	// prepareSend frames ints as 4 little-endian bytes; receive queues them and marks the data come.
	@Test
	public void intsGoThroughTheQueueInOrder() throws Exception {
		Bluetooth other = new Bluetooth();
		link.prepareSend(new int[] { 0x11111111, -2, 70000 });
		assertEquals(1, link.sendState);
		// 0x11111111 fills bytes 0 to 3. Byte 4 holds -2's lowest byte, 0xfe, and byte 7 its
		// highest, 0xff, which shows little-endian order.
		assertEquals(-2, link.sendBuffer[4]);
		assertEquals(-1, link.sendBuffer[7]);
		deliver(link, other);
		assertEquals(4, other.sendState);
		assertEquals(0x11111111, other.queue[0]);
		assertEquals(-2, other.queue[1]);
		assertEquals(70000, other.queue[2]);
	}

	// A read that fails (the other phone gone) drops the link, so that the run loop closes it.
	@Test
	public void aFailedReadDropsTheLink() throws Exception {
		set(link, "input", new DataInputStream(new InputStream() {
			// Both read and available fail, so receive meets the failure whichever it calls first.
			public int read() throws IOException {
				throw new IOException("link lost");
			}

			public int available() throws IOException {
				throw new IOException("link lost");
			}
		}));
		link.state = 1;
		call(link, "receive");
		assertEquals(2, link.state);
	}

	// One shot: sendShot sends the aim, spin, power and the white's place; receiveRemote on the other
	// phone takes them, moves the reader past them and plays the shot.
	@Test
	public void aShotSentIsPlayedOnTheOtherPhone() throws Exception {
		int[] angle = (int[]) get(game, "cueAngle");
		int[] balls = (int[]) get(game, "ballState");
		angle[0] = 123456789;
		set(game, "aimOffsetY", Integer.valueOf(-64));
		set(game, "aimPowerPct", Integer.valueOf(80));
		balls[1] = 25600;
		balls[3] = -5120;
		call(game, "sendShot");
		Bluetooth other = new Bluetooth();
		deliver(link, other);
		// The sent values are cleared here, so the assertions pass only if receiveRemote restores
		// them.
		angle[0] = 0;
		balls[1] = 0;
		balls[3] = 0;
		set(game, "aimOffsetY", Integer.valueOf(0));
		set(game, "tiltY", Integer.valueOf(0));
		set(game, "aimPowerPct", Integer.valueOf(10));
		MMPoolMIDlet.bluetooth = other;
		PoolGame.attach(null);
		set(game, "remoteState", Integer.valueOf(1));
		call(game, "receiveRemote");
		assertEquals(123456789, angle[0]);
		// The aimOffsetY sent arrives as tiltY.
		assertEquals(-64, ((Integer) get(game, "tiltY")).intValue());
		assertEquals(80, ((Integer) get(game, "aimPowerPct")).intValue());
		assertEquals(25600, balls[1]);
		assertEquals(-5120, balls[3]);
		assertEquals(3, ((Integer) get(game, "nextState")).intValue());
		assertTrue(balls[4] != 0 || balls[5] != 0);
		assertEquals(0, other.sendState);
		assertEquals(11, other.queueCount);
	}

	// insertHighScore puts this phone in the table by its wins, once (it knows itself by its address);
	// mergeScores takes the other phone's table in, best first, and sends the merged one back.
	@Test
	public void tablesMergeBestFirst() throws Exception {
		link.localName = "Guest";
		link.localAddress = "0000000000G1";
		set(game, "winCount", Integer.valueOf(4));
		game.insertHighScore();
		// A second insert must not add the same address again.
		game.insertHighScore();
		assertArrayEquals(new String[] { "Prof", "Pogo", "Guest", "Nana", "Happy", "Furious George" }, game.playerNames);
		game.sendScores();

		Bluetooth hostLink = new Bluetooth();
		hostLink.localName = "Host";
		hostLink.localAddress = "0000000000H1";
		deliver(link, hostLink);
		MMPoolMIDlet.bluetooth = hostLink;
		PoolGame host = new PoolGame();
		PoolGame.attach(null);
		set(host, "winCount", Integer.valueOf(3));
		assertTrue(host.mergeScores());
		assertArrayEquals(new String[] { "Prof", "Pogo", "Guest", "Nana", "Host", "Happy" }, host.playerNames);
		// The host's 3 wins sort after Nana's equal 3, so an earlier entry keeps its place on a
		// tie. With six places, Furious George drops out.
		assertArrayEquals(new int[] { 5, 4, 4, 3, 3, 2 }, host.playerScores);
		assertEquals(1, hostLink.sendState);
	}
}
