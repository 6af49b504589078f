/*
 * Prepares a form for submission. Fields are registered in order, and selectables are additionally
 * tracked for label-based exclusion. write walks the fields in registration order and skips any
 * that are not editable, including those with a null label. It turns each remaining field into
 * name and value pairs and passes them, with the stored action, method, body and charset, to the
 * canvas. resetFields returns each field to its own default.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Collects form fields and submits their values as label and value NamedAddress pairs through
 * MailPageCanvas.load.
 */
public class RecipientSet {
	private String action;
	private String method;
	private String body;
	private String charset;
	private Vector fields;
	private Vector selectables;

	RecipientSet(String action, String method, String body, String charset) {
		this.action = action;
		this.method = method;
		this.body = body;
		this.charset = charset;
		fields = new Vector();
		selectables = new Vector();
	}

	/**
	 * Unchecks the other items that share the selected item's label, so items with one label act
	 * as a radio group.
	 */
	void deselectOthers(CheckItem selected) {
		for (Enumeration e = selectables.elements(); e.hasMoreElements();) {
			CheckItem other = (CheckItem) e.nextElement();
			if (other != selected && other.getLabel().equals(selected.getLabel())) {
				other.setChecked(false);
			}
		}

	}

	void addSelectable(CheckItem field) {
		selectables.addElement(field);
		// A selectable is also a field, so it is submitted like any other.
		addField(field);
	}

	void addField(FormField field) {
		fields.addElement(field);
	}

	public void write(MailPageCanvas c) {
		Vector pairs = new Vector(fields.size());
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			FormField current = (FormField) e.nextElement();
			if (!current.isEditable()) {
				continue;
			}
			// A multi-choice group labelled "to" with two selected recipients yields ("to",
			// address1) and ("to", address2). A group with none selected adds nothing.
			if (current instanceof SelectionGroup && ((SelectionGroup) current).isMultiple()) {
				String itemName = current.getLabel();
				for (Enumeration itemEnum = ((SelectionGroup) current).getItems().elements(); itemEnum.hasMoreElements();) {
					Recipient currentItem = (Recipient) itemEnum.nextElement();
					if (currentItem.isSelected()) {
						pairs.addElement(new NamedAddress(itemName, currentItem.getAddress()));
					}
				}

			} else {
				// Plain fields and single-choice groups give one pair with their current value,
				// which may be null.
				pairs.addElement(new NamedAddress(current.getLabel(), current.getValue()));
			}
		}

		NamedAddress params[] = new NamedAddress[pairs.size()];
		pairs.copyInto(params);
		c.rememberPath();
		c.load(action, method, body, params, charset);
	}

	public void resetFields() {
		// The reset happens in the loop's update clause, so the body is empty.
		for (Enumeration e = fields.elements(); e.hasMoreElements(); ((FormField) e.nextElement()).reset()) {
		}
	}
}
