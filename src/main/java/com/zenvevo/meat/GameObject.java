package com.zenvevo.meat;

/** A listener that lives in a game's scene. */
public interface GameObject extends ActorListener {
    /** The layer of short-lived effects, above the scenery. */
    int BEHAVIOR = 40;
}
