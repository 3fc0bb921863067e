/*
 * Stand-in for Nokia's UI API, which no registry serves: only what SpriteSheet calls, drawing on
 * the MIDP Graphics of the host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws 16-bit ARGB 4444 pixels, the only format SpriteSheet passes. The manipulation flips
     * horizontally (8192) and vertically (16384) first, then turns clockwise by its low bits:
     * 90, 180 or 270 degrees.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Ignores format and always reads ARGB 4444; Nokia's class decodes by the format given.
        int turn = manipulation & 0x1fff;
        int outWidth = (turn == 90 || turn == 270) ? height : width;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = pixels[offset + row * scanlength + col];
                int fx = (manipulation & 8192) != 0 ? width - 1 - col : col;
                int fy = (manipulation & 16384) != 0 ? height - 1 - row : row;
                int dx = fx, dy = fy;
                if (turn == 90) { dx = height - 1 - fy; dy = fx; }
                else if (turn == 180) { dx = width - 1 - fx; dy = height - 1 - fy; }
                else if (turn == 270) { dx = fy; dy = width - 1 - fx; }
                int a = transparency ? ((c >> 12) & 0xf) * 0x11 : 0xff;
                argb[dy * outWidth + dx] = (a << 24) | ((c >> 8) & 0xf) * 0x110000
                        | ((c >> 4) & 0xf) * 0x1100 | (c & 0xf) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(argb, outWidth, argb.length / outWidth, true), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
