/*
 * Drives the help view, the canvas in EmailViewer.helpView, through the headless emulator as a
 * user would. It checks link and anchor navigation, Back, paging and dragging, Stop during a load,
 * and the alert for an unreachable gateway. The gateway process starts once for the class and
 * stops after it, and each test restarts the MIDlet through Phone. The last two tests point the
 * MIDlet at local ports that never answer or refuse connections. Phone.page waits until a load has
 * ended and a given string is drawn, and the tests read positions from what Screens.paint records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Screens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PagesTest {
    @BeforeClass
    public static void gateway() throws Exception {
        Phone.startGateway();
    }

    @AfterClass
    public static void stopGateway() {
        Phone.stopGateway();
    }

    /**
     * Paints the help view, then presses the key the canvas maps to gameAction. Both run on the
     * display's event thread and are waited for, so the next step already sees the key's effect.
     */
    static void key(int gameAction) {
        Screens.paint(EmailViewer.helpView);
        Screens.key(EmailViewer.helpView, gameAction);
    }

    @Test
    public void aboutFollowsLinksAnchorsAndGoesBack() throws Exception {
        Phone.startAtMain();
        Phone.open("About");
        // page returns only once the load is over (no Stop command) and "EmailViewer" is drawn;
        // "Write" must not appear on the About page.
        assertEquals(-1, Phone.page("EmailViewer").y("Write"));
        key(Canvas.FIRE);
        Phone.page("Guide");
        Phone.fire("Back");
        Phone.page("About");
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // The second link is an anchor: the page scrolls so Support is drawn at y 0, and About is
        // scrolled out of view, so y gives -1.
        Screens screen = Screens.paint(EmailViewer.helpView);
        assertEquals(0, screen.y("Support"));
        assertEquals(-1, screen.y("About"));
        // The test expects Back after the anchor jump to leave the help view for Main.
        Phone.fire("Back");
        Phone.awaitTitle("Main");
    }

    @Test
    public void guideShowsTheKeyNamesOfGameAAndD() throws Exception {
        Phone.startAtMain();
        Phone.open("User's Guide");
        String text = Phone.page("Guide").strings.toString();
        Canvas view = EmailViewer.helpView;
        // Vector.toString joins the drawn "x,y:text" entries with ", ", so ":" + name + ","
        // matches only a drawn string equal to the key name that is not the last one drawn; for
        // example "10,40:F1, ".
        assertTrue(text, text.contains(":" + view.getKeyName(view.getKeyCode(Canvas.GAME_A)) + ","));
        assertTrue(text, text.contains(":" + view.getKeyName(view.getKeyCode(Canvas.GAME_D)) + ","));
    }

    @Test
    public void keysPagesPointerAndDragNavigateAPage() throws Exception {
        Phone.startAtMain();
        Phone.open("About");
        Screens screen = Phone.page("EmailViewer");
        int top = screen.y("About");
        int link = screen.y("User's");
        // DOWN then UP cancel out, RIGHT pages down far enough that About is no longer drawn, and
        // LEFT brings it back to its first position.
        key(Canvas.DOWN);
        key(Canvas.UP);
        key(Canvas.RIGHT);
        assertEquals(-1, Screens.paint(EmailViewer.helpView).y("About"));
        key(Canvas.LEFT);
        assertEquals(top, Screens.paint(EmailViewer.helpView).y("About"));
        Screens.press(EmailViewer.helpView, 150, 60);
        Screens.drag(EmailViewer.helpView, 150, 90);
        // Dragging the pointer 30 pixels, from y 60 to 90, moves the page by those 30 pixels, so
        // User's is drawn at its old y minus 30.
        assertEquals(link - 30, Screens.paint(EmailViewer.helpView).y("User's"));
        Screens.drag(EmailViewer.helpView, 150, 60);
        screen = Screens.paint(EmailViewer.helpView);
        // The press lands 2 pixels inside the start of the drawn User's text, which follows that
        // link to the Guide.
        Screens.press(EmailViewer.helpView, screen.x("User's") + 2, screen.y("User's") + 2);
        Phone.page("Guide");
        key(Canvas.FIRE);
        Phone.page("EmailViewer");
    }

    @Test
    public void stopEndsALoad() throws Exception {
        // The bound socket never accepts or answers, so a load through it stays open until Stop
        // ends it.
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone.start("http://127.0.0.1:" + silent.getLocalPort() + "/Web");
            Phone.fire("OK");
            Phone.awaitTitle("Main");
            Phone.open("About");
            // Stop is present only while a load is running, so this waits until the About load has
            // begun.
            Phone.await(() -> Phone.current() == EmailViewer.helpView
                    && Screens.command(EmailViewer.helpView, "Stop") != null);
            Phone.fire("Stop");
            Phone.await(() -> Screens.command(EmailViewer.helpView, "Stop") == null);
            // Gives any event that arrives late after Stop time to change the screen before the
            // checks.
            Thread.sleep(300);
            assertSame(EmailViewer.helpView, Phone.current());
            // No page ever finished loading, so the test expects the help view to have no current
            // URL.
            assertNull(EmailViewer.helpView.getCurrentUrl());
        }
    }

    @Test
    public void anUnreachableGatewayShowsTheErrorAlert() throws Exception {
        int port;
        // Closing the socket frees its port, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Phone.start("http://127.0.0.1:" + port + "/Web");
        Phone.fire("OK");
        Phone.awaitTitle("Main");
        Phone.open("About");
        Phone.awaitTitle("Error");
        assertNotEquals("", Phone.text());
        Phone.dismiss();
        Phone.await(() -> Phone.current() == EmailViewer.helpView);
    }
}
