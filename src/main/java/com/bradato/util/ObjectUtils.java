package com.bradato.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Null-safe helpers for comparing, hashing, cloning and converting plain objects.
 */
public final class ObjectUtils {
    private static final int PRIME = 31;

    private ObjectUtils() {
        // do not instantiate
    }

    /**
     * Compares two objects, either of which may be null. Arrays are compared by content.
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a.getClass().isArray() && b.getClass().isArray()) {
            // Wrapping lets deepEquals compare primitive and nested arrays by content: new
            // int[]{1} equals new int[]{1}, but an int[] never equals a long[].
            return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
        }
        return a.equals(b);
    }

    /** Returns the hash code of an object, 0 for null; arrays hash by content. */
    public static int hashCode(Object value) {
        if (value == null) {
            return 0;
        } else if (value.getClass().isArray()) {
            // Wrapped for the same reason, so arrays that are equal by content hash alike.
            return Arrays.deepHashCode(new Object[] {value});
        }
        return value.hashCode();
    }

    /**
     * Compares two objects like {@link #equals(Object, Object)}, but numbers by value, so that
     * Integer 10, Long 10 and BigDecimal 10.0 are equal.
     */
    public static boolean equalsByValue(Object a, Object b) {
        BigDecimal x = toDecimal(a), y = toDecimal(b);
        // Falls back to equals when either side is not a number, or is NaN or infinite.
        return (x != null && y != null) ? x.compareTo(y) == 0 : equals(a, b);
    }

    /** Returns a hash code that agrees with {@link #equalsByValue(Object, Object)}. */
    public static int hashCodeByValue(Object value) {
        BigDecimal d = toDecimal(value);
        // BigDecimal hashes by scale as well, so 10.0 and 10 are both stripped to 1E+1 before
        // hashing.
        return (d != null) ? d.stripTrailingZeros().hashCode() : hashCode(value);
    }

    /** The value of a number as written, or null for no number, NaN or infinity. */
    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Goes through toString, so a Double 0.1 becomes 0.1 as written, not its binary
            // expansion; "NaN" and "Infinity" throw and give null.
            return (value instanceof Number) ? new BigDecimal(value.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Mixes a value into a hash, so that the result differs from the value itself. */
    public static int hashCode(int value) {
        // The multiplication spreads the low bits upward; the shift folds the high half back into
        // the low half.
        int h = value * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    public static int hashCode(long value) {
        // Folds the high 32 bits into the low ones before mixing.
        return hashCode((int) (value ^ (value >>> 32)));
    }

    public static int hashCode(double value) {
        // doubleToLongBits maps every NaN to one value, so NaNs hash alike, while 0.0 and -0.0
        // differ.
        return hashCode(Double.doubleToLongBits(value));
    }

    /** Combines a seed hash with the hash of an object (null allowed). */
    public static int hashCode(int seed, Object value) {
        return seed * PRIME + hashCode(value);
    }

    public static int hashCode(int seed, int value) {
        // Same 31-based step as List.hashCode; the value is not mixed here.
        return seed * PRIME + value;
    }

    public static int hashCode(int seed, long value) {
        // The long is folded like Long.hashCode but, unlike hashCode(long), not mixed.
        return seed * PRIME + (int) (value ^ (value >>> 32));
    }

    public static int hashCode(int seed, double value) {
        return hashCode(seed, Double.doubleToLongBits(value));
    }

    /** Hashes the entries {@code from} (inclusive) to {@code to} (exclusive) of an array. */
    public static int hashCode(double[] values, int from, int to) {
        // Starts at 1 like Arrays.hashCode, so the whole array gives the same result as that; an
        // empty range gives 1.
        int h = 1;
        for (int i = from; i < to; i++) {
            h = hashCode(h, values[i]);
        }
        return h;
    }

    public static int hashCode(int[] values, int from, int to) {
        int h = 1;
        for (int i = from; i < to; i++) {
            h = hashCode(h, values[i]);
        }
        return h;
    }

    /** Compares two values where null sorts before any other value. */
    @java.lang.SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareTo(Comparable a, Comparable b) {
        // Also covers both being null.
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** Copies a date; null stays null. */
    public static Date clone(Date value) {
        // The copy can be changed without touching the original.
        return (value == null) ? null : (Date) value.clone();
    }

    /** Checks whether a text is a word for true: true, yes, on or 1, in any case. */
    public static boolean isTrue(String value) {
        // "1" matches exactly, the words ignore case so "YES" is true, and nothing is trimmed
        // here.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    /** Checks whether a text is a word for false: false, no, off or 0, in any case. */
    public static boolean isFalse(String value) {
        return value != null && (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")
                || value.equalsIgnoreCase("off") || value.equals("0"));
    }

    /**
     * Reads a boolean from a Boolean or its text.
     * @return the value, or null when the value is not a boolean word.
     */
    public static Boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value != null) {
            // Trimmed first, so " on " is true; any other text, such as "2", gives null rather
            // than false.
            String text = value.toString().trim();
            if (isTrue(text)) {
                return Boolean.TRUE;
            } else if (isFalse(text)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static int parseInt(Object value) {
        // A Number is converted, not parsed: 2.9 gives 2, and a long beyond int range wraps. A
        // null value throws NullPointerException.
        return (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public static long parseLong(Object value) {
        return (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public static float parseFloat(Object value) {
        return (value instanceof Number) ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
    }

    public static double parseDouble(Object value) {
        return (value instanceof Number) ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
    }

    public static BigDecimal parseDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Any other value is parsed from its trimmed text; a null value throws
        // NullPointerException.
        return new BigDecimal(value.toString().trim());
    }

    /** Converts a value to a boolean; null, or text that is no boolean word, gives the default. */
    public static boolean toBooleanValue(Object value, boolean defaultValue) {
        Boolean b = parseBoolean(value);
        // Text that is no boolean word, such as "2", gives the default.
        return (b != null) ? b : defaultValue;
    }

    /** Converts a value to an int; null, or text that is no number, gives the default. */
    public static int toIntValue(Object value, int defaultValue) {
        try {
            // Only NumberFormatException is caught; a Double 2.9 still gives 2 rather than the
            // default.
            return (value != null) ? parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLongValue(Object value, long defaultValue) {
        try {
            return (value != null) ? parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float toFloatValue(Object value, float defaultValue) {
        try {
            return (value != null) ? parseFloat(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double toDoubleValue(Object value, double defaultValue) {
        try {
            return (value != null) ? parseDouble(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toStringValue(Object value, String defaultValue) {
        return (value != null) ? value.toString() : defaultValue;
    }
}
