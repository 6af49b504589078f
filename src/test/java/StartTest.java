/*
 * Starts the MIDlet and checks the welcome form's image and version text, the entries of Main, and
 * that Exit ends the MIDlet. It uses a port no gateway is expected on, because no request is made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void welcomeShowsImageAndVersionThenMainThenExit() throws Exception {
        Phone.start("http://127.0.0.1:9/Web");
        Form welcome = (Form) Phone.current();
        assertTrue(welcome.get(0) instanceof ImageItem);
        assertTrue(Phone.text().contains("EmailViewer 1.1.2"));
        Phone.fire("OK");
        Phone.awaitTitle("Main");
        assertEquals("Receive|Send|My Accounts|Contacts|About|User's Guide|Settings|", Phone.text());
        Phone.fire("Exit");
        // After Exit, the emulator's current MIDlet must no longer be an EmailViewer.
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof EmailViewer));
    }
}
