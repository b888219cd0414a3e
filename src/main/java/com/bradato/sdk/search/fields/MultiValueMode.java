package com.bradato.sdk.search.fields;

/**
 * How an operation on several operands pairs up the values of multi-valued operands.
 */
public enum MultiValueMode {
    /**
     * Pair the values by position and stop at the end of the shortest operand. This is the
     * default.
     */
    TRUNCATE,
    /**
     * Pair the values by position and repeat the values of the shorter operands until the longest
     * operand ends.
     */
    REPEAT,
}
