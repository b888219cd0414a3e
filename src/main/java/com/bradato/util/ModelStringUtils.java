package com.bradato.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for writing model objects as text that the SDK's parsers read back.
 */
public final class ModelStringUtils {

    private ModelStringUtils() {
        // do not instantiate
    }

    /**
     * Appends a text a number of times.
     * @return the buffer
     */
    public static StringBuilder repeat(StringBuilder buffer, String text, int count) {
        // A count of 0 or less appends nothing.
        for (int i = 0; i < count; i++) {
            buffer.append(text);
        }
        return buffer;
    }

    /**
     * Puts a text in double quotes, escaping quotes and backslashes with a backslash; null is
     * written as an empty quoted string.
     */
    public static String quote(String text) {
        return quote(new StringBuilder(), text, '"').toString();
    }

    public static StringBuilder quote(StringBuilder buffer, String text) {
        return quote(buffer, text, '"');
    }

    private static StringBuilder quote(StringBuilder buffer, CharSequence text, char quote) {
        buffer.append(quote);
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Single quotes are escaped too, so a"b becomes "a\"b" and it's becomes "it\'s".
                if (c == '"' || c == '\'' || c == '\\') {
                    buffer.append('\\');
                }
                buffer.append(c);
            }
        }
        return buffer.append(quote);
    }

    /**
     * Writes a field name bare when the parsers read it back as one word, else in double quotes.
     */
    public static StringBuilder quoteFieldName(StringBuilder buffer, String name) {
        return quoteFieldName(buffer, name, '"');
    }

    /**
     * Writes a field name bare when the parsers read it back as one word, else in the given quotes.
     */
    public static StringBuilder quoteFieldName(StringBuilder buffer, String name, char quote) {
        // A null name needs quotes and is written as "".
        return needsQuotes(name) ? quote(buffer, name, quote) : buffer.append(name);
    }

    /**
     * Writes a query term bare when the query parser reads it back as one plain term, else in
     * double quotes.
     */
    public static StringBuilder quoteQueryTerm(StringBuilder buffer, CharSequence term) {
        return needsQuotes(term) ? quote(buffer, term, '"') : buffer.append(term);
    }

    /**
     * A text needs quotes when it is empty, holds a character that ends or escapes a word, starts
     * like a number, a date or binary data, or reads as a boolean.
     */
    private static boolean needsQuotes(CharSequence text) {
        // true and false in any case would read back as booleans, so "TRUE" is quoted.
        if (text == null || text.length() == 0 || "true".equalsIgnoreCase(text.toString())
                || "false".equalsIgnoreCase(text.toString())) {
            return true;
        }
        char first = text.charAt(0);
        // A leading digit, '-' or '.' would read as a number, so -x and 1a are quoted.
        if (Character.isDigit(first) || first == '-' || first == '.') {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            switch (text.charAt(i)) {
                // Includes the full-width colon as well as ':'.
                case '"': case '\'': case '\\': case ',': case ':': case '：': case ';': case '(': case ')':
                case '!': case '<': case '>': case '=': case '[': case ']': case '{': case '}':
                case '/': case '@': case '^': case '~':
                    return true;
                default:
                    // Any whitespace, including tabs and line breaks, splits a word.
                    if (Character.isWhitespace(text.charAt(i))) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Splits a text at each separator; empty pieces are kept.
     */
    public static String[] split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Unlike String.split, this uses no regex and keeps trailing empty pieces: "a,,b," gives
        // a, "", b, "", and "" gives one empty piece.
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }

    public static String join(int[] values, String separator) {
        StringBuilder buffer = new StringBuilder();
        // An empty array gives "".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    /** Checks whether a text is null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Estimates the bytes a string takes on the heap: its object and its characters; 0 for null.
     */
    public static long getMemoryUsage(String text) {
        // A rough estimate of 40 bytes per string plus 2 per char, so "abc" counts 46.
        return (text == null) ? 0L : 40L + 2L * text.length();
    }
}
