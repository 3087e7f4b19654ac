/*
 * Plays game 0 through the emulator to check what the GameScreen base gives every game: the score
 * and life displays, extra lives at score thresholds, the soft-key quit prompt, and high scores
 * kept in the save_game record store. Private state is read and forced through the emulator's
 * field and set helpers, and time passes only by stepping frames, so frame counts stand for
 * durations.
 */
package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** What every game shares: the HUD, extra lives, the quit prompt and the saved high scores. */
public class ScoreTest {
    private GameScreen game;

    /**
     * Reads the number a HUD display currently shows from its value field.
     */
    private int shown(Actor display) throws Exception {
        return ((Integer) field(display, "value")).intValue();
    }

    private int[] saved() throws Exception {
        return (int[]) field(menu, "savedScores");
    }

    @Test
    public void hudFollowsTheScoreAndTheLives() throws Exception {
        game = (GameScreen) play(0);
        game.addScore(1234);
        assertEquals(1234, shown(game.scoreBar));
        // digitCount stays at 7 for a four-digit score, so the display's width does not follow the
        // number's length.
        assertEquals(7, ((Integer) field(game.scoreBar, "digitCount")).intValue());
        game.loseLife();
        assertEquals(game.lives, shown(game.lifeBar));
    }

    @Test
    public void passingEachThresholdGivesOneLifeAndARisingIcon() throws Exception {
        game = (GameScreen) play(0);
        int lives = game.lives;
        game.addScore(999);
        // 999 is one point short of the first threshold; the next point reaches 1000 and adds
        // exactly one life.
        assertEquals(lives, game.lives);
        game.addScore(1);
        assertEquals(lives + 1, game.lives);
        Actor icon = (Actor) children(game).lastElement();
        assertEquals(-1, icon.getType());
        // The bonus adds a child of type -1, placed last among the children and starting at the
        // paddle's height.
        assertEquals(game.getPaddle().position[1], icon.position[1]);
        game.addScore(1999);
        game.addScore(1);
        game.addScore(3000);
        game.addScore(4000);
        // After 1000 the totals go to 2999, 3000, 6000 and 10000 yet give only three more lives,
        // so the gaps between thresholds grow rather than staying at 1000.
        assertEquals(lives + 4, game.lives);
        frames(10);
        // The icon rises 20 pixels in ten frames and is gone from the game 80 frames later.
        assertEquals(game.getPaddle().position[1] - 20, icon.position[1]);
        frames(80);
        assertFalse(children(game).contains(icon));
    }

    @Test
    public void softKeysOpenTheQuitPromptThatHoldsThePlayCloseItOrLeaveTheGame() throws Exception {
        game = (GameScreen) play(0);
        key(FIRE, 1);
        ((Actor[]) field(game, "balls"))[0].position[1] = game.getBounds()[3] + 20;
        frames(1);
        // Dropping the launched ball below the bottom of the bounds costs a life and leaves the
        // game in state 1.
        assertEquals(1, game.state);
        key(RIGHT_SOFT, 1);
        assertTrue(menu.quitPrompt);
        Actor label = (Actor) field(game, "quitLabel");
        int x = game.getPaddle().position[0];
        press(LEFT);
        frames(40);
        release(LEFT);
        assertTrue(children(game).contains(label));
        // With the prompt open, forty frames of LEFT leave the paddle where it was and the lives
        // at two, so the prompt holds play.
        assertEquals(x, game.getPaddle().position[0]);
        assertEquals(2, game.lives);
        key(LEFT_SOFT, 2);
        assertFalse(menu.quitPrompt);
        assertFalse(children(game).contains(label));
        // LEFT_SOFT closes the prompt and removes its label, and the game is still in state 1.
        assertEquals(1, game.state);
        frames(24);
        key(FIRE, 1);
        // After 24 more frames FIRE brings the game to state 0.
        assertEquals(0, game.state);
        key(LEFT_SOFT, 1);
        // From play LEFT_SOFT opens the prompt, and RIGHT_SOFT in the prompt leaves the game for
        // the game menu.
        key(RIGHT_SOFT, 1);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
    }

    private void endWithScore(int score) throws Exception {
        game = (GameScreen) play(0);
        set(game, "score", new Integer(score));
        game.gameOver();
        frames(49);
    }

    @Test
    public void aHigherScoreIsSavedAndShownAndSurvivesARestart() throws Exception {
        start();
        // Adding 1000 to game 0's saved score makes it a new high whatever earlier tests saved.
        int high = saved()[0] + 1000;
        endWithScore(high);
        assertNotSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // The scores sit in one record of three ints, 12 bytes, with game 0's score first as
        // DataInputStream reads it.
        assertEquals(3 * 4, record.length);
        assertEquals(high, new DataInputStream(new ByteArrayInputStream(record)).readInt());
        Actor[] labels = (Actor[]) field(menu, "iconLabels");
        Object label = labels[0].getSequence();
        frames(48);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
        // After 48 more frames the menu is back and icon 0's label has been given a new sequence.
        assertNotSame(label, labels[0].getSequence());
        start();
        // A fresh start() reads the stored scores again, and game 0 keeps the new high.
        assertEquals(high, saved()[0]);
    }

    @Test
    public void aLowerScoreGoesStraightBackAndChangesNothing() throws Exception {
        start();
        // The copy keeps the earlier values apart from the menu's own array.
        int[] before = (int[]) saved().clone();
        endWithScore(before[0]);
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
        assertArrayEquals(before, saved());
    }
}
