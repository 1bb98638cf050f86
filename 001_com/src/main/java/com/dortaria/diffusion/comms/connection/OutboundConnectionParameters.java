package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import net.jcip.annotations.Immutable;

/**
 * The settings of one {@link OutboundConnection}.
 */
@Immutable
final class OutboundConnectionParameters {

    private final ServerDetails serverDetails;
    private final int reconnectPeriod;
    private final OutboundConnectionMessageHandler messageHandler;
    private final OutboundConnectionCallbacks connectionCallbacks;

    /**
     * Constructor.
     *
     * @param serverDetails the server connected to
     * @param reconnectPeriod how long, in milliseconds, a lost connection may be reconnected
     * @param messageHandler the handler of inbound messages
     * @param connectionCallbacks the callbacks for connection events
     */
    OutboundConnectionParameters(
        ServerDetails serverDetails,
        int reconnectPeriod,
        OutboundConnectionMessageHandler messageHandler,
        OutboundConnectionCallbacks connectionCallbacks) {
        this.serverDetails = serverDetails;
        this.reconnectPeriod = reconnectPeriod;
        this.messageHandler = messageHandler;
        this.connectionCallbacks = connectionCallbacks;
    }

    ServerDetails getServerDetails() {
        return serverDetails;
    }

    /**
     * The int field is widened to long on return, so callers get the period in long milliseconds.
     */
    long getReconnectPeriod() {
        return reconnectPeriod;
    }

    /**
     * Not stored: this is read from the server details on each call, so it always agrees with
     * them.
     */
    int getInputBufferSize() {
        return serverDetails.getInputBufferSize();
    }

    OutboundConnectionMessageHandler getMessageHandler() {
        return messageHandler;
    }

    OutboundConnectionCallbacks getConnectionCallbacks() {
        return connectionCallbacks;
    }

    @Override
    public String toString() {
        // Only the server appears in the text form; the reconnect period and handlers are left
        // out.
        return String.valueOf(serverDetails);
    }
}
