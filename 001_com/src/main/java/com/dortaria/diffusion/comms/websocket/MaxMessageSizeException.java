package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.exceptions.CustomCloseLogging;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * A message exceeded the maximum message size; the connection is closed.
 */
public final class MaxMessageSizeException extends DeserialisationException implements CustomCloseLogging {

    private static final long serialVersionUID = 3355187000245787409L;

    private final boolean omitStackTrace;

    /**
     * Private: instances come only from logWithoutStackTrace, so omitStackTrace is always true.
     */
    private MaxMessageSizeException(String message, boolean omitStackTrace) {
        super(message);
        this.omitStackTrace = omitStackTrace;
    }

    /**
     * @param message the description
     * @return an exception whose close is logged without a stack trace
     */
    public static MaxMessageSizeException logWithoutStackTrace(String message) {
        return new MaxMessageSizeException(message, true);
    }

    @Override
    public boolean getOmitStackTrace() {
        return omitStackTrace;
    }
}
