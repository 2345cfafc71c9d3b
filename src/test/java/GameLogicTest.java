import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameLogicTest {
	/**
	 * Passes when |expected - actual| <= tolerance.
	 */
	private static void near(int expected, int actual, int tolerance) {
		assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
	}

	// Binary angles: 1 << 30 is a quarter turn; sin and cos are 12-bit fixed point.
	@Test
	public void sinAndCosFollowBinaryAngles() {
		near(0, GameLogic.sin(0), 1);
		near(4096, GameLogic.sin(1 << 30), 1);
		// -2^31 + 2^30 = -2^30, which is three quarter turns wrapped around.
		near(-4096, GameLogic.sin(Integer.MIN_VALUE + (1 << 30)), 1);
		near(4096, GameLogic.cos(0), 1);
		near(-4096, GameLogic.cos(Integer.MIN_VALUE), 1);
		// 1 << 29 is an eighth of a turn: sin 45° × 4096 ≈ 2896.
		near(2896, GameLogic.sin(1 << 29), 2);
	}

	// atan2(x, z) gives the angle whose sin goes with x and cos with z, in every quadrant.
	@Test
	public void atan2InvertsSinAndCos() {
		// Steps of 1 << 27 are 1/32 of a turn. The bound stops the loop before a would wrap past
		// MAX_VALUE back to a negative value and go round forever.
		for (int a = Integer.MIN_VALUE; a < Integer.MAX_VALUE - (1 << 27); a += 1 << 27) {
			// Scales sin and cos down to a radius of 1000.
			int back = GameLogic.atan2(GameLogic.sin(a) * 1000 >> 12, GameLogic.cos(a) * 1000 >> 12);
			// The tolerance 1 << 22 is 1/1024 of a turn. back - a wraps in int arithmetic, so a
			// result a full turn away still counts as near.
			near(0, back - a, 1 << 22);
		}
		assertEquals(0, GameLogic.atan2(0, 0));
	}

	@Test
	public void sqrtIsTheIntegerRoot() {
		assertEquals(0, GameLogic.sqrt(0));
		assertEquals(0, GameLogic.sqrt(-5));
		// 13824² = 191102976, which fits in an int.
		assertEquals(13824, GameLogic.sqrt(13824 * 13824));
		assertEquals(13823, GameLogic.sqrt(13824 * 13824 - 1));
		// 46340² = 2147395600 <= MAX_VALUE < 46341².
		assertEquals(46340, GameLogic.sqrt(Integer.MAX_VALUE));
	}

	// approach moves toward the target, faster with a higher speed, and arrives.
	@Test
	public void approachArrivesAndClampBounds() {
		int slow = GameLogic.approach(0, 480, 3);
		int fast = GameLogic.approach(0, 480, 8);
		assertTrue(slow < 480 && fast < slow);
		int x = 480;
		for (int i = 0; i < 200; i++) {
			x = GameLogic.approach(-100, x, 3);
		}
		assertEquals(-100, x);
		assertEquals(8, GameLogic.clamp(2, 8, 18));
		assertEquals(18, GameLogic.clamp(30, 8, 18));
		assertEquals(12, GameLogic.clamp(12, 8, 18));
	}

	// The camera looks along (sin yaw, cos yaw); pitch > 0 looks down; nearer points get bigger keys.
	@Test
	public void projectionFollowsTheCamera() {
		GameLogic view = new GameLogic();
		view.screenBufferWidth = 240;
		view.screenBufferHeight = 320;
		int[] out = new int[4];
		GameLogic.setCameraPosition(100, 50, 100);
		// A yaw of 1 << 30 makes (sin, cos) = (1, 0), so the camera looks along +x.
		view.setCameraRotation(0, 1 << 30, 0);
		view.project(600, 50, 100, out);
		// A point straight ahead lands at the screen centre, (240/2, 320/2).
		assertEquals(120, out[0]);
		assertEquals(160, out[1]);
		int far = out[2];
		int farRadius = out[3];
		view.project(300, 50, 100, out);
		assertTrue(out[2] > far && out[3] > farRadius);
		view.project(300, 0, 100, out);
		// The point lies below the camera (y 0 against 50), so it is drawn lower on the screen.
		assertTrue(out[1] > 160);
		// A pitch of a quarter turn looks straight down, so the point 400 below the camera lands
		// at the centre.
		view.setCameraRotation(1 << 30, 0, 0);
		view.project(100, -300, 100, out);
		near(120, out[0], 1);
		near(160, out[1], 1);
	}

	// A spot or stripe goes on the ball it was given for: when that ball has no size on screen (behind
	// the camera), the next ball is drawn plain.
	@Test
	public void aMarkGoesOnlyOnItsOwnBall() {
		MMPoolMIDlet.resources = new ResourcePool();
		GameLogic view = new GameLogic();
		view.attach(null);
		view.screenBufferWidth = 64;
		view.screenBufferHeight = 64;
		GameLogic.rgbBuffer = new int[64 * 64];
		view.sprites[0] = new int[32 * 32];
		view.sprites[1] = new int[32 * 32];
		Arrays.fill(view.sprites[0], 0xffffffff);
		Arrays.fill(view.sprites[1], 0xff0000ff);
		int stripe = view.loadMesh("stripes8.msh");
		// Quaternions are {x, y, z, w} in 12-bit fixed point; this is the identity.
		int[] q = { 0, 0, 0, 4096 };
		view.drawMesh(stripe, q);
		view.drawBall(32, 32, 20, 0, 1);
		assertEquals(0xff0000ff, GameLogic.rgbBuffer[32 * 64 + 32]);
		view.drawMesh(stripe, q);
		// This ball has radius 0, so it takes the stripe, and the next ball must be drawn plain.
		view.drawBall(32, 32, 0, 0, 1);
		view.drawBall(32, 32, 20, 0, 1);
		assertEquals(0xffffffff, GameLogic.rgbBuffer[32 * 64 + 32]);
	}

	// Two turns of 45 degrees about an axis make one of 90 degrees, and the quaternion stays a unit.
	@Test
	public void rotateComposesTurns() {
		GameLogic logic = new GameLogic();
		int[] axis = { 0, 4096, 0 };
		int[] twice = { 0, 0, 0, 4096 };
		logic.rotate(1 << 29, axis, twice, twice);
		logic.rotate(1 << 29, axis, twice, twice);
		int[] once = { 0, 0, 0, 4096 };
		logic.rotate(1 << 30, axis, once, once);
		for (int i = 0; i < 4; i++) {
			near(once[i], twice[i], 8);
		}
		// A 90° turn about y gives (0, sin 45°, 0, cos 45°) ≈ (0, 2896, 0, 2896).
		near(2896, once[1], 8);
		near(2896, once[3], 8);
	}
}
