/*
 * Moves an actor along one axis as center plus radius times the cosine of an angle in fixed-point
 * degrees, so it swings between center minus radius and center plus radius. Type 15 drives x and
 * anything else y; the angle starts at 90, where the cosine is 0, so the actor starts at the
 * center. Each update writes the position for the current angle, then advances the angle by
 * angularSpeed. Turns and threshold crossings go to the actor's listener, which can veto the move.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;

/** Motion that travels in an orbit about a particular center */

public class OrbitMotion extends Mover {
    private int angle           = 0;
    private int angularSpeed    = 0;
    private int center;
    private int radius;
    private int position;
    private int lastValue       = Integer.MAX_VALUE;
    private int lastDelta       = 0;
    /**
     * Whole-unit line whose crossing raises event 703031; it starts at the center.
     */
    private int threshold;

    public OrbitMotion(Actor a, int type) {
        super(a, type);

        // 15 moves along x, anything else along y
        if (type == 15) {
            angle = FixedMath.toFixed(90);
            center = FixedMath.toFixed(actor.position[0]);
            threshold = actor.position[0];
        } else {
            angle = FixedMath.toFixed(90);
            center = FixedMath.toFixed(actor.position[1]);
            threshold = actor.position[1];
        }

        radius = 0;
        resetPosition();
    }

    public final boolean setProperty(int property, int value) {
        switch (property) {
        case 3: // angular speed in whole units
            angularSpeed = FixedMath.toFixed(value);
            return true;
        case 1022021: // angle
            // The angle is reduced modulo 360, so 450 becomes 90; Java's % keeps the sign, so -30
            // stays -30.
            angle = FixedMath.toFixed(value % 360);
            resetPosition();
            return true;
        case 1022022: // radius
            // Radius is taken in fixed point as given; the whole-unit limits are recomputed as
            // center minus and plus radius.
            radius = value;
            lowerLimit = FixedMath.fixedToInt(center - radius);
            upperLimit = FixedMath.fixedToInt(center + radius);
            resetPosition();
            return true;
        case 1022023: // center in fixed point
            center = value;
            threshold = FixedMath.fixedToInt(value);
            lowerLimit = FixedMath.fixedToInt(center - radius);
            upperLimit = FixedMath.fixedToInt(center + radius);
            resetPosition();
            return true;
        case 703031: // threshold in whole units
            threshold = value;
            center = FixedMath.toFixed(value);
            lowerLimit = FixedMath.fixedToInt(center - radius);
            upperLimit = FixedMath.fixedToInt(center + radius);
            resetPosition();
            return true;
        case 10220220: // angular speed in fixed point
            angularSpeed = value;
            return true;
        default:
            return super.setProperty(property, value);
        }
    }

    public final int getProperty(int property) {
        switch (property) {
        case 3:
            return FixedMath.fixedToInt(angularSpeed);
        case 1022021:
            return FixedMath.fixedToInt(angle);
        case 1022022:
            return radius;
        case 1022023:
            return center;
        case 1411021:
            return position;
        default:
            return super.getProperty(property);
        }
    }

    public final void update() {
        // Calculate position
        int cosAngle = FixedMath.cos(FixedMath.toRadians(angle));
        int offset = FixedMath.mul(radius, cosAngle);
        position = center + offset;
        int newValue = FixedMath.roundToInt(position);
        angle += angularSpeed;

        // Check for event
        if (actor.listener != null) {
            // Events are checked only when the actor still sits where this mover put it, and only
            // for types 15 and 16.
            if ((type == 15 && lastValue == actor.position[0]) ||
                (type == 16 && lastValue == actor.position[1])) {
                // A turn shows as a change of sign in the step: a falling step followed by a flat
                // or rising one is the low end (event 1), for example a step of -2 then 0.
                if (lastDelta < 0 && newValue - lastValue >= 0) {
                    // If the listener returns false, update stops here: the actor is not moved and
                    // lastValue and lastDelta stay, while the angle has already advanced.
                    if (!actor.listener.onEvent(actor, type, 1))
                        return;
                } else if (lastDelta > 0 && newValue - lastValue <= 0) {
                    if (!actor.listener.onEvent(actor, type, 0))
                        return;
                } else if ((lastValue < threshold && newValue >= threshold) ||
                           (lastValue > threshold && newValue <= threshold)) {
                    if (!actor.listener.onEvent(actor, type, 703031))
                        return;
                }
            }
        }

        lastDelta = newValue - lastValue;
        if (type == 15) {
            actor.position[0] = newValue;
        } else {
            actor.position[1] = newValue;
        }

        lastValue = newValue;
    }

    private final void resetPosition() {
        // Calculate position
        int cosAngle = FixedMath.cos(FixedMath.toRadians(angle));
        int offset = FixedMath.mul(radius, cosAngle);
        position = center + offset;
        int newValue = FixedMath.roundToInt(position);

        if (type == 15) {
            actor.position[0] = newValue;
        } else {
            actor.position[1] = newValue;
        }

        lastValue = newValue;
        // Zeroing lastDelta keeps the next update from reporting a turn caused by this jump.
        lastDelta = 0;
    }

    static {
        // Runs once at class load, before any constructor calls resetPosition.
        FixedMath.init();
    }
}
