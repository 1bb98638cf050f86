package com.dortaria.diffusion.api.internal.connection;

/**
 * The kind of transport a connection type uses.
 */
public enum TransportType {
    /** WebSocket. */
    WEBSOCKET,
    /** HTTP long polling. */
    HTTP_LONG_POLL,
    /** Plain TCP. */
    TCP,
    /** Any other transport. */
    OTHER
}
