/*
 * Mutable holder for one mail entry: type, addresses, subject, body, folder name, uid and new
 * flag, plus a lazily created header table.
 */
import java.util.Hashtable;

public class MailMessage 
{
	private int type;
	private Hashtable headers;
	private String folderName;

	public int getType() {
		return type;
	}
	public void setType(int value) {
		type = value;
	}

	private NamedAddress from;
	public void setFrom(NamedAddress value) {
		from = value;
	}
	public NamedAddress getFrom() {
		return from;
	}
	private NamedAddress to[];
	public void setTo(NamedAddress value[]) {
		to = value;
	}
	public NamedAddress[] getTo() {
		return to;
	}
	private NamedAddress cc[];
	public void setCc(NamedAddress value[]) {
		cc = value;
	}
	public NamedAddress[] getCc() {
		return cc;
	}
	private NamedAddress bcc[];
	public void setBcc(NamedAddress value[]) {
		bcc = value;
	}
	public NamedAddress[] getBcc() {
		return bcc;
	}

	private String subject;
	public void setBody(String value) {
		body = value;
	}
	public String getBody() {
		return body;
	}

	private String body;
	public int getUid() {
		return uid;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * uid and isNew have no setters in this class, only package access.
	 */
	int uid;
	boolean isNew;

	public void setFolderName(String value) {
		folderName = value;
	}
	public String getFolderName() {
		return folderName;
	}

	public void setSubject(String value) {
		subject = value;
	}
	public String getSubject() {
		return subject;
	}

	/**
	 * The table is created on first write. A null value is stored as an empty string, because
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
