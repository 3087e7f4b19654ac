package cave;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.GameSettings;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling cave walls.
 */

public class Terrain extends Actor {

	/**
	 * Red, green and blue components, passed separately to setColor.
	 */
	static int[] fillColor = { 53, 04, 03 };

	private Game game;

	private int[] topEdges;
	private int[] bottomEdges;

	/** Column width. */
	private static int columnWidth;

	private int ceilingMax = FixedMath.toFixed(30); 
	private int ceilingThreshold = FixedMath.toFixed(75) ;
	private int topEdge = FixedMath.toFixed(5) ;
	private int bottomEdge = FixedMath.toFixed(5) ;
	private int drift = FixedMath.parse("0.5");
	private int velocity = 0;
	private int maxVelocity = FixedMath.toFixed(7);
	private int turnChance = 25 ;

	/**
	 * Index of the leftmost column.
	 */
	private int head = 0;

	/**
	 * X-offset of the first column, corresponds to the number of pixels a
	 * column must be dragged to remove it from the left edge of the container.
	 */
	private int offset = 0;

	private int screenHeight;

	/**
	 * Constructor.
	 * 
	 * @param game Owning game.
	 * @param width Column width.
	 * @param speed Scroll speed.
	 */
	public Terrain(Game game, int width, int speed) {
		super();

		this.game = game;

		columnWidth = width;

		// In fixed point. For a height of 160 this gives 54 and 95. Below the threshold,
		// expandCeiling adds 1 per call. At or above it, expandCeiling adds 1 only on every fifth
		// call and grows the drift instead.
		ceilingMax = FixedMath.toFixed(this.game.getBounds()[3] / 2 - 26);
		ceilingThreshold = FixedMath.toFixed(this.game.getBounds()[3] / 2 + 15);

		// reserve extra columns for partial views at edges
		topEdges = new int[this.game.getBounds()[2] / columnWidth + 2];
		bottomEdges = new int[this.game.getBounds()[2] / columnWidth + 2];
		screenHeight = this.game.getBounds()[3];

		for (int i = 0; i < topEdges.length; i++) {
			topEdges[i] = FixedMath.fixedToInt(topEdge);
			bottomEdges[i] = FixedMath.fixedToInt(bottomEdge);
		}

		// A pickup spawns when random(spawnChance) is 0, roughly once per spawnChance new columns.
		// For a width of 5 that is once per 20 columns.
		spawnChance = 100 / width;
		scrollSpeed = speed;

	}

	public void release() {
		bottomEdges = null;
		topEdges = null;
	}

	public void expandCeiling() {
		if (ceilingMax >= ceilingThreshold) {
			if (++frameCount % 5 == 0) {
				ceilingMax += FixedMath.ONE;
			}
			increaseDrift();
		}
		else {
			ceilingMax += FixedMath.ONE;
		}
	}

	public void increaseDrift() {
		int oldDrift = drift;
		// Grows the drift's size by 0.0025 and keeps its sign.
		drift = Math.abs(drift) + FixedMath.parse("0.0025");

		if (oldDrift < 0) {
			drift = 0 - drift;
		}
	}

	int scrollStep = 2;
	int frameCount = 0;

	public void stopScroll() {
		scrollStep = 0;
	}

	public boolean update() {
		offset -= scrollStep;
		// Once a whole column has scrolled off the left edge, head advances. The slot that left is
		// then refilled as the new rightmost column.
		if (offset <= 0 - columnWidth) {
			// wrap around
			offset += columnWidth;
			head = (head + 1) % topEdges.length;

			// A 25-in-200 chance, one in eight, of reversing the drift on each new column.
			if (GameSettings.random(200) < turnChance) {
				drift = 0 - drift;
			}

			velocity += drift;
			if (velocity > maxVelocity) {
				velocity = maxVelocity;
			}
			else if (velocity < (0 - maxVelocity)) {
				velocity = 0 - maxVelocity;
			}

			topEdge += velocity;
			bottomEdge += velocity;

			// topEdge and bottomEdge start equal and always receive the same updates, so they stay
			// equal. Hitting either bound zeroes the velocity and turns the drift back inward.
			if (topEdge > ceilingMax) {
				topEdge = ceilingMax;
				drift = 0 - Math.abs(drift);
				velocity = 0;
			}
			else if (topEdge < FixedMath.toFixed(5)) {
				topEdge = FixedMath.toFixed(5);
				drift = Math.abs(drift);
				velocity = 0;
			}

			if (bottomEdge > ceilingMax) {
				bottomEdge = ceilingMax;
				drift = 0 - Math.abs(drift);
				velocity = 0;
			}
			else if (bottomEdge < FixedMath.toFixed(5)) {
				bottomEdge = FixedMath.toFixed(5);
				drift = Math.abs(drift);
				velocity = 0;
			}

			// The drawn passage runs from bottom down to screenHeight - y. Its height is therefore
			// about screenHeight minus ceilingMax: velocity only shifts the passage, and
			// expandCeiling narrows it.
			int y = FixedMath.fixedToInt(ceilingMax - topEdge);
			int bottom = FixedMath.fixedToInt(bottomEdge);
			// Writes into the slot just behind head, which is the rightmost column.
			topEdges[(head + topEdges.length - 1) % topEdges.length] = y;
			bottomEdges[(head + bottomEdges.length - 1) % bottomEdges.length] = bottom;

			// spawn a pickup
			if (GameSettings.random(spawnChance) == 0) {
				Actor pickup = new Pickup(game);
				pickup.setLeft(this.game.getBounds()[2]);

				// spawn randomly between top and bottom edges

				int room = screenHeight - (y + bottom + 2);
				// Places the pickup between bottom + 2 and the lower wall at screenHeight - y.
				pickup.position[1] = bottom + 2 + GameSettings.random(room);

				this.game.addActor(pickup, 20);
			}

			return true;
		}

		return true;
	}

	private int spawnChance;

	private int scrollSpeed;

	public boolean paint(int x, int y, Graphics g) {
		// offset lies between -(columnWidth - 1) and 0. The two spare columns cover the partly
		// visible columns at the left and right edges.
		int xDraw = x + offset;

		g.setColor(fillColor[0], fillColor[1], fillColor[2]);

		int index = head;

		for (int i = 0; i < topEdges.length; i++) {
			
			g.fillRect(xDraw, y + bottomEdges[index], columnWidth , screenHeight - topEdges[index] - bottomEdges[index]);

			xDraw += columnWidth;
			index = (index + 1) % topEdges.length;
		}

		return true;
	}

	public boolean collides(Actor actor) {
		if (!actor.isActive()) {
			return false;
		}

		// These are the column indexes under the actor's horizontal span. With offset -2, width 5,
		// x 20 and actor width 14, first is 4 and last is 7, so columns 4, 5, 6 and 7 are checked.
		int first = (actor.getBounds()[0] - offset) / columnWidth;
		int last = (actor.getBounds()[0] - offset + actor.getBounds()[2] - 1) / columnWidth;

		int index = (head + first) % topEdges.length;

		for (int i = 0; i <= last - first; i++) {
			// Anything above bottomEdges or below screenHeight - topEdges is wall.
			if (actor.getTop() < bottomEdges[index] || actor.getBottom() > screenHeight - topEdges[index]) {
				return true;
			}

			index = (index + 1) % topEdges.length;
		}

		return false;
	}

}
