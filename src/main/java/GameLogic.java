/*
 * Supplies the low-level services the pool game draws and reads input through: fixed-point
 * trigonometry in which 4096 stands for 1.0 and a full turn is 1 << 32, key and pointer state, a
 * list of 2D drawing commands, bitmap text, and a software 3D renderer. Key presses collect in
 * static bit fields, and beginFrame latches them once per frame. Between beginDraw and endDraw,
 * drawImage, fillRect and the text methods append 8-short commands to spriteData, and endDraw has
 * GameScreen render them and then paces the frame. The 3D methods rasterise meshes, lines, lit
 * ball sprites and shadows into rgbBuffer, using the camera set by setCameraPosition and
 * setCameraRotation. end3D then queues that buffer as one command. attach must run before reset,
 * and reset before any text or 3D drawing, because reset builds the fonts, rgbBuffer and
 * shadowSprite from the attached screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The engine layer: fixed-point math, input, the 2D command list that
// GameScreen draws, text from glyph images, and the software 3D view.
public final class GameLogic {

	// Input: GameScreen writes the pointer, keyPressed/keyReleased the keys.
	int pointerX;

	int pointerY;

	int prevPointerX;

	int prevPointerY;

	int pointerState;

	/**
	 * -32768 marks "no position": project writes it for points behind the camera, and inputState
	 * treats pointerX equal to it as no pointer.
	 */
	int pointer2X = -32768;

	int pointer2Y = -32768;

	/**
	 * Bits ORed into getKeys; beginFrame clears them at each frame, so whoever sets them must set
	 * them again every frame.
	 */
	static int touchKeys;

	static int activeItem;

	/**
	 * Bits of the keys down now: keyPressed sets a key's bit and keyReleased clears it.
	 */
	private static int heldKeys;

	/**
	 * Only the bit of the latest press since the last beginFrame, so a second press in the same
	 * frame replaces the first.
	 */
	private static int pressedKey;

	private static int frameKey;

	/**
	 * Set by every keyPressed, even for codes that map to no bit, and cleared by inputState and
	 * prepareResources.
	 */
	private static boolean anyPressed;

	private static int tickCount;

	private boolean followMode;

	// 2D commands, 8 shorts each (see GameScreen.renderCommands).
	short[] spriteData = new short[8 * 2048];

	/**
	 * Shorts in use in spriteData, always a multiple of 8; beginDraw resets it to 0.
	 */
	int spriteDataLength;

	int offsetX;

	int offsetY;

	int clipW;

	int clipH;

	int rightEdge;

	static int[] frameIndices;

	private GameScreen screen;

	private TextLoader texts;

	private ResourcePool resources;

	/**
	 * Parallel to imageNames and GameScreen.images: the group owning each slot, or -1 when the
	 * slot is free (attach fills it with -1).
	 */
	private int[] imageGroup = new int[64];

	private String[] imageNames = new String[64];

	// Text: a glyph image per font, 16 characters a row from code 32 to 255.
	private static Font[] fonts;

	/**
	 * For each font, the advance width of each code from 32 to 255; stringWidth, drawString and
	 * wrap all use these widths, so measuring and drawing agree.
	 */
	private int[][] charWidths = new int[2][224];

	/**
	 * The widest character of each font, which is the width of every cell in its glyph image.
	 */
	private int[] cellWidth = new int[2];

	private int[] glyphImage = new int[2];

	/**
	 * In pixels, 0 until setWrapWidth. With 0, wrap puts one character on each line, because a
	 * line always takes at least one character.
	 */
	private int wrapWidth;

	// The 3D view.
	static int[] rgbBuffer;

	int screenBufferWidth;

	int screenBufferHeight;

	private static int clearColor;

	public int pitch;

	public int yaw;

	private int roll;

	/**
	 * Cached by setCameraRotation for turn; before the first call the values 0 and 4096 leave
	 * directions unturned.
	 */
	private int sinYaw;

	private int cosYaw = 4096;

	private int sinPitch;

	private int cosPitch = 4096;

	private static int cameraX;

	private static int cameraY;

	private static int cameraZ;

	/**
	 * Set by drawMeshAt: the mean view depth of the mesh's vertices plus meshDistance and
	 * depthOffset.
	 */
	int lastDepth;

	int depthOffset;

	/**
	 * One 32x32 lit-sphere sprite per texture, at the same index as textureData; addTexture fills
	 * both.
	 */
	int[][] sprites = new int[16][];

	/**
	 * A quadratic ramp i*i/255: 255 stays 255 and 128 becomes 64, so faint shadow edges fade
	 * faster than a linear ramp would.
	 */
	int[] palette = new int[256];

	private static int[][] textureData = new int[16][];

	private static int textureCount;

	private int[] shadowSprite;

	private short[][] meshVertices = new short[16][];

	private short[][] meshFaces = new short[16][];

	private int[][] meshColours = new int[16][];

	private int[] meshDistance = new int[16];

	private int meshCount;

	/**
	 * Three ints per vertex (x, y, z in the camera frame); it starts with room for 64 vertices,
	 * and prepareMesh grows it.
	 */
	private int[] work = new int[3 * 64];

	private int ballMesh = -1;

	private int[] ballQuaternion;

	/**
	 * Four entries because clipping a triangle at a single plane yields at most four corners.
	 */
	private int[] polyX = new int[4];

	private int[] polyY = new int[4];

	private int[] polyZ = new int[4];

	private int[] point = new int[4];

	private int[] projected = new int[4];

	private int[] corner = new int[3];

	private int[] ends = new int[6];

	private static Random generator = new Random();

	private long frameStart;

	private static final int FRAME_TIME = 20;

	private static final int SPRITE_SIZE = 32;

	/**
	 * View depth below which points are clipped or not drawn.
	 */
	private static final int NEAR = 16;

	private static final int BALL_RADIUS = 27;

	/**
	 * A quarter sine wave: entries 0 to 1024 cover 0 to 90 degrees, so SIN[1024] = 4096 exists for
	 * interpolation and folding.
	 */
	private static final int[] SIN = new int[1025];

	static {
		for (int i = 0; i <= 1024; i++) {
			// Rounded to the nearest unit: for example, i = 512 (45 degrees) gives 2896.
			SIN[i] = (int) (Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
		}
	}

	final void attach(MMPoolMIDlet midlet) {
		// The MIDlet's canvas, texts and resources must already be set, since reset and loadImage
		// use them.
		screen = MMPoolMIDlet.canvas;
		texts = MMPoolMIDlet.texts;
		resources = MMPoolMIDlet.resources;
		fillArray(imageGroup, -1);
	}

	final void reset() {
		// Font 0 is small and plain, font 1 is large and bold; the text methods index by these
		// numbers.
		fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		clipW = screen.getWidth();
		clipH = screen.getHeight();
		rightEdge = clipW;
		screenBufferWidth = clipW;
		screenBufferHeight = clipH;
		rgbBuffer = new int[clipW * clipH];
		for (int f = 0; f < 2; f++) {
			// makeGlyphs takes image slots and fills screen.images, so attach must have run first.
			makeGlyphs(f);
		}
		int s = SPRITE_SIZE;
		shadowSprite = new int[s * s];
		for (int j = 0; j < s; j++) {
			for (int i = 0; i < s; i++) {
				// Doubled offsets keep pixel centres symmetric: with s = 32, i = 0 gives -31 and i
				// = 31 gives 31.
				int dx = 2 * i + 1 - s;
				int dy = 2 * j + 1 - s;
				// The distance is in doubled units, so s is the rim. A centre pixel (dx = dy = -1)
				// gives 255 - 255*1/32 = 248, an edge pixel (31, -1) gives 8, and corners go
				// negative and clamp to 0.
				int v = 255 - 255 * sqrt(dx * dx + dy * dy) / s;
				shadowSprite[j * s + i] = v < 0 ? 0 : v;
			}
		}
		for (int i = 0; i < 256; i++) {
			palette[i] = i * i / 255;
		}
	}

	// ---- fixed-point math: binary angles (1 << 32 a turn), 4096 = 1.0 ----

	static int sin(int a) {
		// The top 12 bits pick one of 4096 table steps per turn, and the next 16 bits are the
		// fraction between steps. A quarter turn (1 << 30) gives step 1024 with fraction 0, so the
		// result is 4096.
		int i = a >>> 20;
		int f = (a >>> 4) & 0xffff;
		int s0 = sinStep(i);
		// Linear interpolation between neighbouring steps, with the result in -4096..4096.
		return s0 + ((sinStep(i + 1) - s0) * f >> 16);
	}

	/**
	 * Folds a step index into the quarter table: steps 1024 to 2047 mirror it, and the second half
	 * of the turn negates the first.
	 */
	private static int sinStep(int i) {
		i &= 4095;
		if (i < 1024) {
			return SIN[i];
		}
		if (i < 2048) {
			return SIN[2048 - i];
		}
		if (i < 3072) {
			return -SIN[i - 2048];
		}
		return -SIN[4096 - i];
	}

	static int cos(int a) {
		// Cosine is sine a quarter turn ahead.
		return sin(a + (1 << 30));
	}

	// The angle a of the direction (x, z): sin(a) goes with x, cos(a) with z.
	static int atan2(int x, int z) {
		if (x == 0 && z == 0) {
			return 0;
		}
		int ax = abs(x);
		int az = abs(z);
		int small = ax < az ? ax : az;
		int large = ax < az ? az : ax;
		int lo = 0;
		int hi = 1 << 29;
		// Binary search over the first eighth of a turn for the angle whose tangent is
		// small/large; 24 halvings of 1 << 29 leave a range of 32 units.
		for (int k = 0; k < 24; k++) {
			int mid = (lo + hi) >>> 1;
			// Comparing cross-products tests tan(mid) < small/large without division; long keeps
			// the product of a 4096-scale value and a large coordinate from overflowing.
			if ((long) sin(mid) * large < (long) cos(mid) * small) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		// When x dominates, the angle from the z axis is past 45 degrees, so the result is its
		// complement to a quarter turn. For x = z = 1 the search ends near 1 << 29 and is kept as
		// it is.
		int a = ax > az ? (1 << 30) - lo : lo;
		if (z < 0) {
			// Reflects into the half turn behind: x = 0, z = -5 leaves lo = 0 and gives
			// Integer.MIN_VALUE, which is a half turn.
			a = Integer.MIN_VALUE - a;
		}
		return x < 0 ? -a : a;
	}

	/**
	 * Digit-by-digit integer square root, rounded down: sqrt(10) runs with bit 4, then bit 1, and
	 * returns 3. Zero and negative inputs give 0.
	 */
	static int sqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int root = 0;
		int bit = 1 << 30;
		// Starts from the highest power of four not above n.
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	static int sqrtApprox(int n) {
		return sqrt(n);
	}

	static int abs(int v) {
		return v < 0 ? -v : v;
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	// Moves current toward target by speed/16 of the distance, at least by one.
	static int approach(int target, int current, int speed) {
		int d = target - current;
		// The shift rounds toward minus infinity. target 100, current 0, speed 4 gives a step of
		// 25; target 3 gives 12 >> 4 = 0, which becomes the minimum step of 1.
		int step = d * speed >> 4;
		if (step == 0 && d != 0) {
			step = d > 0 ? 1 : -1;
		}
		return current + step;
	}

	final int random() {
		// The low 8 bits, 0 to 255.
		return generator.nextInt() & 0xff;
	}

	static int ticks() {
		return tickCount;
	}

	static void fillArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	static void clear(int[] array) {
		fillArray(array, 0);
	}

	static void clearQueue(int[] queue) {
		fillArray(queue, -1);
	}

	// ---- input ----

	private static int keyBit(int code) {
		// A negative code and a digit character can share a bit (-1 and '2' both give 0x10); any
		// other code gives 0.
		switch (code) {
		case -1:
		case '2':
			return 0x10;
		case -2:
		case '8':
			return 0x20;
		case -3:
		case '4':
			return 1;
		case -4:
		case '6':
			return 2;
		case -5:
		case '5':
			return 0x40;
		case -6:
			return 0x80;
		case -7:
			return 0x100;
		case '3':
			return 0x1000;
		case '9':
			return 0x40000;
		}
		return 0;
	}

	final void keyPressed(int code) {
		int bit = keyBit(code);
		heldKeys |= bit;
		pressedKey = bit;
		anyPressed = true;
	}

	static void keyReleased(int code) {
		heldKeys &= ~keyBit(code);
	}

	// Starts a frame: the key pressed since the last one becomes keyState().
	static void beginFrame() {
		// A press between two frames is seen by keyState for exactly one frame.
		frameKey = pressedKey;
		pressedKey = 0;
		touchKeys = 0;
		tickCount++;
	}

	final int getKeys() {
		return heldKeys | frameKey | touchKeys;
	}

	final int keyState() {
		return frameKey;
	}

	final int inputState() {
		// 1 if any key was pressed since the last call or the pointer holds a position; the flag
		// is cleared, so one press reports 1 only once.
		int state = anyPressed || pointerX != -32768 ? 1 : 0;
		anyPressed = false;
		return state;
	}

	final void setFollowMode(boolean follow) {
		followMode = follow;
	}

	// ---- screens, images and the command list ----

	final int screenWidth() {
		return screen.getWidth();
	}

	final int screenHeight() {
		return screen.getHeight();
	}

	final int viewWidth() {
		return screenBufferWidth;
	}

	final int viewHeight() {
		return screenBufferHeight;
	}

	final void prepareResources() {
		// Drops presses queued before this point, so they do not carry into what follows.
		pressedKey = 0;
		frameKey = 0;
		anyPressed = false;
	}

	final void releaseResources() {
		// Only group 0 is freed; the glyph images are in group 3 and stay.
		freeImages(0);
		// Resetting the counts makes later loadMesh and loadTexture calls reuse slots from 0,
		// overwriting the old arrays.
		meshCount = 0;
		textureCount = 0;
		MMPoolMIDlet.collectGarbage();
	}

	// Returns 1 + the image's slot in GameScreen.images.
	final int loadImage(String name, int group) {
		int id = imageSlot(name, group);
		// Loads only into an empty slot, so repeated calls with the same name and group return the
		// same id without reloading.
		if (id != 0 && screen.images[id - 1] == null) {
			screen.loadImage(name, id - 1);
		}
		return id;
	}

	// The slot that the group holds the image in, or a new one; 1 + the slot, 0 if all are taken.
	private int imageSlot(String name, int group) {
		int free = -1;
		// Scanning downward leaves free at the lowest free index: with slots 0 and 5 free and no
		// match, the name takes slot 0 and id 1.
		for (int i = imageGroup.length - 1; i >= 0; i--) {
			if (imageGroup[i] == -1) {
				free = i;
			} else if (imageGroup[i] == group && name.equals(imageNames[i])) {
				return i + 1;
			}
		}
		// 0 means no slot; imageState(0) is 0, so draws with this id are skipped.
		if (free == -1) {
			return 0;
		}
		imageGroup[free] = group;
		imageNames[free] = name;
		return free + 1;
	}

	final void freeImages(int group) {
		for (int i = 0; i < imageGroup.length; i++) {
			if (imageGroup[i] == group) {
				imageGroup[i] = -1;
				imageNames[i] = null;
				// Emptying the GameScreen slot lets a later loadImage load it again.
				screen.images[i] = null;
			}
		}
	}

	final int imageState(int id) {
		return id > 0 && id <= screen.images.length && screen.images[id - 1] != null ? 1 : 0;
	}

	final int imageWidth(int id) {
		return imageState(id) == 0 ? 0 : screen.imageWidth(id);
	}

	final int imageHeight(int id) {
		return imageState(id) == 0 ? 0 : screen.imageHeight(id);
	}

	private void command(int type, int image, int x, int y, int a, int b, int c, int d) {
		int i = spriteDataLength;
		// When 2048 commands are queued, further commands are dropped without notice.
		if (i + 8 > spriteData.length) {
			return;
		}
		short[] data = spriteData;
		// Each field is cast to a short, so values beyond 16 bits lose their high bits; fillRect
		// splits its colour for this reason.
		data[i] = (short) type;
		data[i + 1] = (short) image;
		data[i + 2] = (short) x;
		data[i + 3] = (short) y;
		data[i + 4] = (short) a;
		data[i + 5] = (short) b;
		data[i + 6] = (short) c;
		data[i + 7] = (short) d;
		spriteDataLength = i + 8;
	}

	final void beginDraw() {
		spriteDataLength = 0;
	}

	// Draws the frame, then waits so that frames come no faster than FRAME_TIME.
	final void endDraw() {
		screen.renderCommands();
		// Measured from the start of the previous frame: frameStart 1000 and a current time of
		// 1012 sleep 8 ms, and a frame that took 20 ms or more does not sleep.
		long wait = frameStart + FRAME_TIME - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException interruptedexception) {
			}
		}
		// Taken after the sleep, so the next frame's wait counts from here.
		frameStart = System.currentTimeMillis();
	}

	final void drawImage(int id, int x, int y) {
		if (imageState(id) != 0) {
			command(1, id - 1, x, y, 0, 0, 0, 0);
		}
	}

	final void fillRect(int x, int y, int w, int h, int colour) {
		// The colour is split into its low and high 16 bits because each field is a short; the
		// width and height go into the last two fields.
		command(4, 0, x, y, colour & 0xffff, colour >> 16, w, h);
	}

	final void drawBanner(int id) {
		if (imageState(id) != 0) {
			command(11, id - 1, 0, 0, 0, 0, 0, 0);
		}
	}

	// ---- text ----

	// Draws the font's characters once, white on black, into an image whose alpha is the brightness.
	private void makeGlyphs(int f) {
		Font font = fonts[f];
		int h = font.getHeight();
		int w = 0;
		for (int c = 0; c < 224; c++) {
			charWidths[f][c] = font.charWidth((char) (c + 32));
			if (charWidths[f][c] > w) {
				w = charWidths[f][c];
			}
		}
		cellWidth[f] = w;
		// A grid of 16 columns and 14 rows holds the 224 characters; code c + 32 sits at column c
		// & 15, row c >> 4, so 'A' (65) is at column 1, row 2.
		Image image = Image.createImage(w * 16, h * 14);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w * 16, h * 14);
		g.setColor(0xffffff);
		g.setFont(font);
		for (int c = 0; c < 224; c++) {
			g.drawChar((char) (c + 32), (c & 15) * w, (c >> 4) * h, Graphics.TOP | Graphics.LEFT);
		}
		int[] rgb = new int[w * 16 * h * 14];
		image.getRGB(rgb, 0, w * 16, 0, 0, w * 16, h * 14);
		for (int i = 0; i < rgb.length; i++) {
			// Every pixel becomes white with alpha taken from the blue channel, so the black
			// background turns transparent and the drawn strokes stay opaque.
			rgb[i] = (rgb[i] & 0xff) << 24 | 0xffffff;
		}
		// Group 3 keeps the glyph images through freeImages(0).
		glyphImage[f] = imageSlot("font" + f, 3);
		screen.images[glyphImage[f] - 1] = Image.createRGBImage(rgb, w * 16, h * 14, true);
	}

	private static int glyph(char ch) {
		// Characters outside 32..255 are shown as '?'.
		return ch < 32 || ch > 255 ? '?' - 32 : ch - 32;
	}

	static int fontHeight(int f) {
		return fonts[f].getHeight();
	}

	final int stringWidth(String s, int f) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidths[f][glyph(s.charAt(i))];
		}
		return w;
	}

	// Text is white: each character is a cut-out of the glyph image (command 2).
	final void drawString(String s, int x, int y, int colour, int anchor, int f) {
		int h = fontHeight(f);
		for (int i = 0; i < s.length(); i++) {
			int c = glyph(s.charAt(i));
			int w = charWidths[f][c];
			// The source rectangle starts at the character's cell but is only as wide as the
			// character, so proportional spacing follows charWidths.
			command(2, glyphImage[f] - 1, x, y, (c & 15) * cellWidth[f], (c >> 4) * h, w, h);
			x += w;
		}
	}

	final int textWidth(int id, int f) {
		return stringWidth(texts.getLine(id), f);
	}

	final void drawText(int id, int x, int y, int colour, int anchor, int f) {
		drawString(texts.getLine(id), x, y, colour, anchor, f);
	}

	final void setWrapWidth(int w) {
		wrapWidth = w;
	}

	final int wrappedHeight(String s, int f) {
		return wrap(s, 0, 0, f, false);
	}

	final void drawWrappedText(int id, int x, int y, int colour, int anchor, int f) {
		wrap(texts.getLine(id), x, y, f, true);
	}

	// Breaks s into lines of at most wrapWidth at spaces; returns the height.
	private int wrap(String s, int x, int y, int f, boolean draw) {
		// Greedy wrapping. With wrapWidth 30 and 6-pixel characters, "ab cdef" fills "ab cd" and
		// breaks at 'e'. Since that is inside a word, the line falls back to "ab", and the next
		// line is "cdef".
		int n = s.length();
		int start = 0;
		int lines = 0;
		while (start < n) {
			int end = start;
			int width = 0;
			int space = -1;
			while (end < n) {
				int w = charWidths[f][glyph(s.charAt(end))];
				// end > start lets a character wider than wrapWidth still take a line of its own,
				// so the loop always advances.
				if (width + w > wrapWidth && end > start) {
					break;
				}
				if (s.charAt(end) == ' ') {
					space = end;
				}
				width += w;
				end++;
			}
			// Moves back to the last space only when the break fell inside a word and the line has
			// an earlier space; a single word longer than the line is cut where it overflowed.
			if (end < n && space > start && s.charAt(end) != ' ') {
				end = space;
			}
			if (draw) {
				drawString(s.substring(start, end), x, y + lines * fontHeight(f), -1, 0, f);
			}
			lines++;
			start = end;
			// Spaces at a break are skipped, so a line never starts with one.
			while (start < n && s.charAt(start) == ' ') {
				start++;
			}
		}
		// An empty string gives 0.
		return lines * fontHeight(f);
	}

	// ---- the 3D view ----

	static void setCameraPosition(int x, int y, int z) {
		cameraX = x;
		cameraY = y;
		cameraZ = z;
	}

	static void getCameraPosition(int[] out) {
		out[0] = cameraX;
		out[1] = cameraY;
		out[2] = cameraZ;
	}

	final void setCameraRotation(int pitch, int yaw, int roll) {
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
		sinPitch = sin(pitch);
		cosPitch = cos(pitch);
		sinYaw = sin(yaw);
		cosYaw = cos(yaw);
	}

	final void getCameraAngles(int[] out) {
		out[0] = pitch;
		out[1] = yaw;
		out[2] = roll;
	}

	static void setClearColor(int colour) {
		clearColor = colour;
	}

	// Turns a direction into the camera's frame: x right, y up, z ahead.
	private void turn(int x, int y, int z, int[] out, int o) {
		// Turns about the vertical axis by yaw, then about the sideways axis by pitch, at 4096
		// scale; with yaw 0, z1 is z and x passes through.
		int z1 = (x * sinYaw + z * cosYaw) >> 12;
		out[o] = (x * cosYaw - z * sinYaw) >> 12;
		out[o + 1] = (y * cosPitch + z1 * sinPitch) >> 12;
		out[o + 2] = (z1 * cosPitch - y * sinPitch) >> 12;
	}

	private int screenX(int x, int z) {
		// The focal length equals the view width, so x = z/2 lands on the right edge: W/2 + W/2 =
		// W.
		return (screenBufferWidth >> 1) + x * screenBufferWidth / z;
	}

	private int screenY(int y, int z) {
		// y is subtracted because screen rows grow downward; using the width as the scale for both
		// axes keeps pixels square.
		return (screenBufferHeight >> 1) - y * screenBufferWidth / z;
	}

	// out: screen x, y; a depth key that grows as the point comes nearer; a ball's radius there.
	final void project(int x, int y, int z, int[] out) {
		turn(x - cameraX, y - cameraY, z - cameraZ, point, 0);
		int depth = point[2];
		out[2] = -depth;
		// Points nearer than NEAR get the -32768 marker and a radius of 0, so callers can skip
		// them.
		if (depth < NEAR) {
			out[0] = -32768;
			out[1] = -32768;
			out[3] = 0;
			return;
		}
		out[0] = screenX(point[0], depth);
		out[1] = screenY(point[1], depth);
		// BALL_RADIUS in world units scaled by depth: with a 240-pixel view and depth 540, the
		// radius is 12 pixels.
		out[3] = BALL_RADIUS * screenBufferWidth / depth;
	}

	final void projectPoints(int[] in, int[] out, int n) {
		for (int i = 0; i < n; i++) {
			project(in[i * 3], in[i * 3 + 1], in[i * 3 + 2], projected);
			// Four ints per point, laid out as project writes them.
			System.arraycopy(projected, 0, out, i << 2, 4);
		}
	}

	final void begin3D() {
		fillArray(rgbBuffer, clearColor);
	}

	final void end3D(int x, int y) {
		// Command 10 places the whole rgbBuffer at x, y when GameScreen renders the list.
		command(10, 0, x, y, 0, 0, 0, 0);
	}

	// A resource's bytes, through ResourcePool as the texts are read.
	private byte[] read(String name) {
		// The first call's result sizes the array that the second call fills.
		byte[] data = new byte[resources.readEntry(1, name, null, true, 0, 0, false)];
		resources.readEntry(1, name, data, false, 0, 0, false);
		return data;
	}

	final int loadMesh(String name) {
		byte[] data = read(name);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		short[] vertices = new short[0];
		short[] faces = new short[0];
		int[] colours = new int[0];
		try {
			// The layout is read as a vertex count, then x, y, z shorts for each vertex; then a
			// face count, then three vertex indices and an int colour for each face, all
			// big-endian as DataInputStream reads them.
			vertices = new short[in.readShort() * 3];
			for (int i = 0; i < vertices.length; i++) {
				vertices[i] = in.readShort();
			}
			faces = new short[in.readShort() * 3];
			colours = new int[faces.length / 3];
			for (int i = 0; i < faces.length; i += 3) {
				faces[i] = in.readShort();
				faces[i + 1] = in.readShort();
				faces[i + 2] = in.readShort();
				colours[i / 3] = in.readInt();
			}
		} catch (IOException ioexception) {
			// On short data, the arrays already allocated keep their zeros, and the mesh is still
			// stored and given an id.
			System.out.println(name + " load failed");
		}
		meshVertices[meshCount] = vertices;
		meshFaces[meshCount] = faces;
		meshColours[meshCount] = colours;
		meshDistance[meshCount] = 0;
		return meshCount++;
	}

	// Makes the work buffer large enough for the mesh, so that drawing need not grow it.
	final void prepareMesh(int id) {
		// Three ints per vertex, the same length as the vertex array.
		if (work.length < meshVertices[id].length) {
			work = new int[meshVertices[id].length];
		}
	}

	final void setMeshDistance(int id, int d) {
		meshDistance[id] = d;
	}

	// out: the centre x, y, z and the half sizes.
	final void getMeshBounds(int id, int[] out) {
		short[] v = meshVertices[id];
		for (int k = 0; k < 3; k++) {
			int lo = Integer.MAX_VALUE;
			int hi = Integer.MIN_VALUE;
			// A stride of 3 starting at k walks one axis.
			for (int i = k; i < v.length; i += 3) {
				lo = v[i] < lo ? v[i] : lo;
				hi = v[i] > hi ? v[i] : hi;
			}
			if (v.length == 0) {
				lo = 0;
				hi = 0;
			}
			// For example, x from -10 to 30 gives centre 10 and half size 20; an empty mesh gives
			// zeros.
			out[k] = (lo + hi) >> 1;
			out[k + 3] = (hi - lo) >> 1;
		}
	}

	final void renderMesh(int id) {
		drawMeshAt(id, 0, 0, 0, 0, 0, 0, 4096);
	}

	// Draws a mesh turned by rz, rx then ry, scaled (4096 = 1) and moved to x, y, z.
	final void drawMeshAt(int id, int x, int y, int z, int rx, int ry, int rz, int scale) {
		short[] v = meshVertices[id];
		int n = v.length / 3;
		prepareMesh(id);
		int depth = 0;
		for (int i = 0; i < n; i++) {
			// Scaled first, then turned about z, x and y in that order, then moved.
			int vx = v[i * 3] * scale >> 12;
			int vy = v[i * 3 + 1] * scale >> 12;
			int vz = v[i * 3 + 2] * scale >> 12;
			int s = sin(rz);
			int c = cos(rz);
			int t = (vx * c - vy * s) >> 12;
			vy = (vx * s + vy * c) >> 12;
			vx = t;
			s = sin(rx);
			c = cos(rx);
			t = (vy * c - vz * s) >> 12;
			vz = (vy * s + vz * c) >> 12;
			vy = t;
			s = sin(ry);
			c = cos(ry);
			t = (vx * c - vz * s) >> 12;
			vz = (vx * s + vz * c) >> 12;
			vx = t;
			turn(vx + x - cameraX, vy + y - cameraY, vz + z - cameraZ, work, i * 3);
			depth += work[i * 3 + 2];
		}
		// The mean depth of the vertices; a mesh with no vertices contributes 0.
		lastDepth = (n == 0 ? 0 : depth / n) + meshDistance[id] + depthOffset;
		short[] f = meshFaces[id];
		for (int i = 0; i < f.length; i += 3) {
			// Face indices times 3 are offsets into work, matching the three ints per vertex.
			fillFace(f[i] * 3, f[i + 1] * 3, f[i + 2] * 3, meshColours[id][i / 3]);
		}
	}

	// Clips a face of the work buffer at the near plane and fills it.
	private void fillFace(int a, int b, int c, int colour) {
		int[] corner = this.corner;
		corner[0] = a;
		corner[1] = b;
		corner[2] = c;
		int count = 0;
		// For each edge p to q, keep p if it is in front, and add the crossing point if the edge
		// crosses the near plane. One corner behind gives four points; two corners behind give
		// three.
		for (int k = 0; k < 3; k++) {
			int p = corner[k];
			int q = corner[(k + 1) % 3];
			int pz = work[p + 2];
			int qz = work[q + 2];
			if (pz >= NEAR) {
				polyX[count] = screenX(work[p], pz);
				polyY[count++] = screenY(work[p + 1], pz);
			}
			if ((pz >= NEAR) != (qz >= NEAR)) {
				// The crossing lies at fraction (NEAR - pz)/(qz - pz) of the edge: pz = 6 and qz =
				// 26 give 10/20, its midpoint. The divisor is never 0 because the two ends lie on
				// opposite sides.
				int ix = work[p] + (work[q] - work[p]) * (NEAR - pz) / (qz - pz);
				int iy = work[p + 1] + (work[q + 1] - work[p + 1]) * (NEAR - pz) / (qz - pz);
				polyX[count] = screenX(ix, NEAR);
				polyY[count++] = screenY(iy, NEAR);
			}
		}
		// A fan from the first point splits a four-point polygon into two triangles.
		for (int k = 2; k < count; k++) {
			fillTriangle(polyX[0], polyY[0], polyX[k - 1], polyY[k - 1], polyX[k], polyY[k], colour, false);
		}
	}

	private void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int colour, boolean blend) {
		int t;
		// Sorts the corners by y so that rows run from y0 to y2 and y1 splits the triangle into
		// upper and lower halves.
		if (y1 < y0) {
			t = y0; y0 = y1; y1 = t;
			t = x0; x0 = x1; x1 = t;
		}
		if (y2 < y0) {
			t = y0; y0 = y2; y2 = t;
			t = x0; x0 = x2; x2 = t;
		}
		if (y2 < y1) {
			t = y1; y1 = y2; y2 = t;
			t = x1; x1 = x2; x2 = t;
		}
		int w = screenBufferWidth;
		int top = y0 < 0 ? 0 : y0;
		// Rows are clipped to the buffer; the bottom row is exclusive.
		int bottom = y2 > screenBufferHeight ? screenBufferHeight : y2;
		colour |= 0xff000000;
		for (int y = top; y < bottom; y++) {
			// xa follows the long edge from y0 to y2; long keeps the product from overflowing.
			int xa = x0 + (int) ((long) (y - y0) * (x2 - x0) / (y2 - y0));
			int xb = y < y1 ? x0 + (int) ((long) (y - y0) * (x1 - x0) / (y1 - y0))
					: x1 + (int) ((long) (y - y1) * (x2 - x1) / (y2 - y1 == 0 ? 1 : y2 - y1));
			if (xa > xb) {
				t = xa; xa = xb; xb = t;
			}
			xa = xa < 0 ? 0 : xa;
			xb = xb > w ? w : xb;
			for (int o = y * w + xa; xa < xb; xa++, o++) {
				// Blending mixes the colour in at 128/256, which is half.
				rgbBuffer[o] = blend ? mix(rgbBuffer[o], colour, 128) : colour;
			}
		}
	}

	/**
	 * a runs from 0 (keep under) to 256 (take colour): under red 0, colour red 200 and a = 128
	 * give 100. The result is always opaque.
	 */
	private static int mix(int under, int colour, int a) {
		int r = under >> 16 & 0xff;
		int g = under >> 8 & 0xff;
		int b = under & 0xff;
		r += ((colour >> 16 & 0xff) - r) * a >> 8;
		g += ((colour >> 8 & 0xff) - g) * a >> 8;
		b += ((colour & 0xff) - b) * a >> 8;
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	// A line on the table: w is its width in world units; with blend it is mixed half with what is below.
	final void drawLine3D(int x1, int y1, int z1, int x2, int y2, int z2, int w, int colour, boolean blend) {
		int[] e = ends;
		turn(x1 - cameraX, y1 - cameraY, z1 - cameraZ, e, 0);
		turn(x2 - cameraX, y2 - cameraY, z2 - cameraZ, e, 3);
		// A line whose ends are both too near or behind draws nothing.
		if (e[2] < NEAR && e[5] < NEAR) {
			return;
		}
		for (int k = 0; k < 6; k += 3) {
			// o is the offset of the other end: 3 when k is 0, and 0 when k is 3.
			int o = 3 - k;
			if (e[k + 2] < NEAR) {
				int d = e[o + 2] - e[k + 2];
				// Slides the near end along the line to depth NEAR; d is not 0 because the other
				// end lies in front.
				e[k] += (e[o] - e[k]) * (NEAR - e[k + 2]) / d;
				e[k + 1] += (e[o + 1] - e[k + 1]) * (NEAR - e[k + 2]) / d;
				e[k + 2] = NEAR;
			}
		}
		int ax = screenX(e[0], e[2]);
		int ay = screenY(e[1], e[2]);
		int bx = screenX(e[3], e[5]);
		int by = screenY(e[4], e[5]);
		int len = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
		if (len == 0) {
			return;
		}
		// Half the line width in pixels at each end, plus 1, so even a distant line is at least a
		// pixel wide.
		int wa = w * screenBufferWidth / e[2] / 2 + 1;
		int wb = w * screenBufferWidth / e[5] / 2 + 1;
		// Unit normal to the screen-space line, scaled by 256.
		int nx = (ay - by) * 256 / len;
		int ny = (bx - ax) * 256 / len;
		// Two triangles cover the quad between the widened ends.
		fillTriangle(ax + (nx * wa >> 8), ay + (ny * wa >> 8), ax - (nx * wa >> 8), ay - (ny * wa >> 8),
				bx + (nx * wb >> 8), by + (ny * wb >> 8), colour, blend);
		fillTriangle(ax - (nx * wa >> 8), ay - (ny * wa >> 8), bx + (nx * wb >> 8), by + (ny * wb >> 8),
				bx - (nx * wb >> 8), by - (ny * wb >> 8), colour, blend);
	}

	final void drawCircle(int x, int y, int r, int colour) {
		int px = r;
		int py = 0;
		int err = 1 - r;
		colour |= 0xff000000;
		// Midpoint circle outline: bit 0 of k flips x, bit 1 flips y, and bit 2 swaps x and y,
		// giving all eight octants; plot drops pixels outside the view.
		while (px >= py) {
			for (int k = 0; k < 8; k++) {
				int dx = (k & 4) == 0 ? px : py;
				int dy = (k & 4) == 0 ? py : px;
				plot(x + ((k & 1) == 0 ? dx : -dx), y + ((k & 2) == 0 ? dy : -dy), colour);
			}
			py++;
			if (err < 0) {
				err += 2 * py + 1;
			} else {
				px--;
				err += 2 * (py - px) + 1;
			}
		}
	}

	private void plot(int x, int y, int colour) {
		if (x >= 0 && y >= 0 && x < screenBufferWidth && y < screenBufferHeight) {
			rgbBuffer[y * screenBufferWidth + x] = colour;
		}
	}

	// ---- textures, balls and shadows ----

	// Loads an uncompressed 24 or 32 bit TGA.
	final int loadTexture(String name) {
		byte[] b = read(name);
		// Header bytes 12 to 15 hold the width and height little-endian, byte 16 holds bits per
		// pixel (converted to bytes per step), and bit 5 of byte 17 marks rows stored top-down.
		int w = (b[12] & 0xff) | (b[13] & 0xff) << 8;
		int h = (b[14] & 0xff) | (b[15] & 0xff) << 8;
		int step = (b[16] & 0xff) >> 3;
		boolean topDown = (b[17] & 0x20) != 0;
		int[] pixels = new int[w * h];
		// Pixel data starts after the 18-byte header plus the ID field whose length is in byte 0.
		int o = 18 + (b[0] & 0xff);
		for (int j = 0; j < h; j++) {
			int row = topDown ? j : h - 1 - j;
			for (int i = 0; i < w; i++, o += step) {
				// Pixels are stored blue, green, red; any fourth byte of a 32-bit pixel is skipped
				// by step.
				pixels[row * w + i] = 0xff000000 | (b[o + 2] & 0xff) << 16 | (b[o + 1] & 0xff) << 8 | (b[o] & 0xff);
			}
		}
		return addTexture(pixels);
	}

	// A copy in colour rgb, keeping each texel's brightness.
	final int tintTexture(int id, int rgb) {
		int[] source = textureData[id];
		int[] pixels = new int[source.length];
		for (int i = 0; i < source.length; i++) {
			int p = source[i];
			// The brightest channel plus 1 gives a scale from 1 to 256: texel (128, 64, 0) tinted
			// 0xff0000 gives m = 129 and red 255*129 >> 8 = 128.
			int m = Math.max(p >> 16 & 0xff, Math.max(p >> 8 & 0xff, p & 0xff)) + 1;
			pixels[i] = 0xff000000 | ((rgb >> 16 & 0xff) * m >> 8) << 16 | ((rgb >> 8 & 0xff) * m >> 8) << 8
					| (rgb & 0xff) * m >> 8;
		}
		return addTexture(pixels);
	}

	static int[] getTextureData(int id) {
		return textureData[id];
	}

	// Keeps the texture's pixels and makes its sprite: the texture on a lit sphere.
	private int addTexture(int[] pixels) {
		// The pixels are treated as a square: 4096 pixels give side 64.
		int side = sqrt(pixels.length);
		int s = SPRITE_SIZE;
		int[] sprite = new int[s * s];
		for (int j = 0; j < s; j++) {
			for (int i = 0; i < s; i++) {
				int dx = 2 * i + 1 - s;
				int dy = 2 * j + 1 - s;
				int d2 = dx * dx + dy * dy;
				// Texels outside the disk keep alpha 0, which blit skips.
				if (d2 >= s * s) {
					continue;
				}
				// Height of the hemisphere at this texel, in the same doubled units as dx and dy,
				// so the normal has length s.
				int nz = sqrt(s * s - d2);
				// Lambert light from up-left toward the viewer along (-2, -3, 4). Dividing by s*5
				// roughly normalises it, giving up to about 276, which is then mapped to 96..268.
				// Anything above 240 adds a white highlight, clamped to 255.
				int light = (-dx * 2 - dy * 3 + nz * 4) * 256 / (s * 5);
				light = 96 + (light < 0 ? 0 : light) * 160 / 256;
				int spot = light > 240 ? (light - 240) * 12 : 0;
				// Nearest texel of the flat texture scaled over the sprite square.
				int p = pixels[(j * side / s) * side + i * side / s];
				int r = Math.min(255, (p >> 16 & 0xff) * light / 256 + spot);
				int g = Math.min(255, (p >> 8 & 0xff) * light / 256 + spot);
				int bl = Math.min(255, (p & 0xff) * light / 256 + spot);
				sprite[j * s + i] = 0xff000000 | r << 16 | g << 8 | bl;
			}
		}
		textureData[textureCount] = pixels;
		sprites[textureCount] = sprite;
		return textureCount++;
	}

	// The ball drawn by the next drawBall carries this spot or stripe mesh, turned by q.
	final void drawMesh(int id, int[] q) {
		// drawBall consumes these and clears ballMesh, so they apply to one ball only.
		ballMesh = id;
		ballQuaternion = q;
	}

	// A ball of radius r: tex1 over the sphere, tex2 on its spot or stripe mesh.
	final void drawBall(int x, int y, int r, int tex1, int tex2) {
		// White tint: each channel times 256 >> 8 leaves the sprite unchanged.
		drawSpriteTinted(sprites[tex1], x, y, r, 0xffffff);
		// Without a mesh or with no size, only the sphere is drawn.
		if (ballMesh < 0 || r <= 0) {
			ballMesh = -1;
			return;
		}
		int[] sprite = sprites[tex2];
		// The centre texel of tex2's lit sprite gives one flat colour for every face.
		int colour = sprite[(SPRITE_SIZE / 2) * SPRITE_SIZE + SPRITE_SIZE / 2];
		short[] v = meshVertices[ballMesh];
		int n = v.length / 3;
		prepareMesh(ballMesh);
		int[] q = ballQuaternion;
		for (int i = 0; i < n; i++) {
			int vx = v[i * 3];
			int vy = v[i * 3 + 1];
			int vz = v[i * 3 + 2];
			// v + 2w(q x v) + 2 q x (q x v)
			int cx = (q[1] * vz - q[2] * vy) >> 12;
			int cy = (q[2] * vx - q[0] * vz) >> 12;
			int cz = (q[0] * vy - q[1] * vx) >> 12;
			int dx = (q[1] * cz - q[2] * cy) >> 12;
			int dy = (q[2] * cx - q[0] * cz) >> 12;
			int dz = (q[0] * cy - q[1] * cx) >> 12;
			// Mesh coordinates are used so that 4096 reaches the ball's radius r; only the camera
			// turn is applied, with no move, because the ball's screen centre is x, y.
			turn(vx + ((q[3] * cx >> 12) + dx) * 2, vy + ((q[3] * cy >> 12) + dy) * 2,
					vz + ((q[3] * cz >> 12) + dz) * 2, work, i * 3);
		}
		short[] f = meshFaces[ballMesh];
		for (int i = 0; i < f.length; i += 3) {
			int a = f[i] * 3;
			int b = f[i + 1] * 3;
			int c = f[i + 2] * 3;
			// Only faces with every corner at negative depth, on the hemisphere facing the camera,
			// are drawn.
			if (work[a + 2] < 0 && work[b + 2] < 0 && work[c + 2] < 0) {
				fillTriangle(x + (work[a] * r >> 12), y - (work[a + 1] * r >> 12), x + (work[b] * r >> 12),
						y - (work[b + 1] * r >> 12), x + (work[c] * r >> 12), y - (work[c + 1] * r >> 12), colour,
						false);
			}
		}
		ballMesh = -1;
	}

	// Turns quaternion qIn (x, y, z, w) by angle about the unit axis into qOut.
	final void rotate(int angle, int[] axis, int[] qIn, int[] qOut) {
		// The unit quaternion for a turn by angle about the axis is (axis * sin(angle/2),
		// cos(angle/2)).
		int s = sin(angle >> 1);
		int x1 = axis[0] * s >> 12;
		int y1 = axis[1] * s >> 12;
		int z1 = axis[2] * s >> 12;
		int w1 = cos(angle >> 1);
		int x2 = qIn[0];
		int y2 = qIn[1];
		int z2 = qIn[2];
		int w2 = qIn[3];
		// Hamilton product of the new turn and qIn, so the new turn applies after qIn's.
		int x = (w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2) >> 12;
		int y = (w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2) >> 12;
		int z = (w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2) >> 12;
		int w = (w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2) >> 12;
		// Renormalising stops fixed-point rounding from shrinking or growing the quaternion; a
		// zero length leaves qOut unchanged.
		int m = sqrt(x * x + y * y + z * z + w * w);
		if (m == 0) {
			return;
		}
		qOut[0] = (x << 12) / m;
		qOut[1] = (y << 12) / m;
		qOut[2] = (z << 12) / m;
		qOut[3] = (w << 12) / m;
	}

	final void drawShadow(int x, int y, int z, int size) {
		project(x, y, z, point);
		// size 4096 gives the ball's projected radius; a point too near or behind has radius 0, so
		// nothing is drawn. 0x80000000 darkens toward black at up to half strength.
		drawSpriteOverlay(point[0], point[1], shadowSprite, point[3] * size >> 12, 0x80000000, palette);
	}

	// The sprite scaled to radius size at x, y, each texel multiplied by colour.
	final void drawSpriteTinted(int[] sprite, int x, int y, int size, int colour) {
		blit(sprite, x, y, size, colour, null);
	}

	// colour laid over the view where the sprite's values, looked up in palette, say how much.
	final void drawSpriteOverlay(int x, int y, int[] sprite, int size, int colour, int[] palette) {
		blit(sprite, x, y, size, colour, palette);
	}

	private void blit(int[] sprite, int x, int y, int size, int colour, int[] levels) {
		// d is the diameter in pixels; sprite rows and columns are sampled at j*s/d and i*s/d.
		int d = size << 1;
		int s = SPRITE_SIZE;
		int w = screenBufferWidth;
		int x0 = x - size;
		int y0 = y - size;
		int alpha = colour >>> 24;
		// Rows and columns start past any part off the top or left, and stop at the bottom and
		// right edges.
		for (int j = y0 < 0 ? -y0 : 0; j < d && y0 + j < screenBufferHeight; j++) {
			int row = (j * s / d) * s;
			int o = (y0 + j) * w + x0;
			for (int i = x0 < 0 ? -x0 : 0; i < d && x0 + i < w; i++) {
				int t = sprite[row + i * s / d];
				if (levels != null) {
					// Shadow centre: sprite 248, palette 241, times alpha 128 >> 8 gives 120, so
					// the pixel moves 120/256 of the way to black.
					rgbBuffer[o + i] = mix(rgbBuffer[o + i], colour, levels[t & 0xff] * alpha >> 8);
				} else if (t >>> 24 != 0) {
					// Each channel is multiplied by the tint channel plus 1 over 256; texels with
					// zero alpha (outside the disk) are skipped above.
					rgbBuffer[o + i] = 0xff000000 | (t >> 16 & 0xff) * ((colour >> 16 & 0xff) + 1) >> 8 << 16
							| (t >> 8 & 0xff) * ((colour >> 8 & 0xff) + 1) >> 8 << 8
							| (t & 0xff) * ((colour & 0xff) + 1) >> 8;
				}
			}
		}
	}
}
