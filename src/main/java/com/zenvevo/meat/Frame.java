package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

/** One frame of a DrawableSequence. */
public interface Frame {
    /** Draws the frame with its anchor at x, y. */
    boolean draw(Graphics g, int x, int y);

    /** x, y, width and height relative to the anchor. */
    int[] getBounds();

    /** Brings the frame back to its starting state. */
    void rewind();
}
