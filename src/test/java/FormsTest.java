/*
 * Drives the forms page of the built-in guide through the phone emulation and checks what is drawn
 * or what the action page reports was sent. Helpers scroll to a label, tap or toggle relative to
 * its drawn position, and edit text boxes or lists. The gateway runs once for the whole class,
 * while every test restarts at the main screen and reopens the forms page, so each test begins
 * from the page's initial field values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screens;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {
    @BeforeClass
    public static void gateway() throws Exception {
        Phone.startGateway();
    }

    @AfterClass
    public static void stopGateway() {
        Phone.stopGateway();
    }

    @Before
    public void start() throws Exception {
        Phone.startAtMain();
        openForms();
    }

    static void openForms() {
        Phone.open("User's Guide");
        tap(Phone.page("Guide"), "Forms");
        Phone.page("Name:");
    }

    static Screens screen() {
        return Screens.paint(EmailViewer.helpView);
    }

    /** Scrolls from the top of the page down until label is drawn in the upper part of the screen. */
    static Screens show(String label) {
        Screens.drag(EmailViewer.helpView, 0, 0);
        for (int i = 0; i < 8; ++i) {
            Screens.key(EmailViewer.helpView, Canvas.LEFT);
        }
        Screens screen = screen();
        for (int i = 1; i < 40 && (screen.y(label) < 0 || screen.y(label) > 100); ++i) {
            Screens.drag(EmailViewer.helpView, 0, 20 * i);
            screen = screen();
        }
        return screen;
    }

    static void tap(Screens screen, String word) {
        // Presses 2 pixels inside the word's top-left corner.
        Screens.press(EmailViewer.helpView, screen.x(word) + 2, screen.y(word) + 2);
    }

    static void tap(String word) {
        tap(show(word), word);
    }

    /** Presses the checkbox or radio button before label. */
    static void toggle(String label) {
        Screens screen = show(label);
        // Presses 8 pixels left of the label and 4 down, which falls on the box drawn before it.
        Screens.press(EmailViewer.helpView, screen.x(label) - 8, screen.y(label) + 4);
    }

    /** Presses at x, y of what lies on the line below label. */
    static void tapBelow(String label, int x, int y) {
        // x and y are offsets into the line below, which starts one font height under the label's
        // top.
        Screens.press(EmailViewer.helpView, x, show(label).y(label) + EmailViewer.helpView.font.getHeight() + y);
    }

    /** Edits the text box that is open, with OK or Cancel. */
    static String edit(String value, String command) {
        Phone.await(() -> Phone.current() instanceof TextBox);
        // Captures the text before editing, so callers can check the field's previous value.
        String old = Phone.text();
        ((TextBox) Phone.current()).setString(value);
        Phone.fire(command);
        Phone.await(() -> Phone.current() == EmailViewer.helpView);
        return old;
    }

    /** Presses a submit button and returns what the action page says it was sent. */
    static String submit(String button) {
        tap(button);
        return sent();
    }

    static String sent() {
        // Strips every "number,number:" prefix from the drawn strings, so assertions compare text
        // only.
        String text = Phone.page("Sent").strings.toString().replaceAll("\\d+,\\d+:", "");
        Phone.fire("Back");
        Phone.page("Name:");
        return text;
    }

    @Test
    public void textFieldsOpenTheirTextBoxAndKeepOrDropTheEdit() {
        // FIRE on the initial focus opens the name field's text box, as the old value Ann returned
        // by edit shows.
        Screens.key(EmailViewer.helpView, Canvas.FIRE);
        assertEquals("Ann", edit("Bob", "OK"));
        tapBelow("Secret:", 5, 3);
        assertEquals("pw", edit("abc", "OK"));
        tapBelow("Note:", 5, 3);
        assertEquals("Hello", edit("Hi", "Cancel"));
        Screens screen = screen();
        // The password is drawn as "***", and the cancelled edit leaves Hello in place.
        assertTrue(screen.y("Bob") != -1 && screen.y("***") != -1 && screen.y("Hello") != -1);
        assertEquals(-1, screen.y("abc"));
    }

    static List list() {
        Phone.await(() -> Phone.current() instanceof List);
        return (List) Phone.current();
    }

    static void close(String command) {
        Phone.fire(command);
        Phone.await(() -> Phone.current() == EmailViewer.helpView);
    }

    @Test
    public void togglesAndSelectsChangeWhatIsSent() {
        toggle("News");
        toggle("Small");
        tap("Tue");
        // Day is a single choice: selecting the first entry clears the second.
        list().setSelectedIndex(0, true);
        assertFalse(list().isSelected(1));
        close("OK");
        tap("Mon");
        list().setSelectedIndex(1, true);
        // Cancel discards the change, so Mon is still shown.
        close("Cancel");
        assertTrue(show("Mon").y("Mon") != -1);
        tapBelow("Topics:", 5, 3);
        list().setSelectedIndex(0, true);
        list().setSelectedIndex(2, true);
        // Topics allows several choices: the first and third stay selected and the second is
        // cleared.
        list().setSelectedIndex(1, false);
        assertTrue(list().isSelected(0));
        close("OK");
        String sent = submit("Save");
        assertTrue(sent, sent.contains("news=yes, size=s, pay=card, day=Mon, topics=a,, c, token=t1,"));
    }

    @Test
    public void submitSendsTheFieldsAndThePressedButtonByPostAndGetAndResetRestores() {
        // Only the pressed button's field carries a value: send=Send, while save and the image
        // button's point stay empty.
        String sent = submit("Send");
        assertTrue(sent, sent.contains("name=Ann, secret=pw, note=Hello, news=, size=m, pay=card, day=Tue, "
                + "topics=b, token=t1, save=, send=Send, pick.x=, pick.y=, q=, in=, go=, all="));
        // All submits a second form, whose action receives none of the first form's fields.
        sent = submit("All");
        assertTrue(sent, sent.contains("name=, secret=, note=, news=, size=, pay=, day=, topics=, token=, save=, "
                + "send=, pick.x=, pick.y=, q=mail, in=Inbox,, Sent, go=, all=All"));
        Screens.key(EmailViewer.helpView, Canvas.FIRE);
        edit("Zed", "OK");
        toggle("News");
        toggle("Cash");
        // Reset brings the initial values back, so Ann and the first form's defaults are sent
        // again.
        tap("Reset");
        assertTrue(show("Ann").y("Ann") != -1);
        sent = submit("Save");
        assertTrue(sent, sent.contains("name=Ann, secret=pw, note=Hello, news=, size=m, pay=card,"));
    }

    @Test
    public void anImageSubmitSendsThePointPressed() {
        // The point sent is the press position inside the image, 10 across and 7 down.
        tapBelow("Pick:", 10, 7);
        String sent = sent();
        assertTrue(sent, sent.contains("save=, send=, pick.x=10, pick.y=7, q="));
    }

    @Test
    public void imagesAreDrawnOnlyWithTheImagesSetting() throws Exception {
        assertTrue(show("Picture:").images > 0);
        assertTrue(EmailViewer.helpView.pageCache.size() > 0);
        Phone.fire("Back");
        Phone.page("Guide");
        Phone.fire("Back");
        Phone.awaitTitle("Main");
        // Clears the Images setting; after the page is reopened, nothing is fetched, the cache
        // stays empty and a text placeholder is drawn.
        Phone.setting(0, "Images");
        ((List) Phone.current()).setSelectedIndex(0, false);
        Phone.settingOk();
        openForms();
        Screens screen = show("Picture:");
        assertEquals(0, screen.images);
        assertTrue(screen.strings.toString().contains(":[Image]"));
        assertEquals(0, EmailViewer.helpView.pageCache.size());
    }

    static void mapPress(int x, int y) {
        tapBelow("Map:", x, y);
    }

    @Test
    public void imageMapAreasAndIsmapFollowTheirLinks() {
        // Each press falls in one area of the map, whose link ends in the expected query.
        String[][] presses = { { "3", "3", "?rect" }, { "25", "18", "?circle" }, { "44", "5", "?poly" } };
        for (String[] press : presses) {
            mapPress(Integer.parseInt(press[0]), Integer.parseInt(press[1]));
            String shown = Phone.page("Shown").strings.toString();
            assertTrue(shown, shown.contains("forms/shown.html" + press[2]));
            Phone.fire("Back");
            Phone.page("Name:");
        }
        // A press outside every area leaves the page where it is.
        mapPress(3, 28);
        assertTrue(screen().y("Map:") != -1);
        // An ismap image inside a link sends the press position as the query "12,9".
        tapBelow("Point:", 12, 9);
        String shown = Phone.page("Shown").strings.toString();
        assertTrue(shown, shown.contains("forms/shown.html?12,9"));
    }
}
