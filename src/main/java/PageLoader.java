/*
 * Loads one address through the gateway on a background thread, and either hands a mail reply to
 * the canvas's response source or lays an HTML-like page out as positioned cells. run resolves the
 * target against the referrer and opens it through open and connect, which retry once on the
 * fallback gateway. layout walks the parser's events and moves a pen (x, y, lineHeight) while it
 * tracks the current link or button owner, the open form, the select being read, the text being
 * collected and the image maps. The cells, items, image blocks and anchors containers come from
 * the caller and are filled in place. loadImages then reuses the same connection field for each
 * image, and stop closes whichever connection is current.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;

/**
 * Runs one load on its own thread: asks the gateway for the target, hands a mail reply to the
 * canvas's source listener, or lays a page out into the canvas's cells, items and anchors and
 * then fetches its images.
 */
class PageLoader implements Runnable {
    /**
     * Supplies font, screen size, gateway addresses, page cache and the listeners that every
     * status and result goes to.
     */
    private MailPageCanvas canvas;

    /**
     * May be relative to referrer and may carry a #fragment, which run strips from the request and
     * later uses to jump to an anchor.
     */
    private String url;

    /**
     * Only a case-insensitive POST sends the data as the body; anything else, null included,
     * appends it to the query.
     */
    private String method;

    /**
     * Ready-made request data; when non-null it takes priority over params in encode.
     */
    private String body;

    /**
     * Name/address pairs that encode form-encodes when body is null.
     */
    private NamedAddress[] params;

    /**
     * Charset for decoding the page text, with null meaning UTF-8; request data is always sent as
     * UTF-8 bytes whatever this holds.
     */
    private String charset;

    /**
     * Serves both as the base for resolving url and as the Referer header.
     */
    private String referrer;

    /**
     * Output list of laid-out cells; every index handed to an item is taken from its size right
     * after an append.
     */
    private Vector cells;

    /**
     * Output list of the interactive items (links, fields, toggles, choices, buttons, map areas),
     * each tied to cell indexes.
     */
    private Vector items;

    /**
     * Image cells queued for loadImages; filled only when the canvas has images enabled.
     */
    private Vector imageBlocks;

    /**
     * Maps an anchor name to the y of the line on which its a tag started.
     */
    private Hashtable anchors;

    /**
     * Set from another thread by stop and checked between steps, so a stopped load reports nothing
     * further.
     */
    private volatile boolean stopped = false;

    /**
     * Replaced by each connect so that stop, on another thread, can close whichever request is in
     * flight.
     */
    private volatile HttpConnection connection;

    /**
     * Names the current phase; run passes it along with any failure so the report says which phase
     * failed.
     */
    private String status = "Contacting server";

    /** Pen position and the height of the line being laid out. */
    private int x, y, lineHeight;

    /** Text colour: blue inside a link. */
    private int color;

    /** The link or button that takes the cells being laid out, or null. */
    private Item owner;

    /** The form being laid out, and the select, option or textarea whose text is collected. */
    private RecipientSet form;

    /**
     * While non-null, text outside an option is dropped, and each closing option is added to this
     * group.
     */
    private SelectionGroup group;

    private String fieldName, optionValue;

    /**
     * True when the option being read has a selected attribute.
     */
    private boolean optionSelected;

    private int rows, columns;

    /**
     * Non-null only while an option or textarea is open; TEXT events then go here instead of being
     * laid out.
     */
    private StringBuffer fieldText;

    /** Image maps by name, each a Vector of its areas, and the map being read. */
    private Hashtable maps = new Hashtable();

    /**
     * addArea appends to this, so a map tag must have been read before its areas.
     */
    private Vector map;

    /**
     * Only stores its arguments; nothing is fetched until run.
     */
    PageLoader(MailPageCanvas canvas, String url, String method, String body,
            NamedAddress[] params, String charset, String referrer,
            Vector cells, Vector items, Vector imageBlocks, Hashtable anchors) {
        this.canvas = canvas;
        this.url = url;
        this.method = method;
        this.body = body;
        this.params = params;
        this.charset = charset;
        this.referrer = referrer;
        this.cells = cells;
        this.items = items;
        this.imageBlocks = imageBlocks;
        this.anchors = anchors;
    }

