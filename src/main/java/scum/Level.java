/*
 * Plays one screen on top of GameScreen: a paddle moved by the LEFT and RIGHT keys fires one
 * upward shot at a time on FIRE, against an InvaderGrid, three Shield actors and a ball actor that
 * now and then crosses the top. update drives spawning, level completion and paddle motion;
 * handleCollision sends shots to the grid, the shields, the ball or the paddle; onSpriteEvent
 * handles actor types 4, 5 and 7 itself and passes the rest to GameScreen. GameScreen's
 * constructor calls initPointsIcon and setupLevel before this class's field initializers run.
 * Fields filled there (shields, paddle, invaderGrid, sprites) therefore have no initializers,
 * while dropInterval and maxBalls are set only afterwards.
 */
package scum;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorListener;
import com.zenvevo.meat.Drawable;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.motion.BoundedMotion;
import app.game.GameMenuCanvas;
import app.game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Level extends GameScreen implements ActorListener
{
	private static int paddleSpeed = FixedMath.toFixed(3);
	private DrawableSequence paddleSprite;
	private DrawableSequence ballSprite;
	private com.zenvevo.meat.Mover paddleMotion;
	/**
	 * Fixed-point speed written into paddleMotion's property 10220220 while LEFT or RIGHT is held.
	 */
	private static final int paddleStep = FixedMath.toFixed(3);
	private static int ballSpeed = FixedMath.toFixed(2);

	DrawableSequence ballImage, wallSprite;
	private int dropInterval = 250;
	Actor ball;

	Actor paddle;
	InvaderGrid invaderGrid;

	/**
	 * activeBalls counts the paddle's shots in flight; launchBall increments it and the type 7
	 * event decrements it, so with maxBalls = 1 only one shot flies at a time.
	 */
	private int activeBalls, maxBalls = 1;
	/**
	 * Cached by createPaddle so handleCollision can skip the paddle test for shots still above it.
	 */
	int paddleTop;

	/**
	 * Loads scum.png into GameScreen's shared spriteSheet on first use; releaseBackground clears
	 * it, so a later call loads it again, and a failed load returns null.
	 */
	public static Image getScumImage()
	{
		if (spriteSheet == null)
		{
			try
			{
				spriteSheet = GameSettings.loadImage("scum.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return spriteSheet;
	}

	/**
	 * Called from the GameScreen constructor; the paddle is built before onLevelComplete because
	 * the shields are placed relative to its top, and the first onLevelComplete raises round from
	 * 0 to 1.
	 */
	public void setupLevel()
	{
		frontColor = GameSettings.rgb(0xCC, 0xFF, 0xFF);
		backColor = GameSettings.rgb(0, 0x99, 0x99);
		shadowColor = GameSettings.rgb(0, 0, 0x33);
		createPaddle();
		onLevelComplete();
		hudPanel.redrawMask = 804003;
	}

	/**
	 * Runs from the GameScreen constructor before setupLevel, so the shields array and the paddle
	 * and ball sprites exist before the first level is built.
	 */
	public void initPointsIcon()
	{
		super.initPointsIcon();
		shields = new Shield[3];

		Drawable shape = new Drawable(-1, -1, 3, 3);
		shape.setColor(new int[]
		{200, 200, 255});
		wallSprite = new DrawableSequence(shape);

		this.ballImage = new DrawableSequence(
			getScumImage(), 0, 0, 0xF, 7, 1);
		
		shape = new Drawable(-1, -1, 3, 3);
		shape.setColor(new int[]
		{255, 200, 200});
		ballSprite = new DrawableSequence(shape);
		
		paddleSprite = new DrawableSequence(
			getScumImage(), 16, 0, 13, 8, 1);
	}

	public void releaseBackground()
	{
		super.releaseBackground();
		invaderGrid.releaseSprites();
		paddleSprite.clearFrames();
		ballImage.clearFrames();
		for( int i=0; i<shields.length; i++)
		{
			if( shields[i] != null )
			{
				shields[i].getSequence().clearFrames();
				shields[i].destroy();
				shields[i].release();
				shields[i] = null;
			}
		}
		invaderGrid = null;
		removeAll();
		destroy();
	}

	public Level(GameMenuCanvas canvas)
	{
		super(canvas);
		canvas.setDisplayMode(1);
		nextLifeScore = 1000;
		lifeStep = 2000;
		// When the panel is narrower than the screen height minus 8, a filled full-screen shape in
		// shadowColor is added to the canvas at layer 0.
		if (getBounds()[2] <
			canvas.getScreenHeight() -
			8)
		{
			Drawable bgShape = new Drawable(0, 0,
				canvas.getScreenWidth(),
				canvas.getScreenHeight());
			bgShape.setColor(shadowColor);
			bgShape.setFilled(true);
			Actor bgSpr = new Actor(new DrawableSequence(bgShape));
			bgSpr.setTimer((short) 3);
			bgSpr.layer = 0;
			canvas.addActor(bgSpr);
		}
		// Creates bulletSprite and shotLength, which createBall and handleCollision need.
		buildBulletSprite(canvas);
	}

	void destroyShields()
	{
		for( int i=0; i<shields.length; i++)
			shields[i].destroy();
	}

	/**
	 * Fires a shot from the paddle unless too many are in flight
	 * or a life is being lost.
	 */
	private final void launchBall()
	{
		if ( (paddle == null)
			|| (activeBalls >= maxBalls)
			|| (state == 1)
			|| (state == 2))
		{
			return;
		}

		// Shots have type 7 and start at the paddle's top and x position; with this screen as
		// listener their type 7 event frees the slot again.
		Actor ball = createBall((short) 7);
		ball.setTop(paddle.getTop());
		ball.position[0] = paddle.position[0];
		ball.listener = this;
		activeBalls++;
		addActor(ball, 50);
	}

	/** Clears the board and sets up the next round */
	public void onLevelComplete()
	{
		// Later calls come from the type 3 level-complete message through
		// GameScreen.onSpriteEvent; the old shields and grid are torn down before new ones are
		// built.
		round++;

		for( int i=0; i<shields.length; i++)
		{
			if( shields[i]!=null )
			{
				shields[i].destroy();
				shields[i].release();
				this.remove( shields[i] );  
				shields[i] = null;
			}
		}
		if( invaderGrid != null )
		{
			invaderGrid.destroy();
			invaderGrid = null;
		}

		System.gc();
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}

		invaderGrid = new InvaderGrid(this);
		// Centres the grid horizontally: a 120-pixel grid on a 176-pixel panel gets x = (176 -
		// 120) / 2 = 28.
		invaderGrid.position[0] = (getBounds()[2] - invaderGrid.getBounds()[2]) / 2;
		invaderGrid.setTop(ballImage.getBaseBounds()[3] + 2);
		addActor(invaderGrid, 20);
		
		int gaps = shields.length + 1;
		// The first Shield sets the static columns and rows from the shield image, so the spacing
		// below uses the real size.
		if (!Shield.built)
		{
			new Shield();
			System.gc();
		}
		// Equal gaps around three shields: with width 176 and 13 columns of 2 pixels, dist = (176
		// - 78) / 4 = 24, giving lefts of 24, 74 and 124.
		int dist = (getBounds()[2] - (Shield.columns *
				Shield.cellSize) * shields.length) / gaps,
			bunkerPos = dist;
		for (int i = 0; i < shields.length; i++)
		{
			shields[i] = new Shield();
			shields[i].setLeft(bunkerPos);
			shields[i].setBottom(
				paddle.getTop() - getBounds()[3] / 25);
			addActor(shields[i], 25);
			bunkerPos += (Shield.columns * Shield.cellSize) + dist;
			// All shields share one bottom edge and one image size, so the last top also serves
			// for the others.
			shieldTop = shields[i].getTop();
		}
		// release memory
		Shield.shieldSprite = null;
		// Play resumes in state 0, which update, launchBall and handleCollision check.
		state = 0;
	}

	public boolean update()
	{
		// Only state 0 spawns the ball and checks for a cleared grid; showLevelComplete moves to
		// state 3, so the check fires once.
		switch (state)
		{
			case 0:
			{
				if (ball == null)
				{
					if (GameSettings.random(dropInterval) == 0)
					{
						spawnBall();
					}
				}
				if ( (invaderGrid != null) &&
					(invaderGrid.invaderCount <= 0))
				{
					showLevelComplete();
				}
			}
		}

		// move the paddle with the left and right keys
		if (paddle != null)
		{
			if (canvas.isKeyDown(Canvas.LEFT))
			{
				paddleMotion.setProperty
					( 10220220, 0 - paddleStep);
			}
			else if (canvas.isKeyDown(Canvas.RIGHT))
			{
				paddleMotion.setProperty
					( 10220220, paddleStep);
			}
			else
			{
				paddleMotion.setProperty
				( 10220220, 0);
			}
		}

		return true;
	}

	/**
	 * Called when an invader shot hits the paddle: an explosion of type 4 replaces it, and that
	 * event's loseLife happens later; state 1 meanwhile blocks firing and collisions.
	 */
	public void releaseBall()
	{
		paddle.destroy();
		Actor explObj = null;
		DrawableSequence explosionLayer = new DrawableSequence();
		// The explosion reuses the grid's frames and plays one cycle at a frame delay of 4.
		explosionLayer.setFrames(invaderGrid.explosionSprite.getFrames());
		explosionLayer.setFrameDelay(4);
		explosionLayer.setMaxCycles(1);
		explosionLayer.setParent(null);
		explObj = new Actor(
			paddle.position[0], paddle.position[1], explosionLayer);
		explObj.setType((short) 4);
		explObj.listener = this;
		addActor(explObj, 30);

		state = 1;
	}

	/**
	 * The ball starts just past one side edge at the top, with property 3 set to -1 when starting
	 * at the right and +1 when starting at the left. Its limits let it leave the panel fully on
	 * either side, and its type 5 event clears the field so update can spawn another.
	 */
	private void spawnBall()
	{
		ball = new Actor(ballImage);
		com.zenvevo.meat.Mover lm
			= new BoundedMotion(ball, 15);
		lm.setProperty(10220220, 0);
		lm.setProperty(1, Integer.MIN_VALUE);
		lm.setProperty(0, Integer.MAX_VALUE);
		lm.setProperty(10220222, 0);
		lm.setProperty(4, 10);
		ball.setMover(lm);
		// allow to move off sides of screen
		ball.setLimits( -ball.getBounds()[2], Integer.MIN_VALUE,
			getBounds()[2] + ball.getBounds()[2], Integer.MAX_VALUE);
		ball.setLimitAction((byte) 0x13);
		if (GameSettings.random(2) == 0) // random direction
		{
			ball.setLeft(getBounds()[2]);
			lm.setProperty(3, -1);
		}
		else
		{
			ball.setRight(0);
			lm.setProperty(3, 1);
		}
		ball.setTop(0);
		add(ball);
		ball.setType((short) 5);
		ball.listener = this;
	}

	public void ballLost()
	{
		Actor ball = this.ball;
		ball.destroy();

		DrawableSequence explosionLayer = new DrawableSequence();
		explosionLayer.setFrames(invaderGrid.explosionSprite.getFrames());
		explosionLayer.setFrameDelay(4);
		explosionLayer.setMaxCycles(1);
		explosionLayer.setParent(null);
		Actor explosionSprite = new Actor(
			ball.position[0], ball.position[1], explosionLayer);
		
		addActor(explosionSprite, 30);
		// Shooting the ball is worth 100 points per round, e.g. 300 in round 3.
		addScore(100 * round);
	}

	/**
	 * Called by setupLevel and, after a lost life, through the type 1 message; it sets state 0 so
	 * play resumes.
	 */
	public void createPaddle()
	{
		if (paddle != null)
		{
			paddle.destroy();
		}

		paddle = new Actor(paddleSprite);
		paddleMotion = new BoundedMotion(paddle, 15);
		paddleMotion.setProperty(10220220, 0);
		// Horizontal travel is clamped to half the paddle width from each edge, e.g. 6 to width -
		// 6 for a 13-pixel paddle.
		paddleMotion.setProperty(1, paddle.getBounds()[2] / 2);
		paddleMotion.setProperty(0, getBounds()[2] - paddle.getBounds()[2] / 2);
		paddleMotion.setProperty(10220222, 0);
		paddleMotion.setProperty(4, 9);
		paddle.setMover(paddleMotion);
		paddle.position[0] = getBounds()[2] / 2;
		paddle.setBottom(getBounds()[3] - 3);
		addActor(paddle, 30);
		state = 0;
		paddleTop = paddle.getTop(); 
	}

	public void onSpriteEvent(Actor sprite)
	{
		switch (sprite.getType())
		{
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			{
				super.onSpriteEvent(sprite);
				break;
			}
			case 4:
			{
				loseLife();
				break;
			}
			case 5:
			{
				ball = null;
				break;
			}
			case 7:
			{
				activeBalls--;
				break;
			}
		}
	}

	public void destroy()
	{
		super.destroy();
	}

	public void keyPressed(int key)
	{
		switch (key)
		{
			case Canvas.FIRE:
				launchBall();
				break;
		}
	}

	public Actor getPaddle()
	{
		return paddle;
	}

	private static int shotLength;

	/**
	 * Sizes the bullet sprite to the screen height.
	 */
	static void buildBulletSprite(GameSettings settings)
	{
		// A screen 160 pixels high gives 6-pixel shots; anything under 50 pixels gives the minimum
		// of 2.
		shotLength = settings.getScreenHeight() / 25;
		if (shotLength < 2)
			shotLength = 2;

		Drawable shape = new Drawable(0, 0, 1, shotLength);
		shape.setColor(GameSettings.bulletColor);
		bulletSprite = new DrawableSequence(shape);
	}

	static DrawableSequence bulletSprite;

	/**
	 * Type 7 shots share the static bulletSprite; any other type gets its own one-pixel-wide
	 * sequence of the same length and its own speed.
	 */
	public Actor createBall(short type)
	{
		Actor ball = new Actor();
		ball.setType(type);

		DrawableSequence ball_obj = bulletSprite;
		int vel;

		if (type == 7)
		{
			vel = ballVelocityY;
		}
		else // invader shot
		{
			if (launchSpeed == 0)
			{
				// Worked once from the screen height: 240 pixels gives 4, and under 120 gives the
				// minimum of 1.
				int h = canvas.getScreenHeight() / 60;
				if (h < 1)
					h = 1;
				launchSpeed = FixedMath.toFixed(h);
			}
			vel = launchSpeed;
			Drawable shape = new Drawable(0, 0, 1, shotLength);
			shape.setColor(GameSettings.bulletColor);
			ball_obj = new DrawableSequence(shape);
		}

		ball.setSequence(ball_obj);
		ball.userData = new Integer(vel);
		com.zenvevo.meat.Mover lm
			= new com.zenvevo.meat.motion.BoundedMotion(
			ball, 16);
		lm.setProperty(10220220, vel);
		lm.setProperty(1, Integer.MIN_VALUE);
		lm.setProperty(0, Integer.MAX_VALUE);
		lm.setProperty(10220222, 0);
		lm.setProperty(4, 10);
		ball.setMover(lm);
		// Vertical limits run from one shot height above the top to the panel height.
		ball.setLimits(Integer.MIN_VALUE, -ball.getBounds()[3],
			Integer.MAX_VALUE, getBounds()[3]);
		ball.setLimitAction((byte) 0x13);

		return ball;
	}

	// speed of the shots the paddle fires
	private static int ballVelocityY = FixedMath.toFixed( -5);
	// speed of the invaders' shots, computed on first use
	private static int launchSpeed = 0;

	/**
	 * Top edge of the shields, used to skip the shield tests for invader shots above them.
	 */
	int shieldTop;
	Shield[] shields;
	  
	/**
	 * Handles shots hitting the invaders, the shields, the ball or the paddle.
	 */
	public boolean handleCollision(Actor sprite)
	{
		switch (sprite.getType())
		{
			case 6:
			case 7:
				// Outside state 0 shots pass through untouched; false is returned once a shot has
				// hit something.
				if (state != 0)
				{
					return true;
				}
				if (sprite.getType()
				== 7)
				{
					// shot fired by the paddle
					if (invaderGrid.hitBy(sprite))
					{
						return false;
					}
					for( int i=0; i<shields.length; i++)
					{
						if (shields[i].hitBy(sprite))
						{
							return false;
						}
					}
					if ((ball != null) && (ball.hitBy(sprite)))
					{
						ballLost();
						return false;
					}
					return true;
				}

				// invader shot
				if ((sprite.position[1] + shotLength > paddleTop)
					&& sprite.hitBy(paddle))
				{
					releaseBall();
					return false;
				}
				if( sprite.position[1] + shotLength > shieldTop )
				{
					for( int i=0; i<shields.length; i++)
					{
						if( shields[i].hitBy(sprite) )
						{
							return false;
						}
					}
					return true;
				}
				return true;
			}
		return true;
	}
}
