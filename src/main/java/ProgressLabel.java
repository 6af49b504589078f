import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Draws nothing. A pointer press navigates to href, optionally with the point scaled to percent.
 */
public class ProgressLabel extends Item {
	private String href;
	private int first;
	private int count;
	private int scale;
	private boolean showPercent;

	ProgressLabel(String href) {
		first = -1;
		count = 0;
		scale = 100;
		showPercent = false;
		this.href = href;
	}

	void setShowPercent(boolean percent) {
		showPercent = percent;
	}

	void setScale(int denominator) {
		scale = denominator;
	}

	void paint(TranslatedGraphics g, Vector cells, boolean focused) {
	}

	void handlePointer(MailPageCanvas c, Display display, Displayable previous, int x, int y, boolean release) {
		c.rememberPath();
		if (showPercent) {
			// With scale 200, a press at (50, 100) gives href?25,50; scale must not be zero.
			c.navigateTo(href + '?' + x * 100 / scale + ',' + y * 100 / scale);
		} else {
			c.navigateTo(href);
		}
	}

	int getIndex() {
		return first;
	}

	int getSpan() {
		return count;
	}

	/**
	 * Only the first index is kept; each call grows the span by one.
	 */
	void setIndex(int newIndex) {
		if (count++ == 0) {
			first = newIndex;
		}
	}
}
