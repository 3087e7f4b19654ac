package com.zenvevo.meat;

/** Steps the actors it owns each frame. */
public interface ActorOwner {
    /** false ends the actor */
    boolean handleUpdate(Actor actor);

    /** false ends the actor */
    boolean handleCollision(Actor actor);

    /** An owned actor has ended. */
    void handleRemoval(Actor actor);
}
