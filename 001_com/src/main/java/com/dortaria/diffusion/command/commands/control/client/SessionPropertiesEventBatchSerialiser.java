/*
 * Encodes a batch of session properties events under one conversation id. The id is written once,
 * then a 32-bit count, then each event without its own conversation id. The count tells the reader
 * how many event encodings to consume after the header. Each event is encoded by a per-instance
 * protocol 16 event serialiser built from the given session id serialiser.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionPropertiesEventBatch}: the conversation id, the number of events,
 * then each event in the protocol 16 event encoding without a conversation id.
 */
@Immutable
@CommandSerialiser(spec = "session-properties-event-batch", valueType = SessionPropertiesEventBatch.class)
public final class SessionPropertiesEventBatchSerialiser extends AbstractSerialiser<SessionPropertiesEventBatch> {

    private final ConversationIdSerialiser theConversationIdSerialiser;
    private final Protocol16SessionPropertiesEventSerialiser theEventSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     * @param conversationIdSerialiser the conversation id serialiser
     */
    public SessionPropertiesEventBatchSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
        // Events are encoded with the session id serialiser passed to this constructor. The
        // conversation id serialiser is used only for the batch header.
        theEventSerialiser = new Protocol16SessionPropertiesEventSerialiser(sessionIdSerialiser);
    }

    @Override
    public void write(OutputStream out, SessionPropertiesEventBatch value) throws IOException {
        theConversationIdSerialiser.write(out, value.getContext());
        // The count is taken from the list size before the loop, so the list must not change
        // between this call and the iteration below.
        EncodedDataCodec.writeInt32(out, value.getEvents().size());
        for (SessionPropertiesEvent event : value.getEvents()) {
            theEventSerialiser.write(out, event);
        }
    }

    @Override
    protected SessionPropertiesEventBatch readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = theConversationIdSerialiser.read(in);
        final int size = EncodedDataCodec.readInt32(in);
        // A negative count, for example from a corrupt stream, is rejected here. Without this
        // check it would reach the ArrayList constructor, which throws IllegalArgumentException
        // for a negative capacity.
        if (size < 0) {
            throw new IOException("Invalid event count " + size);
        }
        final List<SessionPropertiesEvent> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A count of zero yields an empty list and no further reads.
            events.add(theEventSerialiser.read(in));
        }
        return new SessionPropertiesEventBatch(cid, events);
    }
}
