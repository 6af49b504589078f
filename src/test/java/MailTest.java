/*
 * End-to-end tests of the mail screens against the local gateway, which is started and stopped
 * around every test. Helpers post straight to the gateway to deliver mail or read a mailbox. Other
 * helpers add accounts through the app and walk its list screens by firing commands, then waiting
 * for a title or for the list text, written as entries each followed by '|'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailTest {
    @Before
    public void start() throws Exception {
        Phone.startGateway();
        Phone.startAtMain();
    }

    @After
    public void stop() {
        Phone.stopGateway();
    }

    /** Asks the stand-in gateway directly, as another mail client would. */
    static String gateway(String target, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Phone.gatewayUrl + "?url="
                + URLEncoder.encode(target, StandardCharsets.UTF_8)).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void mail(String to, String cc, String subject) throws Exception {
        // Delivers a message by asking the gateway for a mailto: target, with the header fields
        // and a body built from the subject.
        gateway("mailto:" + to, "From", "alice@mail.example (Alice)", "To", to, "Cc", cc, "Subject", subject,
                "Body", subject + " body");
    }

    static String inbox(String user, String password) throws Exception {
        // Returns the raw summary reply for the user's inbox, as read straight from the gateway.
        return gateway("pop://" + user + "@mail.example", "COMMAND", "SUMMARY", "NUM", "-1/-9", "FOLDER", "INBOX",
                "FILTER", "Subject:", "PASSWORD", password);
    }

    static void account(String name, String email, int protocol, String user, String password) {
        // Leaves the app at Main afterwards; protocol 0 is used in the POP tests and 1 in the IMAP
        // test.
        Phone.open("My Accounts");
        Phone.awaitTitle("Accounts");
        Phone.addAccount(name, email, protocol, user, password);
        fire("Back", "Main");
    }

    static void bob() {
        account("Bob", "bob@mail.example", 0, "bob", "hunter2");
    }

    static void receive() {
        Phone.open("Receive");
    }

    static void awaitList(String text) {
        Phone.await(() -> Phone.text().equals(text));
    }

    static void fire(String command, String title) {
        Phone.fire(command);
        Phone.awaitTitle(title);
    }

    @Test
    public void popReceiveListsNewestFirstByTheListingSettingAndReportsErrors() throws Exception {
        bob();
        mail("bob@mail.example", "", "One");
        mail("bob@mail.example", "", "Two");
        receive();
        awaitList("[New] Two|[New] One|");
        fire("Back", "Main");
        Phone.setting(2, "Show message");
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.settingOk();
        receive();
        awaitList("[New] Alice\nTwo|[New] Alice\nOne|");
        fire("Back", "Main");
        account("Wrong", "wrong@mail.example", 0, "bob", "wrong");
        account("Alice", "alice@mail.example", 0, "alice", "secret");
        receive();
        awaitList("Alice|Bob|Wrong|");
        Phone.select(2);
        Phone.awaitTitle("Result");
        assertEquals("Login failed: wrong user name or password|", Phone.text());
        fire("Back", "Account");
        Phone.select(0);
        Phone.awaitTitle("Result");
        assertEquals("No further data to display|", Phone.text());
    }

    @Test
    public void imapReceiveListsFoldersThenMessages() throws Exception {
        account("Bob", "bob@mail.example", 1, "bob", "hunter2");
        mail("bob@mail.example", "", "Hello");
        receive();
        awaitList("INBOX|Sent|");
        assertEquals("Folders", Phone.title());
        Phone.select(0);
        awaitList("[New] Hello|");
        fire("Back", "Folders");
        Phone.select(1);
        Phone.awaitTitle("Result");
    }

    @Test
    public void openShowsTheMessageAndDetailsAndMarksItRead() throws Exception {
        bob();
        mail("bob@mail.example", "carol@x.example", "Hi");
        receive();
        awaitList("[New] Hi|");
        Phone.select(0);
        Phone.page("body");
        Phone.fire("Details");
        Phone.awaitTitle("Details");
        String details = Phone.text();
        assertTrue(details, details.startsWith("From: alice@mail.example (Alice)\n|To: bob@mail.example\n|"
                + "Cc: carol@x.example\n|Subject: Hi\n|Date: "));
        Phone.fire("OK");
        Phone.page("body");
        fire("Back", "Messages");
        fire("Back", "Main");
        receive();
        awaitList("Hi|");
    }

    @Test
    public void nextListsOlderMessagesAndBackReturns() throws Exception {
        // Sets two messages per page; Next moves to older pages and Back returns to newer ones.
        Phone.setting(1, "Receive");
        Phone.fill("2");
        Phone.settingOk();
        bob();
        for (int i = 1; i <= 5; ++i) {
            mail("bob@mail.example", "", "M" + i);
        }
        receive();
        awaitList("[New] M5|[New] M4|");
        Phone.fire("Next");
        awaitList("[New] M3|[New] M2|");
        Phone.fire("Next");
        awaitList("[New] M1|");
        Phone.fire("Back");
        awaitList("[New] M3|[New] M2|");
        Phone.fire("Back");
        awaitList("[New] M5|[New] M4|");
        fire("Back", "Main");
    }

    @Test
    public void deleteRemovesTheMessageOrSaysItIsGone() throws Exception {
        bob();
        mail("bob@mail.example", "", "Keep");
        mail("bob@mail.example", "", "Drop");
        receive();
        awaitList("[New] Drop|[New] Keep|");
        fire("Delete", "Result");
        assertEquals("This message has been deleted.|", Phone.text());
        Phone.fire("Back");
        awaitList("[New] Keep|");
        // Only Keep is left, so the one entry's num is its id; the message is then deleted behind
        // the app's back, and the app's own delete reports it gone.
        String uid = inbox("bob", "hunter2").replaceAll(".*<entry num=\"(\\d+)\".*", "$1");
        gateway("pop://bob@mail.example", "COMMAND", "DELETE", "NUM", uid, "FOLDER", "INBOX", "PASSWORD", "hunter2");
        fire("Delete", "Result");
        assertEquals("This message no longer exists.|", Phone.text());
    }

    /** Walks the compose wizard from the To list to the subject, checking what each list has checked. */
    static String toSubject(String to, String cc) {
        Phone.awaitTitle("To");
        assertEquals(to, checked());
        fire("Next", "Cc");
        assertEquals(cc, checked());
        fire("Next", "Bcc");
        fire("Next", "Subject");
        // Returns the subject box's prefilled text.
        return Phone.text();
    }

    /** Goes back from the subject through the compose wizard to the message list. */
    static void backToMessages() {
        fire("Back", "Bcc");
        fire("Back", "Cc");
        fire("Back", "To");
        fire("Back", "Messages");
    }

    /**
     * Joins the selected entries, each followed by '|'; gives "" when none is selected.
     */
    static String checked() {
        List list = (List) Phone.current();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (list.isSelected(i)) {
                b.append(list.getString(i)).append('|');
            }
        }
        return b.toString();
    }

    @Test
    public void replyAndReplyAllAddressTheSenderAndTheOthers() throws Exception {
        bob();
        gateway("mailto:bob@mail.example", "From", "alice@mail.example (Alice)", "To",
                "bob@mail.example, dan@x.example", "Cc", "carol@x.example", "Subject", "Re: Plan", "Body", "b");
        receive();
        awaitList("[New] Re: Plan|");
        Phone.select(0);
        Phone.page("b");
        Phone.fire("Reply");
        assertEquals("Re: Plan", toSubject("Alice|", ""));
        backToMessages();
        Phone.select(0);
        Phone.page("b");
        Phone.fire("Reply All");
        assertEquals("Re: Plan", toSubject("Alice|dan@x.example|", "carol@x.example|"));
        backToMessages();
        fire("Back", "Main");
        Phone.open("Contacts");
        awaitList("Alice|carol@x.example|dan@x.example|");
        fire("Back", "Main");
        gateway("mailto:dan@x.example", "From", "alice@mail.example (Alice)", "To", "dan@x.example", "Bcc",
                "bob@mail.example", "Subject", "Two", "Body", "c");
        gateway("mailto:bob@mail.example", "From", "alice@mail.example (Alice)", "Bcc", "bob@mail.example",
                "Subject", "Three", "Body", "d");
        receive();
        awaitList("[New] Three|[New] Two|Re: Plan|");
        // With the list now Three, Two, Re: Plan, index 1 is Two, sent To dan with Bob in Bcc, and
        // index 0 is Three, which has no To; Reply All then checks only the sender plus any To
        // address.
        String[][] replies = { { "1", "c", "Alice|dan@x.example|" }, { "0", "d", "Alice|" } };
        for (String[] reply : replies) {
            Phone.select(Integer.parseInt(reply[0]));
            Phone.page(reply[1]);
            Phone.fire("Reply All");
            toSubject(reply[2], "");
            backToMessages();
        }
    }

    @Test
    public void sendWalksTheWizardAndDelivers() throws Exception {
        account("Alice", "alice@mail.example", 0, "alice", "secret");
        account("Ghost", "ghost@nowhere.example", 0, "ghost", "x");
        Phone.open("Send");
        Phone.awaitTitle("From");
        Phone.select(0);
        Phone.awaitTitle("To");
        Phone.fire("Add");
        Phone.awaitTitle("Add");
        Phone.fill("Bob", "bob@mail.example");
        fire("Add", "To");
        awaitList("Bob|");
        // Next with no To checked shows an error, and dismissing it returns to To.
        fire("Next", "Error");
        assertEquals("At least one 'To:' recipient required", Phone.text());
        Phone.dismiss();
        Phone.awaitTitle("To");
        ((List) Phone.current()).setSelectedIndex(0, true);
        fire("Next", "Cc");
        fire("Next", "Bcc");
        fire("Next", "Subject");
        ((TextBox) Phone.current()).setString("Hello");
        fire("OK", "Message Text");
        fire("Back", "Subject");
        fire("Back", "Bcc");
        fire("Back", "Cc");
        fire("Back", "To");
        // Backing out to From and starting again keeps the subject, since the sent message is
        // still titled Hello.
        fire("Back", "From");
        Phone.select(0);
        Phone.awaitTitle("To");
        ((List) Phone.current()).setSelectedIndex(0, true);
        fire("Next", "Cc");
        fire("Next", "Bcc");
        fire("Next", "Subject");
        fire("OK", "Message Text");
        ((TextBox) Phone.current()).setString("Hi Bob");
        fire("Send", "Result");
        assertEquals("Your message, 'Hello', has been sent.|", Phone.text());
        // The delivered message is checked by reading Bob's inbox straight from the gateway.
        assertTrue(inbox("bob", "hunter2").contains("<Subject>Hello</Subject>"));
        fire("Back", "Message Text");
        fire("Back", "Subject");
        fire("Back", "Bcc");
        fire("Back", "Cc");
        fire("Back", "To");
        fire("Back", "From");
        // The second sending account's delivery is refused, with a message starting "Before this
        // message can be delivered".
        Phone.select(1);
        Phone.awaitTitle("To");
        ((List) Phone.current()).setSelectedIndex(0, true);
        fire("Next", "Cc");
        fire("Next", "Bcc");
        fire("Next", "Subject");
        fire("OK", "Message Text");
        fire("Send", "Result");
        assertTrue(Phone.text().startsWith("Before this message can be delivered"));
    }
}
