/*
 * Draws a selection group as a text box showing the group's summary, next to a square holding a
 * filled circle. A pointer event replaces the screen with a List built from the group's
 * recipients. The List is exclusive or multiple to match the group, and it starts with the group's
 * current selection. On OK, commandAction writes the List's selection back into the group; either
 * command then restores the previous screen. The list, returnScreen and display fields are filled
 * in handlePointer and cleared in commandAction.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

class ChoiceItem extends Item implements CommandListener {
	private SelectionGroup group;
	private int index;
	private Font font;

	ChoiceItem(SelectionGroup group, int index, Font font) {
		this.group = group;
		this.index = index;
		this.font = font;
	}

	/**
	 * The cell's width is split in two: a text box of width minus height on the left, and a square
	 * button with a side equal to the cell height at the right end. Focus makes both outlines
	 * dotted. An index past the end of cells throws before anything is drawn, and the exception is
	 * swallowed.
	 */
	void paint(TranslatedGraphics g, Vector cells, boolean focused) {
		try {
			int x;
			int y;
			g.setStrokeStyle(focused ? Graphics.DOTTED : Graphics.SOLID);
			Cell cell = (Cell) cells.elementAt(index);
			g.setFont(font);
			g.drawRect(cell.posX, cell.posY, cell.getWidth() - cell.getHeight() - 1, cell.getHeight());
			String summary = group.getSummary();
			if (summary != null) {
				x = g.getClipX();
				y = g.getClipY();
				int width = g.getClipWidth();
				int height = g.getClipHeight();
				// The clip is narrowed so that a long summary cannot spill into the button, then
				// restored from the saved values.
				g.clipRect(cell.posX, cell.posY, cell.getWidth() - cell.getHeight(), cell.getHeight());
				g.drawString(summary, cell.posX, cell.posY, Graphics.TOP | Graphics.LEFT);
				g.setClip(x, y, width, height);
			}
			g.drawRect(cell.posX + cell.getWidth() - cell.getHeight(), cell.posY, cell.getHeight() - 1, cell.getHeight());			
			g.fillArc(cell.posX + cell.getWidth() - cell.getHeight() + 2, cell.posY + 2, cell.getHeight() - 4, cell.getHeight() - 4, 0, 360);
		} catch (ArrayIndexOutOfBoundsException e) { }
	}

	private List list = null;
	private Displayable returnScreen = null;
	private Display display = null;

	void handlePointer(MailPageCanvas canvas, Display display, Displayable previous, int x, int y, boolean release) {
		list = new List(null, group.isMultiple() ? List.MULTIPLE : List.EXCLUSIVE);
		Enumeration e = group.getItems().elements();
		while (e.hasMoreElements()) {
			list.append(((Recipient) e.nextElement()).getName(), null);
		}
		if (group.isMultiple()) {
			int i = 0;
			e = group.getItems().elements();
			while (e.hasMoreElements()) {
				list.setSelectedIndex(i, ((Recipient) e.nextElement()).isSelected());
				i++;
			}
		} else {
			// For an exclusive group with no selected recipient, getSelectedIndex returns 0, so
			// the first entry starts marked.
			list.setSelectedIndex(group.getSelectedIndex(), true);
		}
		list.addCommand(new Command("OK", Command.OK, 1)); 
		list.addCommand(new Command("Cancel", Command.CANCEL, 0x45));
		list.setCommandListener(this);
		returnScreen = previous;
		this.display = display;
		display.setCurrent(list);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			if (group.isMultiple()) {
				for (int i = 0; i < list.size(); i++) {
					try {
						((Recipient) group.getItems().elementAt(i)).setSelected(list.isSelected(i));
					} catch (ArrayIndexOutOfBoundsException f) { }
				}
			} else {
				group.setSelectedIndex(list.getSelectedIndex());
			}
		}
		display.setCurrent(returnScreen);
		returnScreen = null;
		list = null;
		display = null;
	}
	int getIndex() {
		return index;
	}

	int getSpan() {
		return 1;
	}

	void setIndex(int value) { }

}
