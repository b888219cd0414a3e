package com.bradato.sdk;

/**
 * An exception raised by the SDK, reported to a {@link com.bradato.util.StatusListener}.
 */
public class BradatoException extends Exception {
    /**
     * Throwable is Serializable, so every exception subclass declares its own serial version.
     */
    private static final long serialVersionUID = 1L;

}
