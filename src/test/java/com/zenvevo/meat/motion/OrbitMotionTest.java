/*
 * Drives an OrbitMotion on an actor at x 88 one update at a time, with a listener that records the
 * event code it reports, and checks that the actor moves steadily right by 176 and stops exactly
 * there when the event arrives.
 */
package com.zenvevo.meat.motion;

import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorListener;
import com.zenvevo.meat.FixedMath;

import org.junit.Test;

/** The menu's carousel slide: one width along x, ending in the turn event. */
public class OrbitMotionTest {
    /**
     * Stays -1 until the listener reports an event, and the loop below ends once it is
     * nonnegative.
     */
    private int event = -1;
    private int frames;

    @Test
    public void slidesOneWidthSmoothlyAndReportsTheTurn() {
        Actor button = new Actor(88, 50);
        button.listener = new ActorListener() {
            public void onSpriteEvent(Actor actor) {
            }

            public boolean onEvent(Actor actor, int type, int e) {
                event = e;
                return false;
            }

            public void onItemSelected(Actor actor, int index) {
            }
        };
        OrbitMotion orbit = new OrbitMotion(button, 15);
        orbit.setProperty(1022022, FixedMath.toFixed(176));
        // Setting this property leaves the actor in place, as the next assertion checks.
        orbit.setProperty(1022023, FixedMath.toFixed(button.position[0]));
        assertEquals(88, button.position[0]);
        orbit.setProperty(3, -8);
        int last = 88;
        while (event < 0 && frames++ < 50) {
            orbit.update();
            assertTrue(button.position[0] >= last && button.position[0] <= 88 + 176);
            last = button.position[0];
        }
        assertEquals(0, event);
        assertEquals(88 + 176, button.position[0]);
        // Thirteen updates ran before the event came.
        assertEquals(13, frames);
    }
}
