package com.bradato.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ErrorCode;

/**
 * Interface for reporting status messages.
 * 
 */
public interface StatusListener {
    /**
     * Log an informational message.
     */
    public void info(String formatString, Object... args);

    /**
     * Log a debugging message.
     * 
     */
    public void debug(String formatString, Object... args);

    /**
     * Log a warning message.
     * 
     * @param code The error code associated with the message
     * 
     */
    public void warn(ErrorCode code, String formatString, Object... args);
    
    /**
     * Log a warning message together with the throwable behind it. The code is the error code
     * associated with the message.
     */
    public void warn(ErrorCode code, Throwable t, String formatString, Object... args);

    /**
     * Called when an {@link BradatoException} is thrown.
     * 
     */
    public void warn(BradatoException e);
    
    /**
     * Log an error message.
     * 
     * @param code The error code associated with the message
     * 
     */
    public void error(ErrorCode code, Throwable t, String formatString, Object... args);

}
