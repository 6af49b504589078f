/**
 * The checked state is held in FormField's editable flag. Checking an item asks the owning
 * RecipientSet to clear the others, so at most one stays checked.
 */
public class CheckItem extends FormField {
    
    private boolean initialChecked;
    
    private RecipientSet owner;
    
    CheckItem(RecipientSet owner, String label, String text, 
            boolean checked) {        
        super(label, text, checked);
        initialChecked = checked;
        this.owner = owner;
    }    

    public boolean isChecked() {
        return isEditable();
    }
    
    public void setChecked(boolean newChecked) {
        setEditable(newChecked);
        if (newChecked && owner != null) owner.deselectOthers(this);
    }
    
    public void reset() {
        setChecked(initialChecked);
    }
    
}
