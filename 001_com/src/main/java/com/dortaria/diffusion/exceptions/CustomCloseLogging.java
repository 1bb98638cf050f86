package com.dortaria.diffusion.exceptions;

/**
 * Implemented by exceptions that close a connection and choose how the close is logged.
 */
public interface CustomCloseLogging {

    /**
     * @return true if the stack trace should be left out when the close is logged
     */
    boolean getOmitStackTrace();
}
