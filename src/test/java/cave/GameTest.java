/*
 * Tests the cave game, index 2 in the menu, where a ship falls and thrusts between wall edges that
 * the terrain scrolls past it. The tests read the terrain's private edge arrays and counters by
 * name, force values such as the spawn chance, an edge or the offset to bring about one case, and
 * step frames to see the result in score, sequences, children and game state.
 */
package cave;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;

import java.util.Vector;

import org.junit.Test;

public class GameTest {
    private Game game;

    private Game raider() throws Exception {
        game = (Game) play(2);
        return game;
    }

    /**
     * Reads an int field of the terrain by name.
     */
    private int terrain(String name) throws Exception {
        return ((Integer) field(game.terrain, name)).intValue();
    }

    @Test
    public void playStartsWithBandsScrollingWallsTheShipAndPickupsInTheHud() throws Exception {
        raider();
        int bands = 0;
        for (int i = 0; i < children(game).size(); i++) {
            bands += ((Actor) children(game).elementAt(i)).layer == 0 ? 1 : 0;
        }
        // Children on layer 0 are counted, and there are eight of these bands.
        assertEquals(8, bands);
        assertEquals(game.getBounds()[2] / 3, game.ship.position[0]);
        // The ship starts at one third of the bounds' width and height.
        assertEquals(game.getBounds()[3] / 3, game.ship.position[1]);
        frames(3);
        Vector hud = children((Actor) field(game, "hudPanel"));
        assertFalse(hud.contains(field(game, "lifeBar")));
        assertTrue(hud.contains(field(game, "streakIcon")));
        // After three frames the HUD shows the streak icon, at pop frame 0, and no life bar.
        assertSame(Pickup.popFrames[0], ((Actor) field(game, "streakIcon")).getSequence());
        // the bands reach above the game's box, the HUD stays on top
        assertEquals(0, pixel(1, 1));
        assertEquals(1, terrain("head"));
        assertEquals(-1, terrain("offset"));
    }

    @Test
    public void shipFallsThrustsUpBrakesAndBoostsWithinTheScreen() throws Exception {
        raider();
        int y = game.ship.position[1];
        frames(20);
        // With no input the ship falls over 20 frames.
        assertTrue(game.ship.position[1] > y);
        press(FIRE);
        frames(10);
        release(FIRE);
        assertTrue(game.ship.getMover().getProperty(10220220) < 0);
        // Ten frames of FIRE leave 10220220 below zero and 21100210 at 0.125.
        assertEquals(FixedMath.parse("0.125"), game.ship.getMover().getProperty(21100210));
        // a fall gains no speed past the terminal velocity
        Mover motion = game.ship.getMover();
        motion.setProperty(10220220, motion.getProperty(21100212));
        game.ship.position[1] = game.getBounds()[3] / 2;
        frames(1);
        // Starting at the cap read from 21100212, in mid-screen, one frame leaves the value
        // unchanged.
        assertEquals(motion.getProperty(21100212), motion.getProperty(10220220));
        // Zeroed so the sideways checks are not mixed with a fall.
        motion.setProperty(10220220, 0);
        int x = game.ship.position[0];
        key(RIGHT, 3);
        assertTrue(game.ship.position[0] > x);
        key(LEFT, 3);
        // RIGHT moves the ship right; LEFT for as long brings it back to less than 8 pixels right
        // of where it began.
        assertTrue(game.ship.position[0] < x + 8);
        game.ship.position[0] = game.getBounds()[2] - 10;
        key(RIGHT, 5);
        // From 10 pixels inside the right edge, five frames of RIGHT stop the ship at the edge.
        assertTrue(game.ship.getRight() <= game.getBounds()[2]);
    }

    @Test
    public void wallsDriftThePassageNarrowsAndTimeScores() throws Exception {
        raider();
        Terrain terrain = game.terrain;
        int ceiling = terrain("ceilingMax");
        game.ship.pulseTimer = 15;
        game.ship.position[1] = game.getBounds()[3] / 2;
        int before = score(game);
        frames(15);
        // With pulseTimer at 15 and the ship mid-screen, 15 frames add 15 points, one per frame.
        assertEquals(before + 15, score(game));
        game.ship.position[1] = game.getBounds()[3] / 2;
        frames(5);
        // Five frames later ceilingMax has risen by exactly ONE.
        assertEquals(ceiling + FixedMath.ONE, terrain("ceilingMax"));
        assertTrue(terrain("topEdge") != FixedMath.toFixed(5));
        int[] bottom = (int[]) field(terrain, "bottomEdges");
        // The column before head, wrapping to the last slot when head is 0: with head 0 and ten
        // columns this gives 9.
        int column = (terrain("head") + bottom.length - 1) % bottom.length;
        // That column holds the current bottomEdge as a whole number.
        assertEquals(FixedMath.fixedToInt(terrain("bottomEdge")), bottom[column]);
    }

