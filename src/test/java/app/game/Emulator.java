package app.game;

import com.zenvevo.meat.GameSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs FunMIDlet in MicroEmulator's headless emulator, in this JVM, with an in-memory record
 * store. Keys go through the emulator's display as a phone's keys would. After the splash, the
 * menu's loop is stopped so that a test steps the frames itself.
 */
public final class Emulator {
    public static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN,
            FIRE = Canvas.FIRE, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static FunMIDlet midlet;

    public static GameMenuCanvas menu;

    private Emulator() {
    }

    /**
     * Starts the MIDlet afresh, as the emulator does (a running one is destroyed first), and
     * returns its menu once the game menu shows.
     */
    public static GameMenuCanvas start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", FunMIDlet.class.getName()});
        } else {
            // A phone starts the MIDlet in a new VM; here the games' shared sprite sheet would stay.
            GameScreen.spriteSheet = null;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (FunMIDlet) MIDletBridge.getCurrentMIDlet();
        menu = (GameMenuCanvas) field(midlet, "menu");
        for (int i = 0; i < 200 && (Display.getDisplay(midlet).getCurrent() != menu
                || field(menu, "currentScreen") == null); i++) {
            Thread.sleep(50);
        }
        menu.stop();
        Thread.sleep(200);
        return menu;
    }

    /**
     * Starts afresh and plays the game of the given icon (0 Balls, 1 Scum, 2 Raider): the icon
     * slid to the middle, FIRE, the options slid to play, FIRE. Returns the game's screen.
     */
    public static Object play(int icon) throws Exception {
        start();
        if (icon != 1) {
            key(icon == 0 ? RIGHT : LEFT, 20);
        }
        key(FIRE, 20);
        key(LEFT, 20);
        key(LEFT, 20);
        key(FIRE, 1);
        return field(menu, "currentScreen");
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** A phone key code for a game action, or a soft key code as it is. */
    private static int code(int key) {
        return key < 0 ? key : menu.getKeyCode(key);
    }

    private static int action(int key) {
        return key == LEFT_SOFT ? 13 : key == RIGHT_SOFT ? 14 : key;
    }

    public static void press(int key) throws InterruptedException {
        display().keyPressed(code(key));
        for (int i = 0; i < 100 && !menu.isKeyDown(action(key)); i++) {
            Thread.sleep(10);
        }
    }

    public static void release(int key) throws InterruptedException {
        display().keyReleased(code(key));
        for (int i = 0; i < 100 && menu.isKeyDown(action(key)); i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases the key, then runs the frames. */
    public static void key(int key, int frames) throws InterruptedException {
        press(key);
        release(key);
        frames(frames);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            menu.nextFrame();
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The colour 0xRRGGBB at x, y of the menu's canvas as it paints now. */
    public static int pixel(int x, int y) throws Exception {
        Image image = Image.createImage(menu.getWidth(), menu.getHeight());
        Method paint = GameSettings.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(menu, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static int score(GameScreen game) throws Exception {
        return ((Integer) field(game, "score")).intValue();
    }

    public static Vector children(Object group) throws Exception {
        return (Vector) field(group, "children");
    }

    public static Object field(Object target, String name) throws Exception {
        return find(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
