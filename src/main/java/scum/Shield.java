/*
 * A destructible shield: each Shield copies the shield image into its own mutable image and keeps
 * a grid of intact cells cellSize pixels square. hitBy finds the first intact cell in the struck
 * column from the side the shot comes from. breakCell erases that cell and its diagonal neighbours
 * by painting them in GameScreen.shadowColor. columns and rows are static and set by every
 * constructor, and Level reads them to space the shields. Level nulls shieldSprite after building
 * a set, so the next constructor reloads the image.
 */
package scum;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.GameSettings;
import com.zenvevo.meat.ImageDrawable;
import app.game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Shield extends Actor
{
	/**
	 * Set by the first constructor; Level builds one throwaway Shield while this is false so the
	 * static sizes are known.
	 */
	static boolean built = false;
	static int rows = 5, columns = 13, cellSize = 2;
	private Image shieldImage;
	private Graphics shieldGraphics;
	private boolean[][] cells;
	static DrawableSequence shieldSprite;

	public Shield()
	{
		if (shieldSprite == null)
		{
			try
			{
				shieldSprite = new DrawableSequence(
					GameSettings.loadImage("shield.png"), 0, 0, 26, 10, 1);
			}
			catch (Exception e)
			{
			}
		}
		// A 26 by 10 image with 2-pixel cells gives 13 columns and 5 rows.
		columns = shieldSprite.getBaseBounds()[2] / cellSize;
		rows = shieldSprite.getBaseBounds()[3] / cellSize;
		shieldImage = Image.createImage(
			shieldSprite.getBaseBounds()[2],
			shieldSprite.getBaseBounds()[3]
		);
		shieldGraphics = shieldImage.getGraphics();
		shieldSprite.draw(shieldGraphics,
			shieldSprite.getBaseBounds()[2] / 2,
			shieldSprite.getBaseBounds()[3] / 2);
		// The clip is widened so breakCell's later fills can reach every cell.
		shieldGraphics.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);

		ImageDrawable sprite = new ImageDrawable(shieldImage);
		sprite.translate(
			columns * cellSize / 2,
			rows * cellSize / 2);
		setSequence(new DrawableSequence(sprite));

		cells = new boolean[columns][rows];
		for (int x = 0; x < columns; x++)
		{
			for (int y = 0; y < rows; y++)
			{
				cells[x][y] = true;
			}
		}
		built = true;
	}

	public void release()
	{
		shieldImage = null;
		shieldGraphics = null;
		getSequence().clearFrames();
	}

	public boolean hitBy(Actor sprite)
	{
		if (!super.hitBy(sprite))
			return false;

		// Column index from the horizontal offset: a shot at x 20 on a shield at x 10 lands in
		// column (20 - 10) / 2 = 5.
		int xPos = (sprite.position[0] - position[0]) / cellSize,
			yPos = 0;
		boolean hit = false;
		if (xPos >= cells.length)
		{
			return false;
		}

		// find the first intact cell of the column in the shot's direction
		if (sprite.getMover().getProperty(3) > 0)
		{
			for (int y = 0; y < rows; y++)
			{
				if (cells[xPos][y])
				{
					yPos = y;
					hit = true;
					break;
				}
			}
		}
		else
		{
			for (int y = rows - 1; y >= 0; y--)
			{
				if (cells[xPos][y])
				{
					yPos = y;
					hit = true;
					break;
				}
			}
		}

		if (!hit)
		{
			return false;
		}

		if (!cells[xPos][yPos])
			return false;
		// Besides the hit cell, the two diagonal cells on the side the shot came from are broken:
		// a downward hit at (5,2) also clears (4,1) and (6,1).
		if (sprite.getMover().getProperty(3) > 0)
		{
			if (yPos >= 1)
			{
				if (xPos >= 1)
				{
					breakCell(xPos - 1, yPos - 1);
				}
				if (xPos < columns - 1)
				{
					breakCell(xPos + 1, yPos - 1);
				}
			}
			breakCell(xPos, yPos);
		}
		else
		{
			if (yPos < rows - 1)
			{
				if (xPos >= 1)
				{
					breakCell(xPos - 1, yPos + 1);
				}
				if (xPos < columns - 1)
				{
					breakCell(xPos + 1, yPos + 1);
				}
			}
			breakCell(xPos, yPos);
		}
		return true;
	}

	private final void breakCell(int xPos, int yPos)
	{
		cells[xPos][yPos] = false;
		// The cell is painted in the panel background colour, so it looks like a hole.
		shieldGraphics.setColor(
			GameScreen.shadowColor[0],
			GameScreen.shadowColor[1],
			GameScreen.shadowColor[2]);
		shieldGraphics.fillRect(
			xPos * cellSize,
			yPos * cellSize,
			cellSize, cellSize );
	}
}
