package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One thing on screen: a sequence drawn with its anchor at position, in the coordinates of the
 * group it is in. Each frame its group advances the sequence, runs its movers, counts down its
 * timer, checks its limits and calls update() and checkCollisions(), then its owner. An actor
 * ends once: by remove(), its timer, leaving its limits (limit action 0x13), its sequence
 * running out, or a false from one of those calls.
 */
public class Actor {
    public int[] position = new int[2];
    public ActorListener listener;
    /** Called for this actor each frame; with none, the group it is in. */
    public ActorOwner owner;
    public Object userData;
    public int layer;
    public int flags;
    public int[] color;

    private DrawableSequence sequence = DrawableSequence.defaultSequence;
    private Mover mover;
    private Mover secondaryMotion;
    private short type;
    private short tag;
    private short timer;
    private int[] limits;
    private byte limitAction;
    private byte behaviour;
    private byte active = 1;
    /** the index fired, until the next frame hands it to the listener */
    private int fired = -1;
    boolean hidden;
    boolean ended;
    private int[] bounds = new int[4];

    public Actor() {
    }

    public Actor(DrawableSequence sequence) {
        this.sequence = sequence;
    }

    public Actor(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public Actor(int x, int y, DrawableSequence sequence) {
        this(x, y);
        this.sequence = sequence;
    }

    /** x, y, width and height in the coordinates of the group it is in. */
    public int[] getBounds() {
        int[] base = sequence.getBaseBounds();
        bounds[0] = position[0] + base[0];
        bounds[1] = position[1] + base[1];
        bounds[2] = base[2];
        bounds[3] = base[3];
        return bounds;
    }

    public int getLeft() {
        return getBounds()[0];
    }

    public int getRight() {
        int[] b = getBounds();
        return b[0] + b[2];
    }

    public int getTop() {
        return getBounds()[1];
    }

    public int getBottom() {
        int[] b = getBounds();
        return b[1] + b[3];
    }

    public void setLeft(int x) {
        position[0] += x - getLeft();
    }

    public void setRight(int x) {
        position[0] += x - getRight();
    }

    public void setTop(int y) {
        position[1] += y - getTop();
    }

    public void setBottom(int y) {
        position[1] += y - getBottom();
    }

    public DrawableSequence getSequence() {
        return sequence;
    }

    public void setSequence(DrawableSequence sequence) {
        this.sequence = sequence;
    }

    public void setMover(Mover mover) {
        this.mover = mover;
    }

    public Mover getMover() {
        return mover;
    }

    /** Runs after the first mover. */
    public void setSecondaryMotion(Mover mover) {
        secondaryMotion = mover;
    }

    public void stopMotion() {
        mover = null;
        secondaryMotion = null;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public void setTag(short tag) {
        this.tag = tag;
    }

    public short getTag() {
        return tag;
    }

    /** Ends the actor after n frames; 0 never. */
    public void setTimer(short n) {
        timer = n;
    }

    public void setLimits(int minX, int minY, int maxX, int maxY) {
        limits = new int[] {minX, minY, maxX, maxY};
    }

    /** 0x13 ends the actor once its position leaves its limits. */
    public void setLimitAction(byte action) {
        limitAction = action;
    }

    public void remove() {
        ended = true;
    }

    public void destroy() {
        remove();
    }

    public void dispose() {
        destroy();
    }

    /** Not drawn any more, still stepped and hit. */
    public void hide() {
        hidden = true;
    }

    public void setActive(byte active) {
        this.active = active;
    }

    public boolean isActive() {
        return active != 0;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    /** 7 keeps the position within the limits as a ring: past one end, it comes in at the other. */
    public void setBehaviour(byte behaviour) {
        this.behaviour = behaviour;
    }

    /** The two boxes overlap and neither actor has ended. */
    public boolean hitBy(Actor other) {
        return !ended && !other.ended && GameSettings.intersects(getBounds(), other.getBounds());
    }

    /** Draws the sequence with its anchor at x, y. */
    public boolean paint(int x, int y, Graphics g) {
        return hidden || sequence.draw(g, x, y);
    }

    /** A new image of the actor's box with the actor painted in. */
    public Image toImage() {
        int[] b = getBounds();
        Image image = Image.createImage(b[2], b[3]);
        paint(position[0] - b[0], position[1] - b[1], image.getGraphics());
        return image;
    }

    /** On the next frame, tells the listener of the index, if the actor is active then. */
    public void fireEvent(short event, byte index) {
        fired = index;
    }

    /** Called each frame; false ends the actor. */
    public boolean update() {
        return true;
    }

    /** Called each frame after update(); false ends the actor. */
    public boolean checkCollisions() {
        return true;
    }

    /** One frame of this actor in the given group. */
    void step(int frame, ActorOwner group) {
        ActorOwner o = owner != null ? owner : group;
        int index = fired;
        fired = -1;
        if (index >= 0 && isActive() && listener != null) {
            listener.onItemSelected(this, index);
        }
        if (!sequence.finished && !sequence.advance(frame)) {
            ended = true;
        }
        Mover m = mover;
        if (!ended && m != null) {
            m.update();
        }
        m = secondaryMotion;
        if (!ended && m != null) {
            m.update();
        }
        if (timer > 0 && --timer == 0) {
            ended = true;
        }
        if (limitAction == 0x13 && limits != null && (position[0] < limits[0] || position[1] < limits[1]
                || position[0] > limits[2] || position[1] > limits[3])) {
            ended = true;
        }
        for (int i = 0; behaviour == 7 && limits != null && i < 2; i++) {
            int span = limits[i + 2] - limits[i];
            position[i] += position[i] > limits[i + 2] ? -span : position[i] < limits[i] ? span : 0;
        }
        if (!ended && !update()) {
            ended = true;
        }
        if (!ended && !checkCollisions()) {
            ended = true;
        }
        if (!ended && !o.handleUpdate(this)) {
            ended = true;
        }
        if (!ended && !o.handleCollision(this)) {
            ended = true;
        }
    }
}
