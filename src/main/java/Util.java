/*
 * Static helpers for a lazily created shared Random, classpath resource loading and drawing onto
 * one Graphics. Every drawing and text helper uses the Graphics passed to setGraphics, so that
 * call must come first. Each text helper uses the small system font in plain or bold, and the
 * first text call stores a character width in charWidth for later readers.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
	public static Random random;
	public static Graphics graphics;
	public static int charWidth = 0;

	/**
	 * Creates the Random on first use, then reduces abs(nextInt) modulo bound, so a bound of 100
	 * yields 0 to 99. bound must be positive; zero throws ArithmeticException.
	 */
	public static final int randomBelow(int bound) {
		if (random == null) {
			random = new Random();
		}
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * The name is resolved from the classpath root by prepending a slash. Any exception, including
	 * a missing resource whose stream is null, returns null, so callers must check for it.
	 */
	public static final byte[] loadResource(String name) {
		try {
			InputStream input = GameCanvas2.instance.getClass().getResourceAsStream("/" + name);
			byte[] data = new byte[input.available()];
			input.read(data);
			input.close();
			System.gc();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static final void setGraphics(Graphics graphics) {
		Util.graphics = graphics;
	}

	/**
	 * Narrows the clip to the target rectangle and shifts the image so its (originX, originY)
	 * point lands at (x, y). The old clip is restored afterwards. Example: with originX 16, only
	 * image columns from 16 onward show.
	 */
	public static final void drawImageClipped(Image image, int x, int y, int width, int height, int originX, int originY) {
		int oldX = graphics.getClipX();
		int oldY = graphics.getClipY();
		int oldWidth = graphics.getClipWidth();
		int oldHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - originX, y - originY, 0);
		graphics.setClip(oldX, oldY, oldWidth, oldHeight);
	}

	/**
	 * drawLine includes both end points, hence length - 1: length 3 at x 10 covers x 10, 11 and
	 * 12. A length of zero or less draws nothing.
	 */
	public static final void drawHLine(int x, int y, int length, int color) {
		if (length > 0) {
			graphics.setColor(color);
			graphics.drawLine(x, y, x + length - 1, y);
		}
	}

	public static final void drawVLine(int x, int y, int length, int color) {
		if (length > 0) {
			graphics.setColor(color);
			graphics.drawLine(x, y, x, y + length - 1);
		}
	}

	/**
	 * drawRect covers width + 1 pixels, so subtracting 1 gives an outline exactly width by height.
	 */
	public static final void drawRectOutline(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public static final void fillRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public static final void setColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * The last argument is not read and the color is fixed. The anchor makes x the right edge of
	 * the text.
	 */
	public static final void drawRedText(String text, int x, int y, int unused) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int color = 16711680;
		// Measured only while charWidth is still 0, so the first text call's font sets the stored
		// width for all later ones.
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Anchor 0 is treated as top-left, so (x, y) is the text's top-left corner.
	 */
	public static final void drawBoldText(String text, int x, int y, int color) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Same as drawRedText but with the caller's color; x is the right edge.
	 */
	public static final void drawText(String text, int x, int y, int color) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Fixed color again, centered on x.
	 */
	public static final void drawRedTextCenter(String text, int x, int y, int unused) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int color = 16711680;
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Centered on x with the caller's color.
	 */
	public static final void drawTextCenter(String text, int x, int y, int color) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Plain-font counterpart of drawBoldText, drawn from the top-left at (x, y).
	 */
	public static final void drawPlainText(String text, int x, int y, int color) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (charWidth == 0) {
			charWidth = font.charWidth('我');
		}
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}
}
