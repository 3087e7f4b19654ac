/*
 * Holds 16.16 fixed point helpers: conversion from whole numbers and decimal text, multiply,
 * divide, square root and a table-based cosine whose table init builds on first use.
 */
package com.zenvevo.meat;

/** 16.16 fixed point arithmetic. */
public final class FixedMath {
    public static final int ONE = 1 << 16;
    /** Whole numbers beyond the fixed range become these. */
    public static final int MIN = Integer.MIN_VALUE;
    public static final int MAX = Integer.MAX_VALUE;

    /** 180 / pi and pi / 180 in fixed point */
    private static final int DEGREES_PER_RADIAN = 3754937;
    private static final int RADIANS_PER_DEGREE = 1144;

    /** cos of 0 to 91 whole degrees */
    private static int[] cosTable;

    public static int toFixed(int value) {
        // Beyond the short range the shift would overflow, so the result saturates.
        if (value > Short.MAX_VALUE) {
            return MAX;
        }
        if (value < Short.MIN_VALUE) {
            return MIN;
        }
        return value << 16;
    }

    /** Drops the fraction. */
    public static int fixedToInt(int value) {
        // Truncates toward zero: -1.5 gives -1, where a shift would give -2.
        return value / ONE;
    }

    public static int roundToInt(int value) {
        // Adds the half bit: 2.5 is 163840, giving 2 + 1 = 3.
        return (value >> 16) + ((value >> 15) & 1);
    }

    public static int mul(int a, int b) {
        // The long product avoids overflow before the shift.
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Reads a decimal such as "0.25", "10" or "-5". */
    public static int parse(String text) {
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        int value = toFixed(Integer.parseInt(dot < 0 ? text : text.substring(0, dot)));
        if (dot >= 0) {
            String fraction = text.substring(dot + 1);
            // Scales the digits after the dot by 65536 over ten to their count: "25" gives 25 *
            // 65536 / 100 = 16384, a quarter.
            value += (int) ((Long.parseLong(fraction) << 16) / pow(10, fraction.length()));
        }
        return negative ? -value : value;
    }

    public static int sqrt(int value) {
        // Newton's iteration on value times 65536 yields the root in fixed point; it stops once an
        // estimate stops falling.
        long n = (long) value << 16;
        long x = n;
        long y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return (int) x;
    }

    /** Whole numbers, not fixed point. */
    public static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    public static int toRadians(int degrees) {
        return mul(degrees, RADIANS_PER_DEGREE);
    }

    public static int cos(int radians) {
        if (cosTable == null) {
            init();
        }
        // Folds the angle into 0 to 90 degrees, flipping the sign past 90, then interpolates
        // between neighbouring table entries; entry 91 covers i + 1 at 90.
        int degrees = Math.abs(mul(radians, DEGREES_PER_RADIAN) % toFixed(360));
        if (degrees > toFixed(180)) {
            degrees = toFixed(360) - degrees;
        }
        int sign = 1;
        if (degrees > toFixed(90)) {
            degrees = toFixed(180) - degrees;
            sign = -1;
        }
        int i = degrees >> 16;
        return sign * (cosTable[i] + mul(cosTable[i + 1] - cosTable[i], degrees & 0xFFFF));
    }

    /** Builds the cosine table. */
    public static void init() {
        int[] table = new int[92];
        for (int i = 0; i < table.length; i++) {
            table[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * ONE + 0.5);
        }
        cosTable = table;
    }
}
