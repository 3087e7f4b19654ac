/*
 * Controls the player's paddle, an Actor with three frames of different widths and an
 * InertiaMotion that carries its horizontal speed. update nudges that speed while LEFT or RIGHT is
 * held. nextFrame steps through the widths when the paddle catches an item. The overridden
 * setSequence resets the motion's edge limits for the new width and calls screen.relayoutBalls, so
 * each ball's reach from alignBall follows the paddle width. The motion therefore has to exist
 * before the first setSequence call.
 */
package balls;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Mover;
import com.zenvevo.meat.motion.InertiaMotion;
import javax.microedition.lcdui.Canvas;


public class Paddle extends Actor
{
    private GameScreen screen;
    private DrawableSequence[] frames;

    private static final int idleDecay = FixedMath.parse("0.75");
    private static final int friction = FixedMath.parse("1.0");
    private static final int nudge = FixedMath.parse("1.5");
    private static final int maxNudge = FixedMath.parse("4.0");
    /**
     * Together with frameIndex, this starts on frame 1 and steps toward frame 0 first.
     */
    private int direction = -1;
    private int frameIndex = 1;
    private Mover motion;
    
    public Paddle( GameScreen scr )
    {
        screen = scr;
        
        if( frames == null )
        {
            frames = new DrawableSequence[ 3 ];
            frames[ 0 ] = new DrawableSequence( GameScreen.loadImage(), 50, 11, 16, 7, 1 );
            frames[ 1 ] = new DrawableSequence( GameScreen.loadImage(), 28, 11, 22, 7, 1 );
            frames[ 2 ] = new DrawableSequence( GameScreen.loadImage(), 0,  11, 28, 7, 1 );
        }

        // The motion must exist before setSequence, because the override uses it.
        motion = new InertiaMotion( this );

        setSequence( frames[ 1 ] );

        motion.setProperty( 3, 0 );
        motion.setProperty( 10220221, idleDecay );
        motion.setProperty( 1105021, friction );
        motion.setProperty( 1, getBounds()[ 2 ] / 2 );
        motion.setProperty( 0, scr.getBounds()[ 2 ] - getBounds()[ 2 ] / 2 );
        motion.setProperty( 10220222, 13 );
        motion.setProperty( 4, 8 );

        setMover( motion );

        color = GameScreen.shadowColor;
    }

    public void releaseFrames()
    {
        for(int i = 0; i < frames.length; i++)
            frames[i].clearFrames();
    }

    public void setSequence(DrawableSequence sequence)
    {
        super.setSequence( sequence );
        // Keep the paddle inside the screen for its new width
        motion.setProperty(1, getBounds()[ 2 ] / 2);
        motion.setProperty(0, screen.getBounds()[ 2 ] - getBounds()[ 2 ] / 2);
        screen.relayoutBalls();
    }

    void nextFrame()
    {
        // Indexes bounce: from 1 the sequence is 0, 1, 2, 1, 0, 1, 2, because an out-of-range step
        // resets to 1 and flips direction.
        frameIndex += direction;
        if(frameIndex >= frames.length)
        {
            frameIndex = 1;
            direction = -1;
        } else
        if(frameIndex < 0)
        {
            frameIndex = 1;
            direction = 1;
        }

        // Edges are recorded before the frame change, so a wider frame can be re-anchored to them.
        int left = getLeft();
        int right = getRight();
        
        DrawableSequence oldFrame = getSequence();
        DrawableSequence newFrame = frames[frameIndex];
        
        setSequence( newFrame );

        // A wider paddle grows away from the nearer screen edge
        if( newFrame.getBaseBounds()[2 ] > oldFrame.getBaseBounds()[2 ] )
            if(position[0] > screen.getBounds()[2] / 2)
                setRight(right);
            else
                setLeft(left);
    }

    public boolean update()
    {
        // LEFT and RIGHT change the speed by 1.5 per tick, capped at ±4.0. While either key is held,
        // 10220221 stays zero; after release it returns to idleDecay.
        if( screen.canvas.isKeyDown( Canvas.LEFT ) )
        {
            // From rest, holding a key gives 1.5, then 3.0, then is capped at 4.0 on the third
            // tick.
            int speed = motion.getProperty( 10220220 ) - nudge;
            
            if ( speed < 0 - maxNudge )
            {
                speed = 0 - maxNudge;
            }
            
            motion.setProperty( 10220220, speed );
            motion.setProperty( 10220221, 0 );
        } else
            if( screen.canvas.isKeyDown( Canvas.RIGHT ) )
            {
                int speed = motion.getProperty( 10220220 ) + nudge;
                
                if( speed > maxNudge )
                    speed = maxNudge;
                
                motion.setProperty( 10220220, speed );
                motion.setProperty( 10220221, 0 );
            } else
            {
                // With no key held, idleDecay is restored every tick.
                motion.setProperty( 10220221, idleDecay );
            }

        return true;
    }
}
