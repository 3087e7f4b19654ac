/*
 * Defines the collectible items and their shared frames. loadFrames cuts three pickup animations,
 * whose strips start 36 pixels apart, and five single-frame pop sequences from the cave sheet. It
 * must run before any Pickup is constructed, and releaseFrames frees them. Each pickup drifts left
 * with the terrain scroll and hands itself to the ship once on contact.
 */
package cave;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.GameSettings;

public class Pickup extends Actor {
	static DrawableSequence[] pickupFrames;
	static DrawableSequence[] popFrames;

	public static void loadFrames() {
		pickupFrames = new DrawableSequence[3];
		pickupFrames[0] = new DrawableSequence(Game.loadCaveImage(), 0, 0, 9, 5, 4);
		pickupFrames[1] = new DrawableSequence(Game.loadCaveImage(), 36, 0, 9, 5, 4);
		pickupFrames[2] = new DrawableSequence(Game.loadCaveImage(), 72, 0, 9, 5, 4);

		DrawableSequence popStrip = new DrawableSequence(Game.loadCaveImage(), 136, 0, 15, 7, 5);
		popFrames = new DrawableSequence[5];
		// Each pop frame gets its own sequence, so setFrame and the HUD can show a single still
		// frame.
		for (int i = 0; i < 5; i++) {
			popFrames[i] = new DrawableSequence(popStrip.getFrame(i));
		}

	}

	/**
	 * After this, loadFrames must run again before any new Pickup is made.
	 */
	public static void releaseFrames() {
		for (int i = 0; i < pickupFrames.length; i++) {
			pickupFrames[i].clearFrames();
		}

		for (int i = 0; i < popFrames.length; i++) {
			popFrames[i].clearFrames();
		}
		pickupFrames = null;
		popFrames = null;
	}

	private boolean active = true;

	private Game game;

	public Pickup(Game game) {
		super();
		this.game = game;
		short kind = (short) GameSettings.random(3);

		// kind is both the type compared in Ship.collectItem and the index into pickupFrames.
		setType(kind);
		setSequence(pickupFrames[kind]);
	}

	public boolean update() {
		// Moves by the terrain's scroll step, so pickups freeze once stopScroll sets it to 0.
		position[0] -= game.terrain.scrollStep;
		if (getRight() < 0) {
			return false;
		}

		return true;
	}

	public boolean checkCollisions() {
		// A collected pickup stays inert, so a ship overlapping it over several frames collects it
		// only once.
		if (!active) {
			return true;
		}

		if (hitBy(game.ship)) {
			active = false;
			game.ship.collectItem(this);
		}

		return true;
	}

	public void setFrame(int i) {
		setSequence(popFrames[i]);
	}
}
