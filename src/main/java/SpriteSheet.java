import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet (.ajo, .aej). File layout, big-endian:
 * u8 image count, that many (int length, PNG bytes): the colour variants, all of one layout;
 * u16 module count, that many (u16 x, u16 y, u16 width, u16 height): rectangles of the image;
 * u16 frame count, that many (u16 time in ms, u8 piece count, that many (u16 module, s16 dx,
 * s16 dy)): a frame is its modules placed around the drawing point;
 * u16 animation count, that many (u8 step count, that many u16 frame).
 * Transform 1 mirrors the drawing left to right around the drawing point.
 */
public final class SpriteSheet {

	/** The colour variant drawn. */
	public int variant = 0;

	/** Display time of each frame in an animation, in ms. */
	public int[] frameTimes;

	private byte[][] imageData;

	private Image[] images;

	private short[][] modules;

	private short[][] pieces;

	private short[][] animations;

	public SpriteSheet(byte[] data, int unused) {
		this(data, unused, true);
	}

	/**
	 * The int argument is not needed by this format. With decodeAll false, each variant's image
	 * is decoded when it is first drawn.
	 */
	public SpriteSheet(byte[] data, int unused, boolean decodeAll) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			imageData = new byte[in.readUnsignedByte()][];
			images = new Image[imageData.length];
			for (int i = 0; i < imageData.length; i++) {
				imageData[i] = new byte[in.readInt()];
				in.readFully(imageData[i]);
			}
			modules = new short[in.readUnsignedShort()][4];
			for (int i = 0; i < modules.length; i++) {
				for (int j = 0; j < 4; j++) {
					modules[i][j] = in.readShort();
				}
			}
			frameTimes = new int[in.readUnsignedShort()];
			pieces = new short[frameTimes.length][];
			for (int i = 0; i < pieces.length; i++) {
				frameTimes[i] = in.readUnsignedShort();
				pieces[i] = new short[in.readUnsignedByte() * 3];
				for (int j = 0; j < pieces[i].length; j++) {
					pieces[i][j] = in.readShort();
				}
			}
			animations = new short[in.readUnsignedShort()][];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = new short[in.readUnsignedByte()];
				for (int j = 0; j < animations[i].length; j++) {
					animations[i][j] = in.readShort();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		for (int i = 0; decodeAll && i < images.length; i++) {
			image(i);
		}
	}

	private Image image(int index) {
		if (images[index] == null) {
			images[index] = Image.createImage(imageData[index], 0, imageData[index].length);
		}
		return images[index];
	}

	/** Draws a module with its top left corner at (x, y). */
	public final void drawModule(Graphics g, int module, int x, int y, byte transform) {
		short[] m = modules[module];
		g.drawRegion(image(variant), m[0], m[1], m[2], m[3], transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		short[] p = pieces[frame];
		for (int i = 0; i < p.length; i += 3) {
			int dx = transform == 1 ? -p[i + 1] - modules[p[i]][2] : p[i + 1];
			drawModule(g, p[i], x + dx, y + p[i + 2], transform);
		}
	}

	/** Width of the box around a frame's modules. */
	public final int frameWidth(int frame) {
		return frameExtent(frame, 1, 2);
	}

	public final int frameHeight(int frame) {
		return frameExtent(frame, 2, 3);
	}

	private int frameExtent(int frame, int offset, int size) {
		short[] p = pieces[frame];
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < p.length; i += 3) {
			min = Math.min(min, p[i + offset]);
			max = Math.max(max, p[i + offset] + modules[p[i]][size]);
		}
		return p.length == 0 ? 0 : max - min;
	}

	/** Size of an animation's first frame. */
	public final int animationWidth(int animation) {
		return frameWidth(animations[animation][0]);
	}

	public final int animationHeight(int animation) {
		return frameHeight(animations[animation][0]);
	}

	public final void drawAnimation(Graphics g, int animation, long time, int x, int y, boolean loop) {
		drawAnimationTransformed(g, animation, time, x, y, (byte) 0, loop);
	}

	/**
	 * Draws the frame of the animation shown at the given time; without loop the last frame
	 * stays once the animation has run through.
	 */
	public final void drawAnimationTransformed(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
		short[] steps = animations[animation];
		long total = 0;
		for (int i = 0; i < steps.length; i++) {
			total += frameTimes[steps[i]];
		}
		if (total > 0) {
			time = loop ? time % total : Math.min(time, total - 1);
		}
		int step = 0;
		while (step < steps.length - 1 && time >= frameTimes[steps[step]]) {
			time -= frameTimes[steps[step]];
			step++;
		}
		drawFrame(g, steps[step], x, y, transform);
	}
}
