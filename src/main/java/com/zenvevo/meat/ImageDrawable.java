/*
 * Draws one image, or one rectangular cell of it, around the point passed to draw. Without a clip
 * rectangle the whole image is drawn at the offset held in bounds. With one, the graphics clip is
 * narrowed to the cell's bounds, the image is shifted so the cell lands there, and the clip is
 * then set to GameSettings.screenClip. When GameSettings.clipEnabled is off, a clipped frame
 * instead draws the whole image at drawOffset, which is only read in that case.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws a particular image as a frame */
public class ImageDrawable extends Drawable {
    private Image image;
    private String label;
    int clipOffsetX, clipOffsetY;
    private int[] clipBounds;
    private int[] drawOffset; // draw offset if not using clipping

    public ImageDrawable(Image i) {
        this(0,0, i);
    }

    public ImageDrawable(int x, int y, Image i) {
        this(x, y, i, null, null);
    }

    public ImageDrawable(int x, int y, Image i, int[] clip, int[] offset) {
        super(x, y, i.getWidth(), i.getHeight());
        image = i;
        if (clip != null) {
            // use a clipping frame
            setBounds(clip[0], clip[1], clip[2], clip[3]);
            // Shifts the image so the cell's center lands on the draw point: for clip
            // {32,0,16,16}, clipOffsetX is -40, so drawing at x 100 puts the image at 60 and the
            // cell, 32 to 48 pixels in, at 92 to 108.
            clipOffsetX = -clip[0] - clip[2]/2;
            clipOffsetY = -clip[1] - clip[3]/2;

            if (offset == null) {
                drawOffset = GameSettings.frameBounds(-(i.getWidth()/2), -(i.getHeight()/2),i.getWidth(), i.getHeight());
            } else {
                drawOffset = offset;
            }
        }

        clipBounds = clip;
        bounds[0] = x - bounds[2]/2;
        bounds[1] = y - bounds[3]/2;
    }

    public final boolean draw(Graphics g, int x, int y) {
        if (clipBounds == null)
            g.drawImage(image, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
        else if (GameSettings.clipEnabled) {
            g.clipRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
            g.drawImage(image, x + clipOffsetX, y + clipOffsetY, Graphics.TOP | Graphics.LEFT);
            // restore screen clip
            g.setClip(GameSettings.screenClip[0], GameSettings.screenClip[1],
                      GameSettings.screenClip[2], GameSettings.screenClip[3]);
        } else {
            // Without clipping, draw the whole image at its fallback offset
            g.drawImage(image, x + drawOffset[0], y + drawOffset[1], Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }

    public String toString() {
        return "ImageDrawable: " + label + " " + image;
    }

    /**
     * Bounds and the clipped image move together. drawOffset keeps its value.
     */
    public void translate(int dx, int dy) {
        bounds[0] += dx;
        bounds[1] += dy;
        clipOffsetX += dx;
        clipOffsetY += dy;
    }
}
