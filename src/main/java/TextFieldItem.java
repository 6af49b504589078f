/*
 * Draws a FormField's value inside a box on a page. A rectangle marks the cell, the text is
 * clipped to the box, password values are masked, and each newline starts a new line until the box
 * height is used up. The previous clip is saved and restored around the text, so later cells are
 * not limited to this box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

class TextFieldItem extends Cell {
	private FormField field;
	private int width;
	private int height;
	private Font font;
	private int constraints;

	TextFieldItem(FormField field, int x, int y, int width, int height, int constraints, Font font) {
		super(x, y);
		this.field = field;
		this.width = width;
		this.height = height;
		this.font = font;
		this.constraints = constraints;
	}

	int getHeight() {
		return height;
	}

	int getWidth() {
		return width;
	}

	/**
	 * Without a font nothing is drawn, not even the border. A dotted border marks the current cell.
	 */
	void paint(TranslatedGraphics g, boolean isCurrent) {
		if (font == null) {
			return;
		}
		g.setFont(font);
		g.setStrokeStyle(isCurrent ? Graphics.DOTTED : Graphics.SOLID);
		// The width is reduced by one to keep the border inside the cell, but the height is not,
		// so the border spans height plus one pixels.
		g.drawRect(posX, posY, width - 1, height);
		String text = field.getValue();
		if (text != null && text.length() > 0) {
			int clipSaveX = g.getClipX();
			int clipSaveY = g.getClipY();
			int clipSaveWidth = g.getClipWidth();
			int clipSaveHeight = g.getClipHeight();
			g.clipRect(posX, posY, width, height);
			if ((constraints & TextField.PASSWORD) != 0) {
				// Every character is masked, newlines included, so a masked value always draws as
				// one line.
				char[] pwData = new char[text.length()];
				for (int u = 0; u < pwData.length; u++) {
					pwData[u] = '*';
				}

				text = new String(pwData);
			}
			int lineY = posY;
			// For "ab\n\ncd", "ab" is drawn on line one and i jumps to 2, then 3 after the
			// increment. The empty second line draws nothing, and "cd" is drawn on line three.
			for (int i = 0; i < text.length(); i++) {
				int nextBreak = text.indexOf('\n', i);
				if (nextBreak < 0) {
					g.drawSubstring(text, i, text.length() - i, posX + 1, lineY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				if (nextBreak - i > 0) {
					g.drawSubstring(text, i, nextBreak - i, posX + 1, lineY, Graphics.TOP | Graphics.LEFT);
				}
				i = nextBreak;
				lineY += font.getHeight();
				// Drawing stops once the next line would start at or below the bottom edge.
				if (lineY >= posY + height) {
					break;
				}
			}

			g.setClip(clipSaveX, clipSaveY, clipSaveWidth, clipSaveHeight);
		}
	}
}
