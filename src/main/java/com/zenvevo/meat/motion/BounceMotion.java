/*
 * Moves an actor in two dimensions, keeping its position in fixed point and reversing each axis at
 * a limit on that axis. Each update resyncs from the actor if something else moved it, recomputes
 * the per-tick drift when a setting changed, bounces off the limits, applies speed decay, then
 * adds drift and writes the rounded position back. Settings arrive as integer property codes, with
 * unknown codes passed to Mover.
 */
package com.zenvevo.meat.motion;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;

public class BounceMotion extends Mover {
    private int[] velocity      = new int[2];
    private int[] drift         = new int[2];
    private int[] targetOffset  = new int[2];
    private int[] position      = new int[2];
    private int speed           = 0;
    private int speedDecay      = 0;
    private boolean needsRecalc = true;
    private int lastX, lastY;
    private int minX            = Integer.MIN_VALUE;
    private int maxX            = Integer.MAX_VALUE;
    private int minY            = Integer.MIN_VALUE;
    private int maxY            = Integer.MAX_VALUE;

    public BounceMotion(Actor a) {
        super(a, 17);
    }

    public final void update() {
        // lastX and lastY hold what this mover last wrote; a difference means the actor was moved
        // elsewhere, so the fixed-point position is rebuilt from it.
        if (lastX != actor.position[0] || lastY != actor.position[1]) {
            position[0] = FixedMath.toFixed(actor.position[0]);
            position[1] = FixedMath.toFixed(actor.position[1]);
        }

        if (needsRecalc) {
            targetOffset[0] = speed;
            targetOffset[1] = speed;
            // Drift is each velocity component multiplied by speed in fixed point, so speed scales
            // the step and velocity's signs set its direction.
            drift = BounceMotion.multiplyVectors(velocity, targetOffset);
            needsRecalc = false;
        }

        // Limits are compared with the fixed-point position, so they are given in fixed point. A
        // limit only stops motion heading toward it, so a position left outside a new limit can
        // still move back in.
        if (velocity[0] < 0 && position[0] <= minX) {
            position[0] = minX;
            reverseX();
        } else if (velocity[0] > 0 && position[0] >= maxX) {
            position[0] = maxX;
            reverseX();
        }

        if (velocity[1] < 0 && position[1] <= minY) {
            position[1] = minY;
            reverseY();
        } else if (velocity[1] > 0 && position[1] >= maxY) {
            position[1] = maxY;
            reverseY();
        }

        // Drift for this tick was already computed, so the lower speed takes effect next update:
        // speed 2.0 with decay 0.5 moves 2.0 now and 1.5 next time.
        if (speedDecay != 0) { // reduce speed
            speed -= speedDecay;
            if (speed <= 0) speed = 0;
            needsRecalc = true;
        }

        position[0] += drift[0];
        position[1] += drift[1];

        lastX = FixedMath.roundToInt(position[0]);
        lastY = FixedMath.roundToInt(position[1]);

        // Event 9 fires when rounding leaves the actor where it was, such as once speed has
        // decayed to 0.
        if (actor.position[0] == lastX && actor.position[1] == lastY) {
            notifyEvent(9);
        } else {
            actor.position[0] = lastX;
            actor.position[1] = lastY;
        }
    }

    public final void reverseX() {
        velocity[0] *= -1;
        // Flipping drift as well applies the reversal in this same update instead of waiting for
        // the recalculation.
        drift[0] = -drift[0];
        needsRecalc = true;
    }

    public final void reverseY() {
        velocity[1] *= -1;
        drift[1] = -drift[1];
        needsRecalc = true;
    }

    public boolean setProperty(int property, int value) {
        switch (property) {
        case 0:
            return false; // unsupported
        case 1:
            return false; // unsupported
        case 3: // speed in whole units
            // Negative speeds are stored as positive; only velocity's signs set direction.
            speed = FixedMath.toFixed(Math.abs(value));
            needsRecalc = true;
            return true;
        case 1105022: // x velocity
            velocity[0] = value;
            needsRecalc = true;
            return true;
        case 1105023: // y velocity
            velocity[1] = value;
            needsRecalc = true;
            return true;
        case 1105024:
            minX = value;
            return true;
        case 1105025:
            maxX = value;
            return true;
        case 1105026:
            minY = value;
            return true;
        case 1105027:
            maxY = value;
            return true;
        case 10220220: // speed in fixed point
            speed = Math.abs(value);
            needsRecalc = true;
            return true;
        case 10220221:
            speedDecay = value;
            return true;
        default:
            return super.setProperty(property, value);
        }
    }

    public int getProperty(int property) {
        switch (property) {
        case 0:
            return -1;
        case 1:
            return -1;
        case 3:
            return FixedMath.fixedToInt(speed);
        case 1105022:
            return velocity[0];
        case 1105023:
            return velocity[1];
        case 1105024:
            return minX;
        case 1105025:
            return maxX;
        case 1105026:
            return minY;
        case 1105027:
            return maxY;
        case 10220220:
            return speed;
        case 10220221:
            return speedDecay;
        default:
            return super.getProperty(property);
        }
    }

    public static final int[] multiplyVectors(int[] v1, int[] v2) {
        int[] result = new int[2];
        result[0] = FixedMath.mul(v1[0], v2[0]);
        result[1] = FixedMath.mul(v1[1], v2[1]);
        return result;
    }

    public String toString() {
        return "";
    }
}
