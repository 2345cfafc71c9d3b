/*
 * Provides a full-screen GameCanvas that draws a command list prepared by GameLogic, translating
 * each command by the play-area offset and clipping to the play area, then flushing once per
 * frame. Pointer events are stored in GameLogic in play-area coordinates, with -32768 meaning no
 * pointer is down, and key events are forwarded to GameLogic. Images are loaded into 64 slots that
 * commands address by index. attach must run before initGraphics, because it sets the logic
 * reference that initGraphics writes to.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

	int offset;

	private int pendingClip;

	private int orientation;

	Image[] images;

	private static Graphics graphics;

	private static MMPoolMIDlet midlet;

	private ResourcePool resources;

	private SoundPlayer sound;

	private GameLogic logic;

	private PoolGame game;

	/**
	 * The flag is ignored; super(false) keeps key events flowing to keyPressed and keyReleased.
	 */
	public GameScreen(boolean flag) {
		super(false);
		pendingClip = 0;
		orientation = 1;
	}

	public final void attach(MMPoolMIDlet midlet) {
		GameScreen.midlet = midlet;
		resources = MMPoolMIDlet.resources;
		sound = MMPoolMIDlet.sound;
		logic = MMPoolMIDlet.logic;
		game = MMPoolMIDlet.game;
		Display.getDisplay(midlet).setCurrent(this);
		setFullScreenMode(true);
		// Spins until the display actually shows this canvas, so that later size and graphics
		// queries see the full-screen canvas.
		for (; !isShown();)
			;
		images = new Image[64];
	}

	final void initGraphics() {
		graphics = getGraphics();
		// -32768 marks that no pointer is pressed; pointerReleased restores it.
		logic.pointerX = -32768;
		logic.pointerY = -32768;
		setFullScreenMode(true);
	}

	protected final void pointerPressed(int x, int y) {
		logic.prevPointerX = logic.pointerX;
		logic.prevPointerY = logic.pointerY;
		// Screen coordinates are shifted into play-area coordinates, matching the offsets that
		// renderCommands adds when drawing.
		logic.pointerX = x - logic.offsetX;
		logic.pointerY = y - logic.offsetY;
		logic.pointerState = 0;
	}

	protected final void pointerDragged(int x, int y) {
		logic.prevPointerX = logic.pointerX;
		logic.prevPointerY = logic.pointerY;
		logic.pointerX = x - logic.offsetX;
		logic.pointerY = y - logic.offsetY;
		logic.pointerState = 1;
	}

	protected final void pointerReleased(int x, int y) {
		logic.prevPointerX = logic.pointerX;
		logic.prevPointerY = logic.pointerY;
		logic.pointerX = -32768;
		logic.pointerY = -32768;
		logic.pointerState = 0;
	}

	static void hideDisplay() {
		Display.getDisplay(midlet).setCurrent(null);
	}

	protected final void hideNotify() {
		if (midlet != null) {
			midlet.paused = true;
			sound.stopMusic();
		}
	}

	protected final void showNotify() {
		if (midlet != null) {
			midlet.paused = false;
		}
	}

	public final void keyPressed(int keyCode) {
		logic.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		GameLogic.keyReleased(keyCode);
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * frameIndices holds 1-based image ids, hence the -1; the offsets ox and oy select the frame
	 * inside the clipped rectangle.
	 */
	final void drawSprite(int x, int y, int c, int w, int h, int ox, int oy) {
	    graphics.setClip(x, y, w, h);
	    graphics.drawImage(
	            images[GameLogic.frameIndices[c] - 1],
	            x - ox, y - oy, 0);
	}

	// Each command takes 8 shorts: type, image, x, y and four type-specific values.
	final void renderCommands() {
		int i = 0;
		int clipped = 0;
		int length = logic.spriteDataLength;
		short data[] = logic.spriteData;
		int offsetX = logic.offsetX;
		int offsetY = logic.offsetY;
		int clipW = logic.clipW;
		int clipH = logic.clipH;

		graphics.setClip(offsetX, offsetY, clipW, clipH);
		for (i = 0; i < length; i += 8) {
			int x = data[i + 2] + offsetX;
			int y = data[i + 3] + offsetY;
			int a = data[i + 4];
			int b = data[i + 5];
			int c = data[i + 6];
			int d = data[i + 7];
			int image = data[i + 1];
			int type = data[i];
			// A type-2 command leaves a narrow clip, so the next command restores the play-area
			// clip unless it is also type 2, which sets its own.
			if (clipped != 0) {
				if (type != 2) {
					graphics.setClip(offsetX, offsetY, clipW, clipH);
				}
				clipped = 0;
			}
			switch (type) {
			case 1:
				graphics.drawImage(images[image], x, y, 0);
				break;

			case 2:
				graphics.setClip(x, y, c, d);
				graphics.drawImage(images[image], x - a, y - b, 0);
				clipped = 1;
				break;

			case 4:
				// a supplies the low 16 bits of the colour and b the high bits; for example,
				// a=0x3456 and b=0x12 give 0x123456.
				graphics.setColor((a & 0xffff) + (b << 16));
				graphics.fillRect(x, y, c, d);
				break;

			case 5:
				graphics.setColor((a & 0xffff) + (b << 16));
				graphics.drawRect(x, y, c, d);
				break;

			case 7:
				// b holds a 12-bit colour whose nibbles become the high nibbles of blue, green and
				// red, so b=0xF80 gives 0xF08000; subtracting 0x1000000 changes only the top byte,
				// which setColor ignores.
				graphics.setColor(((b & 0xf) << 4) + ((b & 0xf0) << 8) + ((b & 0xf00) << 12) - 0x1000000);
				// The second and third vertices come from the c,d and a,image fields, shifted by
				// the offset like the first vertex.
				graphics.fillTriangle(x, y, c + offsetX, d + offsetY,
				        a + offsetX, image + offsetY);
				break;

			case 9:
				graphics.setColor(((b & 0xf) << 4) + ((b & 0xf0) << 8) + ((b & 0xf00) << 12) - 0x1000000);
				graphics.drawLine(x, y, c + offsetX, d + offsetY);
				break;

			case 11:
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.drawImage(images[image], 0, 0, 0);
				// imageHeight takes a 1-based id, so image+1 refers to images[image]; the same
				// image is drawn at the top and again flush with the bottom edge.
				int imageH = imageHeight(image + 1);
				int screenH = getHeight();
				graphics.drawImage(images[image], 0, screenH - imageH, 0);
				break;

			case 10:
				// Copies GameLogic.rgbBuffer to the play-area origin with alpha processing on.
				graphics.drawRGB(GameLogic.rgbBuffer, 0, logic.screenBufferWidth, offsetX, offsetY,
				        logic.screenBufferWidth, logic.screenBufferHeight, true);
				break;

			case 3:
				logic.drawSpriteTinted(logic.sprites[image], x, y, d, (a & 0xffff) + (b << 16));
				break;

			case 6:
				logic.drawSpriteOverlay(x, y, logic.sprites[image], d, (a & 0xffff) + (b << 16), logic.palette);
				break;

			case 8:
				graphics.setColor(((b & 0xf) << 4) + ((b & 0xf0) << 8) + ((b & 0xf00) << 12) - 0x1000000);
				int x2 = c + offsetX;
				int y2 = d + offsetY;
				int x3 = a + offsetX;
				int y3 = image + offsetY;
				graphics.drawLine(x, y, x2, y2);
				graphics.drawLine(x2, y2, x3, y3);
				graphics.drawLine(x3, y3, x, y);

				break;
			}
		}

		flushGraphics();
	}

	/**
	 * Builds the path as altResourcePrefix + name + ".png" in lower case; on failure the slot
	 * keeps its previous value and only a log line is printed.
	 */
	final void loadImage(String name, int slot) {
		try {
			name = (new StringBuffer()).append(resources.altResourcePrefix).append(name).append(".png").toString();
			name = name.toLowerCase();
			images[slot] = Image.createImage(name);
			System.out.println((new StringBuffer()).append("index=").append(slot).append(":").append(name).toString());
		} catch (IOException e) {
			System.out.println((new StringBuffer()).append(name).append(" load failed").toString());
		}
	}

	final int screenWidth() {
		return getWidth();
	}

	final int screenHeight() {
		return getHeight();
	}

	final int imageWidth(int id) {
		return images[id - 1].getWidth();
	}

	final int imageHeight(int id) {
		return images[id - 1].getHeight();
	}

	/**
	 * Returns 0 whenever the screen is wider than it is tall, and the stored orientation (1)
	 * otherwise.
	 */
	final int currentOrientation() {
		int i = orientation;
		if (getWidth() > getHeight()) {
			i = 0;
		}
		return i;
	}
}
