import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font (f1.ajofont, f2.ajofont). File layout, big-endian:
 * u8 line height, u8 line spacing, u8 palette count, that many int RGB colours,
 * u16 glyph count, that many (u16 char, u8 width), then line-height rows of one alpha byte per
 * pixel covering all glyphs side by side in the order listed.
 * Text runs are split into lines as rows of {start, end, pixel width}.
 */
public final class BitmapFont {

	public int lineHeight;

	public int lineSpacing;

	private char[] glyphChars;

	private short[] glyphX;

	private byte[] glyphWidth;

	/** The glyph strip drawn in each palette colour. */
	private Image[] strips;

	private int palette = 0;

	public static BitmapFont create(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			font.lineHeight = in.readUnsignedByte();
			font.lineSpacing = in.readUnsignedByte();
			int[] colors = new int[in.readUnsignedByte()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = in.readInt();
			}
			int count = in.readUnsignedShort();
			font.glyphChars = new char[count];
			font.glyphX = new short[count];
			font.glyphWidth = new byte[count];
			int stripWidth = 0;
			for (int i = 0; i < count; i++) {
				font.glyphChars[i] = in.readChar();
				font.glyphWidth[i] = in.readByte();
				font.glyphX[i] = (short) stripWidth;
				stripWidth += font.glyphWidth[i];
			}
			byte[] alpha = new byte[stripWidth * font.lineHeight];
			in.readFully(alpha);
			font.strips = new Image[colors.length];
			int[] argb = new int[alpha.length];
			for (int p = 0; p < colors.length; p++) {
				for (int i = 0; i < alpha.length; i++) {
					argb[i] = (alpha[i] & 0xff) << 24 | colors[p] & 0xffffff;
				}
				font.strips[p] = Image.createRGBImage(argb, stripWidth, font.lineHeight, true);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return font;
	}

	public final void setPalette(int palette) {
		this.palette = palette;
	}

	/** Index of the glyph of c; '?' stands in for characters the font lacks. */
	private int glyphIndex(char c) {
		for (int i = 0; i < glyphChars.length; i++) {
			if (glyphChars[i] == c) {
				return i;
			}
		}
		return c == '?' ? 0 : glyphIndex('?');
	}

	private int charWidth(char c) {
		return glyphWidth[glyphIndex(c)];
	}

	private int charsWidth(char[] text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			width += charWidth(text[i]);
		}
		return width;
	}

	private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
		for (int i = start; i < end; i++) {
			int glyph = glyphIndex(text[i]);
			if (text[i] != ' ') {
				g.drawRegion(strips[palette], glyphX[glyph], 0, glyphWidth[glyph], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			}
			x += glyphWidth[glyph];
		}
	}

	/** Left edge of a run of the given width, placed by the horizontal part of anchor. */
	private static int alignX(int x, int width, int runWidth, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x + ((width - runWidth) >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return x + width - runWidth;
		}
		return x;
	}

	/** Top edge of a block of the given height, placed by the vertical part of anchor. */
	private static int alignY(int y, int height, int blockHeight, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y + ((height - blockHeight) >> 1);
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			return y + height - blockHeight;
		}
		return y;
	}

	/** Draws one line of text with its anchor point at (x, y). */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		char[] text = s.toCharArray();
		int width = charsWidth(text, 0, text.length);
		drawChars(g, text, 0, text.length, alignX(x, 0, width, anchor), alignY(y, 0, lineHeight, anchor));
	}

	/** Draws text wrapped to the box width and placed inside the box by anchor. */
	public final void drawStringBox(Graphics g, String s, int x, int y, int width, int height, int anchor) {
		char[] text = s.toCharArray();
		short[][] lines = splitLines(text, width);
		int blockHeight = lines.length * (lineHeight + lineSpacing) - lineSpacing;
		drawLines(g, text, lines, x, alignY(y, height, blockHeight, anchor), width, anchor, 0, lines.length);
	}

	/**
	 * Splits text into lines no wider than width, breaking at spaces where it can and always at
	 * '\n'. Each row is {start, end, pixel width}; there is always at least one row.
	 */
	public final short[][] splitLines(char[] text, int width) {
		Vector rows = new Vector();
		int start = 0;
		do {
			int end = start;
			int space = -1;
			int lineWidth = 0;
			while (end < text.length && text[end] != '\n') {
				lineWidth += charWidth(text[end]);
				if (lineWidth > width && end > start) {
					break;
				}
				if (text[end] == ' ') {
					space = end;
				}
				end++;
			}
			if (end < text.length && text[end] != '\n' && space > start) {
				end = space;
			}
			rows.addElement(new short[] { (short) start, (short) end, (short) charsWidth(text, start, end) });
			start = end < text.length && (text[end] == ' ' || text[end] == '\n') ? end + 1 : end;
		} while (start < text.length);
		short[][] lines = new short[rows.size()][];
		rows.copyInto(lines);
		return lines;
	}

	/** Draws lines first .. first + count - 1, each placed inside width by anchor, from y down. */
	public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		for (int i = first; i < first + count && i < lines.length; i++) {
			if (i >= 0) {
				drawChars(g, text, lines[i][0], lines[i][1], alignX(x, width, lines[i][2], anchor), y);
			}
			y += lineHeight + lineSpacing;
		}
	}

	/** As drawLines, in the font's second palette colour. */
	public final void drawLinesAlt(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		int previous = palette;
		palette = strips.length > 1 ? 1 : 0;
		drawLines(g, text, lines, x, y, width, anchor, first, count);
		palette = previous;
	}
}
