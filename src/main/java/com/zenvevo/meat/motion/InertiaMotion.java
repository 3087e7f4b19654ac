package com.zenvevo.meat.motion;

import com.zenvevo.meat.Actor;

/**
   Motion whose speed decays until it stops.
*/

public class InertiaMotion extends BoundedMotion {
    /** How quickly the speed decays */
    private int idleDecay       = 0;
    /** Extra decay applied after a bounce */
    private int moveDrag        = 0;

    public InertiaMotion(Actor a) {
        // Mode 15 makes the inherited motion run along x.
        super(a, 15);
    }

    public void update() {
        boolean bounced = false;
        // A bounce is detected by the inherited counter rising during super.update.
        int oldBounces = bounceCount;
        super.update();


        // Different and additional drag if we just bounced off something
        if (bounceCount > oldBounces) {
            bounced = true;
        }

        // Decay moves velocity toward zero without crossing it. For example, 5 with decay 2 goes
        // 5, 3, 1, 0.
        if (velocity > 0) {
            if (bounced) velocity -= (idleDecay + moveDrag);
            else velocity -= idleDecay;
            if (velocity < 0) velocity = 0;
        } else if (velocity < 0) {
            if (bounced) velocity += (idleDecay + moveDrag);
            else velocity += idleDecay;
            if (velocity > 0) velocity = 0;
        }

        // Event 9 fires on every update while velocity stays zero, not only once.
        if (velocity == 0) notifyEvent(9);
    }

    public int getProperty(int property) {
        switch (property) {
        case 1105021: // bounce drag
            return moveDrag;
        case 10220221: // idle decay
            return idleDecay;
        default:
            return super.getProperty(property);
        }
    }

    public boolean setProperty(int property, int value) {
        switch (property) {
        case 1105021: // bounce drag
            moveDrag = value;
            return true;
        case 10220221: // idle decay
            idleDecay = value;
            return true;
        default:
            return super.setProperty(property, value);
        }
    }
}
