/*
 * Converts a queue conflation request for one session to and from a stream. The session id goes
 * through the injected session id serialiser, then the flag is written as an encoded boolean. The
 * reader must consume exactly what the session id serialiser wrote before it reads the flag, so
 * both ends need the same session id format.
 */
package com.dortaria.diffusion.command.commands.control.client;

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
 * Serialiser for {@link SetClientQueueConflationRequest}. Writes sessionId, conflate, in that order.
 */
@Immutable
@CommandSerialiser(spec = "set-client-queue-conflation-request", valueType = SetClientQueueConflationRequest.class)
public final class SetClientQueueConflationRequestSerialiser extends AbstractSerialiser<SetClientQueueConflationRequest> {

    /**
     * This class keeps no state beyond this reference.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public SetClientQueueConflationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SetClientQueueConflationRequest value) throws IOException {
        theSessionIdSerialiser.write(out, value.getSessionId());
        // The flag follows the session id, and readUnchecked reads them back in the same order.
        EncodedDataCodec.writeBoolean(out, value.isConflate());
    }

    @Override
    protected SetClientQueueConflationRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final boolean conflate = EncodedDataCodec.readBoolean(in);
        return new SetClientQueueConflationRequest(sessionId, conflate);
    }
}
