/*
 * A layout cell for an image draws the picture stored under src in a shared Hashtable. While no
 * image is stored, it draws a placeholder box with a small "[Image]" label instead. A highlighted
 * block gets a dotted outline, and its width and height are fixed at construction.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageBlock extends Cell {
    /**
     * Volatile, so a value set by another thread is seen by the next paint.
     */
    volatile String src;

    private int width, height;

    /**
     * Shared image table, looked up by src at each paint; a missing entry means the placeholder is
     * drawn.
     */
    private Hashtable images;

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    ImageBlock(Hashtable images, String src, int x, int y,
            int innerWidth, int innerHeight) {

        super(x, y);
        this.images = images;
        this.src = src;
        this.width = innerWidth;
        this.height = innerHeight;
    }

    int getHeight() {
        return height;
    }

    int getWidth() {
        return width;
    }

    void paint(TranslatedGraphics g, boolean highlight) {
        Image img = (Image)images.get(src);
        if (img != null) {
            g.drawImage(img, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (!highlight) {
                g.setStrokeStyle(Graphics.SOLID);
                // drawRect covers width + 1 pixels, so width - 1 keeps the box inside the block.
                // The solid box is skipped when highlighted so that the dotted one shows.
                g.drawRect(posX, posY, width-1, height-1);
            }
            // Saves the current clip and narrows it to the block so the label cannot spill over,
            // then restores it so later cells draw with the caller's clip.
            int rx, ry, rw, rh;
            rx = g.getClipX();
            ry = g.getClipY();
            rw = g.getClipWidth();
            rh = g.getClipHeight();
            g.clipRect(posX, posY, width, height);
            g.setFont(font);
            g.drawString("[Image]", posX + 1, posY + 1, 
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(rx, ry, rw, rh);
        }
        if (highlight) {
            // Drawn after either branch, so the highlight outline sits on top of the image or the
            // placeholder.
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(posX, posY, width-1, height-1);
        }
    }

}
