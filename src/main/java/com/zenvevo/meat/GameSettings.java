package com.zenvevo.meat;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its loop. After showSplash(), every frame hands the keys pressed since the
 * last one to handleKey (the soft keys as 13 and 14, others as game actions) and the releases to
 * forwardKeyRelease, calls updateFrame(), steps the actors in the scene and draws them.
 */
public abstract class GameSettings extends Canvas implements Runnable {
    public static String imagePath = "";
    public static boolean debugMode;
    /** The size used when the canvas does not tell its own. */
    public static int screenWidth;
    public static int screenHeight;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int memoryThreshold;
    public static int frameLock;
    /** The clip that clipped images restore after drawing: the screen. */
    public static int[] screenClip = new int[4];
    public static boolean clipEnabled = true;
    public static int[] defaultColor = {255, 255, 255};
    public static int[] defaultPalette = {0, 0, 0};
    public static int[] hudColor = {0, 0, 0};
    public static int[] bulletColor = {255, 255, 255};
    public static int[] FRONT_COLOR = {255, 255, 255};
    public static int[] HIGHLIGHT_COLOR = {255, 255, 0};

    private static Random random = new Random();
    private static int tick;

    public boolean quitPrompt;

    private MIDlet midlet;
    private int width;
    private int height;
    private int[] fillColor;
    private int[] backgroundColor;
    private int displayMode;
    private int interpolation;
    private boolean scrolling;
    private Panel scene;
    private volatile boolean running;
    private int frame;
    private boolean[] keysDown = new boolean[16];
    private Vector keys = new Vector();

    /** A width or height of -1 takes the canvas's own. */
    public GameSettings(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width != -1 ? width : getWidth() > 0 ? getWidth() : screenWidth;
        this.height = height != -1 ? height : getHeight() > 0 ? getHeight() : screenHeight;
        screenClip = new int[] {0, 0, this.width, this.height};
        scene = new Panel(0, 0, this.width, this.height);
    }

    public abstract void showSplash();

    public abstract void updateFrame();

    public abstract void handleKey(int key);

    public abstract void forwardKeyRelease(int key);

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        showSplash();
        while (running) {
            long start = System.currentTimeMillis();
            nextFrame();
            // Once stopped, as when the MIDlet has ended, the display may no longer paint.
            if (running) {
                drawFrame();
            }
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the keys, updateFrame() and the actors; under the quit prompt, the soft keys. */
    public void nextFrame() {
        while (!keys.isEmpty()) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            if (key < 0) {
                forwardKeyRelease(~key);
            } else if (!quitPrompt || key >= 13) {
                handleKey(key);
            }
        }
        // While the quit prompt asks, play stands still and only the soft keys answer it.
        if (quitPrompt) {
            return;
        }
        updateFrame();
        scene.stepChildren(++frame);
        ActorGroup.endFrame();
    }

    private int action(int keyCode) {
        return keyCode == leftSoftKey ? 13 : keyCode == rightSoftKey ? 14 : getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        int key = action(keyCode);
        keysDown[key] = true;
        keys.addElement(new Integer(key));
    }

    protected void keyReleased(int keyCode) {
        int key = action(keyCode);
        keysDown[key] = false;
        keys.addElement(new Integer(~key));
    }

    public boolean isKeyDown(int action) {
        return keysDown[action];
    }

    public void addActor(Actor actor) {
        scene.addActor(actor);
    }

    public void removeActor(Actor actor) {
        scene.remove(actor);
    }

    public void drawFrame() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        int[] c = backgroundColor != null ? backgroundColor : fillColor;
        if (c != null) {
            g.setColor(c[0], c[1], c[2]);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        scene.paint(0, 0, g);
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    /** The colour the screen is cleared to. */
    public void setFillColor(int[] rgb) {
        fillColor = rgb;
    }

    /** Clears the screen in this colour instead, while it is not null. */
    public void setBackgroundColor(int[] rgb) {
        backgroundColor = rgb;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setInterpolation(int mode) {
        interpolation = mode;
    }

    public void setScrolling(boolean on) {
        scrolling = on;
    }

    /** true on every n-th frame; on every frame for n below 2 */
    public boolean hasElapsed(int n) {
        return n < 2 || frame % n == 0;
    }

    /** A mutable image filled with the colour 0xRRGGBB. */
    public Image createImage(int w, int h, int rgb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    public static Image loadImage(String name) throws IOException {
        return Image.createImage(imagePath + name);
    }

    public static int[] rgb(int r, int g, int b) {
        return new int[] {r, g, b};
    }

    /** Adds the components, each kept within 0 to 255. */
    public static int[] addColors(int[] a, int[] b) {
        int[] sum = new int[3];
        for (int i = 0; i < 3; i++) {
            sum[i] = Math.max(0, Math.min(255, a[i] + b[i]));
        }
        return sum;
    }

    /** 0 to n - 1; 0 when n is below 1 */
    public static int random(int n) {
        return n < 1 ? 0 : Math.abs(random.nextInt() % n);
    }

    /** Whether two x, y, width, height boxes overlap. */
    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    public static int[] frameBounds(int x, int y, int w, int h) {
        return new int[] {x, y, w, h};
    }

    /** A new tick below limit at every call. */
    public static int clampTick(int limit) {
        tick = (tick + 1) % limit;
        return tick;
    }

    /** A short tone; a device that cannot sound it stays silent. */
    public static void playTrack(int track) {
        try {
            Manager.playTone(60 + track * 4, 200, 50);
        } catch (Exception e) {
        }
    }
}
