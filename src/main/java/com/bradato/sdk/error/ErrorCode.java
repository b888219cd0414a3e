package com.bradato.sdk.error;

/**
 * The code of an error or warning that a {@link com.bradato.util.StatusListener} reports.
 */
public interface ErrorCode {
}
