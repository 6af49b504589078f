package javax.microedition.lcdui;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Reaches what MIDP keeps to itself, so that tests can act as a person does: a screen's commands
 * and listener, the keys and the pointer of a canvas, and what a canvas draws when it is painted.
 */
public class Screens extends Graphics {
    private final Graphics g;

    /** Each string drawn, as "x,y:text" in screen coordinates, in the order drawn. */
    public final Vector strings = new Vector();

    public int images;

    private Screens(Graphics g) {
        this.g = g;
    }

    public static Command command(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); ++i) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Runs r on the display's event thread, where the device delivers commands, keys, pointer
     * events and paints one after another, and waits for it.
     */
    private static void serially(Displayable d, Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        d.currentDisplay.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void fire(Displayable d, Command c) {
        serially(d, () -> d.getCommandListener().commandAction(c, d));
    }

    public static void key(Canvas c, int gameAction) {
        serially(c, () -> c.keyPressed(c.getKeyCode(gameAction)));
    }

    public static void press(Canvas c, int x, int y) {
        serially(c, () -> c.pointerPressed(x, y));
    }

    public static void drag(Canvas c, int x, int y) {
        serially(c, () -> c.pointerDragged(x, y));
    }

    /** Paints the canvas as the device does and returns what it drew. */
    public static Screens paint(Canvas c) {
        Screens screen = new Screens(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
        serially(c, () -> c.paint(screen));
        return screen;
    }

    /** The screen x of the first drawn string equal to text, or -1 when none was drawn. */
    public int x(String text) {
        return position(text, 0);
    }

    /** The screen y of the first drawn string equal to text, or -1 when none was drawn. */
    public int y(String text) {
        return position(text, 1);
    }

    private int position(String text, int coordinate) {
        for (int i = 0; i < strings.size(); ++i) {
            String s = (String) strings.elementAt(i);
            if (s.substring(s.indexOf(':') + 1).equals(text)) {
                return Integer.parseInt(s.substring(0, s.indexOf(':')).split(",")[coordinate]);
            }
        }
        return -1;
    }

    public void drawString(String str, int x, int y, int anchor) {
        strings.addElement(x + "," + y + ":" + str);
        g.drawString(str, x, y, anchor);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        drawString(str.substring(offset, offset + len), x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        ++images;
        g.drawImage(img, x, y, anchor);
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    public int getColor() {
        return g.getColor();
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public void setStrokeStyle(int style) {
        g.setStrokeStyle(style);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int start, int arc) {
        g.drawArc(x, y, width, height, start, arc);
    }

    public void fillArc(int x, int y, int width, int height, int start, int arc) {
        g.fillArc(x, y, width, height, start, arc);
    }
}
