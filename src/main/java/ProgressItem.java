/*
 * Covers a run of consecutive cells: the first setIndex call fixes the start, and each later call
 * adds one to the span. Paint outlines the bounding box of those cells unless a secondary field is
 * set. On a pointer event, with both fields set, the position is divided by scale percent, written
 * into them, and then owner.write is called. With only primary set, owner.write is called while
 * primary is editable. Without primary, the owner's fields are reset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ProgressItem extends Item {
	private RecipientSet owner;
	private FormField primary;
	private FormField secondary;
	private int firstIndex;
	private int count;
	private int scale;	
	ProgressItem(RecipientSet owner, FormField primary, FormField secondary) {
		this.firstIndex = -1;
		this.count = 0;		
		this.scale = 100;
		this.owner = owner;
		this.primary = primary;
		this.secondary = secondary;

	}
	
	void setScale(int scale) {
		this.scale = scale;	
	
	}

	void paint(TranslatedGraphics g, Vector cells, boolean focused) {
		if (count <= 0) 
			return;
		int minX = -1, minY = -1;
		int width = 0;
		int height = 0;
		Cell lastCell = null;
		try {
			// Width is that of the widest row: when a cell starts a lower row, the previous row's
			// right edge is measured, and the last cell closes the final row.
			for (int i = 0; i < count; ++i) {
				Cell cell = (Cell) cells.elementAt(firstIndex + i);
				if (i == 0) {
					minX = cell.posX;
					minY = cell.posY;
				} else {
					if (cell.posY < minY) {
						minY = cell.posY;
					}
				}

				int w;
				if (i != 0 && cell.posY > lastCell.posY) {
					w = (lastCell.posX + lastCell.getWidth() - minX);
					if (w > width) {
						width = w;
					}
					height = cell.posY + cell.getHeight() - minY;
				}

				if (i == count - 1) {
					w = (cell.posX + cell.getWidth() - minX);								
					if (w > width) {
						width = w;
					}
				}	

				int h = cell.posY + cell.getHeight() - minY;
				if (h > height) {
					height = h;
				}
				lastCell = cell;
			}
			g.setStrokeStyle(Graphics.SOLID);
			if (secondary == null) {
				g.drawRect(minX, minY, width, height);
				g.drawLine(minX + width - 1, minY, minX + width - 1, minY + height - 1);
				g.drawLine(minX, minY + height - 1, minX + width - 1, minY + height - 1);
			}
		} catch (ArrayIndexOutOfBoundsException x) { }
	}

	void handlePointer(MailPageCanvas canvas, Display display, Displayable previous, int x, int y, boolean release) 
	{
		if (owner == null) 
			return;
		if (primary != null) 
		{
			// Fields are made editable only for the duration of owner.write and locked again
			// afterward.
			primary.setEditable(true);
			if (secondary != null) 
			{
				// Pointer coordinates are divided by the scale percentage; for example, x 150 at
				// scale 50 gives 300.
				primary.setValue(String.valueOf(x * 100 / scale));
				secondary.setValue(String.valueOf(y * 100 / scale));
				secondary.setEditable(true);
			}
			owner.write(canvas);
			primary.setEditable(false);
			if (secondary != null) 
				secondary.setEditable(false);
		} 
		else 
			owner.resetFields();
	}

	int getIndex()	
	{
		return firstIndex;
	}


	int getSpan() {
		return count;
	}

	void setIndex(int value) {
		if (count++ == 0) {
			firstIndex = value;
		}
	}
}
