package com.zenvevo.meat;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Actors drawn and stepped in order, relative to the group's position. Its box is fixed, or else
 * the union of its sequence and its children. Children that end are dropped on that frame; their
 * listeners and owners hear of it once the whole frame is stepped.
 */
public class ActorGroup extends Actor implements ActorOwner {
    Vector children = new Vector();
    private int[] box;
    /** ended actors, each followed by its owner, waiting for endFrame */
    private static Vector gone = new Vector();

    public ActorGroup() {
    }

    public ActorGroup(int x, int y, int w, int h) {
        super(x, y);
        box = new int[] {0, 0, w, h};
    }

    public int[] getBounds() {
        int[] u = box;
        if (u == null) {
            u = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            int[] s = getSequence().getBaseBounds();
            if (s[2] != 0 || s[3] != 0) {
                include(u, s);
            }
            for (int i = 0; i < children.size(); i++) {
                include(u, ((Actor) children.elementAt(i)).getBounds());
            }
            u = u[0] > u[2] ? new int[4] : new int[] {u[0], u[1], u[2] - u[0], u[3] - u[1]};
        }
        return new int[] {position[0] + u[0], position[1] + u[1], u[2], u[3]};
    }

    private static void include(int[] u, int[] b) {
        u[0] = Math.min(u[0], b[0]);
        u[1] = Math.min(u[1], b[1]);
        u[2] = Math.max(u[2], b[0] + b[2]);
        u[3] = Math.max(u[3], b[1] + b[3]);
    }

    public void add(Actor actor) {
        children.addElement(actor);
    }

    /** An index past the end appends. */
    public void insert(Actor actor, int index) {
        children.insertElementAt(actor, Math.min(index, children.size()));
    }

    /** Drops the child without telling anyone. */
    public void remove(Actor actor) {
        children.removeElement(actor);
    }

    public void removeAll() {
        children.removeAllElements();
    }

    /** Makes this group the actor's owner. */
    public void linkChild(Actor actor) {
        actor.owner = this;
    }

    /** Fills the group's box behind its children. */
    public void setColor(int[] rgb) {
        color = rgb;
    }

    /** Shown and alive again. */
    public void reset() {
        hidden = false;
        ended = false;
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public boolean handleUpdate(Actor actor) {
        return true;
    }

    public boolean handleCollision(Actor actor) {
        return true;
    }

    public void handleRemoval(Actor actor) {
    }

    private Actor[] snapshot() {
        Actor[] list = new Actor[children.size()];
        children.copyInto(list);
        return list;
    }

    public boolean paint(int x, int y, Graphics g) {
        if (hidden) {
            return true;
        }
        if (color != null) {
            int[] b = getBounds();
            g.setColor(color[0], color[1], color[2]);
            g.fillRect(x + b[0] - position[0], y + b[1] - position[1], b[2], b[3]);
        }
        super.paint(x, y, g);
        Actor[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            list[i].paint(x + list[i].position[0], y + list[i].position[1], g);
        }
        return true;
    }

    void step(int frame, ActorOwner group) {
        super.step(frame, group);
        if (!ended) {
            stepChildren(frame);
        }
    }

    void stepChildren(int frame) {
        Actor[] list = snapshot();
        for (int i = 0; i < list.length && !ended; i++) {
            Actor a = list[i];
            if (!a.ended) {
                a.step(frame, this);
            }
            if (a.ended && children.removeElement(a)) {
                gone.addElement(a);
                gone.addElement(a.owner != null ? a.owner : this);
            }
        }
    }

    /** Tells the listeners and owners of the actors that ended this frame. */
    static void endFrame() {
        while (!gone.isEmpty()) {
            Actor a = (Actor) gone.elementAt(0);
            ActorOwner o = (ActorOwner) gone.elementAt(1);
            gone.removeElementAt(0);
            gone.removeElementAt(0);
            if (a.listener != null) {
                a.listener.onSpriteEvent(a);
            }
            o.handleRemoval(a);
        }
    }
}
