/*
 * Serves as a Frame that paints a rectangle at its bounds, offset from the anchor given to draw,
 * filled by default or else outlined; rewind does nothing, since nothing here changes while it is
 * drawn.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

/** A box in one colour, filled unless told otherwise. */
public class Drawable implements Frame {
    protected int[] bounds;
    protected int[] color = {0, 0, 0};
    private boolean filled = true;

    public Drawable() {
        this(0, 0, 0, 0);
    }

    public Drawable(int x, int y, int w, int h) {
        bounds = new int[] {x, y, w, h};
    }

    public void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    public int[] getBounds() {
        return bounds;
    }

    public void setColor(int[] rgb) {
        color = rgb;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public boolean draw(Graphics g, int x, int y) {
        g.setColor(color[0], color[1], color[2]);
        if (filled) {
            g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
        } else {
            // drawRect covers one pixel more than its width and height, so one is taken off each
            // to outline the same area that fillRect fills.
            g.drawRect(x + bounds[0], y + bounds[1], bounds[2] - 1, bounds[3] - 1);
        }
        return true;
    }

    public void rewind() {
    }
}
