/*
 * Converts a request to change one session's properties to and from a stream. The session id goes
 * through the injected session id serialiser, then the properties to set as a string map, then the
 * names to remove as a string list. Only the leading session id differs from the filter form of
 * this request, which starts with a filter string instead. readUnchecked reads the three parts
 * back in the same order and builds the request from them.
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
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetSessionPropertiesRequest}. Writes sessionId, overwriteProperties, removeProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-request", valueType = SetSessionPropertiesRequest.class)
public final class SetSessionPropertiesRequestSerialiser extends AbstractSerialiser<SetSessionPropertiesRequest> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public SetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SetSessionPropertiesRequest value) throws IOException {
        // The session id comes first, so the reader relies on the session id serialiser to consume
        // exactly its own bytes before the map starts.
        theSessionIdSerialiser.write(out, value.getSessionId());
        SerialisationUtils.writeStringMap(out, value.getOverwriteProperties());
        SerialisationUtils.writeStrings(out, value.getRemoveProperties());
    }

    @Override
    protected SetSessionPropertiesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final Map<String, String> overwriteProperties = SerialisationUtils.readStringMap(in);
        final List<String> removeProperties = SerialisationUtils.readStrings(in);
        return new SetSessionPropertiesRequest(sessionId, overwriteProperties, removeProperties);
    }
}
