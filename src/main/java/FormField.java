/**
 * Holds a labelled string value and an editable flag. isEditable is false whenever the label is
 * null. setValue rejects null and adopts the first value as the default when none was given, and
 * reset restores that default.
 */
public class FormField {
	private String label;
	private String defaultValue;
	private String value;
	private boolean editable;

	FormField(String label, String value, boolean editable) {
		this.label = label;
		defaultValue = value;
		this.value = value;
		this.editable = editable;
	}

	boolean isEditable() {
		return editable && label != null;
	}

	void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		if (defaultValue == null) {
			defaultValue = value;
		}
		this.value = value;
	}

	public void reset() {
		value = defaultValue;
	}
}
