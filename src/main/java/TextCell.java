/*
 * Single-line text cell sized by its font. The current cell is drawn white on a black box, and
 * other cells are drawn in their own color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextCell extends Cell {
	private String text;
	private Font font;
	private int color;
	TextCell(String text, int x, int y, Font font, int color) {
		super(x, y);
		this.text = text;
		this.font = font;
		this.color = color;
	}

	int getHeight() {
		return font.getHeight();
	}

	int getWidth() {
		return font.stringWidth(text);
	}

	void paint(TranslatedGraphics g, boolean isCurrent) {
		// The graphics color is saved here and restored at the end, so painting leaves it
		// unchanged for later cells.
		int color = g.getColor();
		g.setFont(font);
		
		if (isCurrent) {
			g.setColor(0);
			g.fillRect(posX - 1, posY - 1, getWidth() + 1, getHeight() + 1);
			g.setColor(0xffffff);
		} else {
			g.setColor(this.color);
		}
		g.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
	}
}
