/*
 * Form field whose options are Recipient entries. Selection lives in each recipient's selected
 * flag, and the group finds it by scanning the entries in order.
 */
import java.util.Enumeration;
import java.util.Vector;

public class SelectionGroup extends FormField
{
	public boolean isMultiple() {
		return multiple;
	}
	SelectionGroup(String label, boolean multiple) {
		super(label, null, true);
		this.multiple = multiple;
		items = new Vector();
	}

	public String getValue() {
		int i = getSelectedIndex();
		if (i < 0) {
			return null;
		} else {
			return ((Recipient) items.elementAt(i)).getAddress();
		}
	}

	public String getSummary() {
		if (items.isEmpty()) {
			return null;
		}
		if (multiple) {
			return "(multiple)";
		} else {
			// Shows the name of the first selected entry, or of the first entry when none is
			// selected.
			return ((Recipient) items.elementAt(getSelectedIndex())).getName();
		}
	}

	void selectOnly(Recipient selected) {
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			Recipient other = (Recipient) e.nextElement();
			if (other != selected)
				other.setSelected(false);
		}
	}

	private Vector items;
	public Vector getItems() {
		return items;
	}

	private boolean multiple;
	public int getSelectedIndex() {
		int i = 0;
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			if (((Recipient) e.nextElement()).isSelected()) {
				return i;
			}
			i++;
		}
		// With nothing selected, an exclusive group reports 0 when it has items, and a multiple
		// group reports -1.
		return multiple ? -1 : (items.isEmpty() ? -1 : 0);
	}	
	/**
	 * Index -1 clears every recipient. Any other index only sets that one flag and leaves the
	 * others as they are.
	 */
	public void setSelectedIndex(int i) {
		if (i == -1) {
			selectOnly(null);
		} else {
			((Recipient) items.elementAt(i)).setSelected(true);
		}
	}

	public void reset() 
	{
		Enumeration e = items.elements();
		while (e.hasMoreElements()) 
		{
			((Recipient) e.nextElement()).reset();
		}
	}
}
