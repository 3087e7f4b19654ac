/*
 * Exercises the ball game through the shared emulator: play(0) builds it, FIRE launches the ball,
 * and the tests then place actors and set the ball mover's properties directly before stepping
 * single frames, so each check isolates one collision or rule. They cover the starting grid,
 * paddle inertia, bounces off the paddle, bricks, walls and top, the grid's timed descent, caught
 * and missed items, lost balls and lives, and the step to the next round.
 */
package balls;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;


import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameScreenTest {
    private GameScreen game;

    /**
     * Starts game 0 and fires once, so the ball has left the paddle.
     */
    private GameScreen launched() throws Exception {
        game = (GameScreen) play(0);
        key(FIRE, 1);
        return game;
    }

    /**
     * The first ball slot; it can be null after that ball is lost, which follow checks for.
     */
    private Actor ball() {
        return game.balls[0];
    }

    /** Sends the first ball along the fixed-point direction x, y. */
    private Mover aim(int x, int y) {
        // Returns the mover so callers can read the direction after a collision turns it.
        Mover mover = ball().getMover();
        mover.setProperty(1105022, x);
        mover.setProperty(1105023, y);
        return mover;
    }

    /** Runs the frames with the paddle kept under the first ball. */
    private void follow(int frames) {
        for (int i = 0; i < frames; i++) {
            // Without the check, the loop would fail once the first ball is lost, as when a round
            // or the game ends.
            if (ball() != null) {
                game.paddle.position[0] = ball().position[0];
            }
            frames(1);
        }
    }

    private boolean shown(Actor actor) throws Exception {
        return children(game).contains(actor);
    }

    @Test
    public void playStartsWithTheRoundsGridAndABallOnThePaddleUntilFire() throws Exception {
        game = (GameScreen) play(0);
        assertEquals(1, game.round);
        // Round 1 starts with a deadline of 360 on the grid; round 2 starts at 320, as the last
        // test shows.
        assertEquals(360, game.brickGrid.deadline);
        Actor[][] bricks = (Actor[][]) field(game.brickGrid, "bricks");
        DrawableSequence[] colors = (DrawableSequence[]) field(game.brickGrid, "colorFrames");
        // Every cell holds a brick at the start, so the count is the product of both array
        // lengths.
        assertEquals(bricks.length * bricks[0].length, game.brickGrid.brickCount);
        assertSame(colors[1], bricks[1][0].getSequence());
        // The brick at [1][0] uses colour frame 1 and the one at [2][5] uses frame 2, so the
        // colour follows the first index.
        assertSame(colors[2], bricks[2][5].getSequence());
        // The paddle's bottom sits 10 pixels above the screen's bottom, and the resting ball
        // stands on its top.
        assertEquals(menu.getScreenHeight() - 10, game.paddle.getBottom());
        assertEquals(game.paddle.getTop(), ball().getBottom());
        assertEquals(29832, game.state);
        Actor hint = (Actor) field(game, "hintLabel");
        assertTrue(shown(hint));
        press(RIGHT);
        frames(5);
        release(RIGHT);
        frames(15);
        assertTrue(game.paddle.position[0] > game.getBounds()[2] / 2);
        // Before FIRE the game waits in state 29832 with the hint shown and the ball follows the
        // paddle; five frames of RIGHT and fifteen of coasting carry both past the centre.
        assertEquals(game.paddle.position[0], ball().position[0]);
        key(FIRE, 1);
        assertEquals(0, game.state);
        assertFalse(shown(hint));
        // FIRE sets state 0, hides the hint and gives the ball the fixed-point value 3.5 under
        // property 10220220.
        assertEquals(FixedMath.parse("3.5"), ball().getMover().getProperty(10220220));
    }

    @Test
    public void heldKeysMoveThePaddleWithInertiaWithinTheScreen() throws Exception {
        game = (GameScreen) play(0);
        press(LEFT);
        frames(60);
        // Sixty frames of LEFT bring the paddle to the left edge, within four pixels.
        assertEquals(0, game.paddle.getLeft(), 4);
        release(LEFT);
        press(RIGHT);
        frames(10);
        release(RIGHT);
        int x = game.paddle.position[0];
        frames(1);
        // The paddle still moves a frame after RIGHT is released.
        assertTrue(game.paddle.position[0] > x);
        frames(60);
        assertTrue(game.paddle.getRight() <= game.getBounds()[2]);
        x = game.paddle.position[0];
        frames(5);
        // Coasting ends inside the right edge and the paddle then stays still.
        assertEquals(x, game.paddle.position[0]);
    }

    @Test
    public void ballBouncesOffThePaddleByWhereItHitsAndOffBricksWallsAndTop() throws Exception {
        launched();
        frames(3);
        // paddle: 9 pixels right of its centre, with a reach of 18, gives half the speed across
        ball().position[0] = game.paddle.position[0] + 9;
        ball().setBottom(game.paddle.getTop() - 1);
        Mover mover = aim(0, FixedMath.ONE);
        int before = score(game);
        frames(1);
        // A paddle hit scores 5.
        assertEquals(before + 5, score(game));
        // x is 9 / 18 = 0.5 of ONE and y about -sqrt(1 - 0.25) = -0.866, so the direction keeps
        // unit length and points up; 100 fixed-point units allow for rounding.
        assertEquals(FixedMath.ONE / 2, mover.getProperty(1105022));
        assertEquals(-FixedMath.parse("0.866"), mover.getProperty(1105023), 100);
        // The ball is put back on the paddle's top, within 4 pixels, not left inside it.
        assertEquals(game.paddle.getTop(), ball().getBottom(), 4);

        // a brick of the lowest row, from below
        Actor[][] bricks = (Actor[][]) field(game.brickGrid, "bricks");
        int row = bricks[5].length - 1;
        Actor brick = bricks[5][row];
        ball().position[0] = brick.position[0];
        // The ball starts one pixel below the brick, moving straight up.
        ball().setTop(brick.getBottom() + 1);
        aim(0, -FixedMath.ONE);
        int count = game.brickGrid.brickCount;
        before = score(game);
        frames(1);
        assertNull(bricks[5][row]);
        assertEquals(count - 1, game.brickGrid.brickCount);
        assertEquals(before + 20, score(game));
        // The hit clears the cell to null, lowers the count by one, scores 20 and turns the ball
        // downward.
        assertTrue(mover.getProperty(1105023) > 0);
        int[] pixel = new int[1];
        Image grid = (Image) field(game.brickGrid, "gridImage");
        grid.getRGB(pixel, 0, 1, brick.position[0] - game.brickGrid.originX, brick.position[1], 1, 1);
        // The grid image is read at the brick's spot, shifted by originX, and has RGB 0xFFCC66
        // there once the alpha byte is masked off.
        assertEquals(0xFFCC66, pixel[0] & 0xFFFFFF);

        // the right wall, then the top
        ball().position[0] = game.getBounds()[2] - 5;
        ball().position[1] = 100;
        aim(FixedMath.ONE, 0);
        // At most three frames, stopping as soon as the x direction turns negative.
        for (int i = 0; i < 3 && mover.getProperty(1105022) > 0; i++) {
            frames(1);
        }
        assertTrue(mover.getProperty(1105022) < 0);
        // the frame that turns it takes it back from the wall, not a step past it
        assertTrue(ball().getRight() < game.getBounds()[2]);
        frames(2);
        assertTrue(ball().getRight() < game.getBounds()[2]);
        // bricks clear of the top, so that the turned ball meets none on its way back
        game.brickGrid.position[1] = 20;
        ball().position[1] = 5;
        aim(0, -FixedMath.ONE);
        frames(3);
        assertTrue(mover.getProperty(1105023) > 0);
    }

    @Test
    public void gridStepsDownAndEndsTheGameAtThePaddleLine() throws Exception {
        launched();
        game.brickGrid.deadline = 2;
        frames(4);
        // With a deadline of 2, four frames step the grid down twice, each step stepSize pixels.
        assertEquals(2 * game.brickGrid.stepSize, game.brickGrid.position[1]);
        follow(40);
        assertEquals(0, game.lives);
        // Even with the ball kept in play, the grid reaches the paddle line within 40 frames, the
        // lives go to 0 and the game reaches state 2.
        assertEquals(2, game.state);
    }

    /**
     * Places an item of the given type 15 pixels above the paddle's top at x, on layer 15, so it
     * lands on the paddle within a few frames when x is under it.
     */
    private Actor drop(int type, int x) {
        Actor item = game.createItem(x, game.paddle.getTop() - 15);
        item.setType((short) type);
        game.addActor(item, 15);
        return item;
    }

    @Test
    public void caughtItemsMoveTheGridChangeThePaddleOrAddABallAndMissedOnesFall() throws Exception {
        launched();
        int y = game.brickGrid.position[1];
        int before = score(game);
        drop(29834, game.paddle.position[0]);
        frames(8);
        assertEquals(y + 2 * game.brickGrid.stepSize, game.brickGrid.position[1]);
        // Catching type 29834 moves the grid down two steps and adds 200 points.
        assertEquals(before + 200, score(game));

        int width = game.paddle.getBounds()[2];
        drop(29835, game.paddle.position[0]);
        frames(8);
        // Type 29835 makes the paddle 6 pixels narrower.
        assertEquals(width - 6, game.paddle.getBounds()[2]);

        drop(29836, game.paddle.position[0]);
        frames(8);
        assertNotNull(game.balls[1]);
        // Type 29836 adds a second ball in slot 1, with 5 under the property the launched ball
        // sets to 3.5.
        assertEquals(FixedMath.toFixed(5), game.balls[1].getMover().getProperty(10220220));

        Actor missed = drop(29836, game.paddle.position[0] + 60);
        follow(40);
        assertFalse(shown(missed));
        // An item 60 pixels to the side is missed, leaves the game and adds no third ball.
        assertNull(game.balls[2]);
    }

    @Test
    public void losingTheLastBallCostsALifeAndNoLifeLeftEndsTheGame() throws Exception {
        launched();
        ball().position[1] = game.getBounds()[3] + 20;
        frames(1);
        assertEquals(2, game.lives);
        // Losing the only ball takes the lives to 2 and puts the game in state 1.
        assertEquals(1, game.state);
        frames(24);
        assertEquals(29832, game.state);
        // 24 frames later the game waits again in state 29832 with a ball on the paddle.
        assertEquals(game.paddle.getTop(), ball().getBottom());

        game.lives = 0;
        key(FIRE, 1);
        ball().position[1] = game.getBounds()[3] + 20;
        frames(2);
        // With no lives left, the next lost ball ends the game in state 2.
        assertEquals(2, game.state);
        // past the game-over message, and the new high score's if there is one
        frames(100);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
    }

    @Test
    public void hittingTheLastBrickAwayStartsTheNextRound() throws Exception {
        launched();
        BrickGrid first = game.brickGrid;
        // With the count forced to 1, the next brick hit clears the grid.
        first.brickCount = 1;
        // At most 100 frames with the paddle under the ball, stopping when state 3 marks the round
        // cleared.
        for (int i = 0; i < 100 && game.state != 3; i++) {
            follow(1);
        }
        assertEquals(0, first.brickCount);
        assertEquals(3, game.state);
        frames(24);
        assertEquals(2, game.round);
        assertNotSame(first, game.brickGrid);
        assertTrue(game.brickGrid.brickCount > 0);
        assertEquals(320, game.brickGrid.deadline);
        // 24 frames later round 2 has a new grid with bricks and a deadline of 320, and waits in
        // state 29832.
        assertEquals(29832, game.state);
    }
}
