/*
 * Displays server-generated pages and runs mail commands on a J2ME canvas. startLoader clears the
 * old page, creates fresh cell, item, image and anchor collections, and hands them to a PageLoader
 * on its own thread. paint reads the same collections to draw the visible part of the page and a
 * progress bar. The mail methods build POST parameter arrays and pass them through load. With this
 * canvas set as the response source, handleResponse parses the XML reply according to mode. The
 * canvas is also its own ErrorListener: load events add or remove the stop command, record
 * back-navigation history, and forward completion of a parsed reply to the command listener set by
 * show.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.xmlpull.v1.XmlPullParser;

/**
 * Canvas that loads and displays pages and sends mail server commands.
 */
public class MailPageCanvas extends Canvas implements ResponseSource,
        ErrorListener, CommandListener {
    /**
     * Base user-agent text built from the device's profile and configuration properties; the
     * constructor appends the platform name when that property exists.
     */
    private static final String userAgentBase = "MobileMail/1.7.5E "
            + System.getProperty("microedition.profiles") + " "
            + System.getProperty("microedition.configuration");

    volatile String serverUrl = null;

    volatile String fallbackUrl = null;

    /**
     * Used by the constructor, together with numColors and the screen size, to match exact device
     * screen combinations.
     */
    volatile boolean colorDisplay;

    volatile int numColors;

    volatile String userAgent;

    /**
     * Becomes a language preference string in the constructor, for example "en-US" turns into
     * "en-US, en;q=0.5"; values of two characters or fewer are kept as they are.
     */
    volatile String locale;

    volatile String pendingUrl = null;

    /**
     * reset clears it; setStatus shows the quieter truncated-page status instead of an alert only
     * while it is non-null.
     */
    volatile Hashtable pageCache = null;

    volatile boolean imagesEnabled = true;

    volatile String lastUrl = null;

    volatile String pageTitle = null;

    volatile int screenWidth;

    /**
     * Height of the page area in pixels: screen height minus the status bar and bottomPad while
     * loading, and the full screen height once paintContent sees loading is done.
     */
    volatile int viewHeight;

    volatile int screenHeight;

    /**
     * Read from record 1 of the "clientID" record store at construction; it stays null when the
     * store or record is missing.
     */
    volatile String clientId = null;

    /**
     * Recomputed on every content paint: true when no cell was drawn or the last cell fits inside
     * the view, and it blocks downward page scrolling.
     */
    volatile boolean atEnd = true;

    volatile Font font = Font.getDefaultFont();

    /**
     * Upper clamp for scrollBy; reset sets it to 0, and while it is 0 scrollBy always leaves
     * scrollOffset at 0.
     */
    volatile int maxScroll = 0;

    /**
     * Set by the constructor only for three exact width, height and color combinations when no
     * platform property exists.
     */
    volatile boolean smallScreen = false;

    volatile boolean needsPadding = false;

    /**
     * Set to 30000 by the constructor for a few exact screen sizes on matching platforms,
     * otherwise left at 0.
     */
    volatile int timeout = 0;

    volatile Display display;

    /**
     * URL saved by rememberPath, passed to the next PageLoader and then cleared; jumping to an
     * anchor clears it as well.
     */
    private String pendingPath = null;

    private String currentUrl = null;

    /**
     * Vertical offset in pixels from the page top to the top of the view; cell posY values are
     * compared against it.
     */
    private int scrollOffset = 0;

    private int scrollX = 0;

    /**
     * Cursor into cells that persists between paints: each paint walks from its previous value to
     * the first visible cell, then leaves it past the last cell drawn.
     */
    private int firstCell = 0;

    /**
     * Index into items of the selected item; it is highlighted on paint and activated by FIRE.
     */
    private int currentItem = 0;

    private Vector cells = null;

    /**
     * Each item covers a contiguous run of cells, from getIndex() through getIndex() + getSpan() -
     * 1.
     */
    private Vector items = null;

    /**
     * The first structure after an empty anchor map that freeMemory drops when memory runs out.
     */
    private Vector imageBlocks = null;

    /**
     * Maps anchor names to Integer page offsets for jumpToAnchor.
     */
    private Hashtable anchors = null;

    /**
     * Asks the next content paint to move the selection to the item at the first visible cell,
     * after a page scroll or an anchor jump.
     */
    private boolean repositionNeeded = false;

    /**
     * Makes the next paint's search walk forward past cells that end above scrollOffset, instead
     * of backing up to the start of a row.
     */
    private boolean scrollToAnchor = false;

    private PageLoader loader = null;

    private ErrorListener listener = null;

    /**
     * Receives XML replies; the mail command methods point it at this canvas.
     */
    private volatile ResponseSource sourceListener = null;

    /**
     * setStatus shows the truncated-page message for a text-loading memory failure only when this
     * is positive.
     */
    private int partialCount = 0;

    /**
     * Pixels reserved under the status bar: 10 on the three small-screen combinations, otherwise
     * 0.
     */
    private int bottomPad;

    /**
     * Last pointer y position, so pointerDragged can scroll by the difference between events.
     */
    private int lastPointerY;

    /**
     * Modal error alert with no timeout, so it stays until the user dismisses it.
     */
    volatile Alert errorAlert;

    /**
     * Error text held back while the canvas is hidden; showNotify shows it and clears it.
     */
    private volatile String pendingError = null;

    private static final Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Status bar height: the small header font's line height plus two pixels for the border.
     */
    private static final int barHeight = headerFont.getHeight() + 2;

    /**
     * Load progress from 0 to 100. It is written together with statusText inside synchronized
     * blocks, so the bar and its label match.
     */
    private volatile int progressPercent;

    /**
     * Label in the status bar; the value "Done loading" hides the bar and lets the content use the
     * whole screen.
     */
    private volatile String statusText;

    /**
     * Off-screen drawing target, created only when the constructor decides the canvas must buffer
     * itself; paint checks for null to choose the direct path.
     */
    private Graphics bufferGraphics;

    private Image bufferImage;

    /**
     * Parameters of the request before the current one, stored in history when a load completes.
     */
    public NamedAddress[] previousParams;

    private NamedAddress[] currentParams;

    public String previousMethod;

    /**
     * Method of the current request: "GET" for navigateTo, or the method passed to load.
     */
    private String method;

    private String errorText;

    /**
     * Chooses how handleResponse parses replies: 1 and 2 read a reply status or error text, 3 and
     * 4 read message or folder entries; sendMail uses 1, deleteMessages 2 and requestSummary 3.
     */
    private int mode;

    private String replyStatus;

    /**
     * Entries from the last entry-list reply, allocated from the reply's num attribute.
     */
    private MailMessage[] entries;

    /**
     * Set by cancel and cleared by startLoader; handleResponse checks it between parse steps so it
     * can stop early.
     */
    private volatile boolean stopRequested = false;

    /**
     * Receives done and forwarded commands; it is set by show and must be set before any reply or
     * unknown command arrives.
     */
    public CommandListener commandListener;
    public Displayable returnScreen;

    /**
     * Back history: each entry is the first letter of a method followed by a URL. historyParams
     * grows in parallel with the matching parameter arrays.
     */
    private Vector historyUrls;

    private Vector historyParams;

    /**
     * Set by the Back command so the load it replays is not pushed onto history again.
     */
    public boolean historyReplay;

    /**
     * True until the first completed load after show, which is never recorded in history.
     */
    private boolean firstPage;

    /**
     * Reads one UTF string from record 1 without creating the store, and closes the stream and the
     * store in every case. Any failure leaves clientId as it was.
     */
    private void loadClientId() {
        RecordStore rs = null;
        DataInputStream din = null;
        try {
            rs = RecordStore.openRecordStore("clientID", false);

            byte[] theBuffer = rs.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(theBuffer);
            din = new DataInputStream(bin);
            // readUTF expects a two-byte length prefix followed by modified UTF-8 bytes.
            clientId = din.readUTF();

        } catch (Exception e) {
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (Exception ex) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Sets up the alert, user agent, language string and screen geometry, picks per-device
     * adjustments, loads the client id, and installs itself as listener with a Back command.
     */
    public MailPageCanvas() {
        errorAlert = new Alert("Error", null, null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        // Takes the display from EmailViewer's static field, so that field must be set before this
        // canvas is built.
        display = EmailViewer.display;
        colorDisplay = display.isColor();
        numColors = display.numColors();

        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            userAgent = userAgentBase + ' ' + platform;
        } else {
            userAgent = userAgentBase;
        }

        locale = System.getProperty("microedition.locale");
        // Adds the two-letter language as a lower-weighted fallback, for example "de-AT" becomes
        // "de-AT, de;q=0.5".
        if (locale != null && locale.length() > 2) {
            locale = locale + ", " + locale.substring(0, 2) + ";q=0.5";
        }

        /* Calculate screen dimensions */
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Device-specific timeout and layout adjustments
        if (platform != null) {
            // When a platform property exists, only these exact resolutions get a timeout;
            // bottomPad stays 0 and neither padding flag is changed.
            if ((screenWidth == 128 && screenHeight == 96 && platform
                    .startsWith("Nokia"))
                    || (screenWidth == 96
                            && screenHeight == 55
                            && ((numColors == 2 && platform.equals("j2me")) || platform
                                    .startsWith("Nokia")))) {
                timeout = 30000;
            }
        } else {
            // Without a platform property, three exact screen and color combinations get a
            // 10-pixel bottom pad and the smallScreen flag.
            if ((screenWidth == 111 && screenHeight == 100 && numColors == 4)
                    || (screenWidth == 120 && screenHeight == 160
                            && numColors == 256 && colorDisplay)
                    || (screenWidth == 119 && screenHeight == 64 && numColors == 2)) {
                bottomPad = 10;
                smallScreen = true;
            } else {
                bottomPad = 0;
                boolean smartPhone = (screenHeight == 238 && screenWidth == 240 && numColors == 4);
                boolean touchScreen = (screenHeight == 186
                        && screenWidth == 208 && numColors == 4096);
                // needsPadding is true for every other screen except two exact size and color
                // combinations.
                needsPadding = !(smartPhone || touchScreen);
            }
        }

        // Example: a 120x160 screen with bottomPad 10 and an 11-pixel header font (barHeight 13)
        // gives viewHeight 160 - 13 - 10 = 137.
        viewHeight = screenHeight - barHeight - bottomPad;

        /* Create off-screen buffer */
        if (!isDoubleBuffered() || screenHeight == 238 && screenWidth == 240
                && numColors == 4) {
            // The canvas keeps its own full-screen buffer when the platform does not
            // double-buffer, and also for one exact 240x238 four-color combination.
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }

        loadClientId();
        setServerUrl("http://203.0.113.10:8080/Web");
        setFallbackUrl("https://gateway.example/Web");
        // The canvas handles its own load events; onError below drives history and the stop
        // command.
        setListener(this);
        addCommand(EmailViewer.backCommand);
        setCommandListener(this);
        // Makes sure the first completed load is not stored in history.
        firstPage = true;
    }

    /**
     * Sets the default server URL for this browser.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Sets the fallback URL for this browser.
     */
    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * Sets the listener that will be notified of load events (and errors).
     */
    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the error listener.
     */
    public ErrorListener getListener() {
        return listener;
    }

    /**
     * Sets the listener for XML responses.
     */
    public void setSourceListener(ResponseSource listener) {
        sourceListener = listener;
    }

    /**
     * Returns the XML response listener.
     */
    ResponseSource getSourceListener() {
        return sourceListener;
    }

    /**
     * Sets the current text font.
     */
    public void setFont(Font font) {
        // Null falls back to the default font, so the scrolling arithmetic that uses
        // font.getHeight() always has a font.
        if (font == null) {
            font = Font.getDefaultFont();
        }
        this.font = font;
    }

    /**
     * Returns the URL of the current page.
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * Turns on or off the loading of images.
     */
    public void setImagesEnabled(boolean enabled) {
        imagesEnabled = enabled;
    }

    /**
     * Moves the selection to the next or previous item, scrolling as needed.
     * 
     * @param down
     *            true to move down, false to move up
     */
    public void scrollByItem(boolean down) {
        // Moves the selection one item or scrolls one page. Going down, it selects the next item
        // only when the current item's last cell ends at least one text line above the view
        // bottom, or when the next item's first cell is already visible; otherwise it scrolls a
        // page. Example: offset 0, viewHeight 138, 14-pixel font gives a limit of 124, so a last
        // cell at posY 100 with height 14 (ending at 114) lets the selection advance. Index errors
        // are swallowed so a bad index has no effect.
        try {
            if (down) {
                // if we have a next item and it's visible - scroll to it
                if (items != null && currentItem < items.size() - 1) {
                    Item item = (Item) items.elementAt(currentItem);
                    Cell cell = (Cell) cells.elementAt(item.getIndex()
                            + item.getSpan() - 1);
                    if (cell.posY + cell.getHeight() < scrollOffset
                            + viewHeight - font.getHeight()) {
                        ++currentItem;
                        // The newly selected item begins below the view, so the page scrolls down
                        // to bring it into sight unless the page end is already shown.
                        if (((Cell) cells
                                .elementAt(((Item) items
                                        .elementAt(currentItem)).getIndex())).posY >= scrollOffset
                                + viewHeight && !atEnd) {
                            scrollDown();
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                        // if we have some more text - scroll
                    } else if (((Cell) cells
                            .elementAt(((Item) items
                                    .elementAt(currentItem + 1)).getIndex())).posY < scrollOffset
                            + viewHeight) {
                        ++currentItem;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (!atEnd) {
                        scrollDown();
                        repaint(0, 0, screenWidth, screenHeight);
                    }
                } else if (!atEnd) {
                    scrollDown();
                    repaint(0, 0, screenWidth, screenHeight);
                }
            } else {
                // Going up is allowed only from a valid item past the first; otherwise it just
                // scrolls up.
                if (items != null && currentItem > 0
                        && currentItem < items.size()) {
                    // if current item is partially visible - scroll it into view
                    if (((Cell) cells
                            .elementAt(((Item) items
                                    .elementAt(currentItem)).getIndex())).posY < scrollOffset) {
                        scrollUp();
                    } else {
                        // check whether to scroll previous item into view
                        Item item = (Item) items
                                .elementAt(--currentItem);
                        Cell cell = (Cell) cells.elementAt(item.getIndex()
                                + item.getSpan() - 1);
                        // The previous item lies fully above the view, so scroll up. If it still
                        // ends above the new offset it is still hidden, and the selection returns
                        // to the item it came from.
                        if (cell.posY + cell.getHeight() <= scrollOffset
                                && scrollOffset > 0) {
                            scrollUp();
                            if (cell.posY + cell.getHeight() <= scrollOffset) {
                                ++currentItem;
                            }
                        }
                    }
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (scrollOffset > 0) {
                    scrollUp();
                    repaint(0, 0, screenWidth, screenHeight);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Scrolls screen.
     * 
     * @param amount
     *            to scroll (negative up).
     */
    public void scrollBy(int amount) {
        // Clamps the new offset to the range 0 to maxScroll and repaints only when the offset
        // changes. Example: offset 5 with amount -10 sets 0, and a second -10 does nothing.
        if ((scrollOffset + amount) <= 0) {
            if (scrollOffset != 0) {
                scrollOffset = 0;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if ((scrollOffset + amount) >= maxScroll) {
            if (scrollOffset != maxScroll) {
                scrollOffset = maxScroll;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if (amount != 0) {
            scrollOffset += amount;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Scrolls one page down or up.
     * 
     * @param down
     *            true to scroll down, false to scroll up
     */
    public void scrollPage(boolean down) {
        // A page scroll sets repositionNeeded so the next paint selects the item at the new top of
        // the view.
        if (down) {
            if (!atEnd) {
                scrollDown();
                repositionNeeded = true;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else {
            if (scrollOffset > 0) {
                scrollUp();
                repositionNeeded = true;
                repaint(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Activates the selected item.
     */
    public void activateItem() {
        // Activates through handlePointer with zero coordinates and false as the last argument,
        // unlike a pointer tap, which passes cell-relative coordinates and true.
        try {
            if (items != null && currentItem >= 0
                    && currentItem < items.size()) {
                ((Item) items.elementAt(currentItem)).handlePointer(
                        this, display, this, 0, 0, false);
                repaint(0, 0, screenWidth, screenHeight);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }

    @Override
    protected void keyPressed(int keyCode) {

        try {
            // UP and DOWN move by item, LEFT and RIGHT by page, FIRE activates the selection, and
            // GAME_A and GAME_D scroll by one pixel.
            switch (getGameAction(keyCode)) {
            case UP:
                scrollByItem(false);
                break;
            case LEFT:
                scrollPage(false);
                break;
            case RIGHT:
                scrollPage(true);
                break;
            case DOWN:
                scrollByItem(true);
                break;
            case FIRE:
                activateItem();
                break;
            case GAME_A:
                scrollBy(-1);
                break;
            case GAME_D:
                scrollBy(1);
                break;
            }
        } catch (OutOfMemoryError oome) {
            // Free cached data and retry once
            try {
                // The retried call has its own handler, so each further out-of-memory error frees
                // another structure until freeMemory returns false.
                if (freeMemory()) {
                    keyPressed(keyCode);
                }
            } catch (OutOfMemoryError oome2) {
            }
        }
    }

    /**
     * Releases one structure per call: an empty anchor map first, then the image blocks. It
     * returns false when neither can be dropped, which ends the retries.
     */
    private boolean freeMemory() {
        if (anchors != null && anchors.isEmpty()) {
            anchors = null;
            return true;
        } else if (imageBlocks != null) {
            imageBlocks = null;
            return true;
        }
        return false;
    }

    @Override
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Sets the offset straight to the anchor's stored position without repainting. The flags make
     * the next paint search forward and reselect the item. Unknown names and an empty map leave
     * everything unchanged.
     */
    void jumpToAnchor(String name) {
        if (anchors != null && !anchors.isEmpty()) {
            Integer anchorIndex = (Integer) anchors.get(name);
            if (anchorIndex != null) {
                scrollOffset = anchorIndex.intValue();
                scrollToAnchor = true;
                repositionNeeded = true;
            }
        }
    }

    void rememberPath() {
        pendingPath = currentUrl;
    }

    /**
     * Stops and drops any running loader, then sets the status that paint uses to hide the bar and
     * enlarge the view.
     */
    public void finishLoading() {
        if (loader != null) {
            loader.stop();
            loader = null;
        }
        statusText = "Done loading";
        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clears the page. finishLoading sets the done status first, so the status is then set to
     * "Contacting server", and viewHeight is shrunk back because paint enlarged it after the
     * previous load.
     */
    public void reset() {
        finishLoading();
        cells = null;
        items = null;
        imageBlocks = null;
        anchors = null;
        pageCache = null;
        pendingUrl = null;
        atEnd = true;
        maxScroll = 0;
        statusText = "Contacting server";
        progressPercent = 0;
        viewHeight = screenHeight - barHeight - bottomPad;
        System.gc();
    }

    /**
     * Loads a page from the specified location.
     * 
     * @param url
     *            URL of the page, or #anchor within the current page
     */
    public void navigateTo(String url) {
        // A URL starting with '#' only scrolls inside the current page. currentUrl must be
        // non-null on this path, and any earlier fragment is replaced: "inbox#a" with "#b" becomes
        // "inbox#b". An empty string takes the normal loading path.
        if (url.length() > 0 && url.charAt(0) == '#') {
            pendingPath = null;
            finishLoading();
            jumpToAnchor(PageLoader.decode(url.substring(1)));
            int pos = currentUrl.indexOf('#');
            if (pos != -1) {
                currentUrl = currentUrl.substring(0, pos) + url;
            } else {
                currentUrl = currentUrl + url;
            }
        } else {
            // Shifts the current request's method and parameters to the previous-request fields
            // that onError stores in history, then issues a plain GET.
            previousParams = currentParams;
            currentParams = null;
            previousMethod = method;
            method = "GET";
            startLoader(url, null, null, null, null);
        }
    }

    /**
     * Both url and reqHeaders must be non-null, so every POST here carries a parameter array; like
     * navigateTo, it saves the previous request's details for history first.
     */
    public void load(String url, String mtd, String body,
            NamedAddress[] reqHeaders, String addHdrs) {
        if (url == null || reqHeaders == null) {
            throw new NullPointerException();
        }
        previousParams = currentParams;
        currentParams = reqHeaders;
        previousMethod = method;
        method = mtd;
        startLoader(url, mtd, body, reqHeaders, addHdrs);
    }

    /**
     * reset has to run before the new collections are made, because it drops the old ones. The new
     * collections are shared with the PageLoader, which fills them on its own thread while paint
     * reads them. Clearing stopRequested lets the next reply be parsed, and pendingPath is used
     * only once.
     */
    private void startLoader(String url, String mtd, String body,
            NamedAddress[] reqHeaders, String addHdrs) {
        reset();
        stopRequested = false;
        scrollOffset = 0;
        scrollX = 0;
        firstCell = 0;
        currentItem = 0;
        cells = new Vector();
        items = new Vector();
        imageBlocks = new Vector();
        anchors = new Hashtable();
        loader = new PageLoader(this, url, mtd, body, reqHeaders, addHdrs,
                pendingPath, cells, items, imageBlocks, anchors);
        pendingPath = null;
        new Thread(loader).start();
    }

    /**
     * Moves down one view height minus one text line, so one line of overlap stays visible;
     * example: viewHeight 138 and a 14-pixel font add 124. There is no upper clamp; callers check
     * atEnd first.
     */
    private void scrollDown() {
        scrollOffset = scrollOffset + viewHeight - font.getHeight();
    }

    /**
     * Moves back by the same amount as scrollDown, without going below 0.
     */
    private void scrollUp() {
        scrollOffset = scrollOffset - (viewHeight - font.getHeight());
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    @Override
    protected void pointerPressed(int x, int y) {

        // Saved before the items check so dragging works even when no page is loaded.
        lastPointerY = y;
        if (items == null) {
            return;
        }
        try {
            // Converts the screen y position to page coordinates by adding the scroll offset.
            int pageY = scrollOffset + y;
            boolean direction = false;
            boolean forward = true;
            // Starts searching at the selected item. The first cell that misses the point fixes
            // the search direction, and a later miss the other way means the point lies between
            // cells, so nothing is activated. A hit calls handlePointer with coordinates relative
            // to that cell.
            for (int i = currentItem; i >= 0 && i < items.size();) {
                Item item = (Item) items.elementAt(i);
                int j = item.getIndex();
                // When walking backward into an earlier item, the search starts at that item's
                // last cell.
                if (direction && !forward) {
                    j += item.getSpan() - 1;
                }
                for (; j >= item.getIndex() && j < item.getIndex()
                        + item.getSpan();) {
                    Cell cell = (Cell) cells.elementAt(j);
                    if (pageY < cell.posY) {
                        if (!direction) {
                            direction = true;
                            forward = false;
                        } else if (forward) {
                            return;
                        }
                        --j;
                    } else if (pageY > cell.posY + cell.getHeight()) {
                        if (!direction) {
                            direction = true;
                            forward = true;
                        } else if (!forward) {
                            return;
                        }
                        ++j;
                    } else if (x < cell.posX) {
                        if (!direction) {
                            direction = true;
                            forward = false;
                        } else if (forward) {
                            return;
                        }
                        --j;
                    } else if (x > cell.posX + cell.getWidth()) {
                        if (!direction) {
                            direction = true;
                            forward = true;
                        } else if (!forward) {
                            return;
                        }
                        ++j;
                    } else {
                        item.handlePointer(this, display, this, x - cell.posX,
                                pageY - cell.posY, true);
                        repaint(0, 0, screenWidth, screenHeight);
                        return;
                    }
                }
                if (forward) {
                    ++i;
                } else {
                    --i;
                }
            }
        } catch (OutOfMemoryError oome) {
            // Free cached data and retry once
            try {
                if (freeMemory()) {
                    pointerPressed(x, y);
                }
            } catch (OutOfMemoryError oome2) {
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
        }
    }

    @Override
    protected void pointerDragged(int x, int y) {
        // Scrolls by the finger's movement since the last event; moving the finger 20 pixels down
        // raises scrollOffset by 20, within scrollBy's clamp.
        if (y != lastPointerY) {
            scrollBy(y - lastPointerY);
            lastPointerY = y;
        }
    }

    /**
     * Clears the page area, finds the first visible cell, paints cells and their items, updates
     * atEnd, and then draws the status bar while loading is not finished.
     */
    private void paintContent(Graphics g) {
        // Once loading is done the status bar is no longer drawn, so the page area covers the
        // whole screen.
        if (statusText == "Done loading") {
            viewHeight = screenHeight;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, viewHeight);
        g.setColor(0x000000);

        // Skips the content when the clip starts below the page area, as with setStatus's repaint
        // of the status strip alone.
        if (g.getClipY() < viewHeight) {
            if (cells != null && !cells.isEmpty()) {
                // Shifts drawing by the negative scroll offsets so cells paint at their page
                // coordinates; the shift is undone after drawing.
                TranslatedGraphics tg = new TranslatedGraphics(g);
                if (scrollOffset > 0 || scrollX > 0) {
                    tg.translate(-scrollX, -scrollOffset);
                }
                boolean lineStarted = false;
                boolean lineFound = false;
                boolean anchorFound = false;
                if (firstCell >= cells.size()) {
                    firstCell = cells.size() - 1;
                }
                // Find first cell to display
                while (firstCell >= 0 && firstCell < cells.size()) {
                    Cell cell = (Cell) cells.elementAt(firstCell);
                    if (lineStarted) {
                        if (cell.posY + cell.getHeight() > scrollOffset) {
                            break;
                        }
                    } else if (cell.posY <= scrollOffset
                            && cell.posY + cell.getHeight() > scrollOffset) {
                        lineFound = true;
                    } else if (lineFound) {
                        if (cell.posX == 0) {
                            lineStarted = true;
                            continue;
                        }
                    } else if (cell.posY + cell.getHeight() <= scrollOffset) {
                        if (scrollToAnchor) {
                            anchorFound = true;
                            ++firstCell;
                            continue;
                        }
                        lineFound = true;
                        if (cell.posX == 0) {
                            lineStarted = true;
                            continue;
                        }
                    }
                    if (lineStarted) {
                        ++firstCell;
                    } else if (!anchorFound) {
                        --firstCell;
                    } else {
                        break;
                    }
                }
                scrollToAnchor = false;
                // A backward walk off the front leaves -1, and the clamp brings it back to the
                // first cell.
                if (firstCell < 0) {
                    firstCell = 0;
                } else if (firstCell >= cells.size()) {
                    firstCell = cells.size() - 1;
                }
                // The item at the top is always worked out, because it also starts the
                // item-painting cursor, but it becomes the selection only after a page scroll or
                // anchor jump.
                int nextItem = findCurrentBlock();
                if (repositionNeeded) {
                    currentItem = nextItem;
                    repositionNeeded = false;
                }
                Item item = null;
                Item curItem = null;
                if (items != null && items.size() > 0) {
                    curItem = (Item) items.elementAt(currentItem);
                    item = (Item) items.elementAt(nextItem);
                }

                Cell cell = null;
                boolean rightEdge = false;

                // Draw cells to screen, starting at first one
                while (firstCell < cells.size()) {
                    cell = (Cell) cells.elementAt(firstCell);
                    if (cell.posY >= scrollOffset + viewHeight) {
                        if (!rightEdge || cell.posX != 0) {
                            rightEdge = true;
                        } else {
                            break;
                        }
                    } else {
                        // The flag tells the cell whether it belongs to the selected item's span.
                        cell.paint(tg, curItem != null
                                && curItem.getIndex() <= firstCell
                                && firstCell < curItem.getIndex()
                                        + curItem.getSpan());
                        // Paints every item whose span covers this cell and moves the item cursor
                        // forward. The flag is true only while the cursor is at the selected item.
                        while (item != null && item.getIndex() <= firstCell
                                && firstCell < item.getIndex() + item.getSpan()) {
                            item.paint(tg, cells, currentItem == nextItem);
                            if (nextItem < items.size() - 1) {
                                item = (Item) items
                                        .elementAt(++nextItem);
                            } else {
                                item = null;
                            }
                        }
                    }
                    ++firstCell;
                }

                // Example: offset 200, viewHeight 138, bottomPad 0, and a last cell at posY 300
                // with height 20 ends at 320, which is within 338, so atEnd becomes true.
                if (cell == null
                        || (firstCell >= cells.size() && cell.posY
                                + cell.getHeight() <= scrollOffset
                                + viewHeight - bottomPad)) {
                    atEnd = true;
                } else {
                    atEnd = false;
                }
                if (scrollOffset > 0 || scrollX > 0) {
                    tg.translate(scrollX, scrollOffset);
                }
            }
        }

        if (statusText != "Done loading") {
            g.setColor(0xffffff);
            g.fillRect(0, screenHeight - barHeight - bottomPad, screenWidth,
                    barHeight + bottomPad);
            if (statusText != null) {
                g.setColor(0x000000);
                g.setStrokeStyle(Graphics.SOLID);
                g.drawRect(0, screenHeight - barHeight - bottomPad,
                        screenWidth - 1, barHeight - 1);
                g.setColor(0xff0000);
                g.setFont(headerFont);
                synchronized (this) {
                    // The bar width is proportional to the progress: 40 percent on a 128-pixel
                    // screen gives 40 * 126 / 100 = 50 pixels.
                    int progressBar = progressPercent * (screenWidth - 2) / 100;
                    g.fillRect(1, screenHeight - barHeight - bottomPad + 1,
                            progressBar, barHeight - 2);
                    // The label is drawn twice under two clips, in white over the filled part and
                    // in red over the empty part, so it stays readable across the bar edge.
                    if (progressPercent > 0) {
                        g.setColor(0xffffff);
                        g.setClip(1, screenHeight - barHeight - bottomPad + 1,
                                progressBar, barHeight - 2);
                        g.drawString(statusText, 2, screenHeight - barHeight
                                - bottomPad + 1, Graphics.TOP
                                | Graphics.LEFT);
                    }

                    if (progressPercent < 100) {
                        g.setColor(0xff0000);
                        g.setClip(1 + progressBar, screenHeight - barHeight
                                - bottomPad + 1, screenWidth - 2 - progressBar,
                                barHeight - 2);
                        g.drawString(statusText, 2, screenHeight - barHeight
                                - bottomPad + 1, Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            }
        }
    }

    @Override
    protected void paint(Graphics g) {
        try {
            if (bufferGraphics == null) {
                paintContent(g);
            } else {
                // Copies the real clip into the buffer so paintContent's clip test behaves the
                // same, and then copies the whole buffer to the screen.
                bufferGraphics.setClip(g.getClipX(), g.getClipY(), g
                        .getClipWidth(), g.getClipHeight());
                paintContent(bufferGraphics);
                g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Finds the item for firstCell, starting from the selected item and stepping forward if that
     * item starts before firstCell, otherwise backward. Example: items starting at cells 0 (span
     * 2), 5 (span 1) and 9, with selection 0 and firstCell 6, step to 1 and then to 2, which
     * starts after 6 and is returned.
     */
    private int findCurrentBlock() {
        int nextItem = currentItem;
        if (items != null && items.size() > 0
                && firstCell < cells.size()) {
            try {
                boolean scanUp = ((Item) items.elementAt(nextItem))
                        .getIndex() < firstCell;
                Item item = null;
                while (true) {
                    item = (Item) items.elementAt(nextItem);
                    int j = item.getIndex();
                    if (j == firstCell) {
                        return nextItem;
                    } else if (j < firstCell) {
                        boolean found = false;
                        for (int i = 1; i < item.getSpan(); ++i) {
                            ++j;
                            if (j == firstCell) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            return nextItem;
                        } else if (!scanUp) {
                            if (nextItem < items.size() - 1) {
                                ++nextItem;
                            }
                            return nextItem;
                        } else if (nextItem < items.size() - 1) {
                            ++nextItem;
                        } else {
                            return nextItem;
                        }
                    } else if (scanUp || nextItem <= 0) {
                        return nextItem;
                    } else {
                        --nextItem;
                    }
                }
            } catch (Exception e) {
            }
        }
        return nextItem;
    }

    /**
     * Updates progress and label only when something changed. For an out-of-memory error while
     * loading text with partial content cached, only the status changes. Other errors show the
     * alert, or keep the message for showNotify while hidden, and end loading. Only the status
     * strip at y = viewHeight is repainted.
     */
    void setStatus(String desc, int percent, Throwable t) {
        if (progressPercent != percent || statusText != desc || t != null) {
            synchronized (this) {
                progressPercent = percent;
                if (t != null) {
                    String message = t.getMessage();
                    if (t instanceof OutOfMemoryError && desc == "Loading text"
                            && partialCount > 0 && pageCache != null) {
                        statusText = "Low memory, page truncated";
                    } else {
                        // Errors without a message show the low-memory text for memory errors and
                        // the throwable's own toString otherwise.
                        if (message == null) {
                            if (t instanceof OutOfMemoryError) {
                                message = "Low memory, page truncated";
                            } else {
                                message = t.toString();
                            }
                        }
                        if (isShown()) {
                            errorAlert.setString(message);
                            display.setCurrent(errorAlert, this);
                        } else {
                            pendingError = message;
                        }
                        statusText = "Done loading";
                    }
                } else {
                    statusText = desc;
                }
            }
            repaint(0, viewHeight, screenWidth, barHeight);
        }
    }

    @Override
    protected void showNotify() {
        // Shows an error that arrived while the canvas was hidden, only once.
        if (pendingError != null) {
            errorAlert.setString(pendingError);
            pendingError = null;
            display.setCurrent(errorAlert, this);
        }
    }

    /**
     * Cancels current transfer.
     */
    public void cancel() {
        // Stopping the loader first and then setting the flag makes any reply parsing in progress
        // stop at its next check.
        finishLoading();
        stopRequested = true;
    }

    /**
     * Appends one address parsed from "first,rest": the text before the first comma and the
     * remainder go to the constructor, and without a comma the second part is null. Example: two
     * existing addresses plus "a,b" give a new array of three with the new one last. A null string
     * returns the original array itself.
     */
    private NamedAddress[] addRecipients(NamedAddress[] originalRecipient,
            String addRecipient) {
        if (addRecipient == null) {
            return originalRecipient;
        }
        int newRecipientEnd = addRecipient.indexOf(',');
        final NamedAddress newRecipient;
        if (newRecipientEnd == -1) {
            newRecipient = new NamedAddress(addRecipient, null);
        } else {
            newRecipient = new NamedAddress(addRecipient.substring(0,
                    newRecipientEnd), addRecipient.substring(newRecipientEnd + 1));
        }
        int i = 0;
        NamedAddress[] combinedAddresses;
        if (originalRecipient != null) {
            combinedAddresses = new NamedAddress[originalRecipient.length + 1];
            for (; i < originalRecipient.length; ++i) {
                combinedAddresses[i] = originalRecipient[i];
            }
        } else {
            combinedAddresses = new NamedAddress[1];
        }
        combinedAddresses[i] = newRecipient;
        return combinedAddresses;
    }

    /**
     * Returns the error text from the last load call.
     * 
     * @return null if no error
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * Method required by ResponseSource.
     */
    public void handleResponse(String contentType, InputStream in, int len)
            throws IOException {
        // Only the one reply content type is accepted; any other type throws before parsing
        // starts.
        if (!contentType.equals("application/reqwireless-email")) {
            throw new IOException("Unknown contentType: " + contentType);
        }
        ReplyParser reader = new ReplyParser(new InputStreamReader(in));
        errorText = null;
        // Modes 1 and 2 stop at the first reply start tag, keeping its status attribute, or at the
        // first text node, kept as errorText. Other modes skip parsing but still send the
        // completion event.
        if (mode == 1 || mode == 2) {
            replyStatus = null;
            command: while (true) {
                // Yielding lets the UI thread run and a cancel take effect between pull events.
                Thread.yield();
                if (stopRequested) {
                    break command;
                }
                switch (reader.next()) {
                case XmlPullParser.START_TAG:
                    String name = reader.getName();
                    if (name.equals("reply")) {
                        Thread.yield();
                        if (stopRequested) {
                            break command;
                        }
                        replyStatus = reader.getAttribute("status");
                        break command;
                    }
                    break;
                case XmlPullParser.TEXT:
                    Thread.yield();
                    if (stopRequested) {
                        break command;
                    }
                    errorText = reader.getText();
                    break command;
                }
            }
        } else if (mode == 3 || mode == 4) {
            String messageText = null;
            String folderName = null;
            int type = 0;
            int index = 0;
            int count = 0;
            entries = null;
            command: while (true) {
                Thread.yield();
                if (stopRequested) {
                    break command;
                }
                switch (reader.next()) {
                case XmlPullParser.START_TAG:
                    String name = reader.getName();
                    // Text is cleared at every start tag, so an element with no text is stored as
                    // null.
                    messageText = null;
                    if (name.equals("reply")) {
                        // A missing num attribute means one entry. A type attribute other than
                        // "messages" means folder entries (type 1); otherwise entries are messages
                        // (type 2) and share the reply's folder attribute.
                        String attrib = reader.getAttribute("num");
                        if (attrib == null) {
                            count = 1;
                        } else {
                            count = Integer.parseInt(attrib);
                        }
                        attrib = reader.getAttribute("type");
                        if (attrib != null && !attrib.equals("messages")) {
                            type = 1;
                        } else {
                            type = 2;
                            folderName = reader.getAttribute("folder");
                        }
                        // Entries are allocated only for a positive count, and index starts at -1
                        // so the first entry tag fills slot 0.
                        if (count > 0) {
                            entries = new MailMessage[count];
                            index = -1;
                        }
                        break;
                    } else if (name.equals("entry")) {
                        ++index;
                        entries[index] = new MailMessage();
                        if (type == 2) {
                            // For message entries the num attribute becomes the numeric uid, and
                            // the mere presence of a "new" attribute marks the message as new.
                            String uid = reader.getAttribute("num");
                            entries[index].uid = Integer.parseInt(uid);
                            String isNew = reader.getAttribute("new");
                            if (isNew != null) {
                                entries[index].isNew = true;
                            }
                        }
                        entries[index].setType(type);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = reader.getName();
                    if (name.equals("reply")) {
                        break command;
                    } else if (name.equals("entry")) {
                        break;
                    }
                    // An error element ends parsing and keeps its last text as errorText.
                    if (name.equals("x-reqwireless-email-error")) {
                        errorText = messageText;
                        break command;
                    }
                    final MailMessage entry = entries[index];
                    if (type == 1) {
                        if (name.equals("x-reqwireless-email-folder")) {
                            entry.setFolderName(messageText);
                        }
                    } else {
                        entry.setFolderName(folderName);
                        // Known header names are matched ignoring case, and any other header is
                        // stored under its original name. To, Cc and Bcc can repeat and grow their
                        // arrays one address at a time.
                        String lowerName = name.toLowerCase();
                        if (lowerName.equals("from")) {
                            entry.setFrom(addRecipients(null, messageText)[0]);
                        } else if (lowerName.equals("to")) {
                            entry.setTo(addRecipients(entry.getTo(),
                                    messageText));
                        } else if (lowerName.equals("cc")) {
                            entry.setCc(addRecipients(entry.getCc(),
                                    messageText));
                        } else if (lowerName.equals("bcc")) {
                            entry.setBcc(addRecipients(entry.getBcc(),
                                    messageText));
                        } else if (lowerName.equals("subject")) {
                            entry.setSubject(messageText);
                        } else if (lowerName.equals("x-reqwireless-email-message")) {
                            entry.setBody(messageText);
                        } else {
                            entry.setHeader(name, messageText);
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    Thread.yield();
                    if (stopRequested) {
                        break command;
                    }
                    messageText = reader.getText();
                    break;
                }
            }
        }
        // Unless cancelled, sends the event that onError turns into the done command for the
        // command listener.
        if (listener != null && !stopRequested) {
            listener.onError(16, 100, null);
        }
    }

    /**
     * Builds the parameter array with COMMAND first, then NUM, FOLDER, FILTER and PASSWORD in that
     * order for each non-null value, counting first so the array has no empty slots. Example: a
     * summary with a folder and no filter or password gives COMMAND, NUM, FOLDER.
     */
    private void sendCommand(String command, int newMode, String num,
            String url, String password, String folder, String filter) {
        NamedAddress[] params = null;

        if (url == null) {
            throw new NullPointerException(
                    "'url' parameter cannot be null.");
        }

        // Set params
        int numParams = 1;
        if (num != null) {
            ++numParams;
        }
        if (folder != null) {
            ++numParams;
        }
        if (filter != null) {
            ++numParams;
        }
        if (password != null) {
            ++numParams;
        }
        params = new NamedAddress[numParams];
        int count = 1;
        params[0] = new NamedAddress("COMMAND", command);
        if (num != null) {
            params[count++] = new NamedAddress("NUM", num);
        }
        if (folder != null) {
            params[count++] = new NamedAddress("FOLDER", folder);
        }
        if (filter != null) {
            params[count++] = new NamedAddress("FILTER", filter);
        }
        if (password != null) {
            params[count++] = new NamedAddress("PASSWORD", password);
        }

        // A mode of -1 leaves the current response source and parsing mode unchanged.
        if (newMode != -1) {
            setSourceListener(this);
            mode = newMode;
        }
        load(url, "POST", null, params, null);
    }

    /**
     * Joins the non-null toString values with ", ", so two addresses become "x, y"; returns null
     * when every value is null.
     */
    private NamedAddress formatAddresses(String header, NamedAddress[] addresses) {
        String formatted = null;
        for (int i = 0; i < addresses.length; ++i) {
            String next = addresses[i].toString();
            if (next != null) {
                if (formatted == null) {
                    formatted = next;
                } else {
                    formatted = formatted + ", " + next;
                }
            }
        }
        if (formatted == null) {
            return null;
        }
        return new NamedAddress(header, formatted);
    }

    /**
     * Returns the status string from the last request.
     * 
     * @return value of 'status' attribute in 'reply' tag
     */
    public String getReplyStatus() {
        return replyStatus;
    }

    /**
     * Sends a message.
     */
    public void sendMail(MailMessage message) {
        if (message == null || message.getFrom() == null
                || message.getTo() == null) {
            throw new NullPointerException("'from' or 'to' message elements are missing.");
        }

        // Set params
        NamedAddress[] params = null;
        // From, To and the "__RF" flag are always sent; Body, Subject, Cc and Bcc follow in that
        // order when present.
        int numParams = 3;
        if (message.getBody() != null) {
            ++numParams;
        }
        if (message.getSubject() != null) {
            ++numParams;
        }
        if (message.getCc() != null) {
            ++numParams;
        }
        if (message.getBcc() != null) {
            ++numParams;
        }
        params = new NamedAddress[numParams];

        int count = 3;
        params[0] = new NamedAddress("From", message.getFrom().toString());
        params[1] = formatAddresses("To", message.getTo());
        params[2] = new NamedAddress("__RF", "1");
        if (message.getBody() != null) {
            params[count++] = new NamedAddress("Body", message.getBody());
        }
        if (message.getSubject() != null) {
            params[count++] = new NamedAddress("Subject", message.getSubject());
        }
        if (message.getCc() != null) {
            params[count++] = formatAddresses("Cc", message.getCc());
        }
        if (message.getBcc() != null) {
            params[count++] = formatAddresses("Bcc", message.getBcc());
        }
        setSourceListener(this);
        // Mode 1 makes the reply parse store only its status attribute or error text.
        mode = 1;
        // The target URL is "mailto:" followed by the name of the first To address.
        load("mailto:" + message.getTo()[0].getName(), "POST", null, params,
                null);
    }

    /**
     * Returns the status of the last mail activity.
     * 
     * @return value of 'status' attribute in 'reply' tag
     */
    public String getStatusText() {
        return replyStatus;
    }

    /**
     * Deletes the set of messages from the server.
     */
    public void deleteMessages(int[] msgNums, String url, String password,
            String folder) {
        // Joins the numbers with commas, so {3, 7, 9} becomes "3,7,9"; a null or empty array
        // throws before anything is sent.
        if (msgNums == null || msgNums.length == 0) {
            throw new NullPointerException(
                    "'msgNums' parameter cannot be null or empty.");
        }
        StringBuffer numbers = new StringBuffer("" + msgNums[0]);
        for (int i = 1; i < msgNums.length; ++i) {
            numbers.append("," + msgNums[i]);
        }
        sendCommand("DELETE", 2, numbers.toString(),
                url, password, folder, null);
    }

    /**
     * Requests display of the specified message.
     */
    public void displayMessage(int msgNumber, String folder, String url,
            String password) {
        // Sent with mode -1, so the reply goes to whatever response source and mode were set
        // before.
        sendCommand("DISPLAY", -1, "" + msgNumber, url, password, folder, null);
    }

    /**
     * Returns the entries parsed from the last summary reply.
     */
    public MailMessage[] getEntries() {
        return entries;
    }

    /**
     * Requests a summary of the messages in a folder.
     */
    public void requestSummary(String url, int first, int size,
            String password, String folder, String filter) {
        // NUM carries the range as "first/size", for example 1 and 20 become "1/20"; mode 3 parses
        // the reply into entries.
        sendCommand("SUMMARY", 3, first + "/"
                + size, url, password, folder, filter);
    }

    /**
     * Encodes the value string using 'application/x-www-form-urlencoded'
     * encoding algorithm.
     * 
     * @param value
     *            Text to be encoded
     * @return Encoded text
     */
    public static String urlEncode(String value) {
        // Encodes the UTF-8 bytes, or the default charset's bytes if UTF-8 is unavailable: a space
        // becomes '+', letters, digits and ". - _ *" are kept, a newline becomes "%0D%0A", and
        // every other byte becomes '%' plus two lowercase hex digits.
        StringBuffer bfr = new StringBuffer();
        byte[] buf = null;
        try {
            buf = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            buf = value.getBytes();
        }
        for (int i = 0; i < buf.length; ++i) {
            byte cur = buf[i];
            if (cur == ' ') {
                bfr.append('+');
            } else if ((cur >= '0' && cur <= '9')
                    || (cur >= 'A' && cur <= 'Z')
                    || (cur >= 'a' && cur <= 'z') || cur == '.'
                    || cur == '-' || cur == '_' || cur == '*') {
                bfr.append((char) cur);
            } else if (cur == '\n') {
                bfr.append("%0D%0A");
            } else {
                bfr.append('%');
                // Negative bytes give eight hex digits, so only the last two are kept: -28 gives
                // "ffffffe4" and then "%e4". A tab gives "9", which is padded to "%09".
                String hex = Integer.toHexString(cur);
                if (hex.length() < 2) {
                    bfr.append('0');
                } else if (hex.length() > 2) {
                    hex = hex.substring(hex.length() - 2);
                }
                bfr.append(hex);
            }
        }
        return bfr.toString();
    }

    /**
     * Prepares the canvas before it is displayed: saves where commands and Back go, removes the
     * message-specific commands, applies the image and font settings, and starts a fresh history.
     */
    public void show(CommandListener commandListener, Displayable displayable) {
        this.commandListener = commandListener;
        this.returnScreen = displayable;

        removeCommand(EmailViewer.deleteCommand);
        removeCommand(EmailViewer.replyCommand);
        removeCommand(EmailViewer.replyAllCommand);
        removeCommand(EmailViewer.detailsCommand);
        setImagesEnabled(EmailViewer.getSetting(0, 1) == 1);
        // A setting value of 1 selects the small proportional font, and any other value the medium
        // one.
        setFont(EmailViewer.getSetting(3, 0) == 1 ? Font
                .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL) : Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        historyUrls = null;
        historyParams = null;
        historyReplay = false;
        firstPage = true;
    }

    /**
     * Handles load events. Type 16 with status 100 passes the done command to commandListener.
     * Type 1 with status 0 adds the stop command, and with status 100 or more records history.
     * Type 64 with status 100 or more removes the stop command.
     */
    public void onError(int type, int status, Throwable t) {
        // Out-of-memory errors while recording history are ignored.
        try {
            if (type == 16) {
                if (status == 100) {
                    commandListener.commandAction(EmailViewer.doneCommand, this);
                }
            } else if (type == 1) {
                if (status == 0) {
                    addCommand(EmailViewer.stopCommand);
                } else {
                    if (status >= 100) {
                        // A load started by Back is not recorded again. The first load after show
                        // only clears firstPage.
                        if (historyReplay) {
                            historyReplay = false;
                        } else {
                            String url = getCurrentUrl();
                            if (url != null && !firstPage) {
                                if (historyUrls == null) {
                                    historyUrls = new Vector();
                                    historyParams = new Vector();
                                }
                                // Stores the first letter of previousMethod, or 'G' when there is
                                // none, before the current URL, so a GET of "inbox" is stored as
                                // "Ginbox".
                                historyUrls.addElement(""
                                        + (previousMethod == null ? 'G'
                                                : previousMethod.charAt(0))
                                        + url);
                                historyParams.addElement(previousParams);
                            } else {
                                firstPage = false;
                            }
                        }
                    }
                }
            } else if (type == 64) {
                if (status >= 100) {
                    removeCommand(EmailViewer.stopCommand);
                }
            }
        } catch (OutOfMemoryError oome) {
        }
    }

    /**
     * Stop cancels the load and brings the canvas back to the front. Back pops the newest history
     * entry and replays it. Any other command goes to commandListener.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == EmailViewer.stopCommand) {
            cancel();
            removeCommand(EmailViewer.stopCommand);
            EmailViewer.display.setCurrent(this);
        } else if (c == EmailViewer.backCommand) {
            cancel();
            if (historyUrls != null && !historyUrls.isEmpty()) {
                NamedAddress[] params = (NamedAddress[]) historyParams.lastElement();
                String entry = (String) historyUrls.lastElement();
                String url = entry.substring(1);
                // Both vectors always grow together, so one index removes the matching URL and
                // parameter entries.
                int index = historyParams.size() - 1;
                historyParams.removeElementAt(index);
                historyUrls.removeElementAt(index);
                historyReplay = true;
                // Entries marked with 'P' or 'p' are replayed as POSTs with their saved
                // parameters, and all others as GET navigation.
                if (entry.charAt(0) == 'P'
                        || entry.charAt(0) == 'p') {
                    load(url, "POST", null, params, null);
                } else {
                    navigateTo(url);
                }
            } else {
                // With no history left, Back returns to the screen given to show.
                EmailViewer.display.setCurrent(returnScreen);
            }
        } else {
            commandListener.commandAction(c, d);
        }
    }
}
