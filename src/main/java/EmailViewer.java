/*
 * The MIDlet shows a welcome form on first start, then a main menu whose rows open receiving,
 * composing, accounts, contacts, the About page, the User's Guide and settings. The Display, the
 * Command objects and a single MailPageCanvas are static and shared with other screens, which
 * compare commands by identity. Settings are bytes in one record of the "Settings" store: 0 images
 * on or off, 1 messages per display, 2 the header listing mode, 3 the small-font flag. getSetting
 * reads one byte, and setSetting rewrites the whole record by deleting it and adding a new one.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class EmailViewer extends MIDlet implements CommandListener {

    /**
     * Set to null once it has been shown, so it appears only on the first start.
     */
    private Form welcomeForm = new Form(null);

    /**
     * Built once in startApp; startApp can run again after a pause, and the null checks keep
     * existing screens.
     */
    private List mainList;

    private List settingsList;

    private Form receiveForm;

    /**
     * Reused for the Images, Listing and Font Size screens; commandAction tells which one by the
     * second character of its title.
     */
    private List optionsList;

    private TextField messagesField;

    /**
     * Opened and closed within each getSetting or setSetting call; closeSettings resets both
     * fields to null.
     */
    private static RecordStore settingsStore;

    private static RecordEnumeration settingsEnumeration;

    /**
     * Assigned in startApp before any screen is shown; other screens use it to switch displays.
     */
    public static Display display;

    /**
     * These shared instances are matched by identity, so screens must add these exact objects for
     * their listeners to recognise them.
     */
    public static final Command backCommand = new Command("Back", Command.BACK,
            4);

    public static final Command okCommand = new Command("OK", Command.OK, 1);

    public static final Command exitCommand = new Command("Exit", Command.EXIT,
            99);

    public static final Command selectCommand = new Command("Select", 
            Command.SCREEN, 1);

    public static final Command stopCommand = new Command("Stop", Command.STOP, 
            1);

    public static final Command addCommand = new Command("Add", Command.SCREEN, 
            100);

    public static final Command sendCommand = new Command("Send", Command.SCREEN, 
            100);

    public static final Command mainCommand = new Command("Main", Command.SCREEN, 
            100);

    public static final Command doneCommand = new Command("Done", Command.SCREEN, 
            100);

    public static final Command openCommand = new Command("Open", Command.SCREEN, 
            101);

    /**
     * Same label and priority as openCommand, but a separate instance, so listeners checking
     * identity can tell the two apart.
     */
    public static final Command openAltCommand = new Command("Open", 
            Command.SCREEN, 101);

    public static final Command deleteCommand = new Command("Delete", 
            Command.SCREEN, 102);

    public static final Command editCommand = new Command("Edit", Command.SCREEN, 
            100);

    public static final Command replyCommand = new Command("Reply", 
            Command.SCREEN, 99);

    public static final Command replyAllCommand = new Command("Reply All", 
            Command.SCREEN, 100);

    public static final Command detailsCommand = new Command("Details", 
            Command.SCREEN, 101);

    public static final Command nextCommand = new Command("Next", 
            Command.SCREEN, 106);

    /**
     * Created in startApp and reused for both help pages; ContactManager checks returnTo against
     * it.
     */
    public static MailPageCanvas helpView;

    public EmailViewer() {
        try {
            // If the image fails to load, the form shows only the text.
            welcomeForm.append(Image.createImage("/r.png"));
        } catch (IOException e) {}

        String aboutText = "\nEmailViewer 1.1.2\nTrial version\n\nby Example Software";
        welcomeForm.append(aboutText);
        welcomeForm.addCommand(okCommand);
        welcomeForm.setCommandListener(this);
    }

    public void startApp() {
        display = Display.getDisplay(this);
        if (mainList == null) {
            mainList = new List("Main", List.IMPLICIT);
            mainList.addCommand(exitCommand);
            mainList.addCommand(selectCommand);
            mainList.setCommandListener(this);

            mainList.append("Receive", null);
            mainList.append("Send", null);
            mainList.append("My Accounts", null);
            mainList.append("Contacts", null);
            mainList.append("About", null);
            mainList.append("User's Guide", null);
            mainList.append("Settings", null);
        }

        if (helpView == null) {
            helpView = new MailPageCanvas();
            // The descriptor's Gateway-URL, when set, replaces the coded gateway address.
            String gateway = getAppProperty("Gateway-URL");
            if (gateway != null) helpView.setServerUrl(gateway);
        }

        // If a screen is already current on resume, it is left as is; otherwise the first start
        // shows the welcome form and later starts show the main menu.
        if (display.getCurrent() == null) {
            if (welcomeForm != null) {
                display.setCurrent(welcomeForm);
                welcomeForm = null;
            } else display.setCurrent(mainList);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void commandAction(Command command, Displayable displayable) {
        // Screens are checked before commands, so OK on the options and Messages screens is
        // handled here and never reaches the welcome-form OK branch below.
        if (displayable == optionsList) {
            // Leaving an options screen with any command
            if (command == okCommand) {
                // Ok
                char c = optionsList.getTitle().charAt(1);
                if (c == 'h') {
                    // headers
                    boolean from = optionsList.isSelected(0);
                    // From only gives 0, Subject only gives 1 and both give 2; with neither
                    // checked, from is false and the value is 1, the same as Subject only.
                    int value = (from && optionsList.isSelected(1)? 
                        2: (from? 0: 1));
                    setSetting(2, value);
                } else if (c == 'o') {
                    // font sizes
                    setSetting(3, optionsList.isSelected(0)? 1: 0);
                } else if (c == 'm') {
                    // images
                    setSetting(0, optionsList.isSelected(0)? 1: 0);
                }
            }
            // Back and OK both return to Settings; only OK saves.
            display.setCurrent(settingsList);
        } else if (displayable == settingsList) {
            // Select or back
            if (command == backCommand) {
                // Back (from the Settings screen)
                display.setCurrent(mainList);
            } else if (command == selectCommand || command == List.SELECT_COMMAND) {
                // The indexes follow the order of the rows appended to the Settings list: Images,
                // Messages, Listing, Fonts.
                int index = settingsList.getSelectedIndex();
                Displayable opts = null;
                if (index == 0) {
                    // Images
                    optionsList = new List("Images", List.MULTIPLE);
                    optionsList.append("Enable images", null);
                    // A default of 1 means images are enabled when nothing has been stored.
                    optionsList.setSelectedIndex(0, getSetting(0, 1) == 1);
                    opts = optionsList;
                } else if (index == 1) {
                    // Messages
                    receiveForm = new Form("Receive");
                    messagesField = new TextField("Messages per display: ", 
                        "" + getSetting(1, 10), 6, TextField.NUMERIC);
                    receiveForm.append(messagesField);
                    opts = receiveForm;
                } else if (index == 2) {
                    // Listing
                    optionsList = new List("Show message", List.MULTIPLE);
                    optionsList.append("From:", null);
                    optionsList.append("Subject:", null);
                    // Inverse of the encoding above: 0 checks From, 1 checks Subject, 2 checks
                    // both; the default 1 checks only Subject.
                    byte setting = getSetting(2, 1);
                    if (setting == 0 || setting == 2) {
                        optionsList.setSelectedIndex(0, true);
                    }
                    if (setting == 1 || setting == 2) {
                        optionsList.setSelectedIndex(1, true);
                    }
                    opts = optionsList;
                } else if (index == 3) {
                    // Fonts
                    optionsList = new List("Font Size", List.MULTIPLE);
                    optionsList.append("Use small font", null);
                    if (getSetting(3, 0) == 1) {
                        optionsList.setSelectedIndex(0, true);
                    }
                    opts = optionsList;
                }
                // Null only for an index outside 0..3, such as -1 when no row is selected.
                if (opts != null) {
                    opts.addCommand(backCommand);
                    opts.addCommand(okCommand);
                    opts.setCommandListener(this);
                    display.setCurrent(opts);
                }
            }
        } else if (displayable == receiveForm) {
            // Leaving the Messages screen
            if (command == okCommand) {
                try {
                    // Unparsable input and values below 1 are ignored, and the stored value stays.
                    // The setting is one byte, so larger values are stored as 127.
                    int value = Integer.parseInt(messagesField.getString());
                    if (value > 0) {
                        setSetting(1, Math.min(value, 127));
                    }
                } catch (NumberFormatException nfe) {}
            }
            display.setCurrent(settingsList);
        } else if (command == okCommand) {
            display.setCurrent(mainList);
        } else if (command == exitCommand) {

            // destroyApp is empty here; notifyDestroyed tells the platform that the MIDlet has
            // ended.
            destroyApp(false);
            notifyDestroyed();
        } else if (command == selectCommand || command == List.SELECT_COMMAND) {

            // The indexes follow the append order in startApp: 0 Receive, 1 Send, 2 My Accounts, 3
            // Contacts, 4 About, 5 User's Guide, 6 Settings.
            int index = mainList.getSelectedIndex();
            if (index == 3) {
                // The manager shows its own list and is not kept; passing mainList as returnTo
                // makes Back come back here.
                new ContactManager(false, mainList);
            } else if (index == 2) {
                new ContactManager(true, mainList);
            } else if (index == 4) {
                helpView.show(this, mainList);
                display.setCurrent(helpView);
                helpView.navigateTo("docs.example/ev-1.1/");
            } else if (index == 5) {
                helpView.show(this, mainList);
                display.setCurrent(helpView);
                // The names of the device's GAME_A and GAME_D keys are looked up at run time and
                // passed as two pairs labelled A and D.
                helpView.load("docs.example/ev-1.1/guide/", 
                        null, null, 
                        new NamedAddress[] { 
                            new NamedAddress("A", 
                                helpView.getKeyName(helpView.getKeyCode(Canvas.GAME_A))),
                            new NamedAddress("D",
                                helpView.getKeyName(helpView.getKeyCode(Canvas.GAME_D)))
                        }, 
                        "UTF-8");
            } else if (index == 6) {
                // Rebuilt on each visit, so every visit starts with no row selected.
                settingsList = new List("Settings", List.IMPLICIT);
                settingsList.append("Images", null);
                settingsList.append("Messages", null);
                settingsList.append("Listing", null);
                settingsList.append("Fonts", null);
                settingsList.addCommand(backCommand);
                settingsList.addCommand(selectCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);
            } else if (index == 1) {
                helpView.show(null, null);
                new ComposeScreen(mainList, null, mainList);
            } else if (index == 0) {
                new MessageBrowser(mainList);
            }
        }
    }

    /**
     * Destroys the enumeration before closing its store and clears both fields so the next call
     * starts fresh; close errors are ignored.
     */
    private static void closeSettings() {
        if (settingsEnumeration != null) {
            settingsEnumeration.destroy();
            settingsEnumeration = null;
        }
        if (settingsStore != null) {
            try {
                settingsStore.closeRecordStore();
            } catch (Exception e) {}
            settingsStore = null;
        }
    }

    /**
     * Returns byte index of the first record, or defaultValue narrowed to a byte when the store is
     * empty or the record is too short. When the store does not exist, the four defaults are
     * written, creating it, yet this call still returns the caller's default. Trace: a new record
     * of {0,0,0,0} becomes {0,0,1,0}, then {1,0,1,0}, then {1,10,1,0}, and stays so after the last
     * write.
     */
    public static byte getSetting(int index, int defaultValue) {
        byte value = (byte)defaultValue;
        try {
            settingsStore = RecordStore.openRecordStore("Settings", false);
            settingsEnumeration = settingsStore.enumerateRecords(null, null,
                    false);
            // An empty store or an index beyond the record throws, which falls to the general
            // catch and leaves the default.
            value = settingsStore.getRecord(settingsEnumeration.nextRecordId())[index];
        } catch (RecordStoreNotFoundException nfe) {
            // Default settings
            setSetting(2, 1);
            setSetting(0, 1);
            setSetting(1, 10);
            setSetting(3, 0);
        } catch (Exception e) {
        } finally {
            closeSettings();
        }
        return value;
    }

    /**
     * The record is deleted and added again, so its id changes on every write while the store
     * still holds a single record.
     */
    private static void setSetting(int index, int value) {
        try {
            settingsStore = RecordStore.openRecordStore("Settings", true);
            settingsEnumeration = settingsStore.enumerateRecords(null, null, 
                    false);
            byte[] data;
            if (settingsEnumeration.hasNextElement()) {
                int recordId = settingsEnumeration.nextRecordId();
                data = settingsStore.getRecord(recordId);
                settingsStore.deleteRecord(recordId);
                // Grows a short record to index + 1 bytes and copies the old bytes over; new Java
                // arrays start at zero. Example: with a 4-byte record and index 5, bytes 4 and 5
                // are 0 before byte 5 is set.
                if (index + 1 > data.length) {
                    byte[] temp = new byte[index + 1];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    for (int i = data.length; i < index; ++i)  temp[i]= 0;
                    data = temp;
                }
            } else {
                // A first record starts as four zero bytes, which covers indexes 0 to 3.
                data = new byte[] { 0, 0, 0, 0 };
            }
            data[index] = (byte)value;
            settingsStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeSettings();
        }
    }

}
