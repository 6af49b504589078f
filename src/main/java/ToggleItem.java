/*
 * Draws and toggles one cell for its target. A CheckboxField is drawn as a square, with an X when
 * enabled, and flips on each pointer event. A CheckItem is drawn as a circle, filled when checked,
 * and a pointer event only sets it checked.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ToggleItem extends Item {
	private FormField target;
	private int index; 

	ToggleItem(FormField target, int index) {
		this.target = target;
		this.index = index;
	}

	void paint(TranslatedGraphics g, Vector cells, boolean focused)	{
		try {
			g.setStrokeStyle(Graphics.SOLID);
			Cell cell = (Cell) cells.elementAt(index);
			if (target instanceof CheckboxField && ((CheckboxField) target).isEnabled()) {
				g.drawLine(cell.posX, cell.posY, cell.posX + cell.getWidth(), cell.posY + cell.getHeight());
				g.drawLine(cell.posX, cell.posY + cell.getHeight(), cell.posX + cell.getWidth(), cell.posY);
			} else if (target instanceof CheckItem && ((CheckItem) target).isChecked()) {
				g.fillArc(cell.posX + 2, cell.posY + 2, cell.getWidth() - 4, cell.getHeight() - 4, 0, 360);
			}

			if (target instanceof CheckItem) {
				g.drawArc(cell.posX, cell.posY, cell.getWidth(), cell.getHeight(), 0, 360);
			}
			// Focus makes the frame dotted, and it also adds the frame around check items, which
			// otherwise have none.
			if (focused) {
				g.setStrokeStyle(Graphics.DOTTED);
			}
			if (focused ||  target instanceof CheckboxField) {
				g.drawRect(cell.posX, cell.posY, cell.getWidth(), cell.getHeight());
			}
		} catch (ArrayIndexOutOfBoundsException x) { }
	}

	void handlePointer(MailPageCanvas canvas, Display display, Displayable previous, int x, int y, boolean release) {
		// Any target that is not a CheckboxField is cast to CheckItem.
		if (target instanceof CheckboxField)
			((CheckboxField) target).setEnabled(! ((CheckboxField) target).isEnabled());
		else
			((CheckItem) target).setChecked(true);
	}

	int getIndex() {
		return index;
	}

	int getSpan() {
		return 1;
	}

	void setIndex(int value) { }
}
