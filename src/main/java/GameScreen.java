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

	public GameScreen(boolean flag) {
		super(false);
		pendingClip = 0;
		orientation = 1;
	}

	public final void attach(MMPoolMIDlet mmpoolmidlet) {
		midlet = mmpoolmidlet;
		resources = MMPoolMIDlet.resources;
		sound = MMPoolMIDlet.sound;
		logic = MMPoolMIDlet.logic;
		game = MMPoolMIDlet.game;
		Display.getDisplay(midlet).setCurrent(this);
		setFullScreenMode(true);
		for (; !isShown();)
			;
		images = new Image[64];
	}

	final void initGraphics() {
		graphics = getGraphics();
		logic.pointerX = -32768;
		logic.pointerY = -32768;
		setFullScreenMode(true);
	}

	protected final void pointerPressed(int i, int j) {
		logic.prevPointerX = logic.pointerX;
		logic.prevPointerY = logic.pointerY;
		logic.pointerX = i - logic.offsetX;
		logic.pointerY = j - logic.offsetY;
		logic.pointerState = 0;
	}

	protected final void pointerDragged(int i, int j) {
		logic.prevPointerX = logic.pointerX;
		logic.prevPointerY = logic.pointerY;
		logic.pointerX = i - logic.offsetX;
		logic.pointerY = j - logic.offsetY;
		logic.pointerState = 1;
	}

	protected final void pointerReleased(int i, int j) {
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

	public final void keyPressed(int i) {
		logic.keyPressed(i);
	}

	public final void keyReleased(int i) {
		GameLogic.keyReleased(i);
	}

	static void setClip2(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	final void drawSprite(int x, int y, int c, int w, int h, int ox, int oy) {
	    graphics.setClip(x, y, w, h);
	    graphics.drawImage(
	            images[GameLogic.frameIndices[c] - 1],
	            x - ox, y - oy, 0);
	}

	// Each command takes 8 shorts: type, image, x, y and four type-specific values.
	final void renderCommands() {
		int i = 0;
		int j = 0;
		int k = logic.spriteDataLength;
		short spd[] = logic.spriteData;
		int ofx = logic.offsetX;
		int ofy = logic.offsetY;
		int clp_w = logic.clipW;
		int clp_h = logic.clipH;

		graphics.setClip(ofx, ofy, clp_w, clp_h);
		for (i = 0; i < k; i += 8) {
			int ofx_dt = spd[i + 2] + ofx;
			int ofy_dt = spd[i + 3] + ofy;
			int ofw_dt = spd[i + 4];
			int ofh_dt = spd[i + 5];
			int clw_dt = spd[i + 6];
			int clh_dt = spd[i + 7];
			int fi_cmd = spd[i + 1];
			int in_cmd = spd[i];
			if (j != 0) {
				if (in_cmd != 2) {
					graphics.setClip(ofx, ofy, clp_w, clp_h);
				}
				j = 0;
			}
			switch (in_cmd) {
			case 1: // '\001'
				graphics.drawImage(images[fi_cmd], ofx_dt, ofy_dt, 0);
				break;

			case 2: // '\002'
				graphics.setClip(ofx_dt, ofy_dt, clw_dt, clh_dt);
				graphics.drawImage(images[fi_cmd], ofx_dt - ofw_dt, ofy_dt - ofh_dt, 0);
				j = 1;
				break;

			case 4: // '\004'
				graphics.setColor((ofw_dt & 0xffff) + (ofh_dt << 16));
				graphics.fillRect(ofx_dt, ofy_dt, clw_dt, clh_dt);
				break;

			case 5: // '\005'
				graphics.setColor((ofw_dt & 0xffff) + (ofh_dt << 16));
				graphics.drawRect(ofx_dt, ofy_dt, clw_dt, clh_dt);
				break;

			case 7: // '\007'
				graphics.setColor(((ofh_dt & 0xf) << 4) + ((ofh_dt & 0xf0) << 8) + ((ofh_dt & 0xf00) << 12) - 0x1000000);
				graphics.fillTriangle(ofx_dt, ofy_dt, clw_dt + ofx, clh_dt + ofy,
				        ofw_dt + ofx, fi_cmd + ofy);
				break;

			case 9: // '\t'
				graphics.setColor(((ofh_dt & 0xf) << 4) + ((ofh_dt & 0xf0) << 8) + ((ofh_dt & 0xf00) << 12) - 0x1000000);
				graphics.drawLine(ofx_dt, ofy_dt, clw_dt + ofx, clh_dt + ofy);
				break;

			case 11: // '\013'
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.drawImage(images[fi_cmd], 0, 0, 0);
				int ofh = imageHeight(fi_cmd + 1);
				int ofh2 = getHeight();
				graphics.drawImage(images[fi_cmd], 0, ofh2 - ofh, 0);
				break;

			case 10: // '\n'
				graphics.drawRGB(GameLogic.rgbBuffer, 0, logic.screenBufferWidth, ofx, ofy,
				        logic.screenBufferWidth, logic.screenBufferHeight, true);
				break;

			case 3: // '\003'
				logic.drawSpriteTinted(logic.sprites[fi_cmd], ofx_dt, ofy_dt, clh_dt, (ofw_dt & 0xffff) + (ofh_dt << 16));
				break;

			case 6: // '\006'
				logic.drawSpriteOverlay(ofx_dt, ofy_dt, logic.sprites[fi_cmd], clh_dt, (ofw_dt & 0xffff) + (ofh_dt << 16), logic.palette);
				break;

			case 8: // '\b'
				graphics.setColor(((ofh_dt & 0xf) << 4) + ((ofh_dt & 0xf0) << 8) + ((ofh_dt & 0xf00) << 12) - 0x1000000);
				int clpw2 = clw_dt + ofx;
				int clph2 = clh_dt + ofy;
				int ofhw2 = ofw_dt + ofx;
				int ofhh2 = fi_cmd + ofy;
				graphics.drawLine(ofx_dt, ofy_dt, clpw2, clph2);
				graphics.drawLine(clpw2, clph2, ofhw2, ofhh2);
				graphics.drawLine(ofhw2, ofhh2, ofx_dt, ofy_dt);

				break;
			}
		}

		flushGraphics();
	}

	final void loadImage(String string, int i) {
		try {
			string = (new StringBuffer()).append(resources.altResourcePrefix).append(string).append(".png").toString();
			string = string.toLowerCase();
			images[i] = Image.createImage(string);
			System.out.println((new StringBuffer()).append("index=").append(i).append(":").append(string).toString());
		} catch (IOException ioexception) {
			System.out.println((new StringBuffer()).append(string).append(" load failed").toString());
		}
	}

	final int screenWidth() {
		return getWidth();
	}

	final int screenHeight() {
		return getHeight();
	}

	final int imageWidth(int i) {
		return images[i - 1].getWidth();
	}

	final int imageHeight(int i) {
		return images[i - 1].getHeight();
	}

	final int currentOrientation() {
		int i = orientation;
		if (getWidth() > getHeight()) {
			i = 0;
		}
		return i;
	}
}
