package com.dortaria.diffusion.utils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Locale;

/**
 * Helpers for exceptions.
 */
public final class Exceptions {

    /**
     * Messages of I/O exceptions that report the peer or the network closing a connection.
     */
    private static final String[] CLOSE_MESSAGES = {
        "connection reset",
        "broken pipe",
        "connection aborted",
        "forcibly closed",
        "connection was aborted",
        "connection timed out",
    };

    private Exceptions() {
        // Prevent instances
    }

    /**
     * Describe an exception that reports an ordinary loss of connection, which is logged without
     * a stack trace.
     *
     * @param cause the exception that closed a connection
     * @return a short description, or null if the exception is not an ordinary loss of
     * connection
     */
    public static String acceptableCloseDescription(Throwable cause) {
        if (cause instanceof EOFException) {
            return "end of stream";
        }
        // Matched by type, before the message test.
        if (cause instanceof ClosedChannelException) {
            return "channel closed";
        }
        if (cause instanceof IOException && cause.getMessage() != null) {
            // Locale.ROOT keeps matching independent of the default locale. The entries in
            // CLOSE_MESSAGES must be lower case to match.
            final String message = cause.getMessage().toLowerCase(Locale.ROOT);
            for (String closeMessage : CLOSE_MESSAGES) {
                if (message.contains(closeMessage)) {
                    // Returns the message as thrown, not lower-cased.
                    return cause.getMessage();
                }
            }
        }
        return null;
    }
}
