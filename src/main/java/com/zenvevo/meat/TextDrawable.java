package com.zenvevo.meat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the colour set by setColor, over a box filled with the shadow colour. The box is
 * centred horizontally on the anchor with its top at the anchor. With a width set, the text is
 * wrapped at spaces to fit inside it.
 */
public class TextDrawable extends Drawable {
    private String text;
    private int[] shadowColor;
    private Font font = Font.getDefaultFont();
    private int width;
    /** top, right, bottom, left */
    private int[] padding = {0, 0, 0, 0};
    /** 0 left, 1 centre, 2 right */
    private int alignment;
    private Vector lines = new Vector();

    public TextDrawable(String text) {
        this.text = text;
        layout();
    }

    public void setShadowColor(int[] rgb) {
        shadowColor = rgb;
    }

    public void setFont(Font font) {
        this.font = font;
        layout();
    }

    /** The width of the whole box, padding included. */
    public void setWidth(int width) {
        this.width = width;
        layout();
    }

    public void setPadding(int[] padding) {
        this.padding = padding;
        layout();
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    private void layout() {
        int room = width - padding[1] - padding[3];
        int textWidth = 0;
        String rest = text;
        lines.removeAllElements();
        do {
            int cut = rest.length();
            while (width > 0 && font.stringWidth(rest.substring(0, cut)) > room) {
                int space = rest.lastIndexOf(' ', cut - 1);
                if (space <= 0) {
                    break;
                }
                cut = space;
            }
            lines.addElement(rest.substring(0, cut));
            textWidth = Math.max(textWidth, font.stringWidth(rest.substring(0, cut)));
            rest = rest.substring(cut).trim();
        } while (rest.length() > 0);

        int w = width > 0 ? width : textWidth + padding[1] + padding[3];
        setBounds(-w / 2, 0, w, lines.size() * font.getHeight() + padding[0] + padding[2]);
    }

    public boolean draw(Graphics g, int x, int y) {
        int left = x + bounds[0];
        int top = y + bounds[1];
        int room = bounds[2] - padding[1] - padding[3];
        if (shadowColor != null) {
            g.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
            g.fillRect(left, top, bounds[2], bounds[3]);
        }
        g.setColor(color[0], color[1], color[2]);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, left + padding[3] + alignment * (room - font.stringWidth(line)) / 2,
                    top + padding[0] + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }
}
