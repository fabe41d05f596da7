/*
 * Static helpers for building strings and mapping numbers. Methods that return a StringBuilder let
 * callers keep appending, while the rest return finished strings.
 */
package app.text;

import android.support.v4.app.Fragment;

public class TextHelper {
    /**
     * Maps value linearly as (value - start) * scale + offset; for example, value 5, start 2,
     * scale 3 and offset 1 give (5 - 2) * 3 + 1 = 10.
     */
    public static float lerp(float value, float start, float scale, float offset) {
        return (value - start) * scale + offset;
    }

    public static StringBuilder buildIntBetween(String prefix, int number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Appends to the caller's builder in place, so the builder keeps the added text after the
     * string is returned.
     */
    public static String appendTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder buildTwoStrings(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * Like appendTwoStrings, this changes the caller's builder as well as returning its text.
     */
    public static String appendIntAndString(StringBuilder builder, int number, String suffix) {
        builder.append(number);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * String.valueOf turns null into "null", so a null text counts as length 4; "abc" with offset
     * 2 gives 5.
     */
    public static int lengthWithOffset(String text, int offset) {
        return String.valueOf(text).length() + offset;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    /**
     * capacity only sizes the first buffer, which grows as needed; a negative capacity throws
     * NegativeArraySizeException.
     */
    public static String buildWithCapacityThree(int capacity, String first, String second, String third) {
        return new StringBuilder(capacity).append(first).append(second).append(third).toString();
    }

    public static String buildWithCapacityAndInt(int capacity, String prefix, int number) {
        return new StringBuilder(capacity).append(prefix).append(number).toString();
    }

    /**
     * The fragment is added through its toString, and a null fragment or string appears as "null".
     */
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatLong(String prefix, long value) {
        return prefix + value;
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }
}
