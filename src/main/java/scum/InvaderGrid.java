/*
 * Runs the block of invaders as one actor group: the whole formation is pre-rendered into two
 * off-screen images that alternate as animation frames, and the group moves as one piece under a
 * BoundedMotion mover. The constructor builds the cell table and the per-row and per-column
 * counts, renders the grid, then sets up motion. On each update() the grid may fire a bomb from a
 * random occupied column, and it turns and drops at the screen edges. When hitBy finds a bullet
 * inside a live cell, killInvader blanks that cell in both images, nulls it, speeds the grid up
 * and adds an explosion actor owned by this grid; handleRemoval, the owner callback, counts
 * invaders down and destroys the grid at zero.
 */
package scum;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorOwner;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.ActorGroup;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.ImageDrawable;
import com.zenvevo.meat.Mover;
import com.zenvevo.meat.motion.BoundedMotion;
import app.game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InvaderGrid extends ActorGroup implements ActorOwner {

    /**
     * Two-frame sequence holding the pre-rendered grid images; it is also what getBounds reports
     * once it exists.
     */
    DrawableSequence gridSprite;

    private int[][] colorTable = new int[][] {
        {255, 255, 0},
        {255, 0, 0},
        {255, 0, 0},
        {255, 128, 0},
        {255, 128, 0}
    };

    /**
     * Off-screen copies of the whole formation in its two animation frames, kept so killInvader
     * can paint out single cells without redrawing everything.
     */
    private Image drawImage;
    private Image maskImage;

    private Graphics drawGraphics;
    private Graphics maskGraphics;

    /**
     * Bomb chance divisor: update fires when GameSettings.random(fireInterval) is at most 1, so a
     * smaller value means more bombs.
     */
    private int fireInterval = Integer.MAX_VALUE;
    /**
     * Pixel offsets of the occupied area from the grid origin, recomputed by updateBounds as edge
     * rows and columns empty.
     */
    private int topOffset;
    private int leftOffset;
    private int bottomOffset;
    private int rightOffset;

    DrawableSequence explosionSprite;

    private int rowCount;
    private int columnCount;

    private int activeColumns;
    private int activeRows;

    /**
     * Per cell, the centre x and y in grid-local pixels, indexed [column][row]; a null cell is a
     * dead invader.
     */
    private short positions[][][];

    /**
     * Sprite used for each of the five rows, by row index; renderGrid strips their frames once the
     * grid images exist.
     */
    private DrawableSequence rowSprites[];
    private DrawableSequence invaderSprites[] = new DrawableSequence[3];

    /**
     * Live invaders left in each row and each column; zero means that line is empty.
     */
    private int[] rowCounts;
    private int[] columnCounts;

    /**
     * Static, so the size read by the latest loadSprites call is shared by every instance.
     */
    private static int invaderWidth;
    private static int invaderHeight;

    private int gapX = 2;
    private int gapY = 2;

    /**
     * Fixed-point speed added per kill; the constructor replaces this initial value.
     */
    private int speedStep = FixedMath.parse("0.1");
    private int speed;
    /**
     * Integer part of speed plus one, used as the edge margin in update so the grid turns before a
     * step takes it off screen.
     */
    private int stepLimit;
    /**
     * Pixels dropped at each turn; it grows as invaders die, see handleRemoval.
     */
    private int dropAmount = 1;

    private Level game;

    int invaderCount;

    /**
     * The group's BoundedMotion mover; property 10220220 carries the signed horizontal velocity.
     */
    private Mover motion;

    // 12110203 while moving right, 12110202 while moving left
    private int direction = 12110203;

    /**
     * Hit box as x, y, width, height; width and height are set once in loadSprites, and hitBy
     * fills x and y per cell.
     */
    int[] hitBounds = new int[] {0, 0, 0, 0};

    /**
     * Cuts three invader sequences from invaders.png at x offsets 0, 24 and 48, and the explosion
     * from the shared scum image. If loading fails the stack trace is printed and image stays
     * null.
     */
    void loadSprites() {
        Image image = null;
        try {
            image = GameSettings.loadImage("invaders.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int spriteX = 0;
        for(int index = 0; index < invaderSprites.length; ++index) {
            invaderSprites[index] = new DrawableSequence(image, spriteX,
                                                         0, 12, 8, 2);
            spriteX += 24;
        }

        explosionSprite = new DrawableSequence(Level.getScumImage(), 29, 0, 12, 8, 3);

        // The invader size comes from the first sprite's base bounds and drives all grid layout
        // maths.
        invaderWidth = invaderSprites[0].getBaseBounds()[2];
        invaderHeight = invaderSprites[0].getBaseBounds()[3];

        hitBounds[2] = invaderWidth;
        hitBounds[3] = invaderHeight;
    }

    void releaseSprites() {
        // destroy() has dropped the row sprites once the last invader is gone
        for(int index = 0; rowSprites != null && index < rowSprites.length; ++index) {
            rowSprites[index].clearFrames();
        }
        explosionSprite.clearFrames();

        drawImage = null;
        maskImage = null;
        drawGraphics = null;
        maskGraphics = null;

        positions = null;

        if(gridSprite != null) {
            gridSprite.clearFrames();
            gridSprite = null;
        }
    }

    public InvaderGrid(Level level) {
        super();
        game = level;

        loadSprites();

        // Starting speed is 0.1 per round in fixed point, e.g. 0.3 in round 3.
        speed = FixedMath.mul(FixedMath.parse("0.1"),
                              FixedMath.toFixed(level.round));

        // Per-kill speed step scales with half the level width over 1828, plus 0.01 per round
        // after the first; with a 240-pixel level in round 2 that is about 120/1828 + 0.01 ≈
        // 0.0756.
        speedStep = FixedMath.div(
            FixedMath.toFixed(level.getBounds()[2]/2),
            FixedMath.toFixed(1828));

        speedStep += FixedMath.mul(FixedMath.parse("0.01"),
                                   FixedMath.toFixed(level.round-1));

        stepLimit = FixedMath.fixedToInt(speed) + 1;

        // Round 1 gives 60 and round 4 gives 30; round 5 would give 20, so the floor of 25
        // applies.
        fireInterval = 70 - level.round * 10;

        if(fireInterval < 25) {
            fireInterval = 25;
        }

        rowSprites = new DrawableSequence[5];

        // Rows 2 and 4 get their own sequences sharing the frames of rows 1 and 3, so the update()
        // loop in renderGrid advances every row once; reusing the same object would advance it
        // twice.
        rowSprites[0] = invaderSprites[2];
        rowSprites[1] = invaderSprites[0];
        rowSprites[3] = invaderSprites[1];

        rowSprites[2] = new DrawableSequence();
        rowSprites[2].setFrames(rowSprites[1].getFrames());
        rowSprites[2].update();

        rowSprites[4] = new DrawableSequence();
        rowSprites[4].setFrames(rowSprites[3].getFrames());
        rowSprites[4].update();

        rowCount = 5;
        // Leaves room for two invader widths of travel; e.g. a 240-wide level with 12-wide
        // invaders gives 18 columns.
        columnCount = (level.getBounds()[2] /invaderWidth) - 2;

        rowCounts = new int[rowCount];
        columnCounts = new int[columnCount];

        // killInvader lowers activeColumns when a column empties, so it counts the columns that
        // still hold invaders, which fireBomb draws from.
        activeRows = rowCount;
        activeColumns = columnCount;

        // Lays cells out column by column with a pitch of size plus gap; with 12x8 invaders and
        // gaps of 2, column 2 row 1 is centred at (34, 14).
        positions = new short[columnCount][rowCount][2];
        int xPos = 0;
        int yPos = 0;

        for(int col = 0; col < columnCount; ++col) {
            for(int row = 0; row < rowCount; ++row) {
                positions[col][row][0] = (short) (xPos + invaderWidth/2);
                positions[col][row][1] = (short) (yPos + invaderHeight/2);

                rowCounts[row]++;
                columnCounts[col]++;
                invaderCount++;

                yPos += invaderHeight + gapY;
            }
            xPos += invaderWidth + gapX;
            yPos = 0;
        }

        // Must follow the position loop, since the images are drawn from positions, and precede
        // the offsets below, which read the grid sprite's bounds.
        renderGrid();

        rightOffset = getBounds()[0] + getBounds()[2];
        bottomOffset = getBounds()[1] + getBounds()[3];

        // property 10220220 is the horizontal velocity
        motion = new BoundedMotion(this, 15);
        motion.setProperty(10220220, speed);
        motion.setProperty(1, Integer.MIN_VALUE);
        motion.setProperty(0, Integer.MAX_VALUE);
        motion.setProperty(10220222, 0);
        motion.setProperty(4, 10);

        setMover(motion);

        // Integer division keeps the drop at 1 while many invaders remain; with height 8 and 90
        // invaders it is 4/90 + 1 = 1.
        dropAmount = (invaderHeight/2)/invaderCount + 1;
    }

    private final void renderGrid() {
        // Drawing into the off-screen images goes through a wide-open global clip; the saved clip
        // is restored at the end.
        int[] savedBounds = GameSettings.screenClip;
        GameSettings.screenClip = new int[] {
            0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE
        };

        if(drawImage == null) {
            drawImage = Image.createImage(columnCount * (invaderWidth + gapX),
                                          rowCount * (invaderHeight + gapY));
            drawGraphics = drawImage.getGraphics();
            maskImage = Image.createImage(columnCount * (invaderWidth + gapX),
                                          rowCount * (invaderHeight + gapY));
            maskGraphics = maskImage.getGraphics();
        }

        // Both images are first flooded with the shadow colour, which is also the colour
        // killInvader uses to erase a cell.
        drawGraphics.setColor(GameScreen.shadowColor[0],
                              GameScreen.shadowColor[1],
                              GameScreen.shadowColor[2]);
        drawGraphics.fillRect(0, 0,
                              columnCount * (invaderWidth + gapX),
                              rowCount * (invaderHeight + gapY));

        maskGraphics.setColor(GameScreen.shadowColor[0],
                              GameScreen.shadowColor[1],
                              GameScreen.shadowColor[2]);
        maskGraphics.fillRect(0, 0,
                              columnCount * (invaderWidth + gapX),
                              rowCount * (invaderHeight + gapY));

        for(int col = 0; col < columnCount; ++col) {
            for(int row = 0; row < rowCount; ++row) {
                rowSprites[row].draw(drawGraphics,
                                     positions[col][row][0],
                                     positions[col][row][1]);
            }
        }
        for(int index = 0; index < rowSprites.length; ++index) {
            rowSprites[index].update();
        }

        // Drawn after the update() loop above, so the mask image holds the next animation frame;
        // the gridSprite sequence flips between the two whole-grid images with setFrameDelay(8).
        for(int col = 0; col < columnCount; ++col) {
            for(int row = 0; row < rowCount; ++row) {
                rowSprites[row].draw(maskGraphics,
                                     positions[col][row][0],
                                     positions[col][row][1]);
            }
        }

        // Each image is translated by half its size; the mask uses the draw image's size, which is
        // the same because both images were created alike.
        ImageDrawable drawable = new ImageDrawable(drawImage);
        drawable.translate(drawable.getBounds()[2]/2, drawable.getBounds()[3]/2);
        ImageDrawable maskDrawable = new ImageDrawable(maskImage);
        maskDrawable.translate(drawable.getBounds()[2]/2, drawable.getBounds()[3]/2);

        drawGraphics.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
        maskGraphics.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);

        // Scrub all sprites of their position info, we don't have
        // to render the sprites again ever
        int[] bounds;
        // Each row sprite keeps only a copy of its current bounds once its frames are cleared, so
        // the grid images are the only pixels left.
        for(int index = 0; index < rowSprites.length; ++index) {
            rowSprites[index].reset();
            bounds = new int[4];
            System.arraycopy(rowSprites[index].getCurrentBounds(), 0,
                             bounds, 0, 4);
            rowSprites[index].clearFrames();
            rowSprites[index].setBaseBounds(bounds);
            rowSprites[index].setCurrentBounds(bounds);
        }

        // On a later call the existing sequence is refilled instead of replaced.
        if(gridSprite == null) {
            gridSprite = new DrawableSequence(drawable);
        } else {
            gridSprite.clearFrames();
            gridSprite.addFrame(drawable);
        }
        gridSprite.addFrame(maskDrawable);
        gridSprite.setFrameDelay(8);

        setSequence(gridSprite);

        GameSettings.screenClip = savedBounds;
    }

    // fires bombs, turns and drops the grid at the screen edges
    public boolean update() {
        // Bombs are only tried while game.state is 0.
        if(game.state == 0 &&
           GameSettings.random(fireInterval) <= 1) {
            fireBomb();
        }

        // The velocity sign test makes each edge trigger one turn and one drop, even if the grid
        // is still past the margin on the next frame.
        if((position[0] + leftOffset < stepLimit) &&
           (motion.getProperty(10220220) < 0)) {
            motion.setProperty(10220220, speed);
            if(game.state == 0) {
                position[1] = position[1] + dropAmount;
            }
            direction = 12110203;
        } else if((position[0] + rightOffset >
                   game.getBounds()[2] - stepLimit) &&
                  (motion.getProperty(10220220) > 0)) {

            motion.setProperty(10220220, 0 - speed);
            if(game.state == 0) {
                position[1] = position[1] + dropAmount;
            }

            direction = 12110202;
        }

        // Once the grid's occupied bottom reaches the first shield's top, the level destroys the
        // shields.
        if(position[1] + bottomOffset >=
           game.shields[0].getTop() + 1) {
            game.destroyShields();
        }

        // Reaching the paddle ends the game at once by zeroing lives before the ball is released.
        if(game.state == 0 &&
           position[1] + bottomOffset > game.paddle.getTop()) {
            game.lives = 0;
            game.releaseBall();
        }

        return true;
    }

    /**
     * Free some references so the GC can work
     */
    public void destroy() {
        // releaseSprites checks rowSprites for null because of this.
        rowSprites = null;
        positions = null;
        super.destroy();
    }

    /**
     * Picks a random index among the live columns, walks the columns skipping empty ones to find
     * it, then spawns a bomb under that column's lowest live invader. Any out-of-range index is
     * caught and no bomb is fired.
     */
    private void fireBomb() {
        try {
            if(invaderCount <= 0) {
                return;
            }
            int remaining = GameSettings.random(activeColumns);

            int col = 0;
            for(col = 0; col < columnCount; ++col) {
                if(columnCounts[col] > 0) {
                    if(remaining == 0) {
                        break;
                    }
                    remaining--;
                }
            }

            Actor bomb;
            int row = rowCount - 1;
            while(row >= 0) {
                if(positions[col][row] != null) {
                    bomb = game.createBall((short) 6);
                    // Cell coordinates are grid-local, so the grid position is added to place the
                    // bomb in level space, just below the invader's lower edge.
                    bomb.position[0] = positions[col][row][0] + position[0];
                    bomb.setTop(positions[col][row][1] +
                                       invaderHeight/2 + position[1]);
                    bomb.owner = game;
                    game.addActor(bomb, 50);
                    return;
                }
                row--;
            }
            return;
        } catch(ArrayIndexOutOfBoundsException ex) {
            // this shouldn't happen, but if it does it's
            // no biggie, just return
            return;
        }
    }

    /**
     * Finds the first and last non-empty row and column; e.g. with columns 0 and 1 empty and a
     * 14-pixel pitch, leftOffset becomes 28. Bottom and right are one pitch past the last live
     * line.
     */
    private void updateBounds() {
        for(int i=0; i<rowCounts.length; ++i) {
            if(rowCounts[i] > 0) {
                topOffset = (invaderHeight + gapY) * i;
                break;
            }
        }

        for(int i=rowCounts.length-1; i>=0; --i) {
            if(rowCounts[i] > 0) {
                bottomOffset = (invaderHeight + gapY) * (i+1);
                break;
            }
        }

        for(int i=0; i<columnCounts.length; ++i) {
            if(columnCounts[i] > 0) {
                leftOffset = (invaderWidth + gapX) * i;
                break;
            }
        }

        for(int i=columnCounts.length-1; i>=0; --i) {
            if(columnCounts[i] > 0) {
                rightOffset = (invaderWidth + gapX) * (i+1);
                break;
            }
        }
    }

    public boolean hitBy(Actor bullet) {
        // detect if a shot has vanquished an invader

        // move the bullet into our local coordinate space
        int orgX = bullet.position[0];
        int orgY = bullet.position[1];
        bullet.position[0] -= position[0];
        bullet.position[1] -= position[1];
        // using the struck column to avoid iterating over
        // any unnecessary invader objects

        int col = bullet.position[0] / (invaderWidth + gapX);
        if(col >= columnCount || col < 0) {
            bullet.position[0] = orgX;
            bullet.position[1] = orgY;
            return false;
        }
        for(int row = 0; row < rowCount ; ++row) {
            if(positions[col][row] == null) {
               continue;
            }

            hitBounds[0] = positions[col][row][0] - invaderWidth/2;
            hitBounds[1] = positions[col][row][1] - invaderHeight/2;

            // The first live cell in the column whose box overlaps the bullet is the one killed,
            // so one bullet kills at most one invader.
            if(GameSettings.intersects(bullet.getBounds(), hitBounds)) {
                killInvader(col, row);
                bullet.position[0] = orgX;
                bullet.position[1] = orgY;
                return true;
            }
        }
        bullet.position[0] = orgX;
        bullet.position[1] = orgY;
        return false;
    }

    /**
     * Removes the invader in the given cell, shows an explosion
     * and speeds up the grid.
     */
    private final void killInvader(int col, int row) {
        // The explosion gets its own sequence over the shared explosion frames, playing once with
        // a delay of 4. It is added to this group at the cell's grid-local centre.
        DrawableSequence explosion = new DrawableSequence();

        explosion.setFrames(explosionSprite.getFrames());
        explosion.setFrameDelay(4);
        explosion.setMaxCycles(1);
        explosion.setParent(null);
        Actor blast = new Actor(positions[col][row][0],
                                positions[col][row][1],
                                explosion);
        blast.setFlags((short) 1);
        blast.owner = this;
        add(blast);

        // Painting the cell over in both images removes the invader from both animation frames
        // without rendering the grid again.
        drawGraphics.setColor(GameScreen.shadowColor[0],
                              GameScreen.shadowColor[1],
                              GameScreen.shadowColor[2]);

        drawGraphics.fillRect(positions[col][row][0]-invaderWidth/2,
                              positions[col][row][1]-invaderHeight/2,
                              invaderWidth, invaderHeight);

        maskGraphics.setColor(GameScreen.shadowColor[0],
                              GameScreen.shadowColor[1],
                              GameScreen.shadowColor[2]);

        maskGraphics.fillRect(positions[col][row][0]-invaderWidth/2,
                              positions[col][row][1]-invaderHeight/2,
                              invaderWidth, invaderHeight);

        // A null cell marks a dead invader; fireBomb and hitBy skip such cells.
        positions[col][row] = null;

        rowCounts[row]--;
        if(rowCounts[row] == 0) {
            activeRows--;
        }
        columnCounts[col]--;
        if(columnCounts[col] == 0) {
            activeColumns--;
        }

        // Each kill adds speedStep and keeps the current direction by reapplying the sign from
        // direction.
        speed += speedStep;
        stepLimit = FixedMath.fixedToInt(speed) + 1;

        if(direction == 12110202) {
            motion.setProperty(10220220, 0 - speed);
        } else {
            motion.setProperty(10220220, speed);
        }

        // Offsets must be refreshed after the counts change so update turns on the remaining
        // invaders' edges.
        updateBounds();

        if(fireInterval > 25) {
            fireInterval--;
        }

        // Higher rows score more: row 0 gives 50 points and row 4 gives 10.
        game.addScore((rowCount-row)*10);
    }

    /**
     * invaderCount only falls here, not in killInvader; with height 8, four invaders left drop 4/4
     * + 1 = 2 pixels per turn and the last one drops 5.
     */
    public void handleRemoval(Actor bullet) {
        invaderCount--;
        if(invaderCount <= 0) {
            destroy();
        } else {
            dropAmount = (invaderHeight/2)/invaderCount + 1;
        }
    }

    /**
     * We override this method to return the bounds of the physical
     * object, the sprite instead of our object.
     * @return int[]
     */
    public int[] getBounds() {
        if(gridSprite != null) {
            return gridSprite.getBaseBounds();
        }
        return super.getBounds();
    }
}
