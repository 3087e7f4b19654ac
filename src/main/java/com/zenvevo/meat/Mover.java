package com.zenvevo.meat;

/**
 * Moves an actor a little each frame. Type 15 moves along x and 16 along y. Properties are set
 * and read by id; the ids here are those every mover shares.
 */
public abstract class Mover {
    protected Actor actor;
    protected int type;
    protected int timer;
    protected int state;
    protected int lowerLimit;
    protected int upperLimit;
    protected int boundMode;

    public Mover(Actor a, int type) {
        actor = a;
        this.type = type;
    }

    public abstract void update();

    /** false for an id this mover does not know */
    public boolean setProperty(int property, int value) {
        switch (property) {
        case 0:
            upperLimit = value;
            return true;
        case 1:
            lowerLimit = value;
            return true;
        case 2:
            state = value;
            return true;
        case 4:
            boundMode = value;
            return true;
        case 5:
            type = value;
            return true;
        default:
            return false;
        }
    }

    /** -1 for an id this mover does not know */
    public int getProperty(int property) {
        switch (property) {
        case 0:
            return upperLimit;
        case 1:
            return lowerLimit;
        case 2:
            return state;
        case 4:
            return boundMode;
        case 5:
            return type;
        default:
            return -1;
        }
    }

    /** Hands the event to the actor's listener, if it has one. */
    protected void notifyEvent(int event) {
        if (actor.listener != null) {
            actor.listener.onEvent(actor, type, event);
        }
    }
}
