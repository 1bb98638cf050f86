/*
 * Registers a second GatewayResponse serialiser under the spec protocol24-gateway-response, which
 * shares the superclass's encoding but uses a different service type serialiser.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.Protocol24ServiceTypeSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of a {@link AbstractGatewayResponseSerialiser}.
 */
@Immutable
@CommandSerialiser(
        spec = "protocol24-gateway-response",
        valueType = GatewayResponse.class)
public final class Protocol24GatewayResponseSerialiser extends AbstractGatewayResponseSerialiser {

    /**
     * Constructor.
     */
    public Protocol24GatewayResponseSerialiser() {
        // This service type serialiser is the only difference from GatewayResponseSerialiser.
        super(new Protocol24ServiceTypeSerialiser());
    }
}
