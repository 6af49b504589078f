/*
 * Drives the mail screens: account choice, folder or message lists, message display, details,
 * deletion and replies, all routed through commandAction. Requests are started on
 * EmailViewer.helpView, and mode records their kind. When doneCommand arrives, mode 1 shows a
 * deletion notice and mode 2 lists the fetched entries. Each list is pushed onto history before
 * moving deeper, so back pops to the previous list, or to the account screen when history is
 * empty. start and end hold the uid range for the next summary fetch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MessageBrowser implements CommandListener {
	private ContactManager account;
	private int selectedIndex;
	private MailMessage messages[];
	private Vector history = new Vector();
	private List messageList;
	private Form resultForm;
	private Form noticeForm;
	private Form detailsForm;
	private String url;
	private int start, end;

	private List accountList;
	/**
	 * With exactly one account, the constructor continues at once by simulating OK, so the user
	 * never sees the choice screen.
	 */
	MessageBrowser(List accountList) {
		this.accountList = accountList;

		account = new ContactManager(true, "Account", this, accountList, null);
		if (account.list.size() == 1) {
			commandAction(EmailViewer.okCommand, null);
		}
	}

	/**
	 * Appends one line such as To: a,b followed by a newline. Each address gets a trailing comma,
	 * and the last comma is replaced by the newline. A null array appends nothing.
	 */
	private void appendAddresses(Form form, String header, NamedAddress addresses[]) {
		if (addresses != null) {
			StringBuffer b = new StringBuffer(header + ": ");
			for (int j = 0; j < addresses.length; ++j) {
				b.append(addresses[j].toString() + ',');
			}
			b.setCharAt(b.length() - 1, '\n');
			form.append(b.toString());
		}
	}

 	/**
 	 * With messages set, builds an implicit List whose commands depend on whether it lists
 	 * messages or folders. With messages null, shows a Result form carrying result, or a default
 	 * text.
 	 */
 	private void showList(String result) {
		if (messages != null) {
			int display;
			String title;
			// The kind of list is taken from the first entry: type 2 lists messages, anything
			// else lists folders.
			if (messages[0].getType() == 2) {
				title = "Messages";
				display = 1;
			} else {
				title = "Folders";
				display = 0;
			}
			// Setting 0 shows the sender address, 1 shows the subject, and 2 shows both on two
			// lines; any other value leaves only the [New] marker.
			byte setting = EmailViewer.getSetting(2, 1);
			messageList = new List(title, List.IMPLICIT);
			for (int i = 0; i < messages.length; ++i) {
				StringBuffer b = new StringBuffer();
				if (display != 0) {
					if (messages[i].isNew()) {
						b.append("[New] ");
					}
					if (setting == 0 || setting == 2) {
						NamedAddress a = messages[i].getFrom();
						if (a != null && a.getAddress() != null) {
							b.append(a.getAddress());
						} else {
							b.append("(No From)");
						}
						if (setting == 2) {
							b.append('\n');
						}
					}
					if (setting == 1 || setting == 2) {
						if (messages[i].getSubject() != null) {
							b.append(messages[i].getSubject());
						} else {
							b.append("(No Subject)");
						}
					}
				} else {
					b.append(messages[i].getFolderName());
				}
				messageList.append(b.toString(), null);
			}

			messageList.setCommandListener(this);
			messageList.addCommand(EmailViewer.backCommand);
			if (display != 0) {
				messageList.addCommand(EmailViewer.openCommand);
				messageList.addCommand(EmailViewer.detailsCommand);
				messageList.addCommand(EmailViewer.deleteCommand);
			} else {
				messageList.addCommand(EmailViewer.openAltCommand);
			}
			messageList.addCommand(EmailViewer.nextCommand);
			EmailViewer.display.setCurrent(messageList);
		} else {
			resultForm = new Form("Result");
			resultForm.setCommandListener(this);
			resultForm.addCommand(EmailViewer.mainCommand);
			resultForm.addCommand(EmailViewer.backCommand);
			if (result == null) {
				result = "No further data to display";
			}
			resultForm.append(result);
			EmailViewer.display.setCurrent(resultForm);

		}
	}

	/**
	 * Records the pending helpView request: 0 for display, 1 for delete, 2 for summary fetch.
	 * doneCommand acts only on 1 and 2.
	 */
	private int mode;
	/** previous screen, used for Details screen */
	private Displayable previous;
	public void commandAction(Command c, Displayable d) {
		if (c == EmailViewer.deleteCommand) {
			// The current list is saved so that back can return to it after the deletion notice.
			history.addElement(messages);
			EmailViewer.helpView.show(this, accountList);
			int ids[] = new int[1];
			selectedIndex = messageList.getSelectedIndex();
			ids[0] = messages[selectedIndex].getUid();
			mode = 1;
			EmailViewer.display.setCurrent(EmailViewer.helpView);
			EmailViewer.helpView.deleteMessages(ids, url, account.password, messages[selectedIndex].getFolderName());
		} else if (c == EmailViewer.openCommand ||
					(d == messageList && messages != null && messages[0].getType() == 2 && c == List.SELECT_COMMAND)) {
			// displaying a message
			selectedIndex = messageList.getSelectedIndex();
			EmailViewer.helpView.show(this, messageList);
			EmailViewer.helpView.addCommand(EmailViewer.deleteCommand);
			EmailViewer.helpView.addCommand(EmailViewer.replyCommand);
			EmailViewer.helpView.addCommand(EmailViewer.replyAllCommand);
			EmailViewer.helpView.addCommand(EmailViewer.detailsCommand);
			EmailViewer.display.setCurrent(EmailViewer.helpView);
			mode = 0;
			EmailViewer.helpView.displayMessage(messages[selectedIndex].getUid(), messages[selectedIndex].getFolderName(), url, account.password);
		} else if (c == EmailViewer.detailsCommand) {
			// The screen the details were opened from is kept so that OK returns to it instead of
			// starting a fetch.
			previous = EmailViewer.display.getCurrent();
			detailsForm = new Form("Details");
			selectedIndex = messageList.getSelectedIndex();
			MailMessage m = messages[selectedIndex];
			if (m.getFrom() != null) {
				detailsForm.append("From: " + m.getFrom() + '\n');
			}
			appendAddresses(detailsForm, "To", m.getTo());
			appendAddresses(detailsForm, "Cc", m.getCc());
			if (m.getSubject() != null) {	
				detailsForm.append("Subject: " + m.getSubject() + '\n');
			}
			if (m.getHeader("Date") != null) {
				detailsForm.append("Date: " + m.getHeader("Date") + '\n');
			}
			detailsForm.setCommandListener(this);
			detailsForm.addCommand(EmailViewer.okCommand);
			EmailViewer.display.setCurrent(detailsForm);
		} else if (c == EmailViewer.mainCommand) {
			EmailViewer.display.setCurrent(accountList);
		} else if (c == EmailViewer.replyCommand || c == EmailViewer.replyAllCommand) {
			MailMessage m = messages[selectedIndex];
			MailMessage reply = new MailMessage();
			reply.setFrom(new NamedAddress(account.email, account.displayName));
			// A subject that already starts with re:, in any case and after trimming, is kept as
			// is; otherwise Re: is prefixed. A null subject leaves the reply without one.
			String s = m.getSubject();
			if (s != null)
				if (! s.trim().toLowerCase().startsWith("re:")) {
					reply.setSubject("Re: " + m.getSubject());
				} else {
					reply.setSubject(m.getSubject());
				}
			// For reply all, the array has room for the sender and every original To entry. Slot 0 is
			// the sender, and the remaining slots take To entries whose name differs from the account
			// email. Unfilled slots are cut off.
			int count = 1;
			if (c == EmailViewer.replyAllCommand) {
				reply.setCc(m.getCc());
				if (m.getTo() != null)
					count += m.getTo().length;
			}
			NamedAddress[] recipients = new NamedAddress[count];
			recipients[0] = m.getFrom();
			if (c == EmailViewer.replyAllCommand) {
				int i = 1;
				String ownEmail = account.email.toLowerCase();
				for (int j = 0; i < count && j < m.getTo().length; j++) {
					NamedAddress address = m.getTo()[j];
					if (! address.getName().toLowerCase().equals(ownEmail)) {
						recipients[i++] = address;
						if (i == count)
							break;
					}
				}
				// Example: with To names b and A@X and account email a@x, count is 3 and slots 0
				// and 1 are filled, so the array is cut to length 2.
				if (i < count) {
					NamedAddress[] filled = new NamedAddress[i];
					System.arraycopy(recipients, 0, filled, 0, i);
					recipients = filled;
				}
			}
			reply.setTo(recipients);
			// The reply's To and Cc entries are merged into a ContactManager before a
			// ComposeScreen is created for the reply.
			ContactManager contacts = new ContactManager(false, null);
			contacts.mergeEntries(reply.getTo());
			contacts.mergeEntries(reply.getCc());
			new ComposeScreen(accountList, reply, EmailViewer.helpView);
		} else if (c == EmailViewer.doneCommand) {
			// A non-null status text from helpView is reported as a completed deletion.
			if (mode == 1) {
				noticeForm = new Form("Result");
				noticeForm.setCommandListener(this);
				noticeForm.addCommand(EmailViewer.mainCommand);
				noticeForm.addCommand(EmailViewer.backCommand);
				if (EmailViewer.helpView.getStatusText() != null) {
					noticeForm.append("This message has been deleted.");
				} else {
					noticeForm.append("This message no longer exists.");
				}
				EmailViewer.display.setCurrent(noticeForm);
			} else if (mode == 2) {
				// The fetched entries replace messages even when they are null; in that case
				// showList displays the error text.
				messages = EmailViewer.helpView.getEntries();
				showList(EmailViewer.helpView.getErrorText());
			}
		} else if (c == EmailViewer.addCommand) {
			account = new ContactManager(true, "Account", this, accountList, null);
			if (account.list.size() == 1) {
				commandAction(EmailViewer.okCommand, null);
			}
		} else if (c == account.nextCommand) {
			commandAction(EmailViewer.okCommand, null);
		} else if (c == EmailViewer.backCommand) {
			// From a list, result or notice screen, back resets the range to 0 and pops history.
			// On the notice form, the popped list is fetched again through the OK path instead of
			// being redisplayed.
			if (d == messageList || d == resultForm || d == noticeForm) {
				end = start = 0;
				if (! history.isEmpty()) {
					messages = (MailMessage[]) history.lastElement();
					history.removeElementAt(history.size() - 1);
					if (d == noticeForm) {
						commandAction(EmailViewer.okCommand, noticeForm);
					} else {
						showList(null);
					}
				} else {
					EmailViewer.display.setCurrent(account.list.size() == 1 ? accountList : account.list);
				}
			} else if (d != noticeForm) {
				EmailViewer.display.setCurrent(account.list.size() == 1 ? accountList : account.list);
			}
		} else if (c == EmailViewer.okCommand ||
					(c == List.SELECT_COMMAND && d == messageList && messages != null && messages[0].getType() == 1) ||
					c == EmailViewer.openAltCommand || c == EmailViewer.nextCommand) {
			// displaying a folder or message, depending on context
			if (previous != null) {
				EmailViewer.display.setCurrent(previous);
				previous = null;
			} else {
				if (c != EmailViewer.okCommand) {
					if (d == messageList) {
						selectedIndex = messageList.getSelectedIndex();
						history.addElement(messages);
						if (c == EmailViewer.nextCommand) {
							// Next asks for the range below the last uid shown: with last uid 50
							// and a setting of 10, start is 49 and end is 40, and both are floored
							// at 0.
							int last = messages[messages.length - 1].getUid();
							start = last - 1;
							end = last - EmailViewer.getSetting(1, 10);
							if (start < 0)
								start = 0;
							if (end < 0)
								end = 0;
						}
					}
				}
				// With no range set, the pair sent is -1 and minus the setting; for example, -1
				// and -10.
				if (start == 0 && c != EmailViewer.nextCommand) {
					start = -1;
					end = -EmailViewer.getSetting(1, 10);
				}
				account.loadSelected();

				String folder = null;
				// Protocol 0 builds a pop URL fixed to INBOX. Otherwise the URL is imap, with the
				// selected entry's folder when coming from the list or notice form, and null
				// otherwise.
				if (account.protocol == 0) {
					url = "pop://";
					folder = "INBOX";
				} else {
					if (d != null) {
						if (d == messageList || d == noticeForm) {
							folder = messages[selectedIndex].getFolderName();
						}
					}
					url = "imap://";
				}
				url += MailPageCanvas.urlEncode(account.userName) + "@" + account.server;
				EmailViewer.helpView.show(this, accountList);
				EmailViewer.display.setCurrent(EmailViewer.helpView);
				mode = 2;
				EmailViewer.helpView.requestSummary(url, start, end, account.password, folder, "To:Subject:From:Cc:Date:");
			}
		}
	}
}
