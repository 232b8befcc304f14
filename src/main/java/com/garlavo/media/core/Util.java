/*
 * Two small helpers: lenient parsing of a decimal long, and the current wall-clock time.
 */
package com.garlavo.media.core;

/**
 * Utilities.
 */
public class Util {
    /**
     * @return the decimal number in str, or -1 if str holds none.
     */
    public static long String2long(String str) {
        try {
            // Long.parseLong throws NumberFormatException for null, empty, space-padded or
            // out-of-range text, so all of these give -1, the same as the literal "-1".
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return wall-clock time in milliseconds.
     */
    public static long currentMilliseconds() {
        return System.currentTimeMillis();
    }
}
