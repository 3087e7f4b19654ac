package com.zenvevo.meat.gameutil;

import com.zenvevo.meat.Actor;
import com.zenvevo.meat.DrawableSequence;
import com.zenvevo.meat.FixedMath;

import javax.microedition.lcdui.Graphics;

/** A way to show number in a sequential style animation, mostly for user interface */

public class NumberDisplay extends Actor {
    protected int[] origin      = new int[2];
    protected int value;
    protected int maxValue;
    protected int spacing;
    protected int[] bounds      = new int[4];
    protected int digitCount;
    protected int digitWidth;
    private int rawValue        = 0;
    private int padState        = 0;

    public static int MODE_NORMAL   = 0;
    public static int MODE_BLANK_ZEROS = 1;
    public static int OVERFLOW_WRAP = 2;
    public static int OVERFLOW_STOP = 3;

    private int zeroMode        = MODE_NORMAL;
    private int overflowMode    = OVERFLOW_WRAP;

    public NumberDisplay(int x, int y, int digits, DrawableSequence sequence) {
        super(x, y);
        setSequence(sequence);
        getSequence().markFinished();
        // Three digits give 1000, so the values shown run from 0 to 999.
        maxValue = FixedMath.pow(10,digits);
        digitCount = digits;
        origin[0] = x;
        origin[1] = y;
        value = 0;
        getSequence().syncCurrentBounds();

        // The digit width is the base width of all the frames. The sequence's frames 0 to 9 must
        // be the digits, because paint uses the digit value as the frame index.
        digitWidth = getSequence().getBaseBounds()[2];
        bounds[2] = digitWidth * digits;
        bounds[3] = getSequence().getBaseBounds()[3];
        // The mask clears bit 0x400 and also every bit above 0xffff.
        flags &= 0xfbff;
    }

    public void setValue(int val) {
        rawValue = val;

        // Wrap mode keeps the low digits, so 1234 on three digits shows 234. Stop mode shows 999.
        // A negative remainder keeps its sign, so the clamp below turns it into 0.
        if (overflowMode == OVERFLOW_WRAP) {
            value = rawValue % maxValue;
        } else {
            value = rawValue;
            if (value >= maxValue) value = maxValue - 1;
        }

        if (value < 0) value = 0;
    }

    public boolean paint(int x, int y, Graphics g) {
        /** draw the number */
        int xpos = x;
        int drawVal;
        int remainder = value;
        // Digits are drawn from most significant to least. For 3 digits the divisor runs 100, 10,
        // 1.
        int divisor = maxValue/10;

        xpos += spacing;

        while(divisor >= 1) {
            drawVal = remainder / divisor;  // get whole part
            remainder -= (drawVal * divisor); // remove it

            // Fancy zero-mask stuff here - display extra zeros?
            if (zeroMode == MODE_NORMAL || divisor == 1 || (value >= divisor * 10) || drawVal > 0) {
                // no, just go ahead and draw it
                getSequence().setIndex(drawVal);
                getSequence().draw(g, xpos, y);
                xpos += digitWidth;

            } else {
                // Fancy zero masking - drawing spaces in front of zeros
                if (zeroMode == MODE_BLANK_ZEROS && padState == 1) xpos += digitWidth;

            }

            divisor /= 10;
        }

        return true;
    }

    public int[] getBounds() {
        if (bounds == null) bounds = new int[4];

        // Bounds follow the current position, not origin.
        bounds[0] = position[0] + getSequence().getBaseBounds()[0];
        bounds[1] = position[1] + getSequence().getBaseBounds()[1];
        bounds[2] = digitCount * digitWidth;
        bounds[3] = getSequence().getBaseBounds()[3];

        return bounds;
    }

}
