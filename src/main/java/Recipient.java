/**
 * A selectable name and address entry whose name and address must be non-null. Selecting it inside
 * a single-choice owner calls selectOnly, so the group can clear the others; deselecting never
 * notifies. The constructor also goes through setSelected, so a preselected item notifies its
 * owner during construction, and reset repeats that.
 */
public class Recipient {
	private SelectionGroup owner;
	private String name;
	private String address;
	private boolean defaultSelected;
	private boolean selected;

	public Recipient(SelectionGroup owner, String name, String address, boolean selected) {
		this.owner = owner;
		setName(name);
		setAddress(address);
		defaultSelected = selected;
		setSelected(selected);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected && owner != null && !owner.isMultiple()) {
			owner.selectOnly(this);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		name = value;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		address = value;
	}

	public void reset() {
		setSelected(defaultSelected);
	}
}
