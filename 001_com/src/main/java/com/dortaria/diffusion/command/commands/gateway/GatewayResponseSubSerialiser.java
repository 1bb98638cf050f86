package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the body of one type of {@link GatewayResponse}. The type byte is handled by
 * {@link AbstractGatewayResponseSerialiser}.
 *
 * @param <R> the response type
 */
@Immutable
public abstract class GatewayResponseSubSerialiser<R extends GatewayResponse> extends AbstractSerialiser<R> {
}
