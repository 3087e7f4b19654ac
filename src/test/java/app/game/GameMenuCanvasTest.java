/*
 * Drives the game menu canvas through the shared emulator. Each test starts or plays from the
 * static menu, sends key presses and frame steps, then reads the menu's private fields by name.
 * The assertions check which screen is current, which icon or option sits at the screen's
 * horizontal centre, and how the hint strip and the info text move. The helpers icons, options and
 * middle turn the button arrays into a centred index, so most checks compare indices rather than
 * pixel positions.
 */
package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorGroup;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMenuCanvasTest {

    /**
     * Reads the menu's iconButtons array; options() does the same for optionButtons, which a later
     * test expects to be null once the options are closed.
     */
    private static Actor[] icons() throws Exception {
        return (Actor[]) field(menu, "iconButtons");
    }

    private static Actor[] options() throws Exception {
        return (Actor[]) field(menu, "optionButtons");
    }

    /** The index of the button in the middle of the screen, -1 if none. */
    private static int middle(Actor[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            // Only an exact match counts, so a button still sliding between places gives -1;
            // callers run enough frames for a slide to finish before asking.
            if (buttons[i].position[0] == menu.getWidth() / 2) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startShowsTheSplashThenTheGameMenu() throws Exception {
        long begun = System.currentTimeMillis();
        start();
        // start() must take at least two seconds before the menu is shown, the time the splash
        // stays up.
        assertTrue(System.currentTimeMillis() - begun >= 2000);
        ActorGroup gameMenu = (ActorGroup) field(menu, "gameMenu");
        assertSame(gameMenu, field(menu, "currentScreen"));
        // five bands, three icons and the hint strip
        assertEquals(9, children(gameMenu).size());
        // Icon 1 starts in the middle, so one RIGHT moves icon 0 there.
        assertEquals(1, middle(icons()));
        Actor strip = (Actor) children(field(menu, "hintLabel")).elementAt(0);
        int x = strip.position[0];
        // Three frames move the hint strip six pixels to the left.
        frames(3);
        assertEquals(x - 6, strip.position[0]);
        // a resume builds a fresh menu and stops the one it replaces
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        // The menu built by the first resume is kept so the second resume can be shown to clear
        // its running flag.
        Object resumed = field(midlet(), "menu");
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        assertEquals(Boolean.FALSE, field(resumed, "running"));
        ((GameMenuCanvas) field(midlet(), "menu")).stop();
    }

    @Test
    public void leftAndRightSlideTheIconsOneWidthAndFireOpensTheOptions() throws Exception {
        start();
        Actor[] icons = icons();
        key(RIGHT, 3);
        // Three frames into the slide, icon 1 is between the centre and the right edge, so the
        // move is animated, not instant.
        assertTrue(icons[1].position[0] > menu.getWidth() / 2 && icons[1].position[0] < menu.getWidth());
        // With twenty frames in all the slide is done: icon 0 is centred and icon 1 sits one full
        // width further right, at 1.5 widths.
        frames(17);
        assertEquals(0, middle(icons));
        assertEquals(menu.getWidth() * 3 / 2, icons[1].position[0]);
        // past either end the icons come round as a ring
        key(RIGHT, 20);
        // From icon 0, RIGHT wraps to icon 2; then three LEFT steps go 2, 0, 1 and back to 2, a
        // full turn of the three icons.
        assertEquals(2, middle(icons));
        key(LEFT, 20);
        key(LEFT, 20);
        key(LEFT, 20);
        assertEquals(2, middle(icons));
        // FIRE on icon 2 records it as selectedGame and opens the options with option 0 in the
        // middle.
        key(FIRE, 20);
        assertEquals(2, field(menu, "selectedGame"));
        assertEquals(0, middle(options()));
    }

    @Test
    public void backReturnsToTheIconsAndExitEndsTheMidlet() throws Exception {
        start();
        key(FIRE, 20);
        // FIRE on option 0 goes back to the icons and drops the options array to null.
        key(FIRE, 2);
        assertNull(options());
        key(RIGHT, 20);
        assertEquals(0, middle(icons()));
        key(FIRE, 20);
        key(LEFT, 20);
        // On the options, LEFT moves from option 0 to option 1, the one that ends the midlet.
        assertEquals(1, middle(options()));
        Object midlet = midlet();
        key(FIRE, 1);
        // Once the midlet has ended, the bridge reports a different current midlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void infoShowsTheGamesLinesScrollsAndFireReturns() throws Exception {
        start();
        key(FIRE, 20);
        key(LEFT, 20);
        key(LEFT, 20);
        key(LEFT, 20);
        // Three LEFT steps from option 0 reach option 3, a fourth wraps to 0 and RIGHT from 0
        // wraps back to 3, so the options form a ring of four.
        assertEquals(3, middle(options()));
        key(LEFT, 20);
        assertEquals(0, middle(options()));
        key(RIGHT, 20);
        assertEquals(3, middle(options()));
        key(FIRE, 1);
        ActorGroup text = (ActorGroup) field(menu, "textPanel");
        // Option 3 opens the info panel, whose text panel holds four lines for the selected game.
        assertEquals(4, children(text).size());
        assertNotNull(field(menu, "infoPanel"));
        press(DOWN);
        frames(2);
        release(DOWN);
        int top = text.position[1];
        // Two frames of DOWN move the text's y above 0; two frames of UP bring it back to exactly
        // 0.
        assertTrue(top > 0);
        press(UP);
        frames(2);
        release(UP);
        assertEquals(0, text.position[1]);
        key(FIRE, 1);
        assertNull(field(menu, "infoPanel"));
        // FIRE closes the info panel, sets infoPanel to null and shows the game menu again.
        assertFalse(((Boolean) field(field(menu, "gameMenu"), "hidden")).booleanValue());
    }

    @Test
    public void playBuildsTheSelectedGameUnderItsHud() throws Exception {
        // play(i) maps menu indices 0, 1 and 2 to these game classes in this order.
        Class[] games = {balls.GameScreen.class, scum.Level.class, cave.Game.class};
        for (int i = 0; i < games.length; i++) {
            GameScreen game = (GameScreen) play(i);
            assertEquals(games[i], game.getClass());
            // Each game's top edge sits on the HUD panel's bottom, so the play area starts right
            // under the HUD.
            assertEquals(game.hudPanel.getBottom(), game.getTop());
        }
    }
}