    /**
     * Ends the load: nothing more is reported to the canvas.
     */
    void stop() {
        // Set before closing, so an IOException that the close causes on the loader thread is
        // treated as a stop and not reported.
        stopped = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Runs the whole load in order: request, then either the mail hand-off or layout, anchor jump,
     * repaint and images. The error listener is told at the start, once a page's response arrives,
     * and at the end unless the load was stopped.
     */
    public void run() {
        ErrorListener listener = canvas.getListener();
        listener.onError(1, 0, null);
        try {
            // A link is resolved against the page it was found on, which rememberPath handed
            // over as the referrer.
            String target = resolve(referrer, url);
            // For "h/a.html#top" the request goes to "h/a.html" and fragment becomes "top"; the
            // full target with fragment is still kept as the current URL and as the base for
            // images.
            String fragment = null;
            int pos = target.indexOf('#');
            if (pos != -1) {
                fragment = target.substring(pos + 1);
            }
            canvas.setStatus(status, 0, null);
            InputStream in = open(pos == -1 ? target : target.substring(0, pos),
                    method, encode());
            // getLength gives -1 when the length is unknown; only a known length wraps the stream,
            // so reading stops after that many bytes.
            String type = connection.getType();
            int length = (int) connection.getLength();
            if (length >= 0) {
                in = new LimitedInputStream(in, length);
            }
            // A mail reply skips layout and images entirely and goes straight to the source
            // listener with the possibly limited stream.
            if (type != null && type.startsWith("application/reqwireless-email")) {
                canvas.getSourceListener().handleResponse(type, in, length);
            } else if (!stopped) {
                listener.onError(1, 100, null);
                // Set before layout, so the canvas already has the new URL while the page is being
                // laid out.
                canvas.setCurrentUrl(target);
                status = "Loading text";
                canvas.setStatus(status, 50, null);
                layout(new ReplyParser(new InputStreamReader(in,
                        charset == null ? "UTF-8" : charset)), target);
                // Anchors are filled during layout, so the jump can only come after it.
                if (fragment != null) {
                    canvas.jumpToAnchor(decode(fragment));
                }
                // Repainting before loadImages shows the text while images are still on their way.
                canvas.repaint();
                loadImages();
            }
            in.close();
        } catch (Throwable t) {
            if (!stopped) {
                canvas.setStatus(status, 100, t);
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        // finishLoading runs after both success and failure, but never after stop.
        if (!stopped) {
            canvas.finishLoading();
            listener.onError(64, 100, null);
        }
    }

    /**
     * The load's pairs form-encoded, or the body when one was given; null when there is neither.
     */
    private String encode() {
        // Returns null when neither is given, so a GET adds nothing to the query and connect sends
        // an empty POST body.
        if (body != null || params == null) {
            return body;
        }
        // Pairs are joined with '&' in array order, each as encoded name '=' encoded address, so
        // two pairs give "n1=v1&n2=v2".
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < params.length; ++i) {
            if (i > 0) {
                data.append('&');
            }
            data.append(MailPageCanvas.urlEncode(params[i].getName())).append('=')
                    .append(MailPageCanvas.urlEncode(params[i].getAddress()));
        }
        return data.toString();
    }

    /**
     * Asks the gateway for target; when serverUrl cannot be reached, fallbackUrl is tried once.
     */
    private InputStream open(String target, String mtd, String data)
            throws IOException {
        // A null method, or any method other than POST in any letter case, means GET.
        boolean post = mtd != null && mtd.toUpperCase().equals("POST");
        // The gateway is always asked for the target through its url parameter; the target never
        // becomes the request address itself.
        String query = "?url=" + MailPageCanvas.urlEncode(target);
        // For GET the form data follows the url parameter after '&', so the gateway receives both.
        if (!post && data != null) {
            query += '&' + data;
        }
        // Only one retry, on fallbackUrl; it is skipped when stopped, since stop closing the
        // connection also raises an IOException, and a failing fallback propagates to the caller.
        try {
            connect(canvas.serverUrl + query, post, data);
        } catch (IOException e) {
            if (stopped) {
                throw e;
            }
            connect(canvas.fallbackUrl + query, post, data);
        }
        return connection.openInputStream();
    }

    /**
     * Sends one request to address. Headers are set before the output stream is opened, because an
     * HttpConnection accepts request properties only before it connects.
     */
    private void connect(String address, boolean post, String data)
            throws IOException {
        // Assigned to the field first, so stop can close this request while it is being sent.
        connection = (HttpConnection) Connector.open(address);
        connection.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
        connection.setRequestProperty("User-Agent", canvas.userAgent);
        if (canvas.locale != null) {
            connection.setRequestProperty("Accept-Language", canvas.locale);
        }
        if (referrer != null) {
            connection.setRequestProperty("Referer", referrer);
        }
        if (post) {
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            // A null data still produces a POST, with an empty body.
            out.write((data == null ? "" : data).getBytes("UTF-8"));
            out.close();
        }
        // The response code is the first answer from the gateway.
        connection.getResponseCode();
    }

    /**
     * Fetches the images of the page, each under its own URL in the page cache.
     */
    private void loadImages() throws IOException {
        status = "Loading images";
        // Images are fetched one at a time in layout order, and the loop ends early once stop is
        // called.
        for (int i = 0; i < imageBlocks.size() && !stopped; ++i) {
            // Progress runs from 50 up toward 100; with 4 images the steps are 50, 62, 75 and 87,
            // because of integer division.
            canvas.setStatus(status, 50 + 50 * i / imageBlocks.size(), null);
            ImageBlock block = (ImageBlock) imageBlocks.elementAt(i);
            // src was already resolved against the page in addImage, so each image is its own
            // gateway request.
            InputStream in = open(block.src, null, null);
            // Responses whose type is not an image are read no further and dropped, so a failed
            // image leaves the cache unchanged.
            if (connection.getType().startsWith("image/")) {
                canvas.pageCache.put(block.src, Image.createImage(in));
                canvas.repaint();
            }
            in.close();
            // Closed here, before the next open replaces the connection field.
            connection.close();
        }
    }

    /**
     * Resolves href against the absolute URL base: a scheme or no base keeps href as it is, '/'
     * starts at base's host, '?' replaces base's query, anything else replaces its last segment.
     */
    static String resolve(String base, String href) {
        // Any ':' anywhere in href, as in "mailto:x", keeps href unchanged, just as a null base
        // does.
        if (base == null || href.indexOf(':') != -1) {
            return href;
        }
        // The fragment and then the query are cut from base, so that neither carries over into the
        // result.
        int end = base.indexOf('#');
        if (end != -1) {
            base = base.substring(0, end);
        }
        end = base.indexOf('?');
        if (end != -1) {
            base = base.substring(0, end);
        }
        // "?q=1" against "h/d/p.html?x" gives "h/d/p.html?q=1".
        if (href.startsWith("?")) {
            return base + href;
        } else if (href.startsWith("/")) {
            end = base.indexOf('/');
            return (end == -1 ? base : base.substring(0, end)) + href;
        }
        // "q.html" against "h/d/p.html" gives "h/d/q.html"; a base without '/' gives href alone,
        // since lastIndexOf returns -1.
        return base.substring(0, base.lastIndexOf('/') + 1) + href;
    }

    /**
     * Undoes MailPageCanvas.urlEncode.
     */
    static String decode(String value) {
        // Bytes are collected first and decoded as UTF-8 at the end, so %XX sequences that
        // together form one multi-byte character become that single character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < value.length()) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            return new String(out.toByteArray());
        }
    }

    /**
     * Advances by the finished line's height, then resets to one font line, so an empty line still
     * takes one line of text.
     */
    private void newLine() {
        y += lineHeight;
        x = 0;
        lineHeight = canvas.font.getHeight();
    }

    /**
     * Appends a cell at the pen, wrapping first when it would pass the screen's right edge, and
     * hands its index to the current owner.
     */
    private int addCell(Cell cell) {
        // The x > 0 test places a cell wider than the screen at the start of a line, instead of
        // wrapping before it again and again.
        if (x > 0 && x + cell.getWidth() > canvas.screenWidth) {
            newLine();
        }
        cell.posX = x;
        cell.posY = y;
        cells.addElement(cell);
        // A space width is added after every cell, because text cells hold single words with no
        // spaces of their own.
        x += cell.getWidth() + canvas.font.charWidth(' ');
        // A tall cell, such as an image, makes the whole line as high as itself.
        if (cell.getHeight() > lineHeight) {
            lineHeight = cell.getHeight();
        }
        int index = cells.size() - 1;
        // Called once for each cell laid out while an owner is set, so a three-word link receives
        // three indexes.
        if (owner != null) {
            owner.setIndex(index);
        }
        return index;
    }

    /**
     * Lays text out word by word.
     */
    private void addText(String text) {
        // Every character up to ' ' separates words, so runs of whitespace create no empty cells:
        // "  hi  there" becomes "hi" and "there". The loop goes one past the end to flush the last
        // word.
        int start = -1;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) <= ' ') {
                if (start != -1) {
                    addCell(new TextCell(text.substring(start, i), 0, 0,
                            canvas.font, color));
                    start = -1;
                }
            } else if (start == -1) {
                start = i;
            }
        }
    }

    /**
     * Reads events until the document ends or the load is stopped. Tag state carries over from
     * start tag to end tag through the fields, and y ends as the total page height.
     */
    private void layout(ReplyParser reader, String page) throws IOException {
        lineHeight = canvas.font.getHeight();
        while (!stopped) {
            int event = reader.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (event == XmlPullParser.TEXT) {
                // Text goes to collected field text first; inside a select but outside an option
                // it is dropped; otherwise it is laid out.
                if (fieldText != null) {
                    fieldText.append(reader.getText());
                } else if (group == null) {
                    addText(reader.getText());
                }
            } else if (event == XmlPullParser.START_TAG) {
                // Lowercased, so <BR> and <br> are handled the same way.
                String name = reader.getName().toLowerCase();
                // The two-letter test matches any name starting with 'h', such as h1 or hr.
                if (name.equals("br") || name.equals("p") || name.equals("div")
                        || name.equals("li") || name.length() == 2 && name.charAt(0) == 'h') {
                    // br always moves down, even on an empty line, leaving a blank line; block
                    // tags only end a line that has something on it, so blank lines don't pile up.
                    if (x > 0 || name.equals("br")) {
                        newLine();
                    }
                } else if (name.equals("a")) {
                    // The anchor records the top of the current line, which jumpToAnchor later
                    // receives by name.
                    String anchor = reader.getAttribute("name");
                    if (anchor != null) {
                        anchors.put(anchor, new Integer(y));
                    }
                    String href = reader.getAttribute("href");
                    // Only an a with href becomes an owner; a bare named anchor leaves the link
                    // state untouched.
                    if (href != null) {
                        owner = new ProgressLabel(href);
                        color = 0x0000ff;
                    }
                } else if (name.equals("img")) {
                    int index = addImage(reader, page);
                    // usemap is written "#name", so its first character is skipped; a map read
                    // after the image yields no areas, and nothing is added.
                    String mapName = reader.getAttribute("usemap");
                    Vector areas = mapName == null ? null
                            : (Vector) maps.get(mapName.substring(1));
                    // Each area of the map is tied to this image's cell and becomes an item.
                    for (int i = 0; areas != null && i < areas.size(); ++i) {
                        ((Item) areas.elementAt(i)).setIndex(index);
                        items.addElement(areas.elementAt(i));
                    }
                } else if (name.equals("form")) {
                    form = new RecipientSet(reader.getAttribute("action"),
                            reader.getAttribute("method"), null,
                            reader.getAttribute("accept-charset"));
                } else if (name.equals("input")) {
                    addInput(reader, page);
                } else if (name.equals("textarea")) {
                    fieldName = reader.getAttribute("name");
                    // A textarea without rows or cols makes parseInt throw, which ends the load
                    // through run's catch.
                    rows = Integer.parseInt(reader.getAttribute("rows"));
                    columns = Integer.parseInt(reader.getAttribute("cols"));
                    fieldText = new StringBuffer();
                } else if (name.equals("select")) {
                    group = new SelectionGroup(reader.getAttribute("name"),
                            reader.getAttribute("multiple") != null);
                } else if (name.equals("option")) {
                    optionValue = reader.getAttribute("value");
                    optionSelected = reader.getAttribute("selected") != null;
                    // Starts collecting the option's label text.
                    fieldText = new StringBuffer();
                } else if (name.equals("map")) {
                    map = new Vector();
                    // Areas that follow are added to this map under its name.
                    maps.put(reader.getAttribute("name"), map);
                } else if (name.equals("area")) {
                    addArea(reader);
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = reader.getName().toLowerCase();
                // Built at the end tag, so the collected text becomes the field's initial value;
                // the field is then laid out columns by rows.
                if (name.equals("textarea")) {
                    FormField field = new FormField(fieldName, fieldText.toString(), true);
                    fieldText = null;
                    addField(field, columns, rows, TextField.ANY);
                } else if (name.equals("option")) {
                    // The label is trimmed, and the value falls back to it: "<option> Tue
                    // </option>" gives name and value "Tue".
                    String text = fieldText.toString().trim();
                    fieldText = null;
                    group.getItems().addElement(new Recipient(group, text,
                            optionValue == null ? text : optionValue, optionSelected));
                } else if (name.equals("select")) {
                    // The choice cell is as wide as the widest option name, plus one font height
                    // and 2 pixels.
                    int width = 0;
                    for (int i = 0; i < group.getItems().size(); ++i) {
                        width = Math.max(width, canvas.font.stringWidth(
                                ((Recipient) group.getItems().elementAt(i)).getName()));
                    }
                    int height = canvas.font.getHeight();
                    // The group joins the form only at its end tag, once all of its options have
                    // been added.
                    form.addField(group);
                    items.addElement(new ChoiceItem(group, addCell(new TextFieldItem(
                            group, 0, 0, width + height + 2, height, 0, null)), canvas.font));
                    // Clearing the group lets text be laid out again.
                    group = null;
                } else if (name.equals("form")) {
                    form = null;
                } else if (name.equals("a") && owner != null) {
                    if (owner.getSpan() > 0) {
                        items.addElement(owner);
                    }
                    owner = null;
                    // Text after the link goes back to colour 0.
                    color = 0;
                } else if (name.equals("p") || name.equals("div")
                        || name.length() == 2 && name.charAt(0) == 'h') {
                    if (x > 0) {
                        newLine();
                    }
                }
            }
        }
        // Adds the last line's height into y.
        newLine();
        // A page 900 high on a 320-high screen can scroll 580; a page shorter than the screen
        // gives 0.
        canvas.maxScroll = Math.max(0, y - canvas.screenHeight);
    }

    private int addImage(ReplyParser reader, String page) {
        // Created on first use and kept on the canvas; loadImages fills it under each block's src.
        if (canvas.pageCache == null) {
            canvas.pageCache = new Hashtable();
        }
        // src is resolved against the page; missing width or height attributes make parseInt
        // throw.
        ImageBlock block = new ImageBlock(canvas.pageCache,
                resolve(page, reader.getAttribute("src")), 0, 0,
                Integer.parseInt(reader.getAttribute("width")),
                Integer.parseInt(reader.getAttribute("height")));
        int index = addCell(block);
        // An ismap image inside a link marks that link with setShowPercent(true).
        if (owner instanceof ProgressLabel && reader.getAttribute("ismap") != null) {
            ((ProgressLabel) owner).setShowPercent(true);
        }
        // The cell is laid out either way, so the layout stays the same; only the fetch is
        // skipped.
        if (canvas.imagesEnabled) {
            imageBlocks.addElement(block);
        }
        return index;
    }

    /**
     * A text field's cell, columns characters wide and rows lines high, and its editor.
     */
    private void addField(FormField field, int columns, int rows, int constraints) {
        // The field joins the form before its cell is laid out; the editor item gets that cell's
        // index.
        form.addField(field);
        // Size 10 gives ten 'x' widths by one font line.
        int index = addCell(new TextFieldItem(field, 0, 0,
                columns * canvas.font.charWidth('x'), rows * canvas.font.getHeight(),
                constraints, canvas.font));
        items.addElement(new TextInputItem(field, index, 0, constraints));
    }

    private void addInput(ReplyParser reader, String page) {
        String type = reader.getAttribute("type");
        // A missing type is treated as "text"; any other type is lowercased before comparing.
        type = type == null ? "text" : type.toLowerCase();
        String name = reader.getAttribute("name");
        String value = reader.getAttribute("value");
        if (type.equals("hidden")) {
            // Hidden inputs add only a form field, with no cell.
            form.addField(new FormField(name, value, true));
        } else if (type.equals("checkbox") || type.equals("radio")) {
            boolean checked = reader.getAttribute("checked") != null;
            FormField field;
            if (type.equals("checkbox")) {
                // A checkbox without a value sends "on".
                field = new CheckboxField(name, value == null ? "on" : value, checked);
                form.addField(field);
            } else {
                // Radio buttons go through addSelectable rather than addField.
                field = new CheckItem(form, name, value, checked);
                form.addSelectable((CheckItem) field);
            }
            // The box is a square two pixels shorter than a font line.
            int size = canvas.font.getHeight() - 2;
            items.addElement(new ToggleItem(field,
                    addCell(new TextFieldItem(field, 0, 0, size, size, 0, null))));
        } else if (type.equals("submit") || type.equals("reset") || type.equals("image")) {
            // The label is the value if given, else "Reset" for reset and "Submit" otherwise; an
            // image button shows its image instead.
            String label = value != null ? value : type.equals("reset") ? "Reset" : "Submit";
            ProgressItem button;
            if (type.equals("reset")) {
                button = new ProgressItem(form, null, null);
            } else if (type.equals("submit")) {
                FormField field = new FormField(name, label, false);
                form.addField(field);
                button = new ProgressItem(form, field, null);
            } else {
                // An image button owns two fields, name.x and name.y, handed to its item.
                FormField x = new FormField(name + ".x", null, false);
                FormField y = new FormField(name + ".y", null, false);
                form.addField(x);
                form.addField(y);
                button = new ProgressItem(form, x, y);
            }
            // While the button is the owner, every cell of its label or image passes its index to
            // it; it is cleared before the next element and added after its cells.
            owner = button;
            if (type.equals("image")) {
                addImage(reader, page);
            } else {
                addText(label);
            }
            owner = null;
            items.addElement(button);
        } else {
            // Any other type, including text and password, becomes a one-line field with 10
            // columns unless size says otherwise.
            String size = reader.getAttribute("size");
            addField(new FormField(name, value == null ? "" : value, true),
                    size == null ? 10 : Integer.parseInt(size), 1,
                    type.equals("password") ? TextField.PASSWORD : TextField.ANY);
        }
    }

    /**
     * One area of the map being read; the first is the head of the chain that the others join.
     */
    private void addArea(ReplyParser reader) {
        // A missing shape means rect; other shapes are compared lowercased.
        String shape = reader.getAttribute("shape");
        shape = shape == null ? "rect" : shape.toLowerCase();
        String coords = reader.getAttribute("coords");
        // Without coords the area gets an empty array.
        int[] values = new int[0];
        if (coords != null) {
            // The count is the number of commas plus one: "0,0,20,10" gives 4 values, and spaces
            // around numbers are trimmed.
            int count = 1;
            for (int i = coords.indexOf(','); i != -1; i = coords.indexOf(',', i + 1)) {
                ++count;
            }
            values = new int[count];
            int start = 0;
            for (int i = 0; i < values.length; ++i) {
                int end = coords.indexOf(',', start);
                values[i] = Integer.parseInt(coords.substring(start,
                        end == -1 ? coords.length() : end).trim());
                start = end + 1;
            }
        }
        // Shape codes: names starting "circ" give 1, names starting "poly" give 2, "default" gives
        // 4, and anything else gives 0. Every area is given the map's first area, or null for the
        // first one.
        ImageMapArea area = new ImageMapArea(map.isEmpty() ? null
                : (ImageMapArea) map.elementAt(0), reader.getAttribute("href"),
                (short) (shape.startsWith("circ") ? 1 : shape.startsWith("poly") ? 2
                        : shape.equals("default") ? 4 : 0), values);
        // Each new area is linked from the one before it, so the chain follows document order.
        if (!map.isEmpty()) {
            ((ImageMapArea) map.lastElement()).setNext(area);
        }
        map.addElement(area);
    }
}
