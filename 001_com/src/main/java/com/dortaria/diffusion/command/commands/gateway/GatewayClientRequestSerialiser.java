/*
 * Encodes a GatewayClientRequest as the target session id followed by the gateway request, and
 * delegates each part to its own injected serialiser. This class fixes only the order of the two
 * parts; the request's own layout belongs to the request serialiser.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientRequest}: the session id, then the gateway request.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-request", valueType = GatewayClientRequest.class)
public final class GatewayClientRequestSerialiser extends AbstractSerialiser<GatewayClientRequest> {

    private final SessionIdSerialiser theSessionIdSerialiser;
    private final GatewayRequestSerialiser theRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     * @param requestSerialiser the gateway request serialiser
     */
    public GatewayClientRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            GatewayRequestSerialiser requestSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theRequestSerialiser = requestSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientRequest value) throws IOException {
        theSessionIdSerialiser.write(out, value.getSessionId());
        theRequestSerialiser.write(out, value.getRequest());
    }

    @Override
    protected GatewayClientRequest readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the session id is read before the request,
        // matching write; reversing them would hand the session id's bytes to the request
        // serialiser.
        return new GatewayClientRequest(theSessionIdSerialiser.read(in), theRequestSerialiser.read(in));
    }
}
