/*
 * Checks the Accounts and Contacts lists and the Settings screens through the user interface. It
 * checks adding, validating, sorting, editing, deleting, and that values are read back when a
 * screen is reopened from Main. Before each test, the MIDlet is started afresh and brought to
 * Main, and the first test expects the account list to be empty at that point. Values that can't
 * be seen on a screen are read with EmailViewer.getSetting(index, default).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class StoresTest {
    @Before
    public void start() throws Exception {
        Phone.startAtMain();
    }

    @Test
    public void accountsAreAddedCheckedListedByEmailEditedAndDeleted() {
        Phone.open("My Accounts");
        Phone.awaitTitle("Accounts");
        Phone.fire("Add");
        Phone.awaitTitle("Add");
        // fill sets the form's text fields in order (name, email, server, user, password); the
        // empty server must be refused with an error alert.
        Phone.fill("Work", "work@mail.example", "", "user", "pw");
        Phone.fire("Add");
        Phone.awaitTitle("Error");
        assertEquals("POP / IMAP server must be entered.", Phone.text());
        Phone.dismiss();
        Phone.awaitTitle("Add");
        Phone.fire("Back");
        Phone.awaitTitle("Accounts");
        // Back from a refused Add must store nothing, and no earlier account is expected at this
        // point.
        assertEquals(0, ((List) Phone.current()).size());
        // The protocol index picks an entry in the ChoiceGroup, which is form item 2.
        Phone.addAccount("Zed", "zed@mail.example", 1, "user", "pw");
        Phone.addAccount("Amy", "amy@mail.example", 0, "user", "pw");
        // Zed was added first, yet the list is expected in name order.
        assertEquals("Amy|Zed|", Phone.text());
        Phone.select(1);
        Phone.awaitTitle("Edit");
        Form edit = (Form) Phone.current();
        assertEquals("zed@mail.example", ((TextField) edit.get(1)).getString());
        // The edit form must show the stored email and the protocol chosen when adding (1).
        assertEquals(1, ((ChoiceGroup) edit.get(2)).getSelectedIndex());
        ((TextField) edit.get(0)).setString("Zoe");
        Phone.fire("Save");
        // Renaming Zed to Zoe is expected to keep the list in name order after the save.
        Phone.await(() -> Phone.text().equals("Amy|Zoe|"));
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.fire("Delete");
        // Delete on the list first opens a confirmation screen titled Delete, whose own Delete
        // command removes the entry.
        Phone.awaitTitle("Delete");
        Phone.fire("Delete");
        Phone.await(() -> Phone.text().equals("Zoe|"));
        Phone.fire("Back");
        Phone.awaitTitle("Main");
        Phone.open("My Accounts");
        // Leaving for Main and reopening the list must show the same contents.
        Phone.await(() -> Phone.text().equals("Zoe|"));
    }

    @Test
    public void contactsNeedAnEmailAndShowItWithoutAName() {
        Phone.open("Contacts");
        Phone.awaitTitle("Contacts");
        Phone.fire("Add");
        Phone.awaitTitle("Add");
        Phone.fill("Ann", "");
        Phone.fire("Add");
        Phone.awaitTitle("Error");
        // A contact with a name but no email is refused with this alert text.
        assertEquals("Email address must be entered.", Phone.text());
        Phone.dismiss();
        Phone.awaitTitle("Add");
        Phone.fire("Back");
        Phone.awaitTitle("Contacts");
        Phone.fire("Add");
        Phone.awaitTitle("Add");
        Phone.fill("", "bob@mail.example");
        Phone.fire("Add");
        // A contact without a name is listed by its email.
        Phone.await(() -> Phone.text().equals("bob@mail.example|"));
        Phone.fire("Add");
        Phone.awaitTitle("Add");
        Phone.fill("Ann", "ann@mail.example");
        Phone.fire("Add");
        Phone.await(() -> Phone.text().equals("Ann|bob@mail.example|"));
        Phone.select(1);
        Phone.awaitTitle("Edit");
        // Editing the same email under a new name is expected to replace the entry, not add a
        // second one.
        Phone.fill("Bob", "bob@mail.example");
        Phone.fire("Save");
        Phone.await(() -> Phone.text().equals("Ann|Bob|"));
        // No entry is chosen before Delete, and the expected result shows Ann, the first entry,
        // removed.
        Phone.fire("Delete");
        Phone.awaitTitle("Delete");
        Phone.fire("Delete");
        Phone.await(() -> Phone.text().equals("Bob|"));
        Phone.fire("Back");
        Phone.awaitTitle("Main");
        Phone.open("Contacts");
        // Reopening Contacts from Main must show only the remaining contact.
        Phone.await(() -> Phone.text().equals("Bob|"));
    }

    @Test
    public void settingsAreStoredAndShownAgain() {
        // Settings entry 0 opens Images, whose first entry is checked when first shown; unchecking
        // it is expected to store 0.
        Phone.setting(0, "Images");
        assertTrue(((List) Phone.current()).isSelected(0));
        ((List) Phone.current()).setSelectedIndex(0, false);
        Phone.settingOk();
        assertEquals(0, EmailViewer.getSetting(0, 1));
        Phone.setting(2, "Show message");
        // In Show message, only entry 1 is checked at first; with entry 0 checked as well, the
        // test expects 2 stored.
        assertTrue(((List) Phone.current()).isSelected(1));
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.settingOk();
        assertEquals(2, EmailViewer.getSetting(2, 1));
        Phone.setting(3, "Font Size");
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.settingOk();
        // The test expects 1 stored after choosing the first Font Size entry.
        assertEquals(1, EmailViewer.getSetting(3, 0));
        Phone.setting(0, "Images");
        // Reopening each setting must show the stored choices again.
        assertTrue(!((List) Phone.current()).isSelected(0));
        Phone.fire("Back");
        Phone.awaitTitle("Settings");
        Phone.select(2);
        Phone.awaitTitle("Show message");
        assertTrue(((List) Phone.current()).isSelected(0) && ((List) Phone.current()).isSelected(1));
    }

    @Test
    public void messagesPerDisplayKeepsItsValueForZeroOrText() {
        // 25 is stored first; then "0" and an empty field must each leave the stored 25 unchanged.
        for (String value : new String[] { "25", "0", "" }) {
            Phone.setting(1, "Receive");
            Phone.fill(value);
            Phone.settingOk();
            // The default 10 would be returned only if nothing were stored, so 25 shows that the
            // value is kept.
            assertEquals(25, EmailViewer.getSetting(1, 10));
        }
        Phone.setting(1, "Receive");
        // The Receive form shows the kept value, not the rejected input.
        assertEquals("25", ((TextField) ((Form) Phone.current()).get(0)).getString());
    }
}
