/*
 * Wraps an LCDUI Graphics and adds an accumulated offset to each drawing and clip position.
 * translate only adds to the offset, so callers undo a shift with negative values, and nothing
 * else resets it. The underlying Graphics' own translation is never touched. Sizes, colours, fonts
 * and stroke styles pass through unchanged.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//A wrapper for Graphics which supports translation
class TranslatedGraphics {
	private Graphics g;
	private int translateX;
	private int translateY;

	public TranslatedGraphics(Graphics graphics) {
		translateX = 0;
		translateY = 0;
		g = graphics;
	}

	/**
	 * Offsets add up: translate(10, 5) followed by translate(3, 0) gives an offset of (13, 5).
	 */
	public void translate(int dx, int dy) {
		translateX += dx;
		translateY += dy;
	}

	public int getColor() {
		return g.getColor();
	}

	public void setColor(int color) {
		g.setColor(color);
	}

	public void setStrokeStyle(int style) {
		g.setStrokeStyle(style);
	}

	public void setFont(Font font) {
		g.setFont(font);
	}

	/**
	 * The offset is subtracted so the result can be passed back to setClip. With an offset of 10
	 * and a real clip x of 15, this returns 5, and setClip(5, ...) adds the 10 back to give 15.
	 */
	public int getClipX() {
		return g.getClipX() - translateX;
	}

	public int getClipY() {
		return g.getClipY() - translateY;
	}

	/**
	 * Widths and heights are sizes, not positions, so they are not shifted.
	 */
	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x + translateX, y + translateY, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x + translateX, y + translateY, width, height);
	}

	/**
	 * Both endpoints are shifted by the same offset.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x + translateX, y + translateY, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x + translateX, y + translateY, width, height);
	}

	/**
	 * For arcs only the bounding box origin moves; the size and angles are passed through.
	 */
	public void fillArc(int x, int y, int arcWidth, int arcHeight, int startAngle, int arcAngle) {
		g.fillArc(x + translateX, y + translateY, arcWidth, arcHeight, startAngle, arcAngle);
	}

	public void drawArc(int x, int y, int arcWidth, int arcHeight, int startAngle, int arcAngle) {
		g.drawArc(x + translateX, y + translateY, arcWidth, arcHeight, startAngle, arcAngle);
	}

	public void drawString(String str, int x, int y, int anchor) {
		g.drawString(str, x + translateX, y + translateY, anchor);
	}

	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		g.drawSubstring(str, offset, len, x + translateX, y + translateY, anchor);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		g.drawImage(img, x + translateX, y + translateY, anchor);
	}
}
