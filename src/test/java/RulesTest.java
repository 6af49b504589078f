/*
 * Checks PageLoader's decoding and link resolution, and LimitedInputStream's byte limit, by
 * calling them directly rather than through screens. Port 9 in the gateway URL is only a
 * placeholder, since no request is made.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void host() throws Exception {
        // MailPageCanvas's fonts come from the emulator's device.
        Phone.start("http://127.0.0.1:9/Web");
    }

    @Test
    public void decodeUndoesUrlEncode() {
        // The input holds a lone "\n" but the expected result has "\r\n", so the round trip is
        // expected to turn a line feed into CR LF.
        assertEquals("a b&c=d/\u00e9\r\n100%+", PageLoader.decode(MailPageCanvas.urlEncode("a b&c=d/\u00e9\n100%+")));
    }

    @Test
    public void linksResolveAgainstThePageTheyAreOn() {
        // With no page to resolve against, the link comes back unchanged.
        assertEquals("docs.example/", PageLoader.resolve(null, "docs.example/"));
        assertEquals("mailto:a@b.example", PageLoader.resolve("docs.example/a/", "mailto:a@b.example"));
        // A relative path replaces the last segment of the base, and the base's query and fragment
        // are dropped.
        assertEquals("docs.example/a/guide/", PageLoader.resolve("docs.example/a/b.html?x#y", "guide/"));
        // A path starting with "/" keeps only the host of the base.
        assertEquals("docs.example/c/", PageLoader.resolve("docs.example/a/b.html", "/c/"));
        // A link made of only a query keeps the base's path and replaces its query.
        assertEquals("docs.example/a/map?3,4", PageLoader.resolve("docs.example/a/map?1,2", "?3,4"));
    }

    @Test
    public void aBodyIsReadOnlyToTheLengthTheGatewayGives() throws Exception {
        // The limit is 4 of the 6 bytes: reading 3 leaves 1, so a request for 5 gives 1, and the
        // next read gives -1 (end of stream).
        InputStream in = new LimitedInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
        byte[] buffer = new byte[8];
        assertEquals(3, in.read(buffer, 0, 3));
        assertEquals(1, in.read(buffer, 3, 5));
        assertEquals(-1, in.read());
        assertArrayEquals("abcd".getBytes(), java.util.Arrays.copyOf(buffer, 4));
    }
}
