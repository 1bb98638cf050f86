/*
 * Encodes a GetSessionPropertiesRequest as the session id, written through the SessionIdSerialiser
 * supplied at construction, followed by the required property names as a string collection.
 * readUnchecked reads the same two parts in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetSessionPropertiesRequest}. Writes sessionId, requiredProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "get-session-properties-request", valueType = GetSessionPropertiesRequest.class)
public final class GetSessionPropertiesRequestSerialiser extends AbstractSerialiser<GetSessionPropertiesRequest> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public GetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        // The same serialiser instance writes and reads the id.
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionPropertiesRequest value) throws IOException {
        theSessionIdSerialiser.write(out, value.getSessionId());
        // The property names follow the id, and readUnchecked expects them in exactly this
        // position.
        SerialisationUtils.writeStrings(out, value.getRequiredProperties());
    }

    @Override
    protected GetSessionPropertiesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        // Copying into a HashSet makes duplicate names on the wire collapse to one and gives the
        // request a Set whatever collection readStrings returns.
        final Set<String> requiredProperties = new HashSet<>(SerialisationUtils.readStrings(in));
        return new GetSessionPropertiesRequest(sessionId, requiredProperties);
    }
}
