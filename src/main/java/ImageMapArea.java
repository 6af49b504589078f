/*
 * Represents one clickable region of an image map; later regions are linked through next, and the
 * first region is the parent of the rest. The region's cell is assigned through setIndex. When
 * focused, the region outlines its own shape, offset by that cell's position. A pointer release is
 * hit-tested against each region in the chain, and the first region that contains the point
 * follows its href through the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ImageMapArea extends Item {
	private String href;
	private int index;
	private short shape;
	private int coords[];
	private ImageMapArea parent;
	private ImageMapArea next = null;

	ImageMapArea(ImageMapArea parent, String href, short shape, int coords[]) {
		this.parent = parent;
		this.href = href;
		this.shape = shape;
		this.coords = coords;
		this.index = -1;
	}

	void setNext(ImageMapArea next) {
		this.next = next;
	}

	void paint(TranslatedGraphics g, Vector cells, boolean focused) {
		if (!focused)
			return;
		g.setStrokeStyle(Graphics.DOTTED);
		try {
			Cell cell = (Cell) cells.elementAt(index);
			int x = cell.posX;
			int y = cell.posY;
			// shape: 0 rectangle, 1 circle, 2 polygon, 4 whole cell
			switch (shape) {
				case 0:
					// Rectangle coords are left, top, right, bottom, so the width is right minus
					// left; for example, 10,5,30,20 draws a 20 by 15 box.
					g.drawRect(x + coords[0], y + coords[1], coords[2] - coords[0], coords[3] - coords[1]);
					break;
				case 1: 
					// Circle coords are centre x, centre y and radius, so the bounding box starts
					// one radius up and to the left of the centre.
					g.drawArc(x + coords[0] - coords[2], y + coords[1] - coords[2], 2 * coords[2], 2 * coords[2], 0, 360);
					break;
				case 2:
					// Polygon coords are x,y pairs, and each consecutive pair of points is joined
					// by a line.
					for (int i = 0; i + 3 < coords.length; i += 2)
						g.drawLine(x + coords[i], y + coords[i + 1], x + coords[i + 2], y + coords[i + 3]);
					break;
				case 4:
					g.drawRect(x - 1, y - 1, cell.getWidth() + 1, cell.getHeight() + 1);
					break;
			}
		} catch (ArrayIndexOutOfBoundsException x) { }
	}

	private int square(int x) {
		return x * x;
	}

	boolean contains(int x, int y) {
		switch (shape) {
			case 0:
				return x >= coords[0] && x <= coords[2] && 
						y >= coords[1] && y <= coords[3];
			case 1:
				return square(coords[0] - x) + square(coords[1] - y) <= square(coords[2]);
			case 2: {
				boolean inside = false;
				// This is even-odd ray casting: each edge from point j to point i that straddles y
				// and crosses to the right of x flips inside. Integer division truncates the
				// crossing x.
				for (int i = 0, j = coords.length / 2 - 1; i < coords.length / 2; j = i++) {
				if (((coords[i * 2 + 1] <= y && y < coords[j * 2 + 1])
					|| (coords[j * 2 + 1] <= y && y < coords[i * 2 + 1])))
					if (x < (coords[j * 2] - coords[i * 2]) * 
						(y - coords[i * 2 + 1]) / 
						(coords[j * 2 + 1] - coords[i * 2 + 1]) +
							coords[i * 2])
						inside = !inside;
				}
				return inside;
			}
			case 4:
				return true;
		}
		return false;
	}

	/**
	 * On release, hit-tests the whole chain from its head and passes the event to the first area
	 * containing x, y. Any other event follows this area's href.
	 */
	void handlePointer(MailPageCanvas canvas, Display display, Displayable previous, int x, int y, boolean release) {
		if (release) {
			ImageMapArea area = parent == null ? this : parent;
			do {
				if (area.contains(x, y)) {
					area.handlePointer(canvas, display, previous, x, y, false);
					return;
				}
				area = area.next;
			} while (area != null);
			return;
		}
		if (href != null) {
			canvas.rememberPath();
			canvas.navigateTo(href);
		}
	}

	int getIndex() {
		return index;
	}

	int getSpan() {
		return 1;
	}

	void setIndex(int value) {
		index = value;
	}
}
