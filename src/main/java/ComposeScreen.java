/*
 * Runs a compose sequence: a From contact list, then To, Cc and Bcc lists held as ContactManagers,
 * then a subject TextBox, a message TextBox, a send through EmailViewer.helpView and a result
 * Form. commandAction handles every step by checking which command arrived and, where it matters,
 * which screen sent it. Each ContactManager is rebuilt with the screen it leads back to and the
 * addresses it should start with. The message built on send is kept in sentMessage, and the result
 * form reads it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ComposeScreen implements CommandListener {
	private ContactManager fromRecipients;
	private ContactManager toRecipients;
	private ContactManager ccRecipients;
	private ContactManager bccRecipients;
	private TextBox subjectBox;
	private TextBox messageBox;
	private Form resultForm;
	private MailMessage message;
	private Displayable returnScreen;
	private MailMessage sentMessage;
	private List fromList;

	/**
	 * A null msg is replaced by an empty MailMessage, so the subject, body and To lookups below
	 * always have an object to ask.
	 */
	ComposeScreen(List fromList, MailMessage msg, Displayable returnScreen) {
		this.fromList = fromList;
		this.returnScreen = returnScreen;
		if (msg == null) {
			msg = new MailMessage();
		}
		message = msg;
		subjectBox = new TextBox("Subject", message.getSubject(), 1024, TextField.ANY);
		subjectBox.addCommand(EmailViewer.okCommand);
		subjectBox.addCommand(EmailViewer.backCommand);
		subjectBox.setCommandListener(this);
		messageBox = new TextBox("Message Text", message.getBody(), 1024, TextField.ANY);
		messageBox.setCommandListener(this);
		messageBox.addCommand(EmailViewer.sendCommand);
		messageBox.addCommand(EmailViewer.backCommand);
		fromRecipients = new ContactManager(true, "From", this, returnScreen, null);
		// With exactly one From entry the From step is skipped and the To list is built at once,
		// seeded with the message's To addresses.
		if (fromRecipients.list.size() == 1) {
			toRecipients = new ContactManager(false, "To", this, this.returnScreen, message.getTo());
		}
	}

	/**
	 * Commands are matched by identity, so only the shared command objects on EmailViewer and each
	 * manager's own nextCommand are recognised.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == EmailViewer.mainCommand) {
			EmailViewer.display.setCurrent(fromList);
		} else if (c == EmailViewer.doneCommand) {
			// A new result form is built on every done command and worded from helpView's reply
			// status: null, "confirmed", "sent" or anything else.
			resultForm = new Form("Result");
			resultForm.setCommandListener(this);
			resultForm.addCommand(EmailViewer.mainCommand);
			resultForm.addCommand(EmailViewer.backCommand);
			String status = EmailViewer.helpView.getReplyStatus();
			String resultText;
			if (status == null) {
				resultText = "This email message may not have been delivered due to an unexpected error.";
			} else if (status.equals("confirmed")) {
				resultText = "Before this message can be delivered, we must confirm that your email address is valid. " +
						"We have sent a confirmation message to " + sentMessage.getFrom().getName() + ". Please see this " +
						"confirmation message for details.";
			} else if (status.equals("sent")) {
				String subject = sentMessage.getSubject();
				// A null subject becomes "", so the text reads "Your message, '', has been sent."
				// rather than showing "null".
				if (subject == null) {
					subject = "";
				}
				resultText = "Your message, \'" + subject + "\', has been sent.";
			} else {
				resultText = "Unknown status of sent message.";
			}
			resultForm.append(resultText);
			EmailViewer.display.setCurrent(resultForm);
		} else if (c == EmailViewer.addCommand) {
			// Add rebuilds the manager for the list it came from, carrying over its current
			// selections so nothing chosen is lost.
			if (d == fromRecipients.list) {
				fromRecipients = new ContactManager(true, "From", this, fromList, null);
				if (fromRecipients.list.size() == 1) {
					toRecipients = new ContactManager(false, "To", this, this.returnScreen, message.getTo());
				}
			} else if (d == toRecipients.list) {
				Displayable backScreen;
				// The To list goes back to returnScreen when the From step was skipped because
				// From had one entry, and to the From list otherwise.
				if (fromRecipients.list.size() == 1) {
					backScreen = this.returnScreen;
				} else {
					backScreen = fromRecipients.list;
				}
				toRecipients = new ContactManager(false, "To", this, backScreen, toRecipients.getSelectedAddresses());
			} else if (d == ccRecipients.list) {
				ccRecipients = new ContactManager(false, "Cc", this, toRecipients.list, ccRecipients.getSelectedAddresses());
			} else if (d == bccRecipients.list) {
				bccRecipients = new ContactManager(false, "Bcc", this, ccRecipients.list, bccRecipients.getSelectedAddresses());
			}
		} else if (c == EmailViewer.backCommand) {
			// Back follows the sequence in reverse: subject to Bcc, message to subject, result to
			// message. Any other screen goes to returnScreen.
			if (d == subjectBox) {
				EmailViewer.display.setCurrent(bccRecipients.list);
			} else if (d == messageBox) {
				EmailViewer.display.setCurrent(subjectBox);
			} else if (d == resultForm) {
				EmailViewer.display.setCurrent(messageBox);
			} else {
				EmailViewer.display.setCurrent(returnScreen);
			}
		} else if (c == fromRecipients.nextCommand) {
			// Each next command builds the following manager, passing the current list as the
			// screen to go back to.
			toRecipients = new ContactManager(false, "To", this, fromRecipients.list, message.getTo());
		} else if (c == toRecipients.nextCommand) {
			NamedAddress[] selected = toRecipients.getSelectedAddresses();
			// A null selection means no To recipient was chosen. MIDP shows the alert and then
			// returns to the screen that was current, so the user stays on the To list.
			if (selected == null) {
				EmailViewer.display.setCurrent(new Alert("Error", "At least one 'To:' recipient required", null,
						AlertType.ERROR));
			} else {
				ccRecipients = new ContactManager(false, "Cc", this, toRecipients.list, message.getCc());
			}
		} else if (c == ccRecipients.nextCommand) {
			bccRecipients = new ContactManager(false, "Bcc", this, ccRecipients.list, null);
		} else if (c == bccRecipients.nextCommand) {
			EmailViewer.display.setCurrent(subjectBox);
		} else if (c == EmailViewer.okCommand) {
			EmailViewer.display.setCurrent(messageBox);
		} else if (c == EmailViewer.sendCommand) {
			// Each send builds a fresh message from the current widgets. The earlier sentMessage
			// is replaced, so the result form describes only the last send.
			sentMessage = new MailMessage();
			sentMessage.setSubject(subjectBox.getString());
			sentMessage.setTo(toRecipients.getSelectedAddresses());
			sentMessage.setCc(ccRecipients.getSelectedAddresses());
			sentMessage.setBcc(bccRecipients.getSelectedAddresses());
			// loadSelected must run before email and displayName are read, so that they reflect
			// the chosen From entry.
			fromRecipients.loadSelected();
			sentMessage.setFrom(new NamedAddress(fromRecipients.email, fromRecipients.displayName));
			sentMessage.setBody(messageBox.getString());
			// The listener is set before showing helpView and sending, so helpView's commands,
			// such as done, come back to this screen.
			EmailViewer.helpView.commandListener = this;
			EmailViewer.display.setCurrent(EmailViewer.helpView);
			EmailViewer.helpView.sendMail(sentMessage);
		}
	}
}
