/*
 * Edits a FormField in a full-screen TextBox. A pointer press opens a TextBox seeded with the
 * field's value and remembers the previous screen and the display. commandAction writes the text
 * back on OK and returns to that screen. paint draws nothing, the item occupies the single index
 * given at construction, and setIndex ignores its argument.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

class TextInputItem extends Item implements CommandListener {
	private FormField field;
	private int index;
	private int maxSize;
	private int constraints;
	private TextBox textBox;
	private Displayable returnScreen;
	private Display display;

	TextInputItem(FormField field, int index, int maxSize, int constraints) {
		textBox = null;
		returnScreen = null;
		display = null;
		this.field = field;
		this.index = index;
		this.maxSize = maxSize;
		this.constraints = constraints;
	}

	void paint(TranslatedGraphics g, Vector cells, boolean focused) {
	}

	void handlePointer(MailPageCanvas c, Display display, Displayable previous, int x, int y, boolean release) {
		// A field with no value yet opens an empty editor.
		String value = field.getValue() == null ? "" : field.getValue();
		int size = maxSize;
		// A maxSize of zero or less means 1024 characters.
		if (size <= 0) {
			size = 1024;
		}
		textBox = new TextBox(null, null, size, constraints);
		// The device may grant less capacity than requested, so the value is cut to the granted
		// size. This is needed because setString rejects longer text.
		int maxCapacity = textBox.getMaxSize();
		if (maxCapacity < value.length()) {
			value = value.substring(0, maxCapacity);
		}
		textBox.setString(value);
		textBox.addCommand(new Command("OK", Command.OK, 1));
		textBox.addCommand(new Command("Cancel", Command.CANCEL, 69));
		textBox.setCommandListener(this);
		returnScreen = previous;
		this.display = display;
		display.setCurrent(textBox);
	}

	public void commandAction(Command command, Displayable d) {
		// The OK command created above writes the edit back; any other command discards it.
		if (command.getCommandType() == Command.OK) {
			field.setValue(textBox.getString());
		}
		display.setCurrent(returnScreen);
		// The references are cleared after each edit, so each press builds a new TextBox.
		returnScreen = null;
		textBox = null;
		display = null;
	}

	int getIndex() {
		return index;
	}

	int getSpan() {
		return 1;
	}

	void setIndex(int index) {
	}
}
