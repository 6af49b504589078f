import java.util.Hashtable;

public class MailMessage 
{
	private int position;
	private Hashtable headers;
	private String folderName;

	public int getPosition() {
		return position;
	}
	public void setPosition(int value) {
		position = value;
	}

	private NamedAddress from;
	public void setFrom(NamedAddress string) {
		from = string;
	}
	public NamedAddress getFrom() {
		return from;
	}
	private NamedAddress to[];
	public void setTo(NamedAddress string[]) {
		to = string;
	}
	public NamedAddress[] getTo() {
		return to;
	}
	private NamedAddress cc[];
	public void setCc(NamedAddress string[]) {
		cc = string;
	}
	public NamedAddress[] getCc() {
		return cc;
	}
	private NamedAddress bcc[];
	public void setBcc(NamedAddress string[]) {
		bcc = string;
	}
	public NamedAddress[] getBcc() {
		return bcc;
	}

	private String subject;
	public void setMessageId(String string) {
		messageId = string;
	}
	public String getMessageId() {
		return messageId;
	}

	private String messageId;
	public int getUid() {
		return uid;
	}

	public boolean isNew() {
		return isNew;
	}

	int uid;
	boolean isNew;

	public void setFolderName(String string) {
		folderName = string;
	}
	public String getFolderName() {
		return folderName;
	}

	public void setSubject(String string) {
		subject = string;
	}
	public String getSubject() {
		return subject;
	}

	/**
	 * Creates the header table on first use and stores a null value as an empty string, since
	 * Hashtable rejects null values.
	 */
	public void setHeader(String name, String value) {
		if (headers == null) {
			headers = new Hashtable();
		}
		if (value == null)
			value = "";
		headers.put(name, value);
	}

	/**
	 * Returns null both when no header was ever set and when this name is absent.
	 */
	public String getHeader(String name) {
		if (headers == null)
			return null;
		return (String) headers.get(name);
	}
}
