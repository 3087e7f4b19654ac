package app.game;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorGroup;
import com.zenvevo.meat.ActorListener;
import com.zenvevo.meat.Drawable;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.ImageDrawable;
import com.zenvevo.meat.Mover;
import com.zenvevo.meat.TextDrawable;
import com.zenvevo.meat.gameutil.NumberDisplay;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.OrbitMotion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Displays the game menus, and manages the saved game scores.
 */
public class GameMenuCanvas extends GameSettings implements ActorListener {
    private ActorGroup[] optionButtons; // Layout for option buttons
    private ActorGroup[] iconButtons; // Layout for icon buttons
    private Actor[] iconSprites; // Sprites for icon buttons
    private Actor[] optionSprites; // Sprites for option buttons
    private Actor[] iconLabels; // Labels for icon buttons
    private Image[] iconImages; // Images for icon buttons
    /**
     * Also the number of ints in the saved-score record. Changing it changes the record layout
     * that loadScores and saveScores expect.
     */
    private int iconCount = 3; // Number of items in game menu
    private int optionCount = 4; // Number of options in option menu
    private ActorGroup hintLabel; // Textbox
    int lives;
    int level;
    int stage;

    // 0 = balls
    // 1 = scum
    // 2 = cave
    private int[] savedScores; // Saved high scores
    private int selectedGame = 0; // Selected game from 0 to 2 (balls, scum, cave)
    private int lastSelection = 0;

    private ActorGroup currentScreen; // Currently displayed screen

    // 0 : showing menu
    // 1 : showing options
    private int menuState = 0;
    /**
     * 1 lets moveItems start a slide; 0 while buttons are moving or a fire is being handled.
     */
    private int inputEnabled = 1;

    private int screenId;

    private ActorGroup infoPanel = null;  // Text panel screen

    // Spacing between rows (in pixels)
    private int rowSpacing = 5;
    private int yOffset = 0;

    // Text size for list items
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // List text colours
    public static int[] textColor = GameScreen.shadowColor;
    public static int[] highlightColor = new int[]{255, 204, 102};

    public int[] palette = GameSettings.defaultPalette;

    // Scrolling speed of the text panel
    private int scrollSpeed = 5;

    // Scrollable panel holding the text lines
    private ActorGroup textPanel;

    private DrawableSequence splashSprite;

    private ActorGroup gameMenu;

    private char[] initials = {'x', 'x'};
    private boolean busy = false;


