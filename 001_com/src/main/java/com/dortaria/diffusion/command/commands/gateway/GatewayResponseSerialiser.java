/*
 * Registers a serialiser for GatewayResponse under the spec gateway-response, and takes all of its
 * encoding logic from AbstractGatewayResponseSerialiser.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceTypeSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of a {@link AbstractGatewayResponseSerialiser}.
 */
@Immutable
@CommandSerialiser(
        spec = "gateway-response",
        valueType = GatewayResponse.class)
public final class GatewayResponseSerialiser extends AbstractGatewayResponseSerialiser {

    /**
     * Constructor.
     */
    public GatewayResponseSerialiser() {
        // Supplies the plain ServiceTypeSerialiser; Protocol24GatewayResponseSerialiser differs
        // only by passing its protocol 24 variant here.
        super(new ServiceTypeSerialiser());
    }
}
