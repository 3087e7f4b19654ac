/*
 * Plays the first level through the emulator and checks its rules: the starting layout, paddle
 * movement and single shots, hits on invaders, shields and the flying ball, the grid turning and
 * dropping at the edges, bombs breaking shields and the paddle, lives, round ends and the ways
 * back to the menu. Each test starts from scum() and then drives play with key presses and frame
 * steps, reading and writing private state through field and set.
 */
package scum;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.Mover;

import java.util.Vector;

import org.junit.Test;

public class LevelTest {
    private Level level;

    /** Scum, with no bombs unless a test drops them. */
    private Level scum() throws Exception {
        // Raising fireInterval to Integer.MAX_VALUE stops the grid from bombing, so the only bombs
        // are those made by bomb().
        level = (Level) play(1);
        set(level.invaderGrid, "fireInterval", new Integer(Integer.MAX_VALUE));
        return level;
    }

    /** The actors of the type on the level. */
    private Vector all(int type) throws Exception {
        // Filters the level's children by getType; the tests use type 7 for paddle shots and type
        // 6 for bombs.
        Vector found = new Vector();
        Vector children = children(level);
        for (int i = 0; i < children.size(); i++) {
            if (((Actor) children.elementAt(i)).getType() == type) {
                found.addElement(children.elementAt(i));
            }
        }
        return found;
    }

    /** Fires from the paddle at x and returns the shot. */
    private Actor fire(int x) throws Exception {
        level.paddle.position[0] = x;
        key(FIRE, 1);
        return (Actor) all(7).lastElement();
    }

    private Actor bomb(Actor target) throws Exception {
        Actor bomb = level.createBall((short) 6);
        bomb.position[0] = target.position[0];
        // Sets the bomb one pixel above the target so it lands within two frames.
        bomb.setBottom(target.getTop() - 1);
        level.addActor(bomb, 50);
        return bomb;
    }

    @Test
    public void playStartsWithTheAnimatedGridShieldsAndPaddle() throws Exception {
        scum();
        InvaderGrid grid = level.invaderGrid;
        assertEquals(60, grid.invaderCount);
        // The grid starts 50 pixels tall, and each shield sits wholly between the grid's bottom
        // and the paddle's top.
        assertEquals(5 * 10, grid.getBounds()[3]);
        assertEquals(3, level.shields.length);
        for (int i = 0; i < 3; i++) {
            assertTrue(level.shields[i].getBottom() < level.paddle.getTop());
            assertTrue(level.shields[i].getTop() > grid.position[1] + grid.getBounds()[3]);
        }
        assertEquals(level.getBounds()[3] - 3, level.paddle.getBottom());
        assertEquals(2, grid.getSequence().getFrames().length);
        Object frame = field(grid.getSequence(), "currentIndex");
        // With two animation frames, eight frames of play should move currentIndex.
        frames(8);
        assertFalse(frame.equals(field(grid.getSequence(), "currentIndex")));
    }

    @Test
    public void paddleMovesWithinTheScreenAndFiresOneShotAtATime() throws Exception {
        scum();
        press(LEFT);
        // Holding LEFT for forty frames pins the paddle at the left edge, x 0.
        frames(40);
        release(LEFT);
        assertEquals(0, level.paddle.getLeft());
        key(FIRE, 1);
        // A second press while the first shot is still flying adds no shot.
        key(FIRE, 1);
        assertEquals(1, all(7).size());
        Actor shot = (Actor) all(7).firstElement();
        assertEquals(level.paddle.position[0], shot.position[0]);
        frames(40);
        assertEquals(0, all(7).size());
        key(FIRE, 1);
        assertEquals(1, all(7).size());
    }

    @Test
    public void shotsKillInvadersByRowBreakShieldsAndExplodeTheFlyingBall() throws Exception {
        scum();
        InvaderGrid grid = level.invaderGrid;
        short[][][] positions = (short[][][]) field(grid, "positions");
        int speed = ((Integer) field(grid, "speed")).intValue();
        fire(grid.position[0] + positions[0][4][0]);
        frames(25);
        // The hit empties the slot in positions, scores 10 and speeds up the grid at once, but the
        // count drops only once the grid's single child is gone 12 frames later.
        assertNull(positions[0][4]);
        assertEquals(10, score(level));
        assertEquals(1, children(grid).size());
        assertTrue(((Integer) field(grid, "speed")).intValue() > speed);
        frames(12);
        assertEquals(0, children(grid).size());
        assertEquals(59, grid.invaderCount);

        Shield shield = level.shields[1];
        boolean[][] cells = (boolean[][]) field(shield, "cells");
        // Seven pixels into the shield is column 7 / 2 = 3; the shot clears only cell [3][4] of it
        // and is used up.
        fire(shield.position[0] + 7);
        frames(5);
        assertFalse(cells[3][4]);
        assertTrue(cells[3][3]);
        assertEquals(0, all(7).size());

        set(level, "dropInterval", new Integer(1));
        // With dropInterval 1 and the grid lowered to y 60, one frame brings level.ball.
        grid.position[1] = 60;
        frames(1);
        Actor ball = level.ball;
        Actor shot = fire(0);
        shot.position[0] = ball.position[0];
        // The shot touches the ball's bottom, so the hit lands within two frames and adds 100 to
        // the earlier 10.
        shot.setTop(ball.getBottom());
        frames(2);
        assertFalse(children(level).contains(ball));
        assertEquals(10 + 100, score(level));
    }

