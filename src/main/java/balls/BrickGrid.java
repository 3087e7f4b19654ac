/*
 * Builds and runs the descending wall of bricks for one round. The constructor picks a colour
 * pattern from the round and creates one Actor per cell. It then paints every brick once into a
 * single off-screen image and hides the Actors, so the grid draws as one sprite and the Actors are
 * kept only for hit tests. update moves the whole grid down by stepSize during state 0, and
 * moveGrid ends the game when the lowest surviving brick nears the paddle. checkHit tests the ball
 * against at most two columns, and removeBrick erases, scores and may drop an item.
 */
package balls;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorGroup;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.ImageDrawable;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrickGrid extends ActorGroup
{
    private GameScreen screen;
    /**
     * Indexed [column][row]; removeBrick nulls a cell, and the loops in moveGrid and checkHit skip
     * null cells.
     */
    private Actor bricks[][];
    private int columns;
    private int rows;
    /**
     * Live bricks; GameScreen treats zero or less as the round cleared when a ball next touches
     * the paddle.
     */
    int brickCount;
    /**
     * Passed to canvas.hasElapsed; for example, round 2 with levelDelay 40 gives 400 - 80 = 320.
     */
    int deadline;
    int stepSize;
    private Image gridImage;
    private Graphics gridGraphics;
    private DrawableSequence gridSprite;
    int originX;
    int originY;
    private DrawableSequence colorFrames[];
    /**
     * Each entry is an index 0–2 into colorFrames. Rows and columns wrap, so a 3×3 pattern tiles
     * across a grid of any size.
     */
    private byte patterns[][][];
    /**
     * Static, so every grid shares the size taken from the first colour frame.
     */
    static int brickWidth;
    static int brickHeight;

    void initPatterns()
    {
        patterns = new byte[5][][];

        byte[][] pattern0 =
        {
            { 0, 0, 0 },
            { 1, 1, 1 },
            { 2, 2, 2 }
        };
        
        patterns[0] = pattern0;

        byte[][] pattern1 =
        {
            { 0, 1, 2 },
            { 0, 1, 2 },
            { 0, 1, 2 }
        };
                
        patterns[1] = pattern1;

        byte[][] pattern2 =
        {
            { 0, 1, 2 },
            { 2, 0, 1 },
            { 1, 2, 0 }
        };
                
        patterns[2] = pattern2;

        byte[][] pattern3 =
        {
            { 0, 0, 2, 2 },
            { 0, 0, 2, 2 },
            { 2, 2, 0, 0 },
            { 2, 2, 0, 0 }
        };
        
        patterns[3] = pattern3;

        byte[][] pattern4 =
        {
            { 1, 1, 1, 0 },
            { 1, 1, 1, 0 },
            { 0, 0, 0, 0 },
            { 1, 0, 1, 1 },
            { 1, 0, 1, 1 },
            { 0, 0, 0, 0 }
        };
        
        patterns[4] = pattern4;
    }

    public final boolean update()
    {
        if( screen.state == 0 && screen.canvas.hasElapsed( deadline ) )
        {
            moveGrid(stepSize);
        }

        return true;
    }

    public final void moveGrid(int i)
    {
        position[1] += i;
        flags = 804001;
        
        // While the grid's overall bottom is above the paddle, no single brick can reach it, so
        // the per-brick scan is skipped.
        if( getBottom() < screen.paddle.getTop() )
            return;

        // The lowest remaining brick reaching the paddle ends the game
        for( int j = rows - 1; j >= 0; j-- )
            for( int k = 0; k < columns; k++ )
                if( bricks[ k ][ j ] != null )
                {
                    // Brick y is relative to the grid, so the grid's position[1] is added; the
                    // margin of 10 ends the game just before contact.
                    if( bricks[ k ][ j ].getBottom() + position[ 1 ] >= screen.paddle.getTop() - 10 )
                    {
                        screen.lives = 0;
                        screen.gameOver();
                    }

                    // Rows are scanned bottom-up, so the first live brick found is in the lowest
                    // occupied row and is the only one tested.
                    return;
                }
    }

    public BrickGrid( GameScreen screen )
    {
        brickCount = 0;
        this.screen = screen;
        initPatterns();

        // For example, a screen 320 pixels high moves the grid 10 pixels per step.
        stepSize = screen.canvas.getScreenHeight() / 32;

        if(colorFrames == null)
        {
            colorFrames = new DrawableSequence[3];
            colorFrames[0] = new DrawableSequence( GameScreen.loadImage(), 25, 0, 10, 7, 1 );
            colorFrames[1] = new DrawableSequence( GameScreen.loadImage(), 35, 0, 10, 7, 1 );
            colorFrames[2] = new DrawableSequence( GameScreen.loadImage(), 45, 0, 10, 7, 1 );
            brickWidth = colorFrames[0].getBaseBounds()[2];
            brickHeight = colorFrames[0].getBaseBounds()[3];
        }

        // For example, a screen 245 wide with bricks 10 wide gives 24 columns.
        columns = screen.getBounds()[2 ] / brickWidth;

        // One row per 20 pixels of screen height, but never fewer than 3; a screen 320 high gives
        // 16 rows.
        rows = screen.getBounds()[3 ] / 20;
        rows = rows <= 3 ? 3 : rows;

        // Centres the leftover width; in the example above, (245 - 240) / 2 = 2.
        originX = ( screen.getBounds()[2 ] - columns * brickWidth ) / 2;
        originY = 10;

        int left = originX;
        int top = originY;

        bricks = new Actor[columns][rows];

        // round 7 picks pattern 7 % 5 = 2.
        int patternId = screen.round % patterns.length;
        int patternCol = 0;
        int patternRow = 0;

        for( int i = 0; i < columns; i++ )
        {
            for( int j = 0; j < rows; j++ )
            {
                // patternRow advances per brick and patternCol per column, both wrapping at the
                // pattern's size.
                bricks[i][j] = new Actor(colorFrames[patterns[patternId][patternRow][patternCol]]);
                bricks[i][j].setTop( top );
                bricks[i][j].setLeft( left );
                bricks[i][j].setFlag( 1024, false );

                add(bricks[i][j]);
                linkChild(bricks[i][j]);

                brickCount++;
                top += brickHeight;
                patternRow = ( patternRow + 1 ) % patterns[patternId].length;
            }

            patternRow = 0;
            patternCol = ( patternCol + 1 ) % patterns[ patternId ][ 0 ].length;
            top = originY;
            left += brickWidth;
        }

        // The global clip is widened for painting into the image and put back at the end of the
        // constructor.
        int[] oldClip = GameSettings.screenClip;

        GameSettings.screenClip = new int[] { 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE };

        // Draw all bricks once into a single image that the grid shows
        gridImage = Image.createImage( columns * brickWidth, rows * brickHeight + originY );
        gridGraphics = gridImage.getGraphics();

        gridGraphics.setColor( GameScreen.shadowColor[0], GameScreen.shadowColor[1], GameScreen.shadowColor[2] );

        gridGraphics.fillRect( 0, 0, columns * brickWidth, rows * brickHeight + originY );

        for( int j = 0; j < columns; j++ )
        {
            for( int i = 0; i < rows; i++ )
            {
                // x is shifted by originX because the image's left edge sits at originX; y is
                // already relative to the image top.
                bricks[ j ][ i ].paint(bricks[j][i].position[0] - originX, bricks[ j ][ i ].position[ 1 ], gridGraphics);
                // Hidden because the image shows it; the Actor stays for hitBy tests.
                bricks[ j ][ i ].hide();
            }
        }

        gridGraphics.setClip( 0, 0, Short.MAX_VALUE, Short.MAX_VALUE );

        ImageDrawable gridDrawable = new ImageDrawable( gridImage );
        gridDrawable.translate( gridDrawable.getBounds()[ 2 ] / 2 + originX, gridDrawable.getBounds()[ 3 ] / 2 );
        gridSprite = new DrawableSequence(gridDrawable);

        setSequence(gridSprite);

        // Example: round 3 with levelDelay 40 gives 280.
        deadline = 400 - screen.round * screen.levelDelay;
        
        flags = 804001;

        GameSettings.screenClip = oldClip;
    }

    public void dispose()
    {
        // GameScreen calls remove() before this when replacing a grid.
        for( int i = 0; i < colorFrames.length; i++ )
            colorFrames[i].clearFrames();

        gridSprite.clearFrames();

        removeAll();
        bricks = null;
        colorFrames = null;
        patterns = null;
    }

    public final boolean checkHit( Actor ball )
    {
        boolean isHit = false;
        int ballX = ball.position[ 0 ];
        int ballY = ball.position[ 1 ];
        // Work in grid-relative coordinates while testing
        ball.position[ 0 ] = ballX - position[ 0 ];
        ball.position[ 1 ] = ballY - position[ 1 ];

        // For example, a ball left edge at 47 with originX 2 and bricks 10 wide gives column 4.
        int leftColumn = ( ball.getLeft() - originX ) / brickWidth;
        if( leftColumn < columns && leftColumn >= 0 )
        {
            // Every row in the column is tested, so one call can remove several bricks.
            for(int row = rows - 1; row >= 0; row--)
                if( bricks[ leftColumn ][ row ] != null && bricks[ leftColumn ][ row ].hitBy( ball ) )
                {
                    removeBrick(leftColumn, row);
                    flags = 804001;
                    isHit = true;
                }

        }

        int rightColumn = ( ball.getRight() - originX ) / brickWidth;
        // Skipped when the ball lies within one column, so that column is not tested twice.
        if( rightColumn != leftColumn && rightColumn < columns && rightColumn >= 0 )
        {
            for( int row = rows - 1; row >= 0; row-- )
            {
                if( bricks[ rightColumn ][ row ] != null && bricks[ rightColumn ][ row ].hitBy( ball ) )
                {
                    removeBrick( rightColumn, row );
                    flags = 804001;
                    isHit = true;
                }
            }
        }

        ball.position[0] = ballX;
        ball.position[1] = ballY;

        return isHit;
    }

    private final void removeBrick(int x, int y)
    {
        bricks[x][y].remove();

        // Erase the brick from the grid image
        int[] rect = bricks[x][y].getBounds();
        gridGraphics.setColor( GameScreen.shadowColor[0], GameScreen.shadowColor[1], GameScreen.shadowColor[2] );
        // Same originX shift as the painting in the constructor, so the right rectangle is erased.
        gridGraphics.fillRect( rect[0] - originX, rect[1], rect[2], rect[3] );
        brickCount--;

        // Round 3 scores 40 per brick.
        screen.addScore( 10 * ( screen.round + 1 ) );

        // The spawn point is converted back to screen coordinates by adding the grid's position.
        if(GameSettings.random(12 - screen.round / 2) == 0)
            screen.spawnItem(bricks[x][y].position[0] + position[0], bricks[x][y].getBottom() + position[1]);

        // Nulled last, because the spawn call above still reads this brick.
        bricks[x][y] = null;
    }
}