    public GameMenuCanvas(MIDlet _midlet, int width, int height) {
        super(_midlet, width, height);

        // Set scrolling
        setScrolling(false);

        setDisplayMode(0);

        // Interpolation mode
        setInterpolation(1);

        try {
            // The returned table is discarded; activateOption loads the file again when it needs
            // the lines.
            loadProperties("/properties.txt");
        } catch (IOException xc) {

        }

        // Probe the saved game store
        try {
            // Opened without create, so no store is made here. Any exception, including a missing
            // store, is ignored.
            RecordStore rs = RecordStore.openRecordStore("save_game", false);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Display the splash screen and proceed to the main menu.
     */
    public void showSplash() {
        try {
            setBackgroundColor(GameSettings.defaultColor);

            // Splash image during initialisation
            DrawableSequence fxLogo = new DrawableSequence(loadImage("zenvevo.png"));

            Actor splashActor = new Actor(fxLogo);

            // Position splash image to best effect
            int leftSpace = getHeight() - fxLogo.getBaseBounds()[3];
            splashActor.setTop(leftSpace / 4);
            splashActor.position[0] = getWidth() / 2;

            // Add to active list, so gets into queue
            addActor(splashActor);
            drawFrame();

            // Pause for two seconds to display.
            Thread.sleep(2000);
            // Release the logo
            fxLogo.clearFrames();
            splashActor.dispose();

        } catch (Exception ex) {
        }
        setBackgroundColor(null);
        switchScreen(8);

    }

    /**
     * Update the current frame, scrolling text entries.
     */
    public void updateFrame() {
        if (infoPanel != null) {
            scrollMenu();
        }
    }

    /**
     * The old screen, splash and text panel are released and a collection requested before the
     * next screen is built, so the old and new graphics are not held together.
     */
    public void switchScreen(int screenId) {
        this.screenId = screenId;

        // Remove existing groups from scene
        if (currentScreen != null) {
            currentScreen.dispose();
            removeActor(currentScreen);
            currentScreen = null;
            infoPanel = null;

            clearScreen();
        }
        if (splashSprite != null) {
            splashSprite.clearFrames();
            splashSprite = null;
        }
        if (textPanel != null) {
            textPanel.removeAll();
            textPanel = null;
        }

        // Garbage collect to ensure memory to allocate new graphics.
        System.gc();

        GameSettings.memoryThreshold = 612022;

        switch (screenId) {
            case 2:
                // Play game
                drawFrame();

                switch (selectedGame) {
                    // Load balls game
                    case 0:
                        currentScreen = new balls.GameScreen(this);
                        currentScreen.layer = 0;
                        addActor(currentScreen);
                        return;

                    // Load scum game
                    case 1:
                        currentScreen = new scum.Level(this);
                        currentScreen.layer = 0;
                        addActor(currentScreen);
                        return;

                    // Load cave game
                    case 2:
                        currentScreen = new cave.Game(this);
                        currentScreen.layer = 0;
                        addActor(currentScreen);
                        return;


                    default:
                        currentScreen.layer = 0;
                        addActor(currentScreen);
                        return;
                }

            case 5:
                // Show the text panel
                highlightColor = GameScreen.shadowColor;
                infoPanel = buildInfoPanel();
                currentScreen = infoPanel;
                break;

            case 8:
                // Show the game menu
                currentScreen = buildGameMenu();
                break;
        }

        currentScreen.layer = 0;
        addActor(currentScreen);
    }


    // Game has been paused
    public void onPause() {

    }


    /**
     * Handle the event fired for a key press.  If the main menu is
     * visible, key press events cause menu options to be selected.
     */
    public void handleKey(int key) {
        if (infoPanel != null && key == Canvas.FIRE) {
            // Leave the text panel on fire
            finishTransition(infoPanel, 8);

        } else if (screenId == 8) {
            if (key == Canvas.LEFT) {
                scrollDown();
            } else if (key == Canvas.RIGHT) {
                scrollUp();
            } else if (key == Canvas.FIRE) {
                fireCentredButton();
            }

        } else {
            if (currentScreen == null) {
                return;
            }

            // To force quit screen
            if (currentScreen instanceof GameScreen) {
                if ((key == 13) || (key == 14)) {
                    ((GameScreen) currentScreen).toggleQuit(key);
                    return;
                }
            }

            currentScreen.keyPressed(key);
        }
    }

    /**
     * Leave the text panel and rebuild the game menu.
     */
    public void finishTransition(Actor item, int key) {
        switch (key) {
            case 8:
                infoPanel.removeAll();
                textPanel.removeAll();
                infoPanel.dispose();
                textPanel.dispose();
                infoPanel = null;
                if (hintLabel != null) {
                    hintLabel.removeAll();
                }
                buildGameMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Create the info panel.
     */
    public ActorGroup buildInfoPanel() {
        // Reset y offset
        yOffset = 0;

        // Create panel to display menu items
        infoPanel = new ActorGroup(
                0, 0, getScreenWidth(), getScreenHeight());
        // These static colours are read by addTextLine, so they must be set before any line is
        // added.
        textColor = rgb(231, 231, 0);
        highlightColor = rgb(231, 12, 0);
        infoPanel.setColor(highlightColor);

        // Create text panel
        textPanel = new ActorGroup();
        infoPanel.add(textPanel);

        // Create notification box
        hintLabel = buildTextBox(infoPanel, "press fire to return to the main menu...",
                GameScreen.shadowColor, GameScreen.frontColor);


        // Return panel containing menu items
        return infoPanel;
    }


    // Scroll up or down the info panel.
    public boolean scrollMenu() {
        // If scroll on the info panel
        if (textPanel != null) {
            // UP moves the panel down, clamped so its top never goes below y 0. DOWN moves it
            // up, clamped so its bottom stays at screen height minus 20 (108 on a 128 screen).
            if (isKeyDown(Canvas.UP)) {
                textPanel.position[1] = textPanel.position[1] + scrollSpeed;

                // Don't scroll below 0
                if (textPanel.position[1] > 0) {
                    textPanel.position[1] = 0;
                }
            } else if (isKeyDown(Canvas.DOWN)) {
                textPanel.position[1] = textPanel.position[1] - scrollSpeed;

                // Don't scroll past the bottom of the panel
                if (textPanel.getBottom() < (getScreenHeight() - 20)) {
                    textPanel.setBottom(getScreenHeight() - 20);
                }
            }
        }

        return true;
    }

    /**
     * Add a new line of text to the menu system.  The new line
     * of text is added after the last line in the sequence and
     * moved down to an appropriate position, centralised and
     * with the specified margin on top.
     */
    public void addTextLine(String line) {
        // Create text for this menu item
        TextDrawable text = new TextDrawable(line);
        text.setColor(textColor);
        text.setFont(font);
        text.setWidth(getScreenWidth() - 20);

        // Add highlight text for this menu item
        text.setShadowColor(highlightColor);

        // Render the text into an image-backed actor
        DrawableSequence mdraw = new DrawableSequence(text);
        mdraw.reset();
        // The text is rendered into an image once, so the panel holds only image-backed actors.
        Actor mactor = new Actor(
                new DrawableSequence(
                        new ImageDrawable(
                                new Actor(mdraw).toImage()
                        )
                )
        );

        // Add menu item
        addMenuItem(mactor);
    }

    /**
     * Add a new menu item drawable to the menu system.
     */
    public void addMenuItem(Actor item) {
        // Locate below last item
        item.setTop(yOffset + rowSpacing);
        yOffset = item.getBottom();

        // Centralise sprite
        item.setLeft((getScreenWidth() - item.getBounds()[2]) / 2);

        // Add to menu scroller, and not to active list
        textPanel.add(item);
    }


    /**
     * Fire the button that is currently on screen.
     */
    private void fireCentredButton() {
        // Stays cleared until activateOption sets it back to 1 after the fired button is handled.
        inputEnabled = 0;

        // Fire the selected icon
        if (menuState == 0) {
            for (int i = 0; i < iconCount; i++) {
                iconButtons[i].setActive((byte) 1);

                // Buttons are spaced one menu width apart, starting half a width left of zero.
                // With a width of 128, icons sit at -64, 64 and 192, so only the one at 64 lies
                // strictly between 0 and the width and is fired.
                if (iconButtons[i].position[0] > 0 && iconButtons[i].position[0] < gameMenu.getBounds()[2]) {
                    // userData holds the Integer index stored when the button was built.
                    iconButtons[i].fireEvent((short) 24, (byte) ((Integer)
                            iconButtons[i].userData).intValue());
                }
            }
        }
        // Fire the selected option
        else {
            for (int i = 0; i < optionCount; i++) {
                optionButtons[i].setActive((byte) 1);


                if (optionButtons[i].position[0] > 0 && optionButtons[i].position[0] < gameMenu.getBounds()[2]) {
                    optionButtons[i].fireEvent((short) 24, (byte) ((Integer)
                            optionButtons[i].userData).intValue());
                }
            }
        }
        return;
    }

    public void onItemSelected(Actor items, int idx) {
        activateOption(idx);
    }

    public void onSpriteEvent(Actor sprite) {
    }

    /**
     * Activate an option selected in the main menu.
     */
    private void activateOption(int idx) {
        if (menuState == 0) {
            selectedGame = idx;

            // Deactivate the icon buttons
            for (int i = 0; i < iconCount; i++) {
                iconButtons[i].setActive((byte) 0);
            }

            // Set back to 1 first because fireCentredButton cleared it, and moveItems returns at once
            // while it is 0.
            inputEnabled = 1;
            buildOptionButtons();
            menuState = 1;
            // menuState must already be 1 here so moveItems slides the new option buttons rather
            // than the icons.
            scrollUp();
        } else {
            // Deactivate the option buttons
            for (int i = 0; i < optionCount; i++) {
                optionButtons[i].setActive((byte) 0);
            }

            // Option index 0 returns to game selection, 1 exits, 2 plays and 3 shows information.
            switch (idx) {
                // Return to game selection
                case 0:
                    // Remove the option buttons from screen
                    for (int i = 0; i < optionCount; i++) {
                        optionButtons[i].dispose();
                    }
                    // Nulling the array makes the next buildOptionButtons create fresh buttons
                    // instead of only swapping their sprites.
                    optionButtons = null;
                    menuState = 0;
                    inputEnabled = 1;
                    break;


                case 2:
                    // Play the selected game
                    switchScreen(2);
                    break;

                // Information
                case 3:
                    // Remove game menu
                    gameMenu.hide();
                    clearScreen();

                    // Show information panel
                    infoPanel = buildInfoPanel();
                    String gameName;
                    // Any index other than 0 or 2 maps to "Scum", so the property prefix is always
                    // one of three names.
                    switch (selectedGame) {

                        case 0:
                            gameName = "Balls";
                            break;

                        case 2:
                            gameName = "Raider";
                            break;

                        default:
                            gameName = "Scum";
                            break;
                    }
                    // If the file cannot be read, the table stays empty and the panel gets no
                    // lines.
                    Hashtable properties = new Hashtable();
                    try {
                        properties = loadProperties("/properties.txt");
                    } catch (IOException xc) {
                    }

                    String line;
                    // Reads gameName_i1, gameName_i2 and so on, stopping at the first missing
                    // number. If Balls_i3 is absent, Balls_i4 and later lines are never shown, so
                    // the numbering must be contiguous.
                    for (int i = 1; (line = (String) properties.get(gameName + "_i" + i)) != null; i++) {
                        addTextLine(line);
                    }

                    addActor(infoPanel);
                    break;

                case 1:
                    try {
                        ((FunMIDlet) getMidlet()).destroyApp(true);
                        ((FunMIDlet) getMidlet()).notifyDestroyed();
                    } catch (Exception ex) {
                    }
                    break;


            }
        }
    }

    /**
     * Build buttons for menu options.
     */
    private void buildOptionButtons() {
        // Build the interface
        optionCount = 4;
        if (optionButtons == null) {
            optionButtons = new ActorGroup[optionCount];
            optionSprites = new Actor[optionCount];
        }
        // The first button starts half a menu width left of zero, and each later one is a full
        // width further right. With 128 that gives -64, 64, 192 and 320.
        int startPos = 0 - gameMenu.getBounds()[2] / 2;

        Image optionsImage = null;
        try {
            // Load image
            optionsImage = loadImage("options.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int i = 0; i < optionCount; i++) {
            // Divide image
            DrawableSequence options = new DrawableSequence(
                    optionsImage,
                    i * (optionsImage.getWidth() / optionCount),
                    0,
                    optionsImage.getWidth() / optionCount,
                    optionsImage.getHeight(), 1);

            // Create option button if necessary
            if (optionButtons[i] == null) {
                optionButtons[i] = new ActorGroup();
                optionButtons[i].position[1]
                        = gameMenu.getBounds()[3] - (gameMenu.getBounds()[3] / 4);
                optionButtons[i].position[0] = startPos;
                optionButtons[i].listener = this;
                optionButtons[i].setTag((short) 1);
                // Horizontal travel runs from -w/2 to w*(n-1)+w/2. With w = 128 and four options
                // that is -64 to 448; vertical travel is unbounded.
                optionButtons[i].setLimits(((0 - (gameMenu.getBounds()[2] / 2))),
                        Integer.MIN_VALUE, gameMenu.getBounds()[2] *
                                (optionCount - 1) + (gameMenu.getBounds()[2] / 2), Integer.MAX_VALUE);

                optionButtons[i].userData = new Integer(i);

                // Set movement behaviour
                optionButtons[i].setBehaviour((byte) 7);

                // Add menu sprite
                Actor sprite = new Actor(options);
                optionButtons[i].add(sprite);
                optionSprites[i] = sprite;

                // Create drop shadow
                Drawable shadow = new Drawable(options.getBaseBounds()[0] + 5,
                        options.getBaseBounds()[1] + 5, options.getBaseBounds()[2],
                        options.getBaseBounds()[3]);
                shadow.setColor(GameSettings.rgb(128, 0, 0));
                // Inserted at index 0 so the shadow, offset 5 pixels right and down, sits before
                // the sprite in the group.
                optionButtons[i].insert(new Actor(new DrawableSequence(shadow)), 0);

                // Add to game menu
                gameMenu.add(optionButtons[i]);

                // Increase menu button position
                startPos += gameMenu.getBounds()[2];
            } else {

                // Display next sprite
                optionSprites[i].setSequence(options);
            }
        }

        return;
    }

    private void buildIconButtons() {
        Image iconsImage = null;
        try {
            // Load image
            iconsImage = loadImage("icons.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Build the interface
        if (iconButtons == null) {
            iconButtons = new ActorGroup[iconCount];
            iconSprites = new Actor[iconCount];
            iconLabels = new Actor[iconCount];
            iconImages = new Image[iconCount];
        }
        int startPos = 0 - gameMenu.getBounds()[2] / 2;

        for (int i = 0; i < iconCount; i++) {
            // Divide image
            DrawableSequence icon = new DrawableSequence(iconsImage,
                    i * (iconsImage.getWidth() / iconCount), 0,
                    iconsImage.getWidth() / iconCount,
                    iconsImage.getHeight(), 1);

            // Create icon button if necessary
            if (iconButtons[i] == null) {
                iconButtons[i] = new ActorGroup();
                iconButtons[i].position[1] = (gameMenu.getBounds()[3] / 3);
                iconButtons[i].position[0] = startPos;
                iconButtons[i].listener = this;
                // The same range as the option buttons with three icons hard-coded as 2. With w =
                // 128 that is -64 to 320.
                iconButtons[i].setLimits((0 - (gameMenu.getBounds()[2] / 2)),
                        Integer.MIN_VALUE, gameMenu.getBounds()[2] * 2 + (gameMenu.getBounds()
                        [2] /
                        2), Integer.MAX_VALUE);

                iconButtons[i].setBehaviour((byte) 7);
                iconButtons[i].userData = new Integer(i);
                gameMenu.add(iconButtons[i]);

                // Marks the icon that starts inside the visible width as selected, which is the
                // second icon (x = w/2). This overrides the field's initial 0.
                if (startPos > 0 && startPos < gameMenu.getBounds()[2]) {
                    selectedGame = i;
                }
                startPos += gameMenu.getBounds()[2];

                // Add menu icon
                Actor sprite = new Actor(icon);
                iconButtons[i].add(sprite);
                iconSprites[i] = sprite;

                // Add text
                ActorGroup textBox = new ActorGroup();

                // Render the high score
                NumberDisplay nd = new NumberDisplay(0, 0, 7,
                        GameScreen.digits);
                // develop the image
                Image image = createImage(nd.getBounds()[2],
                        nd.getBounds()[3], 0);

                Graphics g = image.getGraphics();
                g.setColor(0, 255, 0);
                g.fillRect(0, 0, nd.getBounds()[2], nd.getBounds()[3]);

                // The shared clip is swapped for a 0,0,32767,32767 rectangle only for this paint
                // and restored right after. Nothing between the swap and the restore may throw, or
                // the wide clip stays in place.
                int[] savedClip = GameSettings.screenClip;
                GameSettings.screenClip = new int[]{0, 0, Short.MAX_VALUE, Short.MAX_VALUE};
                nd.setLeft(0);
                nd.paint(nd.position[0], nd.getBounds()[3] / 2, g);
                GameSettings.screenClip = savedClip;

                // A high score display
                iconLabels[i] = new Actor(new DrawableSequence(new ImageDrawable(image)));
                iconImages[i] = image;
                iconLabels[i].setLeft(icon.getBaseBounds()[0] + (icon.getBaseBounds()[2] - iconLabels[i].getBounds()[2]) / 2);

                // Centres the label on a 10-pixel band, then lifts it by half its height. A label
                // 8 high gets top (10-8)/2 - 4 = -3.
                iconLabels[i].setTop((10 - iconLabels[i].getBounds()[3]) / 2 - iconLabels[i].getBounds()[3] / 2);

                Drawable background = new Drawable(icon.getBaseBounds()[0], 0,
                        icon.getBaseBounds()[2], 10);
                background.setColor(GameSettings.defaultColor);

                Actor box = new Actor(new DrawableSequence(background));
                box.setTop(nd.getTop());
                box.setLeft(icon.getBaseBounds()[0]);
                textBox.insert(box, 0xffff);


                nd.position[1] = box.getTop() + box.getBounds()[3] / 2;


                textBox.add(iconLabels[i]);

                // Centres the score box under the icon. A 40-wide icon and a 30-wide box give left
                // = iconLeft + 5, with the top at the icon's bottom edge.
                textBox.setLeft(icon.getBaseBounds()[0] + (icon.getBaseBounds()[2] - textBox.getBounds()[2]) / 2);
                textBox.setTop(icon.getBaseBounds()[1] + icon.getBaseBounds()[3]);

                // Create drop shadow
                Drawable shadow = new Drawable(icon.getBaseBounds()[0] + 5,
                        icon.getBaseBounds()[1] + 5, icon.getBaseBounds()[2],
                        icon.getBaseBounds()[3] + box.getBounds()[3]);
                shadow.setColor(GameSettings.rgb(128, 0, 0));


                iconButtons[i].insert(new Actor(new DrawableSequence(shadow)), 0);
                iconButtons[i].add(textBox);

            } else {
                // Display next sprite and refresh the scores
                iconSprites[i].setSequence(icon);
                refreshIcons();

            }
        }

        return;
    }

    private void refreshIcons() {
        for (int i = 0; i < iconCount; i++) {
            // Render the high score
            NumberDisplay nd = new NumberDisplay(0, 0, 7,
                    GameScreen.digits);
            // Needs savedScores from loadScores. selectedGame and every icon index must stay below
            // iconCount.
            nd.setValue(savedScores[i]);

            Image image;
            if (iconImages[i] == null) {
                image = createImage(nd.getBounds()[2],
                        nd.getBounds()[3], 0);

                iconImages[i] = image;
            } else {
                image = iconImages[i];
            }


            Graphics g = image.getGraphics();
            g.setColor(0, 255, 0);
            // The reused image is refilled before painting so the previous score's digits do not
            // show through.
            g.fillRect(0, 0, nd.getBounds()[2], nd.getBounds()[3]);

            int[] savedClip = GameSettings.screenClip;
            GameSettings.screenClip = new int[]{0, 0, Short.MAX_VALUE, Short.MAX_VALUE};
            nd.setLeft(0);
            nd.paint(nd.position[0], nd.getBounds()[3] / 2, g);
            GameSettings.screenClip = savedClip;

            // A high score display
            DrawableSequence drw = new DrawableSequence(new ImageDrawable(image));
            iconLabels[i].setSequence(drw);
        }
    }

    /**
     * Load the saved scores from the record store.
     */
    private void loadScores() {
        RecordStore database = null;
        // Allocated before the read, so a missing store or a short record leaves zeros (or the
        // values read so far) rather than null.
        savedScores = new int[iconCount];

        try {
            database = RecordStore.openRecordStore("save_game", false);


            byte[] data = null;

            // Only the first enumerated record is read. saveScores always leaves exactly one
            // record, so enumeration order does not matter. The record holds iconCount big-endian
            // ints, which is 12 bytes for three games.
            data = database.getRecord(database.enumerateRecords(null, null, false).nextRecordId());
            DataInputStream dataInput
                    = new DataInputStream(
                    new ByteArrayInputStream(data));

            // Load scores
            for (int i = 0; i < iconCount; i++) {
                savedScores[i] = dataInput.readInt();
            }

            // Close the RMS record store
            database.closeRecordStore();
            database = null;

            data = null;

            System.gc();

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // Recovery from an error
        if (database != null) {
            try {
                database.closeRecordStore();
            } catch (Exception ex) {

            }
        }
    }


    public ActorGroup buildGameMenu() {
        // Interpolation mode for game menu
        setInterpolation(1);

        // Banner colours
        GameScreen.shadowColor = GameSettings.rgb(0, 0, 51);
        GameScreen.frontColor = GameSettings.rgb(106, 86, 255);

        // Build the game menu only once
        if (gameMenu == null) {
            // Load high scores
            loadScores();

            gameMenu = new ActorGroup(0, 0, getScreenWidth(), getScreenHeight());

            // Generate a background matrix
            int[] colour = {231, 107, 0};
            // Five bands, each greener by 20: 231,107,0 then 127, 147, 167 and 187. On a 128-high
            // canvas each band is 25 high, starting at y 0, 25, 50, 75 and 100.
            int[] offset = {0, 20, 0};

            // Generate five rows for the matrix.
            for (int i = 0; i < 5; i++) {
                Drawable band = new Drawable(0, i * (getHeight() / 5),
                         getWidth(),
                         getHeight() / 5);

                band.setColor(colour);
                gameMenu.add(new Actor(new DrawableSequence(band)));

                // Perform iteration
                colour = GameSettings.addColors(colour, offset);
            }
        } else {
            gameMenu.reset();

            // Reset option buttons
            gameMenu.setFlag(64, true);
            buildOptionButtons();
        }

        // Generate buttons
        buildIconButtons();

        // Enable input
        inputEnabled = 1;

        // Notification box
        hintLabel = buildTextBox(gameMenu, " use left, right and fire to select game... ",
                GameScreen.shadowColor, GameScreen.frontColor);
        // Redrawn every time the menu is shown, so a score recorded during play appears.
        refreshIcons();


        // Returns handle to the game menu.
        return gameMenu;
    }


    // Call-back for the buttons' OrbitMotion events
    public boolean onEvent(Actor target, int type, int event) {
        // Option buttons are tagged 1 in buildOptionButtons; icon buttons are given no tag there.
        if (target.getTag() == 1) {
            // Options
            switch (event) {
                case 0:
                    for (int i = 0; i < optionCount; i++) {
                        optionButtons[i].stopMotion();

                        // Remove motion path
                        optionButtons[i].setMover(null);


                        // Whichever button stopped inside the visible width is snapped to the
                        // horizontal centre, so fireCentredButton' 0-to-width test finds it.
                        if (optionButtons[i].position[0] > 0 && optionButtons[i].position[0] < getWidth()) {
                            optionButtons[i].position[0] = getWidth() / 2;
                        }
                    }

                    inputEnabled = 1;
                    return false;

                case 1:
                    for (int i = 0; i < optionCount; i++) {
                        optionButtons[i].stopMotion();

                        // Remove motion path
                        optionButtons[i].setMover(null);


                        if (optionButtons[i].position[0] > 0 && optionButtons[i].position[0] < getWidth()) {
                            optionButtons[i].position[0] = getWidth() / 2;
                        }
                    }

                    inputEnabled = 1;
                    return false;

            }
        } else if (target.getTag() == 0) {
            // Icons
            switch (event) {
                case 0:
                    for (int i = 0; i < iconCount; i++) {
                        iconButtons[i].stopMotion();
                        iconButtons[i].setMover(null);


                        if (iconButtons[i].position[0] > 0 && iconButtons[i].position[0] < getWidth()) {
                            iconButtons[i].position[0] = getWidth() / 2;

                        }
                    }

                    inputEnabled = 1;
                    return false;

                case 1:
                    for (int i = 0; i < iconCount; i++) {
                        iconButtons[i].stopMotion();
                        iconButtons[i].setMover(null);


                        if (iconButtons[i].position[0] > 0 && iconButtons[i].position[0] < getWidth()) {
                            iconButtons[i].position[0] = getWidth() / 2;

                        }
                    }

                    inputEnabled = 1;
                    return false;

            }
        }

        // Any other tag or event value is left unhandled and reported with true.
        return true;
    }

    /**
     * Scroll down to the next menu item.
     */
    private void scrollDown() {
        moveItems(8);
    }

    /**
     * Scroll up to the previous menu item.
     */
    private void scrollUp() {
        moveItems(-8);
    }


    /**
     * Start moving the menu items horizontally by the given step.
     */
    private void moveItems(int xdiff) {
        // Don't move items if moving already
        if (inputEnabled != 1) {
            return;
        }

        // Change input mode
        inputEnabled = 0;
        int itemCount;

        // Game menu selected
        if (menuState == 0) {
            itemCount = iconCount;
        } else {
            itemCount = optionCount;
        }


        // Add movement trail to menu items
        for (int i = 0; i < itemCount; i++) {
            // Add motion path
            Actor button;
            if (menuState == 0) {
                button = iconButtons[i];
            } else {
                button = optionButtons[i];
            }
            OrbitMotion orbit = new OrbitMotion(button, 15);

            orbit.setProperty(1022022, FixedMath.toFixed(gameMenu.getBounds()[2]));
            orbit.setProperty(1022023, FixedMath.toFixed(button.position[0]));


            // Move the menu items horizontally
            orbit.setProperty(3, xdiff);

            button.setMover(orbit);
        }
    }

    public void clearScreen() {
        System.out.println("flushing intro");
        for (int a = 0; a < iconCount; a++) {
            iconSprites[a].getSequence().clearFrames();
            iconLabels[a].getSequence().clearFrames();
            iconImages[a] = null;
        }
        for (int a = 0; a < optionCount; a++) {
            optionSprites[a].getSequence().clearFrames();
        }
        if (hintLabel != null) {
            hintLabel.getSequence().clearFrames();
            hintLabel.dispose();
            hintLabel.removeAll();
            hintLabel = null;
        }
    }

    /**
     * Forward a key release to the current screen.
     */
    public void forwardKeyRelease(int key) {
        if (currentScreen != null) {
            currentScreen.keyReleased(key);
        }
    }


    /**
     * Handle the event fired for an item.
     */
    public void onItemAction(Actor item) {
        // The item's drawable is released before acting on its tag.
        item.getSequence().clearFrames();

        switch (item.getTag()) {
            // Show the text panel
            case 5:
                switchScreen(5);
                break;

            // Reset the game
            case 2:
                // Reset before switchScreen(2) builds the game.
                lives = 3;
                level = 0;
                stage = 0;
                switchScreen(2);
                break;

            // Show the information
            case 6:
                onInfo();

                break;

            // Exit the game
            case 7:
                ((FunMIDlet) getMidlet()).destroyApp(true);
                ((FunMIDlet) getMidlet()).notifyDestroyed();

                break;


            // Return to the game menu
            case 8:
                switchScreen(8);
                break;
        }
    }

    /**
     * Information about the selected game.
     */
    private void onInfo() {

    }

    /**
     * Save state of the high scores to the record store.
     */
    public boolean saveScores() {
        RecordStore database = null;

        try {
            // Open the record store
            database = RecordStore.openRecordStore("save_game", true);

            ByteArrayOutputStream byteOutput
                    = new ByteArrayOutputStream();
            DataOutputStream dataOutput
                    = new DataOutputStream(byteOutput);

            // Writes iconCount ints in the same order loadScores reads them back.
            for (int i = 0; i < iconCount; i++) {
                dataOutput.writeInt(savedScores[i]);
            }

            byte[] data = byteOutput.toByteArray();


            RecordEnumeration enumerator
                    = database.enumerateRecords(null, null, false);

            // Clear save game records
            while (enumerator.hasNextElement()) {
                database.deleteRecord(enumerator.nextRecordId());
            }

            // Record the scores
            database.addRecord(data, 0, data.length);
            byteOutput.close();

            // Close the current database
            database.closeRecordStore();
            database = null;
            data = null;

            // Save successful
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // Recover from error
        if (database != null) {
            try {
                database.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        // Score could not be saved
        return false;
    }

    /**
     * Record a score returning true to indicate new high score
     * or false otherwise.
     */
    public boolean recordScore(int score) {
        // Return false if not high score
        if (savedScores[selectedGame] >= score) {
            return false;
        }

        // Record the new high score
        savedScores[selectedGame] = score;
        // The in-memory score is already updated, and true is returned even if saving reports
        // failure.
        saveScores();
        return true;
    }

    public void onDraw(Actor item, DrawableSequence srf) {
    }

    // Is item selectible?
    public boolean isSelectable(Actor item) {
        return true;
    }

    // Is item active?
    public boolean isActive(Actor item) {
        return true;
    }

    // Build a scrolling text box
    public static ActorGroup buildTextBox(ActorGroup gMenu,
                                          String text, int[] background, int[] tcolor) {
        TextDrawable tDraw = new TextDrawable(text);

        tDraw.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        tDraw.setColor(tcolor);
        tDraw.setPadding(new int[]{1, 1, 1, 1});
        tDraw.setAlignment(0);
        tDraw.setShadowColor(background);
        DrawableSequence ntbx =
                new DrawableSequence(new ImageDrawable(
                        new Actor(new DrawableSequence(tDraw)).toImage()));

        // The actor to display
        ActorGroup mgrp = new ActorGroup(0, 0,
                gMenu.getBounds()[2], ntbx.getBaseBounds()[3]);
        mgrp.setColor(background);

        Actor mt = new Actor(ntbx);
        mt.setLeft(0);
        mt.setTop(0);
        Mover cmotion = new BoundedMotion(mt, 15);
        cmotion.setProperty(3, -2);

        cmotion.setProperty(4, 7);

        // Bounds run from 1.5 widths down to minus half a width. A 200-wide strip gives 300 and
        // -100.
        cmotion.setProperty(0, mt.getBounds()[2] + mt.getBounds()[2] / 2);
        cmotion.setProperty(1, 0 - mt.getBounds()[2] / 2);

        // Never ends!
        cmotion.setProperty(10220222, -1);
        mt.setMover(cmotion);
        mgrp.add(mt);

        // Second actor
        int x2 = mt.getRight();
        Actor mt2 = new Actor(ntbx);
        mt2.setLeft(x2);
        mt2.setTop(0);

        Mover cmotion2 = new BoundedMotion(mt2, 15);
        cmotion2.setProperty(3, -2);

        cmotion2.setProperty(4, 7);

        cmotion2.setProperty(0, mt2.getBounds()[2] + mt2.getBounds()[2] / 2);
        cmotion2.setProperty(1, 0 - mt2.getBounds()[2] / 2);

        // Never ends!
        cmotion2.setProperty(10220222, -1);
        mt2.setMover(cmotion2);
        mgrp.add(mt2);
        mgrp.setLeft(0);

        mgrp.setBottom(gMenu.getBottom());
        gMenu.add(mgrp);
        return mgrp;

    }


    /**
     * Parses the resource one byte at a time, and each byte becomes one char, so multi-byte
     * encodings are not decoded. Leading tabs, spaces and line breaks are skipped. A key ends at
     * '=', ':', a tab or a line break, so spaces inside a key are kept. For example
     * "Balls_i1=Hello there" gives key "Balls_i1" and value "Hello there". A later duplicate key
     * replaces the earlier one in the table.
     */
    public Hashtable loadProperties(String filename) throws IOException {
        // Open inputstream
        InputStream input = getClass().getResourceAsStream(filename);

        // Properties in the hashtable
        Hashtable props = new Hashtable();

        while (true) {
            // Read each character into the key array
            int pos = 0, ch;

            // Read key and value
            char[] key = new char[1];
            char[] value = new char[1];

            while (true) {
                // Read a single character
                ch = input.read();

                // Check if End Of Stream (EOS)
                if (ch < 0) {
                    break;
                }

                // Skip tabs, spaces and line breaks
                if (ch != 9 && ch != 10 && ch != 13 && ch != 32) {
                    break;
                }
            }

            // EOS?
            if (ch < 0) {
                break;
            }

            while (true) {
                // Continue until = : tab or a line break is found
                if (ch < 0 || ch == 61 || ch == 58 || ch == 9 || ch
                        == 10 || ch
                        == 13) {
                    break;
                }

                // Enlarge buffer if necessary
                if (pos >= key.length) {
                    // Grows by one slot per character, so once at least one character is read the
                    // array length equals the character count and new String(key) carries no
                    // padding.
                    char[] newBuffer = new char[pos + 1];
                    System.arraycopy(key, 0, newBuffer, 0, key.length);
                    key = newBuffer;
                }

                key[pos] = (char) ch;
                pos++;
                ch = input.read();
            }

            // Skip dividers and white space before the value
            while (true) {
                // EOS?
                if (ch < 0) {
                    break;
                }

                // Check for Line Feed or Carriage return
                if (ch == 10 || ch == 13) {
                    break;
                }

                // Any run of '=', ':', space and tab after the key is treated as the divider. Only
                // a line break or the end of the stream stops the value, so the value itself may
                // contain '=' or ':'.
                if (!(ch == 61 || ch == 58 || ch == 32 || ch == 9)) {
                    break;
                }

                ch = input.read();
            }

            // Read value
            pos = 0;

            while (true) {
                // EOS?
                if (ch < 0) {
                    break;
                }

                // New line or carriage return
                if (ch == 10 || ch == 13) {
                    break;
                }

                // Value too large?
                if (pos >= value.length) {
                    char[] newBuffer = new char[pos + 1];
                    System.arraycopy(value, 0, newBuffer, 0, value.length);
                    value = newBuffer;
                }

                // Add a new character to the buffer
                value[pos] = (char) ch;

                // Next character position
                pos++;
                ch = input.read();
            }

            // Add value to hashtable
            props.put(new String(key), new String(value));
        }

        input.close();
        return props;
    }

}
