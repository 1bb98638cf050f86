package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * A ping request. It carries no data, so a single instance is shared.
 */
@Immutable
public final class PingRequest {

    /**
     * The ping request.
     */
    public static final PingRequest PING_REQUEST = new PingRequest();

    /**
     * Private, so PING_REQUEST is the only instance and identity stands in for equality.
     */
    private PingRequest() {
    }

    @Override
    public String toString() {
        return "PingRequest";
    }
}
