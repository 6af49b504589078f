import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screens;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Starts the stand-in gateway and EmailViewer in MicroEmulator's Headless host, and acts on the
 * current screen as a person does.
 */
class Phone {
    static Process gateway;

    static String gatewayUrl;

    private static boolean started;

    /** Starts a fresh stand-in gateway on a free local port. */
    static void startGateway() throws Exception {
        stopGateway();
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/gateway/Gateway.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
        gatewayUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/Web";
    }

    static void stopGateway() {
        if (gateway != null) {
            gateway.destroy();
            gateway = null;
        }
    }

    /** Starts the MIDlet as a fresh process would, with Gateway-URL set in its descriptor. */
    static void start(String gatewayUrl) throws Exception {
        File jad = File.createTempFile("EmailViewer", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("src/main/resources/EmailViewer.jad")), "UTF-8"));
            out.write("Gateway-URL: " + gatewayUrl + "\n");
        }
        if (started) {
            // EmailViewer's statics outlive a MIDlet in this JVM, but not a phone's process.
            EmailViewer.helpView = null;
            EmailViewer.display = null;
        }
        started = true;
        Headless.main(new String[] { "--appclassloader", "system", "EmailViewer", "--propertiesjad",
                jad.getPath() });
        await(() -> EmailViewer.display != null && EmailViewer.display.getCurrent() instanceof Form);
    }

    /** Starts the MIDlet and goes from the welcome form to Main. */
    static void startAtMain() throws Exception {
        start(gatewayUrl);
        fire("OK");
        awaitTitle("Main");
    }

    static void awaitTitle(String title) {
        await(() -> title().equals(title));
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; the screen is " + title() + ": " + text());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Displayable current() {
        return EmailViewer.display.getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null || d.getTitle() == null ? "" : d.getTitle();
    }

    /** What a screen shows: a form's strings, a list's entries, an alert's or text box's text. */
    static String text() {
        Displayable d = current();
        StringBuffer b = new StringBuffer();
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); ++i) {
                if (((Form) d).get(i) instanceof StringItem) {
                    b.append(((StringItem) ((Form) d).get(i)).getText()).append('|');
                }
            }
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); ++i) {
                b.append(((List) d).getString(i)).append('|');
            }
        } else if (d instanceof Alert) {
            b.append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            b.append(((TextBox) d).getString());
        } else if (d instanceof Canvas) {
            b.append(Screens.paint((Canvas) d).strings);
        }
        return b.toString();
    }

    static void fire(String label) {
        Command c = Screens.command(current(), label);
        if (c == null) {
            throw new AssertionError("No " + label + " on " + title() + ": " + text());
        }
        Screens.fire(current(), c);
    }

    /** Fills the text fields of the current form in order. */
    static void fill(String... values) {
        Form form = (Form) current();
        for (int i = 0, j = 0; i < form.size() && j < values.length; ++i) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[j++]);
            }
        }
    }

    /** Opens a Settings entry from Main. */
    static void setting(int index, String title) {
        open("Settings");
        awaitTitle("Settings");
        select(index);
        awaitTitle(title);
    }

    /** OK on a settings screen, then back to Main. */
    static void settingOk() {
        fire("OK");
        awaitTitle("Settings");
        fire("Back");
        awaitTitle("Main");
    }

    /** Adds an account on the Accounts list. */
    static void addAccount(String name, String email, int protocol, String user, String password) {
        fire("Add");
        awaitTitle("Add");
        fill(name, email, "mail.example", user, password);
        ((ChoiceGroup) ((Form) current()).get(2)).setSelectedIndex(protocol, true);
        fire("Add");
        awaitTitle("Accounts");
    }

    /** Dismisses the alert on screen. */
    static void dismiss() {
        Screens.fire(current(), Alert.DISMISS_COMMAND);
    }

    /** Selects a list entry and fires the list's select command. */
    static void select(int index) {
        ((List) current()).setSelectedIndex(index, true);
        Screens.fire(current(), List.SELECT_COMMAND);
    }

    /** Opens an entry of Main. */
    static void open(String entry) {
        List main = (List) current();
        for (int i = 0; i < main.size(); ++i) {
            if (main.getString(i).equals(entry)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("No " + entry + " in " + text());
    }

    /** Waits until the help view has loaded a page that shows text. */
    static Screens page(String text) {
        await(() -> current() == EmailViewer.helpView
                && Screens.command(EmailViewer.helpView, "Stop") == null
                && Screens.paint(EmailViewer.helpView).y(text) != -1);
        return Screens.paint(EmailViewer.helpView);
    }
}
