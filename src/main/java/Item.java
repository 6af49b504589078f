/*
 * Common contract for page elements: each paints from the shared cell list, handles pointer
 * events, and reports its cell index and span.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

abstract class Item {
	void setScale(int scale) { }
	abstract void paint(TranslatedGraphics g, Vector cells, boolean focused);

	abstract void handlePointer(MailPageCanvas canvas, Display display, Displayable previous, int x, int y, boolean release);

	abstract int getIndex();
	abstract int getSpan();
	abstract void setIndex(int value);
}
