/*
 * Base playfield for one game: the constructor builds a separate 8-pixel HUD panel with score and
 * life counters above the play area and copies the M_ texts from properties.txt. It then calls the
 * overridable hooks initPointsIcon and setupLevel. Progress is kept in the public state field,
 * which loseLife sets to 1, gameOver to 2, showLevelComplete to 3 and toggleQuit to -2 while its
 * prompt is open. Messages whose listener is this screen pass their type to onSpriteEvent, which
 * maps it to the next step: 1 recreates the paddle, 2 records the score, 3 starts the next level
 * and -1 leaves the screen. addScore grants extra lives on a widening schedule.
 */
package app.game;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.ActorListener;
import com.zenvevo.meat.TextDrawable;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.Panel;
import com.zenvevo.meat.gameutil.NumberDisplay;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Panel implements ActorListener
{
	/**
	 * Holds only the properties whose keys start with "M_", filled in the constructor and read by
	 * loseLife, gameOver, showLevelComplete and onSpriteEvent.
	 */
	protected java.util.Hashtable messages;
	protected NumberDisplay scoreBar, lifeBar;
	protected static DrawableSequence digits = new DrawableSequence(getInfoImage(), 0, 0, 5, 6, 10);
	protected Actor scoreText, lifeText;
	
	/**
	 * Set by initPointsIcon and drawn by the icon addScore launches from the paddle when an extra
	 * life is earned.
	 */
	private static DrawableSequence pointsIcon;
	// default colors and dimensions of text message components
	public static int[] 
		frontColor = { 255, 255, 255 },
		backColor = { 0, 0, 255 },
		textInsets = { 2, 10, 2, 10 },
		shadowColor;

	/**
	 * Extra-life schedule used by addScore: each gap grows by 1000, so lives are added at 1000,
	 * 3000, 6000, 10000 and so on.
	 */
	protected int nextLifeScore = 1000, lifeStep = 2000;

	public GameMenuCanvas canvas;
	/**
	 * Only addScore changes the score, and onSpriteEvent hands it to recordScore after game over.
	 */
	private int score = 0;
	public int lives = 3, round = 0;
	protected Panel hudPanel;
	public int state;

	/**
	 * Loads info.png once into the static infoImage; if loading throws it prints the trace and
	 * returns null, and the next call tries again.
	 */
	public static Image getInfoImage()
	{
		if (infoImage == null)
		{
			try
			{
				infoImage = GameSettings.loadImage("info.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return infoImage;
	}
	
	public void initPointsIcon()
	{
		pointsIcon = new DrawableSequence(getInfoImage(), 75, 0, 8, 6, 1);
	}

	public void releaseBackground()
	{
		spriteSheet = null;
	}

	/**
	* Shows a centered text message with the given type and timer
	*/
	public Actor createMessage(String message, short msgEffect, int timer)
	{
		return createMessageFor(this, message, msgEffect, timer);
	}

	public static Actor createMessageFor(Panel screen,
		String message, short msgEffect, int timer)
	{
		TextDrawable textMessage
			= new TextDrawable(message);
		textMessage.setPadding(textInsets);
		textMessage.setColor(frontColor);
		textMessage.setShadowColor(backColor);
		textMessage.setFont(Font.getFont(
		Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		Actor m = new Actor(new DrawableSequence(textMessage));

		// Centres the message at half the panel width; if the text is wider than the panel its
		// left edge goes negative, and its width is then clamped to the panel width.
		m.position[0] = screen.getBounds()[2] / 2;
		if (m.getLeft() < 0)
		{
			textMessage.setWidth(screen.getBounds()[2]);
		}
		// Vertical centre: a 20-pixel message in a 200-pixel panel gets y = (200 - 20) / 2 = 90.
		m.position[1] = (screen.getBounds()[3] - m.getBounds()[3]) / 2;
		// A timer of zero or less leaves the actor's timer unset.
		if (timer > 0)
			m.setTimer((short) timer);
		m.setType(msgEffect);
		// With the screen as listener, the message's type (msgEffect) reaches onSpriteEvent, and
		// that is how the type chooses what follows the message.
		if (screen instanceof ActorListener)
			m.listener = (ActorListener) screen;
		screen.add(m);
		return m;
	}

	/**
	 * infoImage is filled in by digits' static initializer. An initializer here would run after
	 * that one and clear it.
	 */
	public static Image spriteSheet, infoImage;

	public GameScreen(GameMenuCanvas canvas)
	{
		// The play area is the screen height minus the 8-pixel HUD; setTop at the end moves it
		// under that panel.
		super(0, 0, canvas.getScreenWidth(),
		canvas.getScreenHeight() - 8);
		// Both initPointsIcon and setupLevel are overridable and run here, before any subclass
		// field initializer or constructor body.
		initPointsIcon();
		java.util.Hashtable properties = null;
		try
		{
			properties = canvas.loadProperties("/properties.txt");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		messages = new Hashtable();
		java.util.Enumeration keys = properties.keys();
		while (keys.hasMoreElements())
		{
			String msgKey = keys.nextElement().toString();
			if (msgKey.startsWith("M_"))
				messages.put(msgKey, properties.get(msgKey));
		}

		this.canvas = canvas;
		// initialize default message props
		frontColor = GameSettings.rgb(0xCC, 0xFF, 0xFF);
		backColor = GameSettings.rgb(0, 0x99, 0x99);
		shadowColor = GameSettings.rgb(0, 0, 0x33);
		setColor(shadowColor);
		hudPanel = new Panel(
			0, 0,
			canvas.getScreenWidth(),
			8);
		hudPanel.setColor(GameSettings.hudColor);

		scoreBar = new NumberDisplay(0, 0, 7, digits);
		lifeBar = new NumberDisplay(0, 0, 1, digits);

		// HUD laid out right to left: score digits end 5 pixels from the right edge, the score
		// label sits to their left, then a 5-pixel gap, the life digit and its label.
		scoreBar.setRight(canvas.getScreenWidth() - 5);
		scoreBar.setTop(1);
		hudPanel.add(scoreBar);
		scoreText = new Actor(new DrawableSequence(
			getInfoImage(), 50, 0, 25, 6, 1));
		scoreText.setTop(scoreBar.getTop());
		scoreText.setRight(scoreBar.getLeft());
		hudPanel.add(scoreText);

		lifeBar.setRight(scoreText.getLeft() - 5);
		lifeBar.setTop(1);
		hudPanel.add(lifeBar);
		lifeText = new Actor(new DrawableSequence(
			getInfoImage(), 75, 0, 14, 6, 1));
		lifeText.setTop(lifeBar.getTop());
		lifeText.setRight(lifeBar.getLeft());
		hudPanel.add(lifeText);

		// hudPanel is added to the canvas rather than to this panel, so destroy must remove it
		// separately.
		canvas.addActor(hudPanel);
		hudPanel.setTop(0);
		hudPanel.setLeft(0);

		setLives(lives);
		hudPanel.redrawMask = 804003;
		setTop(hudPanel.getBottom());
		// Called last so the subclass can already use the HUD, messages and colours.
		setupLevel();
	}

	public abstract void setupLevel();

	private boolean quitPending = false;
	private int stateBeforeQuit;
	Actor quitLabel, yesButton, noButton;

	/**
	 * Key 14 confirms the quit while the prompt is showing. Any other call just removes the
	 * prompt.
	 */
	public void toggleQuit(int key)
	{
		if ( canvas.quitPrompt)
		{
			// reset state
			if (key == 14)
			{
				exitGame();
			}
			// The prompt actors are removed and the saved state restored even after exitGame has
			// run.
			quitLabel.destroy();
			yesButton.destroy();
			noButton.destroy();

			canvas.quitPrompt = false;
			state = stateBeforeQuit;
		}
		else
		{
			canvas.quitPrompt = true;
			quitLabel = createMessage("quit game?",
				(short) 0, 0);
			// The prompt messages have type 0, which onSpriteEvent would treat as a lost life, so
			// their listener is cleared.
			quitLabel.listener = null;
			yesButton = createMessage("yes", (short) 0, 0);
			yesButton.setBottom(getBounds()[3]);
			yesButton.setRight(getBounds()[2]);
			yesButton.listener = null;
			noButton = createMessage("no", (short) 0, 0);
			noButton.setBottom(getBounds()[3]);
			noButton.setLeft(0);
			noButton.listener = null;

			// state stays -2 while the quit prompt is open, and comes back when it closes.
			stateBeforeQuit = state;
			state = -2;
		}
	}

	public void setLives(int n)
	{
		hudPanel.redrawMask = 804003;
		lifeBar.setValue(n);
	}

	public void setScore(int n)
	{
		hudPanel.redrawMask = 804003;
		scoreBar.setValue(n);
	}

	public void onLevelComplete()
	{
	}

	public void showLevelComplete()
	{
		createMessage(messages.get("M_LEVEL_COMPLETE").toString(),
			(short) 3, 24);
		state = 3;
	}

	/**
	 * Create paddle
	 */
	public void createPaddle()
	{
	}

	public void loseLife()
	{
		// lives is decremented first and the game ends only below zero, so with 3 lives the fourth
		// loss ends it.
		if (--lives < 0)
		{
			gameOver();
		}
		else
		{
			setLives(lives);
			// This message has type 1, so its event makes onSpriteEvent call createPaddle.
			createMessage(messages.get("M_LOST_LIFE").toString(),
				(short) 1, 24);
			state = 1;
		}
	}

	public void gameOver()
	{
		createMessage(messages.get("M_GAME_OVER").toString(),
			(short) 2, 48);
		state = 2;
	}

	private void exitGame()
	{
		releaseBackground();
		System.gc();
		canvas.switchScreen(8);
	}

	public void onSpriteEvent(Actor sprite)
	{
		switch (sprite.getType())
		{
			case -1:
			{
				exitGame();
				break;
			}
			case 0:
			{
				loseLife();
				break;
			}
			case 1:
			{
				createPaddle();
				break;
			}
			case 2:
			{
				// A false result leaves the screen at once; otherwise the high-score message (type
				// -1) is shown, and its own event later reaches exitGame through case -1.
				if (!canvas.recordScore(score))
				{
					exitGame();
					break;
				}
				createMessage(messages.get("M_NEW_HIGH_SCORE").toString(),
					(short) -1, 48);
				break;
			}
			case 3:
			{
				onLevelComplete();
				break;
			}
		}
	}

	public boolean onEvent(Actor actor, int type, int event)
	{
		return true;
	}

	public void onItemSelected(Actor actor, int index)
	{
	}

	public void destroy()
	{
		super.destroy();
		hudPanel.destroy();
	}

	public abstract Actor getPaddle();

	public void addScore(int n)
	{
		score += n;
		// A single call adds at most one life, even when n crosses several thresholds; the
		// earned-life icon starts at the paddle's position.
		if (score >= nextLifeScore)
		{
			lives += 1;
			nextLifeScore += lifeStep;
			lifeStep += 1000;
			Actor paddle = getPaddle();
			Actor iconSprite = new Actor(
				paddle.position[0], paddle.position[1],
				this.pointsIcon);

			com.zenvevo.meat.Mover lm
				= new com.zenvevo.meat.motion.BoundedMotion(iconSprite, 16);
			lm.setProperty(3, -2);
			iconSprite.setLimits(Integer.MIN_VALUE, -10, Integer.MAX_VALUE, Integer.MAX_VALUE);
			iconSprite.setLimitAction((byte) 0x13);
			iconSprite.setMover(lm);
			iconSprite.setType((short) -1);
			add(iconSprite);
		}
		// The HUD is refreshed on every call, whether or not a life was added.
		setLives(lives);
		setScore(score);
	}
}
