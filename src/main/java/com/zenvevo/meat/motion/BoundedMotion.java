/*
 * Moves an actor along x when the mode is 15 and along y otherwise, adding a fixed-point velocity
 * each update and bouncing off minValue and maxValue. Each limit hit counts as one bounce; once
 * bounceCount passes bounceLimit, boundMode picks wrapping (7), stopping (9) or dropping that
 * limit (any other value, 10 by default). Limits are set in whole units through properties 0 and 1
 * and kept both as whole units and in fixed point.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;

/**
   Motion along one axis that bounces between a lower and an upper limit.
*/

public class BoundedMotion extends Mover {
    int bounceLimit     = 13; // 13 means unlimited bounces
    int bounceCount     = 0;
    int position;
    int lastValue;
    int minValue, maxValue;
    protected int velocity;

    public BoundedMotion(Actor a, int mode) {
        super(a, mode);
        timer = 0;
        velocity = 0;
        lowerLimit = Integer.MIN_VALUE;
        upperLimit = Integer.MAX_VALUE;
        minValue = FixedMath.MIN;
        maxValue = FixedMath.MAX;
        boundMode = 10;
        bounceLimit = 13;

        // 15 moves along x, anything else along y
        if (mode == 15) {
            position = FixedMath.toFixed(actor.position[0]);
        } else {
            position = FixedMath.toFixed(actor.position[1]);
        }
    }

    public void update() {
        // A still mover does nothing, not even resync with the actor.
        if (velocity == 0) return;

        if (type == 15) {
            // lastValue is the whole-unit value this mover last wrote; if the actor now differs,
            // it was moved elsewhere and the fixed position restarts from there.
            if (lastValue != actor.position[0])
                position = FixedMath.toFixed(actor.position[0]);
        } else {
            if (lastValue != actor.position[1])
                position = FixedMath.toFixed(actor.position[1]);
        }

        position += velocity;

        if (position < minValue) {
            // Off the limit on the low end
            bounceCount++;

            // With bounceLimit 2, the first two hits bounce and the third applies boundMode.
            if (bounceCount > bounceLimit && bounceLimit != 13) {
                switch (boundMode) {
                case 7:
                    // Jumps to the opposite limit but keeps velocity, so motion carries on in the
                    // same direction.
                    if (velocity < 0) position = maxValue;

                    notifyEvent(7);

                    break;
                case 9:
                    position = minValue;
                    notifyEvent(9);
                    velocity = 0;

                    break;
                default:  // no more limit
                    // With the limit at FixedMath.MIN, this side is never hit again and the actor
                    // keeps going.
                    minValue = FixedMath.MIN;
                    notifyEvent(10);

                    break;
                }
            } else {
                position = minValue;
                // abs rather than negation makes velocity positive, pointing back toward maxValue,
                // whatever its sign was.
                velocity = Math.abs(velocity);
                notifyEvent(1);
            }
        } else if (position > maxValue) {
            // Off the limit on the high end
            bounceCount++;

            if (bounceCount > bounceLimit && bounceLimit != 13) {
                switch (boundMode) {
                case 7:
                    if (velocity > 0) position = minValue;

                    notifyEvent(7);

                    break;
                case 9:
                    position = maxValue;
                    notifyEvent(9);
                    velocity = 0;

                    break;
                default:  // no more limit
                    maxValue = FixedMath.MAX;
                    notifyEvent(10);

                    break;
                }
            } else {
                position = maxValue;
                velocity = -velocity;
                notifyEvent(0);
            }
        }

        lastValue = FixedMath.roundToInt(position);

        // The written axis comes from Mover's property 5, while the read above uses type.
        if (getProperty(5) == 15) {
            actor.position[0] = lastValue;
        } else {
            actor.position[1] = lastValue;
        }
    }

    public int getProperty(int property) {
        switch (property) {
        case 3:
            return FixedMath.fixedToInt(velocity);
        case 10220220:
            return velocity;
        case 10220222:
            return bounceLimit;
        default:
            return super.getProperty(property);
        }
    }

    public boolean setProperty(int property, int value) {
        switch (property) {
        case 3: // speed in whole units
            velocity = FixedMath.toFixed(value);
            return true;
        case 10220220: // speed in fixed point
            velocity = value;
            return true;
        case 0: // upper limit
            upperLimit = value;
            maxValue = FixedMath.toFixed(value);
            return true;
        case 1: // lower limit
            lowerLimit = value;
            minValue = FixedMath.toFixed(value);
            return true;
        case 10220222:
            bounceLimit = value;
            return true;
        default:
            // Returns true whatever Mover's setProperty reports.
            super.setProperty(property, value);
            return true;
        }
    }
}
