/*
 * Encodes a SubscriptionRequest as the session id followed by the selector string, and decodes the
 * two in the same order. The session id's encoding is left to an injected SessionIdSerialiser.
 * That serialiser is the only state the class holds, and it is fixed at construction.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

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
 * Serialiser for {@link SubscriptionRequest}. Writes sessionId, selector, in that order.
 */
@Immutable
@CommandSerialiser(spec = "subscription-request", valueType = SubscriptionRequest.class)
public final class SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

    /**
     * Both write and readUnchecked use this serialiser, so the two directions share one session id
     * encoding.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public SubscriptionRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest value) throws IOException {
        // The session id goes first. readUnchecked reads the fields back by position, so swapping
        // these two lines without also swapping its reads would misread every request.
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in) throws IOException {
        // Mirrors write: the session id first, then the selector, each consuming exactly what its
        // writer produced.
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final String selector = EncodedDataCodec.readString(in);
        return new SubscriptionRequest(sessionId, selector);
    }
}
