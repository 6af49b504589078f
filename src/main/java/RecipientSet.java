import java.util.Enumeration;
import java.util.Vector;

/**
 * Collects form fields and submits their values as label and value NamedAddress pairs through
 * MailPageCanvas.load.
 */
public class RecipientSet {
	private String title;
	private String subtitle;
	private String caption;
	private String footer;
	private Vector fields;
	private Vector selectables;

	RecipientSet(String title, String subtitle, String caption, String footer) {
		this.title = title;
		this.subtitle = subtitle;
		this.caption = caption;
		this.footer = footer;
		fields = new Vector();
		selectables = new Vector();
	}

	/**
	 * Unchecks the other items that share selectOnly's label, so items with one label act as a
	 * radio group.
	 */
	void deselectOthers(CheckItem selectOnly) {
		for (Enumeration e = selectables.elements(); e.hasMoreElements();) {
			CheckItem deselect = (CheckItem) e.nextElement();
			if (deselect != selectOnly && deselect.getLabel().equals(selectOnly.getLabel())) {
				deselect.setChecked(false);
			}
		}

	}

	void addSelectable(CheckItem field) {
		selectables.addElement(field);
		addField(field);
	}

	void addField(FormField field) {
		fields.addElement(field);
	}

	public void write(MailPageCanvas c) {
		Vector recipients = new Vector(fields.size());
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			FormField current = (FormField) e.nextElement();
			// Non-editable fields, including unlabeled ones, are left out.
			if (!current.isEditable()) {
				continue;
			}
			// A multiple-choice group adds one pair per selected item, all under the group label;
			// any other field adds a single pair.
			if (current instanceof SelectionGroup && ((SelectionGroup) current).isMultiple()) {
				String itemName = current.getLabel();
				for (Enumeration itemEnum = ((SelectionGroup) current).getItems().elements(); itemEnum.hasMoreElements();) {
					Recipient currentItem = (Recipient) itemEnum.nextElement();
					if (currentItem.isSelected()) {
						recipients.addElement(new NamedAddress(itemName, currentItem.getAddress()));
					}
				}

			} else {
				recipients.addElement(new NamedAddress(current.getLabel(), current.getValue()));
			}
		}

		NamedAddress addresses[] = new NamedAddress[recipients.size()];
		recipients.copyInto(addresses);
		recipients = null;
		// The path is remembered before load, as in ProgressLabel's navigation.
		c.rememberPath();
		c.load(title, subtitle, caption, addresses, footer);
	}

	public void resetFields() {
		// The loop body is empty; reset runs in the update clause once per field.
		for (Enumeration e = fields.elements(); e.hasMoreElements(); ((FormField) e.nextElement()).reset()) {
		}
	}
}
