/*
 * Encodes a CloseClientRequest as just its session id, delegating both directions to the
 * SessionIdSerialiser passed to the constructor, so the bytes are exactly those of a session id.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CloseClientRequest}. Writes sessionId, in that order.
 */
@Immutable
@CommandSerialiser(spec = "close-client-request", valueType = CloseClientRequest.class)
public final class CloseClientRequestSerialiser extends AbstractSerialiser<CloseClientRequest> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, CloseClientRequest value) throws IOException {
        // No tag or length goes before the id, so readUnchecked can rebuild the request from the
        // id alone.
        theSessionIdSerialiser.write(out, value.getSessionId());
    }

    @Override
    protected CloseClientRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        // A new request wraps whatever id was decoded; a failed read surfaces as the IOException
        // thrown while reading the session id.
        return new CloseClientRequest(sessionId);
    }
}
