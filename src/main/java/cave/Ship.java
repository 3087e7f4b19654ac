/*
 * Implements the player's ship. The constructor builds the sprite and two motions: a GravityMotion
 * as the main mover and an InertiaMotion for horizontal hover, driven by keyPressed through
 * accelerate, decelerate and restoreSpeed. Each update pushes the main motion while FIRE or UP is
 * held and awards points every 15 frames. On a terrain hit the ship removes itself, freezes
 * scrolling and bursts into debris, and the game ends when the last piece reports back.
 * collectItem scores streaks of same-kind pickups.
 */
package cave;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.Drawable;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameObject;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.Mover;
import com.zenvevo.meat.motion.BoundedMotion;
import com.zenvevo.meat.motion.GravityMotion;
import com.zenvevo.meat.motion.InertiaMotion;

import javax.microedition.lcdui.Canvas;

/**
 * The player's ship.
 * 
 */
public class Ship extends Actor implements GameObject {
	/**
	 * Caps streak, which also indexes popFrames (five entries), so popFrames[streak] and
	 * popFrames[maxStreak] stay in range.
	 */
	private int maxStreak = 4;
	/**
	 * Starts at -1, which no pickup kind uses because kinds index the three pickupFrames, so the
	 * first pickup resets streak to 0.
	 */
	private int lastKind = -1;
	private int streak = 0;

	/** Player image. */
	private DrawableSequence sprite;

	private static int idleDecay = FixedMath.parse("0.2");

	private static final int drag = FixedMath.parse("0.3");

	private static final int restSpeed = FixedMath.parse("0.125");
	private static final int startSpeed = FixedMath.parse("0.0125");
	private static final int maxSpeed = FixedMath.parse("10");
	private static final int boostSpeed = FixedMath.parse("2.5");
	private static final int brakeSpeed = FixedMath.parse("3.25");

	private Game game;

	private GravityMotion motion;

	private BoundedMotion hoverMotion;

	public void initSprites() {
		sprite = new DrawableSequence(Game.loadCaveImage(), 108, 0, 14, 7, 2);

		Drawable hitDrawable = new Drawable(-2, -2, 4, 4);
		hitDrawable.setColor(GameSettings.HIGHLIGHT_COLOR);
		hitShape = new DrawableSequence(hitDrawable);

	}

	/** Call before releasing this object! */
	public void disposeSprite() {
		sprite.clearFrames();
	}

	public Ship(Game game) {
		initSprites();
		setSequence(sprite);

		this.game = game;

		motion = new GravityMotion(this);
		motion.setProperty(3, 0);
		motion.setProperty(4, 10);
		motion.setProperty(21100210, startSpeed);
		motion.setProperty(21100211, 0);
		motion.setProperty(21100212, maxSpeed);
		this.setMover(motion);

		hoverMotion = new InertiaMotion(this);
		hoverMotion.setProperty(3, 0);
		hoverMotion.setProperty(10220221, idleDecay);
		// getBounds here reads the size given by setSequence(sprite) above, so that call must come
		// first.
		hoverMotion.setProperty(1, this.getBounds()[2] / 2);
		hoverMotion.setProperty(0, game.getBounds()[2] - this.getBounds()[2] / 2);
		hoverMotion.setProperty(10220222, 0);
		hoverMotion.setProperty(4, 9);

		setSecondaryMotion(hoverMotion);
	}

	/**
	 * Sets the rate to 0.125, ten times the starting 0.0125.
	 */
	public void restoreSpeed() {
		motion.setProperty(21100210, restSpeed);
	}

	public void accelerate() {
		hoverMotion.setProperty(10220220, boostSpeed);
	}

	/**
	 * Braking uses 3.25, a larger magnitude than the 2.5 boost.
	 */
	public void decelerate() {
		hoverMotion.setProperty(10220220, (0 - brakeSpeed));

	}

	public boolean update() {
		// Each held frame subtracts 0.3, clamped at -10. Starting from 0, the clamp is reached on
		// about the 34th frame.
		if (game.canvas.isKeyDown(Canvas.FIRE) || game.canvas.isKeyDown(Canvas.UP)) {

			motion.setProperty(10220220, motion.getProperty(10220220)
					- drag);

			if (motion.getProperty(10220220) < (0 - maxSpeed)) {
				motion.setProperty(10220220, 0 - maxSpeed);
			}
		}

		// Every 15th update adds 15 points.
		if (--pulseTimer == 0) {
			game.addScore(15);
			pulseTimer = 15;
		}

		return true;
	}

	int pulseTimer = 15;

	public boolean checkCollisions() {

		// Stopping the scroll also freezes the pickups, which move by scrollStep.
		if (game.terrain.collides(this)) {
			spawnDebris();

			game.terrain.stopScroll();

			return false;
		}

		return true;
	}

	private static DrawableSequence hitShape;

	private int debrisCount = 0;

	/**
	 * Throws 12 debris pieces. Piece i moves with fan[i] and fan[(i+4)%12]; for example, i=0 gets
	 * -3 and 1. Each lives 40 plus random(20) ticks.
	 */
	private void spawnDebris() {
		Drawable hitDrawable = new Drawable(-2, -2, 4, 4);
		hitDrawable.setColor(GameSettings.FRONT_COLOR);

		// The ship leaves the scene before its pieces appear.
		this.remove();

		Actor hit = null;

		// Reset so that onSpriteEvent ends the game only after the last piece of this burst is
		// gone.
		debrisCount = 0;
		// All 12 pieces share this local shape.
		DrawableSequence hitShape = new DrawableSequence(hitDrawable);

		int[] fan = { -3, -2, -1, 0, 1, 2, 3, 2, 1, 0, -1, -2 };
		for (int i = 0; i < fan.length; i++) {
			hit = new Actor(position[0], position[1], hitShape);
			Mover mover = new BoundedMotion(hit, 16);
			mover.setProperty(3, fan[i]);
			hit.setMover(mover);
			mover = new BoundedMotion(hit, 15);
			mover.setProperty(3, fan[(i + 4) % fan.length]);
			hit.setSecondaryMotion(mover);

			hit.setTimer((short) (GameSettings.random(20) + 40));

			debrisCount++;
			hit.listener = this;
			game.addActor(hit, BEHAVIOR);

		}

	}

	/**
	 * Each finished piece decrements debrisCount, and the game ends when it reaches zero.
	 */
	public void onSpriteEvent(Actor hit) {
		debrisCount--;
		if (debrisCount <= 0) {
			game.gameOver();
		}
	}

	public void onCollide(Actor actor, DrawableSequence sequence) {
	}

	public boolean onEvent(Actor actor, int type, int event) {
		return true;
	}

	public void onItemSelected(Actor actor, int index) {
	}

	/**
	 * Consecutive same-kind pickups raise streak up to 4, and a different kind resets it. Three
	 * same-kind pickups in a row give streak 0, 1, 2 and score 100, 200, 300. The HUD shows
	 * popFrames[streak+1], or popFrames[4] at the cap.
	 */
	public void collectItem(Pickup pickup) {
		if (pickup.getType() == lastKind) {
			streak++;
			if (streak > maxStreak) {
				streak = maxStreak;
			}
		}
		else {
			streak = 0;
		}

		lastKind = pickup.getType();

		game.addScore((streak + 1) * 100);
		if (streak <= maxStreak - 1) {
			game.updateHud(pickup.getSequence(), Pickup.popFrames[streak + 1]);
		}
		else {
			game.updateHud(pickup.getSequence(), Pickup.popFrames[maxStreak]);
		}
		pickup.setFrame(streak);
	}

}
