/*
 * Checks the fixed-point helpers: parsing decimal strings, clamping whole numbers to MAX and MIN,
 * multiplying, dividing, square root, integer power, both integer conversions, and cosine of
 * degrees converted to radians.
 */
package com.zenvevo.meat;

import static com.zenvevo.meat.FixedMath.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest {

    @Test
    public void parsesDecimalsAndSaturatesWholeNumbers() {
        assertEquals(ONE / 4, parse("0.25"));
        assertEquals(toFixed(-5), parse("-5"));
        assertEquals(163, parse("0.0025"));
        // Converting the int extremes clamps to MAX and MIN rather than wrapping around.
        assertEquals(MAX, toFixed(Integer.MAX_VALUE));
        assertEquals(MIN, toFixed(Integer.MIN_VALUE));
    }

    @Test
    public void multipliesDividesAndRounds() {
        assertEquals(parse("3.75"), mul(parse("1.5"), parse("2.5")));
        assertEquals(parse("0.5"), div(toFixed(9), toFixed(18)));
        // fixedToInt drops the fraction toward zero, giving -1 for -1.75, while roundToInt gives
        // -2 for it and rounds 2.5 up to 3.
        assertEquals(-1, fixedToInt(parse("-1.75")));
        assertEquals(-2, roundToInt(parse("-1.75")));
        assertEquals(3, roundToInt(parse("2.5")));
        // The third argument is a tolerance in raw fixed units: 1 - 0.36 = 0.64, whose root 0.8
        // may be off by 2.
        assertEquals(parse("0.8"), sqrt(ONE - mul(parse("0.6"), parse("0.6"))), 2);
        assertEquals(1000, pow(10, 3));
    }

    @Test
    public void cosineOfDegrees() {
        assertEquals(ONE, cos(toRadians(0)), 2);
        assertEquals(0, cos(toRadians(toFixed(90))), 20);
        assertEquals(ONE / 2, cos(toRadians(toFixed(-60))), 20);
        assertEquals(-ONE, cos(toRadians(toFixed(180))), 2);
        assertEquals(ONE, cos(toRadians(toFixed(360))), 20);
    }
}
