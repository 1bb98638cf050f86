package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * A ping response. It carries no data, so a single instance is shared.
 */
@Immutable
public final class PingResponse {

    /**
     * The ping response.
     */
    public static final PingResponse PING_RESPONSE = new PingResponse();

    /**
     * Private, so PING_RESPONSE is the only instance and identity stands in for equality.
     */
    private PingResponse() {
    }

    @Override
    public String toString() {
        return "PingResponse";
    }
}
