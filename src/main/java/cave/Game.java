/*
 * Builds and runs a cave-flying level on top of GameScreen. setupLevel starts a random track,
 * stacks shaded background bands outward from the screen's middle, adds the streak and pickup HUD
 * icons, and calls createPaddle to place the Ship and Terrain. update makes Terrain.expandCeiling
 * run at ever longer frame gaps. loadCaveImage caches the sprite sheet that Pickup and Ship cut
 * their frames from. The static phase and column fields are shared settings, and Ship.collectItem
 * feeds updateHud.
 */
package cave;

import app.game.GameMenuCanvas;
import app.game.GameScreen;
import com.zenvevo.meat.Actor;
import com.zenvevo.meat.Drawable;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.GameObject;
import com.zenvevo.meat.GameSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Game extends GameScreen implements GameObject {
	public static int phase;
	public static int columnCount;
	public static int columnWidth;
	public static int scrollSpeed;

	/**
	 * Loads cave.png once into spriteSheet and returns it. If loading throws, the trace is printed
	 * and spriteSheet stays null, so the next call tries again.
	 */
	public static Image loadCaveImage() {
		if (spriteSheet == null) {
			try {
				spriteSheet = GameSettings.loadImage("cave.png");
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return spriteSheet;
	}

	private Actor pickupIcon;
	private Actor streakIcon;

	/**
	 * Frames between ceiling expansions. update adds one after each expansion, so the gaps run 20,
	 * 21, 22 frames and so on.
	 */
	private int scrollInterval = 20;
	private int spawnLimit = 200;

	public Game(GameMenuCanvas ui) {
		super(ui);
		ui.setDisplayMode(1);
		nextLifeScore = Integer.MAX_VALUE;
		lifeStep = Integer.MAX_VALUE;
	}

	public void setupLevel() {
		GameSettings.playTrack(GameSettings.random(3));

		System.out.println("height is " + this.getBounds()[3]);

		// createPaddle decrements lives before placing a ship, so the first ship leaves lives at 0
		// and any later createPaddle call ends the game.
		lives = 1;
		phase = 1;
		columnCount = 3;
		columnWidth = 5;
		scrollSpeed = 110;

		frontColor = GameSettings.FRONT_COLOR;
		backColor = GameSettings.rgb(204, 51, 0);

		shadowColor = GameSettings.rgb(198, 121, 92);

		int[] shade = { 198, 121, 92 };

		setColor(shadowColor);

		// Must run before the HUD icons below, which take popFrames[0], and before any Pickup is
		// built.
		Pickup.loadFrames();

		if (phase == 1) {
			// set up background pattern
			int bgH = this.getBounds()[3] / (columnCount * 2);
			// Both start at mid-height, so each pass adds one band growing upward and one growing
			// downward. With height 120, bgH is 20, and the four passes cover 60 to -20 above and
			// 60 to 140 below.
			int topY = this.getBounds()[3] / 2;
			int downY = this.getBounds()[3] / 2;
			for (int i = 0; i <= columnCount; i++) {
				int[] fillA = { shade[0], shade[1], shade[2] };
				int delta[] = { 30, 30, 30 };

				Drawable fill = new Drawable(0, 0, this.getBounds()[2], bgH);
				fill.setColor(fillA);

				// Both bands of one pass share this fill, so they have the same shade. Each pass
				// adds 30 to every channel.
				Actor band = new Actor(new DrawableSequence(fill));
				band.setBottom(downY);
				band.setLeft(0);
				downY -= bgH;

				this.addActor(band, 0);

				band = new Actor(new DrawableSequence(fill));
				band.setTop(topY);
				band.setLeft(0);
				topY += bgH;

				this.addActor(band, 0);

				// shift the shade for the next band
				shade = GameSettings.addColors(shade, delta);
			}
			setColor(null);
		}
		// The streak icon sits left of the score, and the pickup icon sits left of the streak
		// icon.
		streakIcon = new Actor(Pickup.popFrames[0]);
		streakIcon.setRight(scoreText.getLeft() - 5);
		streakIcon.setTop(1);

		hudPanel.add(streakIcon);

		pickupIcon = new Actor(new DrawableSequence());
		pickupIcon.setRight(streakIcon.getLeft() - 5);

		pickupIcon.setTop(3);
		hudPanel.add(pickupIcon);

		// Only one life is played, so the life readout is taken off the HUD.
		lifeText.remove();
		lifeBar.remove();

		createPaddle();
	}

	public boolean update() {
		// Counts frames since the last expansion and resets once the current interval is reached.
		if (++frameTick == scrollInterval) {
			terrain.expandCeiling();
			scrollInterval++;

			frameTick = 0;
		}
		return true;
	}

	int frameTick;

	Ship ship;

	Terrain terrain;

	/**
	 * Consumes a life, then replaces any old ship and terrain so that only one pair is in the
	 * scene. The ship starts at one third of the width and height.
	 */
	public void createPaddle() {
		if (--lives < 0) {
			gameOver();
			return;
		}

		if (ship != null) {
			ship.remove();
		}

		if (terrain != null) {
			terrain.remove();
		}

		ship = new Ship(this);
		ship.position[0] = this.getBounds()[2] / 3;
		ship.position[1] = this.getBounds()[3] / 3;

		this.addActor(ship, 50);

		terrain = new Terrain(this, columnWidth, scrollSpeed);
		this.addActor(terrain, 10);

		state = 0;
	}

	/**
	 * Needs the ship, both icons and the terrain to exist, so setupLevel must have run. terrain is
	 * null after this call.
	 */
	public void releaseBackground() {
		super.releaseBackground();
		Pickup.releaseFrames();

		ship.disposeSprite();
		pickupIcon.getSequence().clearFrames();
		
		streakIcon.getSequence().clearFrames(); 
		
		this.removeAll();

		terrain.remove();
		terrain.release();
		terrain = null;

		this.remove();
	}

	public void remove() {
		super.remove();
	}

	/**
	 * Key presses are ignored until a ship exists.
	 */
	public void keyPressed(int key) {
		if (ship == null) {
			return;
		}
		switch (key) {
		case Canvas.LEFT:
			ship.decelerate();
			break;
		case Canvas.RIGHT:
			ship.accelerate();
			break;
		case Canvas.FIRE:
			ship.restoreSpeed();
			break;
		}
	}

	public Actor getPaddle() {
		return ship;
	}

	/**
	 * Called from Ship.collectItem with the collected pickup's frames and the pop frame for the
	 * current streak.
	 */
	public void updateHud(DrawableSequence pickupSequence, DrawableSequence streakSequence) {
		pickupIcon.setSequence(pickupSequence);
		// Positioned from streakIcon before streakIcon changes sequence.
		pickupIcon.setRight(streakIcon.getLeft() - 2);

		streakIcon.setSequence(streakSequence);
		hudPanel.redrawMask = 804003;
	}
}
