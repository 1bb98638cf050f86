/*
 * Encodes a MissingTopicPropagationRequest as the requesting session's id followed by the selector
 * string, and decodes them in that order. The session id's encoding is delegated to an injected
 * SessionIdSerialiser. That serialiser is the only state held and is set once at construction.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MissingTopicPropagationRequest}. Writes sessionId, selector, in that order.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-propagation-request", valueType = MissingTopicPropagationRequest.class)
public final class MissingTopicPropagationRequestSerialiser extends AbstractSerialiser<MissingTopicPropagationRequest> {

    /**
     * write and readUnchecked both use this serialiser, so the session id is encoded and decoded
     * the same way.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public MissingTopicPropagationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MissingTopicPropagationRequest value) throws IOException {
        // The session id comes first. readUnchecked reads by position and depends on this order.
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected MissingTopicPropagationRequest readUnchecked(InputStream in) throws IOException {
        // Mirrors write: the session id first, then the selector. The decoded pair goes straight
        // to the request's constructor.
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final String selector = EncodedDataCodec.readString(in);
        return new MissingTopicPropagationRequest(sessionId, selector);
    }
}
