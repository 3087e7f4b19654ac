package com.zenvevo.meat.motion;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;

/**
   Provides gravity-affected motion.
*/

public class GravityMotion extends Mover {

    private int velocity;
    /**
     * These defaults are fixed point. A positive velocity moves toward a larger y, which is where
     * the floor is.
     */
    private int gravity         = FixedMath.parse("0.5");
    private int bounceLoss      = FixedMath.parse("0.1");
    private int terminalVelocity = FixedMath.toFixed(10);
    private int floor           = Integer.MAX_VALUE;
    /**
     * 13 means unlimited: the bounce limit check is skipped when bounceLimit is 13.
     */
    private int bounceLimit     = 13; // 13 means unlimited bounces
    private int bounces;
    private int position;
    private int lastPosition    = Integer.MAX_VALUE; // last Y used

    public GravityMotion(Actor a) {
        super(a, 16);
        // This starts at zero speed in state 90801. The base class gets the floor in whole units.
        setProperty(3, 0);
        setProperty(2, 90801);
        super.setProperty(0, FixedMath.fixedToInt(floor));
        position = FixedMath.toFixed(actor.position[1]);
    }

    public final void update() {
        // check for special situations: nothing to do once landed
        if (getProperty(2) == 90800)
            return;

        // Between calls, lastPosition holds the whole-unit y. It is resynced only if the actor was
        // moved elsewhere.
        if (actor.position[1] != lastPosition)
            position = FixedMath.toFixed(actor.position[1]);
        // From here until the end of update, lastPosition is the fixed-point y before this step.
        // That is the value t is measured from.
        lastPosition = position;
        int dist = 0;
        int t = 0;
        int oldSpeed = velocity;
        position += velocity;

        // reached the floor?
        if (position >= floor  && velocity > 0) {
            // reached the floor yet?
            if (bounces >= bounceLimit && bounceLimit != 13) {
                // stuck on the floor
                if (getProperty(4) == 9) {
                    land(floor);
                } else {
                    notifyEvent(10);
                }
            } else {
                // bounce
                // calculate how long after impact we traveled
                dist = position - floor;
                // get old distance from the floor
                t = floor - lastPosition;
                int frameProportion;
                // calculate exactly when the ball collided during the last frame
                if (oldSpeed != 0) {
                    // This is the share of the last step taken before impact. For example,
                    // starting 2 above the floor at speed 4 gives one half.
                    frameProportion = FixedMath.div(t, oldSpeed);
                } else {
                    frameProportion = FixedMath.ONE; // still, assume just collided
                }

                // increase speed up to point of impact
                velocity += Math.abs(FixedMath.mul(gravity, frameProportion));
                // damp incoming speed
                velocity -= bounceLoss;
                // if no speed left, it's a landing
                if (velocity <= 0)
                    land(floor);
                // reverse dir
                velocity = -velocity;
                // increase speed due to gravity
                velocity += gravity;
                if (frameProportion != FixedMath.ONE) {
                    // The remaining share of the step after impact also gains gravity.
                    velocity += Math.abs(FixedMath.mul(gravity, FixedMath.ONE - frameProportion));
                }

                if (getProperty(2) != 90800) {
                    // The overshoot past the floor is mirrored back above it.
                    position = floor - dist;
                    notifyEvent(8);
                } else {
                    // landed: no speed is left
                    velocity = 0;
                }

                bounces++;
            }
        } else {
            // increase speed due to gravity, up to the terminal velocity
            velocity += gravity;
            if (velocity > terminalVelocity)
                velocity = terminalVelocity;
        }

        actor.position[1] = FixedMath.roundToInt(position);
        lastPosition = actor.position[1];
    }

    private final void land(int y) {
        velocity = 0;
        position = y;
        setProperty(2, 90800);
        // object has landed
        notifyEvent(9);
    }

    public final int getProperty(int property) {
        switch (property) {
        case 3:
            return FixedMath.fixedToInt(velocity);
        case 10220220:
            return velocity;

        case 21100210:
            return gravity;
        case 21100211:
            return bounceLoss;
        case 21100212:
            return terminalVelocity;
        case 21100213:
            return floor;
        case 21100214:
            return bounceLimit;
        case 21100216:
            return position;
        default:
            return super.getProperty(property);
        }
    }

    public final boolean setProperty(int property, int value) {
        switch (property) {
        case 3: // speed in whole units
            velocity = FixedMath.toFixed(value);
            return true;
        case 10220220: // speed in fixed point
            velocity = value;
            return true;
        case 21100210:
            gravity = value;
            return true;
        case 21100211:
            bounceLoss = value;
            return true;
        case 21100212:
            terminalVelocity  = value;
            return true;
        case 21100213: // floor
            floor = value;
            // The floor is kept in fixed point here but passed to the base class in whole units.
            super.setProperty(0, FixedMath.fixedToInt(floor));
            return true;
        case 21100214:
            bounceLimit = value;
            return true;
        case 21100216:
            position = value;
            return true;
        case 2: // state
            // Value 90803 restarts in state 90801 with the bounce count cleared. Every other state
            // value goes to the base class.
            if (value == 90803) {
                state = 90801;
                bounces = 0;
                return true;
            } else {
                return super.setProperty(property,value);
            }
        default:
            return super.setProperty(property, value);
        }
    }
}
