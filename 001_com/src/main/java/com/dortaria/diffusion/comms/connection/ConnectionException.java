package com.dortaria.diffusion.comms.connection;

import java.io.IOException;

/**
 * A failure to establish a connection to a server. It is transient: the connection cascade
 * moves on to the next server.
 */
public class ConnectionException extends IOException {

    /**
     * As an IOException it is caught by any handler for IOException; the fixed serialVersionUID
     * keeps the serialized form stable.
     */
    private static final long serialVersionUID = -2469227104826458129L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public ConnectionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the description
     * @param cause the cause
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
