package com.zenvevo.meat;

/** Told what happens to the actors it listens to. */
public interface ActorListener {
    /** The actor has ended. */
    void onSpriteEvent(Actor actor);

    /** A mover of the actor reports an event; false holds the actor where it is this frame. */
    boolean onEvent(Actor actor, int type, int event);

    /** The actor fired an item event. */
    void onItemSelected(Actor actor, int index);
}
