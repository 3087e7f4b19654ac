package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;

/** A group with a fixed box, drawn within it, whose children stay in layer order. */
public class Panel extends ActorGroup {
    public int redrawMask;

    public Panel(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public void addActor(Actor actor, int layer) {
        actor.layer = layer;
        addActor(actor);
    }

    /** Goes after every child of the same or a lower layer. */
    public void addActor(Actor actor) {
        int i = children.size();
        while (i > 0 && ((Actor) children.elementAt(i - 1)).layer > actor.layer) {
            i--;
        }
        insert(actor, i);
    }

    /** While the children are drawn, the screen clip is the part of the box on screen. */
    public boolean paint(int x, int y, Graphics g) {
        int[] screen = GameSettings.screenClip;
        int[] b = getBounds();
        int left = Math.max(screen[0], x);
        int top = Math.max(screen[1], y);
        int right = Math.min(screen[0] + screen[2], x + b[2]);
        int bottom = Math.min(screen[1] + screen[3], y + b[3]);
        GameSettings.screenClip = new int[] {left, top, Math.max(0, right - left), Math.max(0, bottom - top)};
        g.setClip(left, top, GameSettings.screenClip[2], GameSettings.screenClip[3]);
        super.paint(x, y, g);
        GameSettings.screenClip = screen;
        g.setClip(screen[0], screen[1], screen[2], screen[3]);
        return true;
    }
}
