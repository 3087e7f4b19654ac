/*
 * Plays the brick game on top of app.game.GameScreen. setupLevel sets the colours, builds the
 * first BrickGrid through onLevelComplete and creates the paddle with one ball. The screen then
 * waits in the hint state until FIRE launches every ball. Balls sit in a ten-slot array, and each
 * ball stores its slot in userData[0]; handleUpdate keeps unlaunched balls on the paddle, and
 * handleCollision bounces them off the paddle or asks the grid for brick hits. Items dropped by
 * bricks fall and apply an effect when caught, and onSpriteEvent receives events from balls and
 * items to free slots and advance rounds.
 */
package balls;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorOwner;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.Mover;
import com.zenvevo.meat.motion.BounceMotion;
import com.zenvevo.meat.motion.BoundedMotion;

import app.game.GameMenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen
    extends app.game.GameScreen
    implements ActorOwner
{
    /**
     * Per-round increment to the launch speed; see applySpeed.
     */
    int ballSpeed = FixedMath.parse("0.25");
    /**
     * Taken off BrickGrid's base deadline of 400 once per round.
     */
    static int levelDelay = 40;

    /**
     * minSpeed and maxSpeed clamp the horizontal part set on a paddle hit. maxSpeed must stay
     * below one, or the square root in handleCollision gets a negative argument.
     */
    private static int minSpeed = FixedMath.parse("0.1");
    private static int maxSpeed = FixedMath.parse("0.9");

    Paddle paddle;
    BrickGrid brickGrid;
    Actor[] balls;
    private int ballCount;
    private static DrawableSequence[] itemFrames;

    /**
     * Cached in spriteSheet; if loading throws, null is returned and the next call tries again.
     */
    public static Image loadImage()
    {
        if(spriteSheet == null)
        {
            try
            {
                spriteSheet = GameSettings.loadImage("balls.png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return spriteSheet;
    }

    public GameScreen(GameMenuCanvas canvas)
    {
        super( canvas );

        nextLifeScore = 1000;
        lifeStep = 2000;

        canvas.setDisplayMode(1);

        loadSprites();

        this.canvas = canvas;
    }

    public void setupLevel()
    {
        // Colors
        frontColor = GameSettings.defaultColor;
        backColor = GameSettings.rgb(0, 0, 102);
        shadowColor = GameSettings.rgb(255, 204, 102);
        
        setColor( shadowColor );

        // onLevelComplete raises round before building the grid, so the first grid uses round + 1.
        onLevelComplete();
        createPaddle();
    }

    final void spawnItem( int x, int y )
    {
        Actor item = createItem(x, y);
        item.layer = 15;
        item.listener = this;

        addActor(item);
    }

    final Actor addBall()
    {
        int i = 0;
        // Finds the first empty slot.
        for(; i < balls.length && balls[i] != null; i++ );

        // All slots taken: hand back the first ball
        if(i == balls.length)
            return balls[0];

        // The balls array exists at this point, because the Paddle constructor calls relayoutBalls
        // through setSequence.
        Actor ball = createBall();
        ball.setBottom( paddle.getTop() );
        ball.position[0] = paddle.position[0];
        // Marks the actor as a ball for the switches in onSpriteEvent, handleUpdate and
        // handleCollision.
        ball.setType((short)-29354);
        ball.listener = this;
        ((int[])ball.userData)[0] = i;
        balls[i] = ball;
        ball.layer = 20;

        addActor(ball);

        ballCount++;

        return ball;
    }

    final void applySpeed()
    {
        // Round 2: 0.25 × 2 + 3.25 = 3.75, written to every live ball at once.
        int i = FixedMath.mul(ballSpeed, FixedMath.toFixed(round)) + FixedMath.parse("3.25");

        for(int j = 0; j < balls.length; j++)
            if(balls[j] != null)
                balls[j].getMover().setProperty( 10220220, i );
    }

    final void relayoutBalls()
    {
        // Created lazily here because Paddle's constructor reaches this method before addBall
        // runs.
        if(balls == null)
            balls = new Actor[10];

        for(int i = 0; i < balls.length; i++)
            if(balls[i] != null)
                alignBall(balls[i]);
    }

    public void createPaddle()
    {
        if ( paddle == null )
        {
            paddle = new Paddle( this );
            paddle.setBottom( canvas.getScreenHeight() - 10 );
            paddle.position[ 0 ] = canvas.getScreenWidth() / 2;

            paddle.layer = 50;

            addActor( paddle );
        }

        // The paddle is built only once, but every call adds a ball and shows the hint.
        addBall();
        loadHint();
    }

    /**
     * Does nothing in state 2. Otherwise the screen waits for key 8 in keyPressed, which removes this
     * label.
     */
    private final void loadHint()
    {
        if(state == 2)
            return;

        // While in this state, BrickGrid.update does not move the grid and caught items have no
        // effect.
        state = 29832;
        hintLabel = createMessage(messages.get("M_PRESS_FIRE").toString(), (short)29832, 0);
    }

    public void onLevelComplete()
    {
        round++;

        if(brickGrid != null)
        {
            // Taken off the screen before its frames and children are released.
            brickGrid.remove();
            brickGrid.dispose();
        }

        brickGrid = new BrickGrid( this );
        brickGrid.layer = 10;
        brickGrid.position[1] = 0;
        addActor(brickGrid, 10);
    }

    public void onSpriteEvent(Actor item)
    {
        switch(item.getType())
        {
        case -29354:
            // Frees the slot; losing the last ball costs a life.
            balls[((int[])item.userData)[0]] = null;
            ballCount--;

            if(ballCount <= 0)
                loseLife();
            break;

        // Type 3 starts the next round and shows the hint again.
        case 3:
            onLevelComplete();
            loadHint();
            break;

        case -1:
        case 0:
        case 1:
        case 2:
            super.onSpriteEvent( item );
            break;
        }
    }

    public boolean update()
    {
        return super.update();
    }

    public void releaseBackground()
    {
        super.releaseBackground();
        
        paddle.releaseFrames();
        brickGrid.dispose();

        releaseSprites();
    }

    public void keyPressed(int key)
    {
        switch(key)
        {
        // FIRE acts only while the hint is shown. It launches all balls together.
        case Canvas.FIRE:
            if(state == 29832)
            {
                hintLabel.remove();
                // Sets 10220220 to a nonzero value on each ball, so handleUpdate stops pinning
                // them to the paddle.
                applySpeed();
                state = 0;
            }
            break;
        }
    }

    public Actor getPaddle()
    {
        return paddle;
    }

    public Actor createBall()
    {
        Actor ball = new Actor();
        // Slot 0 holds the ball's array index; slot 1 holds the reach used by handleCollision,
        // filled in by alignBall.
        ball.userData = new int[2];

        ball.setSequence( new DrawableSequence(loadImage(), 18, 0, 7, 7, 1) );
        alignBall(ball);

        BounceMotion ballMover = new BounceMotion(ball);

        ballMover.setProperty(10220221, 0);
        ballMover.setProperty(10220220, 0);

        // 1105022 and 1105023 are the horizontal and vertical parts that handleCollision later
        // overwrites; the ball starts with 0 and ONE.
        ballMover.setProperty(1105022, 0);
        ballMover.setProperty(1105023, FixedMath.ONE);
        ballMover.setProperty(1105024, FixedMath.toFixed(ball.getBounds()[2] / 2));
        ballMover.setProperty(1105025, FixedMath.toFixed(getBounds()[2] - ball.getBounds()[2] / 2));
        ballMover.setProperty(1105026, FixedMath.toFixed(ball.getBounds()[3] / 2));
        ballMover.setProperty(1105027, FixedMath.MAX);
        
        ball.setMover( ballMover );
        ball.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, getBounds()[3] + ball.getBounds()[3] * 2);
        ball.setLimitAction((byte)19);
        return ball;
    }

    public void alignBall(Actor actor)
    {
        if(paddle != null)
            ((int[])actor.userData)[1] = FixedMath.toFixed(paddle.getBounds()[2] / 2 + actor.getBounds()[2]);
    }

    public final boolean handleUpdate(Actor ball)
    {
        switch(ball.getType())
        {
        case -29354:
            Mover ballMover = ball.getMover();

            if(ballMover == null)
                return true;

            // A ball that is not launched yet follows the paddle
            if(ballMover.getProperty(10220220) == 0)
                ball.position[0] = paddle.position[0];
            break;
        }
        return true;
    }

    public final boolean handleCollision(Actor actor)
    {
        switch(actor.getType())
        {
        case -29354:
            // Collisions are ignored in state 2.
            if(state == 2)
                return true;

            BounceMotion ballMover = (BounceMotion)actor.getMover();
            if(actor.hitBy(paddle))
            {
                addScore( 5 );

                // Hit offset divided by the reach; a ball 9 pixels off centre with a reach of 18
                // gives 0.5.
                int dx = Math.abs( FixedMath.div( FixedMath.toFixed( actor.position[ 0 ] - paddle.position[ 0 ] ), ( (int[]) actor.userData )[ 1 ] ) );
                
                if( dx > maxSpeed )
                {
                    dx = maxSpeed;
                }
                else if( dx < minSpeed )
                {
                    dx = minSpeed;
                }

                // Keeps the current horizontal direction; only the angle changes.
                if(ballMover.getProperty(1105022) < 0)
                    dx = 0 - dx;

                // Keeps the direction at unit length: dx 0.5 gives dy ≈ 0.866.
                int dy = FixedMath.sqrt( FixedMath.ONE - FixedMath.mul( dx, dx ) );
                if(ballMover.getProperty(1105023) < 0)
                    dy = 0 - dy;

                ballMover.setProperty(1105022, dx);
                ballMover.setProperty(1105023, dy);

                // The ball is placed on top of the paddle before reversing, so it does not hit the
                // paddle again next tick.
                actor.setBottom( paddle.getTop() );
                ballMover.reverseY();
                // After the last brick, setting 10220220 to zero makes the ball follow the paddle
                // again, and level complete is shown only from play state.
                if(brickGrid.brickCount <= 0)
                {
                    ballMover.setProperty(10220220, 0);
                    if(state == 0)
                        showLevelComplete();
                }
            } else
            if( brickGrid.checkHit( actor ) )
            {
                ballMover.reverseY();
            }
            break;

        case 29834:
        case 29835:
        case 29836:
            if(state != 0)
                return true;

            if(actor.hitBy(paddle))
            {
                switch(actor.getType())
                {
                case 29834:
                    // If every ball slot is full, addBall returns balls[0], so case 29836 then
                    // only resets that ball's 10220220 to 5.
                    brickGrid.moveGrid( brickGrid.stepSize * 2 );
                    addScore( 100 * ( round + 1 ) );
                    break;

                case 29835:
                    paddle.nextFrame();
                    break;

                case 29836:
                    addBall().getMover().setProperty(10220220, FixedMath.toFixed(5));
                    break;
                }
                actor.remove();
            }
            return true;
        }
        return true;
    }

    public static void loadSprites()
    {
        itemFrames = new DrawableSequence[3];
        itemFrames[0] = new DrawableSequence( loadImage(), 0, 0, 6, 11, 1 );
        itemFrames[1] = new DrawableSequence( loadImage(), 6, 0, 6, 11, 1 );
        itemFrames[2] = new DrawableSequence( loadImage(), 12, 0, 6, 11, 1 );
    }

    public static void releaseSprites()
    {
        for(int i = 0; i < itemFrames.length; i++)
            itemFrames[i].clearFrames();

        itemFrames = null;
    }

    public Actor createItem(int x, int y)
    {
        Actor item = new Actor();
        
        // Each of the three item kinds is picked here, with its own frame and type.
        switch(GameSettings.random(3))
        {
        case 0:
            item.setSequence( itemFrames[ 0 ] );
            item.setType( (short)29834 );
            break;

        case 1:
            item.setSequence( itemFrames[ 1 ] );
            item.setType( (short)29835 );
            break;

        case 2:
            item.setSequence( itemFrames[ 2 ] );
            item.setType( (short)29836 );
            break;
        }

        item.setTop( y );
        item.position[0] = x;

        Mover mover = new BoundedMotion( item, 16 );

        mover.setProperty( 3, 2 );
        mover.setProperty( 10220222, 0 );
        mover.setProperty( 4, 10 );

        item.setMover( mover );
        // The bottom limit is one item height below the screen bottom.
        item.setLimits( Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, getBounds()[3] + item.getBounds()[3] );
        item.setLimitAction( (byte)19 );

        return item;
    }

    private Actor hintLabel;
}