    @Test
    public void gridTurnsAndDropsAtTheEdgesAndBombsBreakShieldsAndThePaddle() throws Exception {
        scum();
        InvaderGrid grid = level.invaderGrid;
        Mover march = grid.getMover();
        // A grid flush with the right edge turns on the next frame, giving a negative march
        // property, and drops one pixel.
        grid.position[0] = level.getBounds()[2] - grid.getBounds()[2];
        int y = grid.position[1];
        frames(1);
        assertTrue(march.getProperty(10220220) < 0);
        assertEquals(y + 1, grid.position[1]);

        set(grid, "fireInterval", new Integer(1));
        frames(1);
        set(grid, "fireInterval", new Integer(Integer.MAX_VALUE));
        Actor dropped = (Actor) all(6).firstElement();
        // A bomb starts with its top 2 pixels above the grid's bottom edge.
        assertEquals(grid.position[1] + grid.getBounds()[3] - 2, dropped.getTop());

        Shield shield = level.shields[0];
        boolean[][] cells = (boolean[][]) field(shield, "cells");
        Actor bomb = bomb(shield);
        frames(2);
        assertFalse(cells[(bomb.position[0] - shield.position[0]) / 2][0]);

        Actor paddle = level.paddle;
        bomb(paddle);
        frames(2);
        // A bombed paddle puts the level in state 1, costs a life 12 frames later and brings a new
        // paddle back in state 0 after 24 more.
        assertEquals(1, level.state);
        frames(12);
        assertEquals(2, level.lives);
        frames(24);
        assertNotSame(paddle, level.paddle);
        assertEquals(0, level.state);

        // Once the grid's bottom passes shieldTop, bombs stop hitting shields, and reaching
        // paddleTop takes every remaining life.
        grid.position[1] = level.shieldTop - grid.getBounds()[3] + 1;
        frames(1);
        assertFalse(level.shields[2].hitBy(bomb(level.shields[2])));
        grid.position[1] = level.paddleTop;
        frames(1);
        assertEquals(0, level.lives);
        assertEquals(1, level.state);
    }

    @Test
    public void theLastExplosionEndsTheRoundAndANewGridComes() throws Exception {
        scum();
        InvaderGrid grid = level.invaderGrid;
        Shield shield = level.shields[0];
        grid.invaderCount = 1;
        short[][][] positions = (short[][][]) field(grid, "positions");
        // With the count at 1, this kill ends the round: state is still 0 after 25 frames and 3
        // after 12 more, then round 2 brings a new 60-invader grid and new shields.
        fire(grid.position[0] + positions[11][4][0]);
        frames(25);
        assertEquals(0, level.state);
        // a shot still flying when the grid goes
        key(FIRE, 1);
        frames(12);
        assertEquals(3, level.state);
        frames(24);
        assertEquals(2, level.round);
        assertNotSame(grid, level.invaderGrid);
        assertEquals(60, level.invaderGrid.invaderCount);
        assertNotSame(shield, level.shields[0]);
        assertEquals(0, level.state);
    }

    @Test
    public void quittingWhileTheRoundEndsReturnsToTheMenu() throws Exception {
        scum();
        // Zeroing the count and calling handleRemoval forces a round end, state 3.
        level.invaderGrid.invaderCount = 0;
        level.invaderGrid.handleRemoval(null);
        frames(1);
        assertEquals(3, level.state);
        key(RIGHT_SOFT, 1);
        key(RIGHT_SOFT, 1);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
    }

    @Test
    public void noLifeLeftEndsTheGameAndReturnsToTheMenu() throws Exception {
        scum();
        level.lives = 0;
        // With no lives left, a bombed paddle reaches state 2 and later the menu.
        bomb(level.paddle);
        frames(14);
        assertEquals(2, level.state);
        frames(100);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
    }
}
