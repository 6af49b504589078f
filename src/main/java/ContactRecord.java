/**
 * Ties one stored record id to its list label and email; listIndex starts at -1, meaning no row
 * yet.
 */
public class ContactRecord {

    protected int recordId;
    
    protected String name;
    
    protected int listIndex;
    
    protected String address;
    
    ContactRecord(int recordId, String name, String address) {        
        this.recordId = recordId;
        this.name = name;
        this.address = address;
        listIndex = -1;
    }
    
}