    private Pickup pickup(int kind) {
        // Places a pickup of the given kind on the ship at layer 20, so it is collected within a
        // frame or two.
        Pickup pickup = new Pickup(game);
        pickup.setType((short) kind);
        pickup.position[0] = game.ship.position[0];
        pickup.position[1] = game.ship.position[1];
        game.addActor(pickup, 20);
        return pickup;
    }

    @Test
    public void pickupsSpawnBetweenTheWallsAndScoreAStreakOnce() throws Exception {
        raider();
        set(game.terrain, "spawnChance", new Integer(1));
        frames(3);
        set(game.terrain, "spawnChance", new Integer(1000));
        Pickup spawned = null;
        for (int i = 0; i < children(game).size(); i++) {
            // The last Pickup among the children is kept.
            if (children(game).elementAt(i) instanceof Pickup) {
                spawned = (Pickup) children(game).elementAt(i);
            }
        }
        int[] top = (int[]) field(game.terrain, "topEdges");
        int[] bottom = (int[]) field(game.terrain, "bottomEdges");
        int column = (terrain("head") + top.length - 1) % top.length;
        assertTrue(spawned.position[1] >= bottom[column] + 2);
        // Its y lies at least 2 past the newest bottom edge and below the bounds' height less the
        // newest top edge.
        assertTrue(spawned.position[1] < game.getBounds()[3] - top[column]);
        int x = spawned.position[0];
        frames(1);
        // Pickups drift 2 pixels left each frame.
        assertEquals(x - 2, spawned.position[0]);

        game.ship.pulseTimer = 1000;
        int before = score(game);
        Pickup first = pickup(1);
        frames(2);
        assertEquals(before + 100, score(game));
        assertSame(Pickup.popFrames[0], first.getSequence());
        // The first kind-1 pickup scores 100 and moves the streak icon to pop frame 1.
        assertSame(Pickup.popFrames[1], ((Actor) field(game, "streakIcon")).getSequence());
        Pickup second = pickup(1);
        frames(1);
        // A second kind 1 in a row scores 200 more, twice the first.
        assertEquals(before + 300, score(game));
        assertSame(Pickup.popFrames[1], second.getSequence());
        pickup(2);
        frames(1);
        // A kind-2 pickup then scores only 100.
        assertEquals(before + 400, score(game));
    }

    @Test
    public void touchingAWallBurstsTheShipAndTheLastDebrisEndsTheGame() throws Exception {
        raider();
        Ship ship = game.ship;
        assertTrue(game.terrain.collides(ship) == false);
        // a wall in column 6 alone, where the ship has only its last pixel (30), counts too
        set(game.terrain, "offset", new Integer(0));
        ship.setLeft(31 - ship.getBounds()[2]);
        // With offset 0, setLeft(31 - width) puts the ship's last pixel at 30, and no wall touches
        // it yet.
        assertFalse(game.terrain.collides(ship));
        int[] bottom = (int[]) field(game.terrain, "bottomEdges");
        // Sets the bottom edge of the column six places after head to one past the ship's top, and
        // collides turns true.
        bottom[(terrain("head") + 6) % bottom.length] = ship.getTop() + 1;
        assertTrue(game.terrain.collides(ship));
        ship.position[1] = 2;
        // At y 2 the ship collides as well.
        assertTrue(game.terrain.collides(ship));
        frames(1);
        assertFalse(children(game).contains(ship));
        // One frame removes the ship and stops the scroll, scrollStep 0.
        assertEquals(0, game.terrain.scrollStep);
        int debris = 0;
        for (int i = 0; i < children(game).size(); i++) {
            debris += ((Actor) children(game).elementAt(i)).listener == ship ? 1 : 0;
        }
        // Twelve debris actors have the ship as their listener.
        assertEquals(12, debris);
        frames(60);
        assertEquals(2, game.state);
        frames(100);
        // The debris ends within 60 frames and the game reaches state 2; 100 more frames return to
        // the menu.
        assertSame(field(menu, "gameMenu"), field(menu, "currentScreen"));
    }
}
