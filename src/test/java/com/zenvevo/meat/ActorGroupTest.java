/*
 * Tests actors in a Panel subclass that logs, in the shared heard list, each end reported to an
 * actor's listener and each removal the panel handles. frames() steps the group with a rising
 * frame number and calls ActorGroup.endFrame after each step, so timers, limits, sequence cycles
 * and fired items act as in the game. Most assertions compare the log's toString, which checks the
 * order and the count of events at once.
 */
package com.zenvevo.meat;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Actors stepped in a group as the game loop steps them, and how they end. */
public class ActorGroupTest {
    private final Vector heard = new Vector();
    /**
     * Frame number passed to stepChildren; it only grows.
     */
    private int frame;

    private class Listener implements ActorListener {
        public void onSpriteEvent(Actor actor) {
            heard.addElement("ended " + actor.getType());
        }

        public boolean onEvent(Actor actor, int type, int event) {
            return true;
        }

        public void onItemSelected(Actor actor, int index) {
            heard.addElement("selected " + index);
        }
    }

    private final Panel group = new Panel(0, 0, 100, 100) {
        public void handleRemoval(Actor actor) {
            heard.addElement("removed " + actor.getType());
        }
    };

    private Actor actor(int type) {
        // A 4 by 4 drawable from -2 to 2 about the actor's position.
        Actor a = new Actor(new DrawableSequence(new Drawable(-2, -2, 4, 4)));
        a.setType((short) type);
        a.listener = new Listener();
        group.addActor(a);
        return a;
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            group.stepChildren(++frame);
            ActorGroup.endFrame();
        }
    }

    @Test
    public void timerEndsTheActorOnceAndItsListenerAndOwnerHear() {
        Actor a = actor(1);
        a.setTimer((short) 3);
        frames(2);
        assertTrue(heard.isEmpty());
        frames(1);
        // A timer of 3 ends the actor on the third frame; the listener hears first, then the panel
        // removes it.
        assertEquals("[ended 1, removed 1]", heard.toString());
        assertFalse(group.children.contains(a));
        frames(3);
        // Three more frames add nothing, so the end is reported once.
        assertEquals(2, heard.size());
    }

    @Test
    public void leavingTheLimitsEndsTheActorOnlyWithTheLimitAction() {
        Actor kept = actor(1);
        Actor gone = actor(2);
        kept.setLimits(0, 0, 10, 10);
        gone.setLimits(0, 0, 10, 10);
        // Only the actor given limit action 0x13 ends on leaving its 0 to 10 box; the other stays.
        gone.setLimitAction((byte) 0x13);
        kept.position[0] = 11;
        gone.position[0] = 11;
        frames(1);
        assertEquals("[ended 2, removed 2]", heard.toString());
        assertTrue(group.children.contains(kept));
    }

    @Test
    public void aSequenceRunningOutOfCyclesEndsTheActor() {
        DrawableSequence blast = new DrawableSequence(new Drawable(0, 0, 2, 2));
        blast.addFrame(new Drawable(0, 0, 3, 3));
        blast.setMaxCycles(1);
        Actor a = actor(4);
        a.setSequence(blast);
        frames(1);
        assertTrue(heard.isEmpty());
        frames(1);
        // With one cycle of two frames, the first step plays on and the second runs past the end
        // and ends the actor.
        assertEquals("[ended 4, removed 4]", heard.toString());
    }

    @Test
    public void anEndedActorIsNotHitAndAHiddenOneIs() {
        Actor a = actor(1);
        Actor b = actor(2);
        b.position[0] = 3;
        b.hide();
        assertTrue(a.hitBy(b));
        b.remove();
        // b at x 3 spans 1 to 5 and overlaps a's -2 to 2, so a hidden b still hits, while a
        // removed one does not.
        assertFalse(a.hitBy(b));
    }

    @Test
    public void panelKeepsLayerOrderAndFiredItemsReachTheListenerNextFrame() {
        Actor top = actor(1);
        group.addActor(top, 50);
        Actor low = new Actor();
        group.addActor(low, 10);
        // top, re-added at layer 50, comes directly after low at layer 10.
        assertEquals(1, group.children.indexOf(top) - group.children.indexOf(low));
        top.fireEvent((short) 24, (byte) 2);
        assertTrue(heard.isEmpty());
        frames(1);
        // An item fired now reaches onItemSelected, with index 2, only after the next frame.
        assertEquals("[selected 2]", heard.toString());
        top.setActive((byte) 0);
        top.fireEvent((short) 24, (byte) 1);
        frames(1);
        // An inactive actor's event is dropped, so the log keeps one entry.
        assertEquals(1, heard.size());
    }

    @Test
    public void groupBoundsAreTheUnionOfItsChildren() {
        ActorGroup row = new ActorGroup();
        row.position[0] = 10;
        Actor left = new Actor(0, 0, new DrawableSequence(new Drawable(-2, -2, 4, 4)));
        Actor right = new Actor(20, 5, new DrawableSequence(new Drawable(-2, -2, 4, 4)));
        row.add(left);
        row.add(right);
        // left spans x -2 to 2 and right 18 to 22, y -2 to 7; offset by the group's x of 10 the
        // union is left 8, top -2, width 24, height 9.
        assertArrayEquals(new int[] {8, -2, 24, 9}, row.getBounds());
        row.setLeft(0);
        // The children's left edge is 2 left of the group's x, so setLeft(0) puts the group at x
        // 2.
        assertEquals(2, row.position[0]);
    }
}
