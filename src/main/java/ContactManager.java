/*
 * Manages either mail accounts or contacts, held in a record store named "account" or "contact",
 * and shows them as a list with add, edit and delete screens. loadRecords reads every record,
 * sorted by email through compare, into a ContactRecord array, and each list row is linked back to
 * its record by listIndex, which indexOfRecord uses to find the record id behind the selected row.
 * saveForm writes a record in the layout readRecord parses: display name and email, then for
 * accounts the server, user name, password and a protocol byte. readRecord parses into shared
 * fields (displayName, email and the rest), so every parse replaces what the previous one left
 * there. In chooser mode, a caller's listener receives the Next and Add commands, and the store is
 * opened and closed around each single operation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ContactManager implements  CommandListener, RecordComparator {

    /**
     * True uses the account store and the longer record layout with server, user, password and
     * protocol; false uses contacts.
     */
    private boolean account;
    
    private TextField emailField, nameField;
    private ChoiceGroup protocolGroup;
    private TextField passwordField, serverField, userField;
    
    /**
     * Scratch fields filled by readRecord. A null record leaves them unchanged, which is why
     * showAddForm clears them before building an empty form.
     */
    protected String email, displayName, userName, password, server;
    protected byte protocol;
    
    /**
     * Screen shown when Back leaves the list; a return to helpView is handled separately in
     * commandAction.
     */
    private Displayable returnTo;

    /**
     * Open only between openStore and closeStore; null at other times or when opening failed.
     */
    private RecordStore store;

    protected List list;

    /**
     * Sorted by email at the last successful load; null when the store held no records at that
     * time.
     */
    private ContactRecord[] records;

    private Form editForm, addForm;
    /**
     * Created by initList only when it is given a label; commandAction matches it by identity.
     */
    protected Command nextCommand;
    /**
     * Non-null only in chooser mode, where it receives the Next and Add events.
     */
    private CommandListener listener;

    /**
     * Reloads the records first so the rows reflect any add, edit or delete; Delete and Edit are
     * offered only when the list has at least one row.
     */
    private void showList() {
        loadRecords();
        initList(account? "Accounts": "Contacts", null, List.IMPLICIT, null); 
        list.addCommand(EmailViewer.addCommand);
        if (list.size() > 0) {
            list.addCommand(EmailViewer.deleteCommand);
            list.addCommand(EmailViewer.editCommand);
        }
        list.setCommandListener(this);
        EmailViewer.display.setCurrent(list);
    }
    
    /**
     * With a null returnTo nothing is loaded or shown; mergeEntries loads the records itself when
     * it needs them.
     */
    public ContactManager(boolean account, Displayable returnTo) {
        this.account = account;
        if (returnTo != null) {
            this.returnTo = returnTo;
            showList();
        }
    }

    /**
     * Chooser constructor. With exactly one account row the list is never displayed and its
     * commands go straight to the caller's listener.
     */
    public ContactManager(boolean account, String title, 
            CommandListener listener, Displayable returnTo,
            NamedAddress[] selectedEntries) {
        this.account = account;
        this.listener = listener;
        this.returnTo = returnTo;
        loadRecords();
        // Contacts use a multiple-choice list so that several rows can be checked; preselected
        // entries are placed first and checked.
        initList(title, "Next", account? List.IMPLICIT: List.MULTIPLE, 
                selectedEntries);
        list.addCommand(EmailViewer.addCommand);
        if (!account || list.size() != 1) {
            list.setCommandListener(this);
            EmailViewer.display.setCurrent(list);
        } else  list.setCommandListener(listener);
    }

    /**
     * Fields are read in the order saveForm writes them. A truncated record throws an IOException,
     * which is swallowed: fields read before the failure are updated and the rest keep their
     * earlier values.
     */
    private void readRecord(byte[] data) {
        if (data != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                displayName = dis.readUTF();
                email = dis.readUTF();
                if (account) {
                    server = dis.readUTF();
                    userName = dis.readUTF();
                    password = dis.readUTF();
                    protocol = dis.readByte();
                }
            } catch (IOException ioe) {
            }
        }
    }
    
    /**
     * The text fields are kept in members so that validate and saveForm read the form built last;
     * each build replaces them.
     */
    private Form buildForm(String title, byte[] data) {
        Form form = new Form(title);
        readRecord(data);
        form.append(nameField = new TextField("Display name: ",
                displayName, 128, TextField.ANY));
        form.append(emailField = new TextField("Email address: ",
                email, 128, TextField.EMAILADDR));
        if (account) {
            form.append(protocolGroup = new ChoiceGroup("Protocol: ",
                    Choice.EXCLUSIVE, new String[] {"POP3", "IMAP"}, 
                    null));
            // The stored byte is the choice index, so 0 selects POP3 and 1 selects IMAP.
            protocolGroup.setSelectedIndex(protocol, true);
            form.append(serverField = new TextField("POP / IMAP server: ",
                    server, 128, TextField.ANY));
            form.append(userField = new TextField("User name: ",
                    userName, 128, TextField.ANY));
            form.append(passwordField = new TextField("Password: ",
                    password, 128, TextField.ANY | TextField.PASSWORD));
        }
        form.addCommand(EmailViewer.backCommand);
        form.setCommandListener(this);       
        return form;
    }
    
    /**
     * A null record leaves the scratch fields as they were, so they are cleared here to give an
     * empty form.
     */
    private void showAddForm() {
        displayName = email = password = server = userName = null;
        protocol = 0;
        addForm = buildForm("Add", null);
        // commandAction tells the add form's Add apart from the list's Add by checking whether the
        // displayable is addForm.
        addForm.addCommand(EmailViewer.addCommand);
        EmailViewer.display.setCurrent(addForm);
    }

    /**
     * Linear search for the record shown at a given row, returning records.length when no record
     * matches. Example: if record 3 was preselected and appended first, its listIndex is 0, so
     * indexOfRecord(0) returns 3.
     */
    private int indexOfRecord(int listIndex) {
        int i;
        for (i = 0; i < records.length && records[i].listIndex != listIndex; ++i);
        return i;
    }

    /**
     * Maps the selected row to its record id, then either deletes that record or reads it. Returns
     * null after a delete or after any caught failure, and readRecord treats null as nothing to
     * read.
     */
    private byte[] takeRecord(boolean deleteIt) {
        int index = indexOfRecord(list.getSelectedIndex());
        byte[] data = null;
        openStore();
        try {
            int id = records[index].recordId;
            if (deleteIt) store.deleteRecord(id);
            else data = store.getRecord(id);
        } catch (Exception e) {
        } finally {
            closeStore();
        }
        return data;
    }

    /**
     * Leaves the selected row's fields in the scratch fields, where callers can read them.
     */
    public void loadSelected() {
        readRecord(takeRecord(false));
    }

    /**
     * Counts the checked rows to size the array, then fills it in row order; returns null rather
     * than an empty array when nothing is checked. Each record's email is passed as the first
     * constructor argument, and initList and mergeEntries read it back through getName.
     */
    public NamedAddress[] getSelectedAddresses() {
        int count = list.size();
        int selectedCount = 0;
        for (int i =  0; i < count; ++i) {
            if (list.isSelected(i)) ++selectedCount;
        }
        if (selectedCount > 0) {
            NamedAddress[] selectedAddresses
                    = new NamedAddress[selectedCount];
            int j = 0;
            for (int i = 0; i < count; ++i) {
                if (list.isSelected(i)) {
                    selectedAddresses[j++] = new NamedAddress(
                            records[indexOfRecord(i)].address, null);
                }
            }
            return selectedAddresses;
        }
        return null;
    }

    private boolean isBlank(TextField field) {
        String str = field.getString();
        return (str == null || str.length() == 0);
    }
    
    /**
     * Email is required for both kinds. For accounts, the first blank field among display name,
     * server and user name replaces the email message, so only one alert is shown. Example: an
     * account form with a blank email and a blank server reports the server. The password may be
     * blank.
     */
    private boolean validate(Form currentForm) {
        String fieldName = null;
        if (isBlank(emailField)) fieldName = "Email address";
        if (account) {
            if (isBlank(nameField)) fieldName = "Display name";
            else if (isBlank(serverField)) fieldName = "POP / IMAP server";
            else if (isBlank(userField)) fieldName = "User name";
        }
        if (fieldName != null) {
            fieldName += " must be entered.";
            EmailViewer.display.setCurrent(new Alert("Error", fieldName, null, 
                    AlertType.ERROR));
        }
        return (fieldName == null);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Checked before any displayable test, so Add from any screen except the add form opens a
        // new entry.
        if (command == EmailViewer.addCommand && displayable != addForm) {
            // Add new record
            showAddForm();
        } else if (command == EmailViewer.backCommand) {
            // Back
            if (returnTo == EmailViewer.helpView) {
                // Back to browser, reselect some command
                EmailViewer.display.setCurrent(EmailViewer.helpView);
                // Makes helpView handle its own commands again, then sends it Back as if Back had
                // been pressed there.
                EmailViewer.helpView.commandListener = EmailViewer.helpView;
                EmailViewer.helpView.commandAction(EmailViewer.backCommand, 
                        null);
            } else if (displayable == list) {
                // Back from a list
                EmailViewer.display.setCurrent(returnTo);
            } else if (displayable == editForm) {
                // Back from edit screen to a list
                EmailViewer.display.setCurrent(list);
            } else if (displayable == addForm) {
                // Back from add screen to a list
                if (list != null) EmailViewer.display.setCurrent(list);
                else EmailViewer.display.setCurrent(returnTo);
            }
        } else if (command == nextCommand && listener != null) {
            // "Next" in the list/chooser mode
            listener.commandAction(command, displayable);
        } else if (displayable == list) {
            // Select, delete or edit (view)
            if (listener != null) {
                // list/chooser mode
                listener.commandAction(nextCommand, displayable);
            } else {
                // list mode
                String label = (command == List.SELECT_COMMAND? "Edit":
                    command.getLabel());
                // The list's select action arrives as SELECT_COMMAND and is treated as Edit; the
                // Edit and Delete commands arrive with their own labels, which become the form
                // title.
                editForm = buildForm(label, takeRecord(false));
                // Edit's action button is labelled Save, while Delete keeps its label; the
                // editForm branch tells the two apart by that label.
                if (label.equals("Edit"))  label = "Save";
                editForm.addCommand(new Command(label, Command.SCREEN,
                        999));
                EmailViewer.display.setCurrent(editForm);
            }
        } else if (displayable == editForm) {
            // Back is handled earlier, so any label other than Save is Delete, which skips
            // validation and deletes at once. takeRecord(true) still uses the row selected when
            // the form was opened.
            String label = command.getLabel();
            if (!label.equals("Save") || validate(editForm)) {
                // Saving adds the edited record and then deletes the old one, so the record gets a
                // new id; when the write fails the old record stays. showList reloads everything
                // afterwards.
                if (!label.equals("Save") || saveForm(editForm)) takeRecord(true);
                // Back to list
                showList();
            }
        } else if (displayable == addForm && validate(addForm)) {
                // In chooser mode the caller receives addCommand together with the list built
                // before this save.
                saveForm(addForm);
                if (listener != null) {
                    listener.commandAction(EmailViewer.addCommand, list);
                } else showList();
        }
    }

    /**
     * Writes the layout readRecord expects. The protocol is stored as the selected choice index.
     * Returns whether the record was written.
     */
    private boolean saveForm(Form form) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeUTF stores a two-byte length followed by the encoded text, so readUTF recovers
            // each string exactly; fields are limited to 128 characters, well within writeUTF's
            // limit.
            dos.writeUTF(nameField.getString());
            dos.writeUTF(emailField.getString());
            if (account) {
                dos.writeUTF(serverField.getString());
                dos.writeUTF(userField.getString());
                dos.writeUTF(passwordField.getString());
                dos.writeByte(protocolGroup.getSelectedIndex());
            }
            dos.flush();
            // The flush comes first so that every buffered byte is in the array before it is
            // copied out.
            return writeRecord(bos.toByteArray());
        } catch (IOException ioe) {
            return false;
        }
    }
    
    /**
     * Writes a record in the contact layout, with getAddress as the display name and getName as
     * the email, matching how initList and mergeEntries compare getName with stored emails. A null
     * getAddress becomes "", so nameFromRecord labels the row with the email instead. Write
     * failures are ignored.
     */
    private void saveEntry(NamedAddress entry) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            String s = entry.getAddress();
            if (s == null) s = "";
            dos.writeUTF(s);
            dos.writeUTF(entry.getName());
            dos.flush();
            writeRecord(bos.toByteArray());
        } catch (IOException ioe) {}
    }

    /**
     * Each call appends a new record. Returns false when the write fails.
     */
    private boolean writeRecord(byte[] data) {
        try {
            // Kept inside the try: if opening failed, store is null and addRecord throws, which is
            // caught and returns false.
            openStore();
            store.addRecord(data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore();
        }
    }

    /**
     * Saves, as contacts, each entry whose getName matches no stored email. Records are loaded
     * once before the loop, so two equal entries in one call are both saved. Example: stored {a@x}
     * with entries {a@x, b@y} saves only b@y.
     */
    protected void mergeEntries(NamedAddress[] entries) {
        if (entries != null) {
            loadRecords();
            for (int i = 0; i < entries.length; ++i) {
                // A null array means the store was empty at load, so every entry is saved.
                if (records != null) {
                    int j = 0;
                    for (; j < records.length 
                            && !records[j].address.equals(entries[i].getName());
                            ++j);
                    if (j == records.length) saveEntry(entries[i]);
                } else saveEntry(entries[i]);
            }
        }
    }

    /**
     * Appends every record whose listIndex equals mark and replaces that value with its row
     * number. With 1 the rows are also checked. Running 1 first and then -1 puts preselected
     * entries at the top, and a row appended once is not appended again.
     */
    private void appendToList(int mark) {
        for (int i = 0; i < records.length; ++i) {
            if (records[i].listIndex == mark) {
                // append returns the new row's index, which now links this record to its row.
                // Example: records [a, b, c] with b preselected give b row 0 in the first pass,
                // then a row 1 and c row 2.
                records[i].listIndex = list.append(records[i].name, null);
                if (mark > 0) {
                    list.setSelectedIndex(records[i].listIndex, true);
                }
            }
        }
    }
    
    /**
     * Marks with 1 the first record whose email equals each preselected entry's getName, then
     * lists the marked records before all the others. With no records the list holds only Back,
     * and no Next command is added.
     */
    private void initList(String title, String nextLabel, int listType, 
            NamedAddress[] selectedEntries) {
        list = new List(title, listType);
        if (records != null) {
            if (selectedEntries != null) {
                for (int selectedIndex = 0; selectedIndex < selectedEntries.length;
                        ++selectedIndex) {
                    String s = selectedEntries[selectedIndex].getName();
                    for (int recordIndex = 0; recordIndex < records.length; ++recordIndex) {
                        if (records[recordIndex].address.equals(s)) {
                            records[recordIndex].listIndex = 1;
                            break;
                        }
                    }
                }
                appendToList(1);
            }
            appendToList(-1);
            if (nextLabel != null) {
                list.addCommand(nextCommand = 
                    new Command(nextLabel, Command.SCREEN, 
                            999));
            }
        }
        list.addCommand(EmailViewer.backCommand);
    }

    /**
     * The store is chosen by account, and true creates it when it is missing. On failure store is
     * null, and the caller's next store call throws inside that caller's own try block.
     */
    private void openStore() {
        try {
            store = RecordStore.openRecordStore(account? "account": "contact", 
                    true);
        } catch (Exception e) {
            store = null;
        }
    }

    /**
     * Row label: accounts always show the display name, while contacts fall back to the email when
     * the display name is empty or missing.
     */
    private String nameFromRecord(byte[] data) {
        readRecord(data);
        return (account || (displayName != null && displayName.length() > 0) ?
            displayName: email);
    }

    private String emailFromRecord(byte[] data) {
        readRecord(data);
        return email;
    }

    /**
     * Orders records by email with String.compareTo, which compares UTF-16 code units and is
     * case-sensitive. Example: "Bob@x" precedes "alice@x" because 'B' (66) is less than 'a' (97).
     * Each call parses both records again and overwrites the scratch fields.
     */
    public int compare(byte[] data1, byte[] data2) {
        int diff = emailFromRecord(data1).compareTo(emailFromRecord(data2));
        return (diff < 0 ? RecordComparator.PRECEDES:
                (diff > 0 ? RecordComparator.FOLLOWS: RecordComparator.EQUIVALENT));
    }
    
    /**
     * Builds a fresh array, with every listIndex at -1, sized by getNumRecords and filled in
     * comparator order. Each record is parsed twice, once for its name and once for its email. If
     * the store cannot be opened, the exception is swallowed and records keeps its earlier value.
     */
    private void loadRecords() {
        RecordEnumeration enumer = null;
        try {
            openStore();
            int count = store.getNumRecords();
            if (count > 0) {
                records = new ContactRecord[count];
                // No filter, so every record is included. The enumeration does not track later
                // changes, which it doesn't need to, since it is used and destroyed within this
                // call.
                enumer = store.enumerateRecords(null, this, false);
                int i = 0;
                while (enumer.hasNextElement()) {
                    int id = enumer.nextRecordId();
                    byte[] data = store.getRecord(id);
                    records[i++] = new ContactRecord(id, nameFromRecord(data),
                            emailFromRecord(data));
                }
            } else records = null;
        } catch (Exception e) {}
        finally {
            // Both the enumeration and the store are released even when reading fails.
            if (enumer != null) enumer.destroy();
            closeStore();
        }
    }

    /**
     * Does nothing when no store is open, so finally blocks can call it after openStore has
     * failed; close errors are ignored and the reference is always dropped.
     */
    private void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
            store = null;
        }
    }
    
}
