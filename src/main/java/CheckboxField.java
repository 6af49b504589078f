/**
 * Treats the inherited editable flag as an enabled state; reset restores the constructor's flag
 * and, by overriding FormField.reset, leaves the value unchanged.
 */
public class CheckboxField extends FormField {
	private boolean initialEnabled;

	CheckboxField(String label, String value, boolean editable) {
		super(label, value, editable);
		initialEnabled = editable;
	}

	public boolean isEnabled() {
		return isEditable();
	}

	public void setEnabled(boolean enabled) {
		setEditable(enabled);
	}

	public void reset() {
		setEnabled(initialEnabled);
	}

}
