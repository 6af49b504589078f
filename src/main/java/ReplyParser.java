import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for gateway replies and pages. next() answers XmlPullParser's START_TAG, END_TAG,
 * TEXT and END_DOCUMENT.
 */
class ReplyParser {
	private KXmlParser parser = new KXmlParser();

	ReplyParser(Reader reader) throws IOException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	int next() throws IOException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	String getName() {
		return parser.getName();
	}

	String getText() {
		return parser.getText();
	}

	/**
	 * Null when the current start tag has no such attribute.
	 */
	String getAttribute(String name) {
		return parser.getAttributeValue(null, name);
	}
}
