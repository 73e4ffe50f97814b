/*
 * Records the text drawn in tests. drawString appends each string and a newline to a buffer, then
 * draws it onto a 240x320 image. Colour, font, clip, rectangle, line and image calls go straight
 * to that image's Graphics, so the image shows the full frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that draws onto an image of the screen and keeps every string drawn, in order. */
final class TextRecorder extends Graphics {
	final Image image = Image.createImage(240, 320);
	private final Graphics g = image.getGraphics();
	private final StringBuffer strings = new StringBuffer();

	public void drawString(String text, int x, int y, int anchor) {
		// The newline keeps strings from separate calls apart, so a contains check cannot match
		// across two of them.
		strings.append(text).append('\n');
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns every string drawn since construction, in call order. The buffer is never cleared.
	 */
	public String text() {
		return strings.toString();
	}

	/**
	 * Forwarded so the recorded image uses the same colour, font and clip that the caller set.
	 */
	public void setColor(int rgb) {
		g.setColor(rgb);
	}

	public void setFont(Font font) {
		g.setFont(font);
	}

	public Font getFont() {
		return g.getFont();
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}
}
