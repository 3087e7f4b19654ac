package app.game;

import com.zenvevo.meat.GameSettings;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FunMIDlet extends MIDlet {

    /* The main menu is the top menu displayed in the MIDlet, and also
       responsible for intercepting any relevant events and acting upon them
       */
    private GameSettings menu;

    /**
     * MIDP may call startApp again after a pause. Each call stops the previous menu, then builds
     * a fresh one to replace it.
     */
    public void startApp() {

        GameSettings.imagePath = "/images/";
        GameSettings.debugMode = false;

        // Default screen size
        GameSettings.screenWidth = 128;
        GameSettings.screenHeight = 128;

        // Soft key codes
        GameSettings.leftSoftKey = -6;
        GameSettings.rightSoftKey = -7;


        // Create new menu
        if (menu != null)
            menu.stop();
        menu = new GameMenuCanvas(this, -1, -1);

        // Set menu colour
        menu.setFillColor(GameSettings.rgb(0, 0, 0));

        Display.getDisplay(this).setCurrent(menu);
        menu.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // menu is assigned only in startApp, so this requires startApp to have run first.
        menu.stop();
    }

}
