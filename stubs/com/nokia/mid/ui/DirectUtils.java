/*
 * Stand-in for Nokia's UI API, which no registry serves: only what SpriteSheet calls, drawing on
 * the MIDP Graphics of the host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
