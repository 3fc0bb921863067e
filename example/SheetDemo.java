/*
 * Puts up a MIDP canvas that clears to white, then draws four copies of each frame of one pixel
 * sheet in a column, and lays out the images of a second sheet in a row beneath. Both sheets are
 * read once, when the MIDlet starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.SpriteSheet;

/**
 * Paints each frame of pixels.sheet plain, turned, mirrored and grayed, each with another anchor,
 * and each image of images.sheet below them.
 */
public final class SheetDemo extends MIDlet {

    protected void startApp() {
        final SpriteSheet pixels = new SpriteSheet(getClass().getResourceAsStream("/pixels.sheet"));
        final Image[] images = new SpriteSheet(getClass().getResourceAsStream("/images.sheet")).getImages();
        Display.getDisplay(this).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                for (int f = 0; f < pixels.getFrameCount(); f++) {
                    // Columns are 40 pixels apart, so frame 1 starts at x 52.
                    int x = 12 + f * 40;
                    pixels.drawFrame(g, f, x, 10, 0, Graphics.TOP | Graphics.LEFT);
                    // Transform 5 turns the frame 90 degrees and 2 mirrors it, in the MIDP Sprite
                    // numbering; the anchor picks which point of the drawn frame lands on the
                    // given spot.
                    pixels.drawFrame(g, f, x + 8, 52, 5, Graphics.HCENTER | Graphics.VCENTER);
                    pixels.drawFrame(g, f, x + 16, 90, 2, Graphics.RIGHT | Graphics.BOTTOM);
                    // The gray effect holds for the next drawn frame only, so it is set again on
                    // every pass.
                    pixels.setGrayscale();
                    pixels.drawFrame(g, f, x, 104, 0, Graphics.TOP | Graphics.LEFT);
                }
                for (int i = 0; i < images.length; i++) {
                    g.drawImage(images[i], 12 + i * 40, 134, Graphics.TOP | Graphics.LEFT);
                }
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
