/*
 * Encodes a FilterResponse from one session. The conversation id and the session id come first,
 * then a marker byte selects the outcome: 0 with a MessagingResponse, or 1 with an error reason
 * code and description. write picks the branch by whether the error reason is null. readUnchecked
 * rebuilds a response whose unused half is null and throws an IOException for any other marker.
 * The three serialisers supplied to the constructor handle the nested parts.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FilterResponse}: the conversation id, the session id, then a byte 0
 * followed by the response, or a byte 1 followed by the error reason code and description.
 */
@Immutable
@CommandSerialiser(spec = "filter-response", valueType = FilterResponse.class)
public final class FilterResponseSerialiser extends AbstractSerialiser<FilterResponse> {

    private final ConversationIdSerialiser theConversationIdSerialiser;
    private final SessionIdSerialiser theSessionIdSerialiser;
    private final MessagingResponseSerialiser theResponseSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the conversation id serialiser
     * @param sessionIdSerialiser the session id serialiser
     * @param responseSerialiser the messaging response serialiser
     */
    public FilterResponseSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        SessionIdSerialiser sessionIdSerialiser,
        MessagingResponseSerialiser responseSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
        theSessionIdSerialiser = sessionIdSerialiser;
        theResponseSerialiser = responseSerialiser;
    }

    @Override
    public void write(OutputStream out, FilterResponse value) throws IOException {
        // The conversation id is written first and read first, and it becomes the context of the
        // rebuilt response.
        theConversationIdSerialiser.write(out, value.getContext());
        theSessionIdSerialiser.write(out, value.getSessionId());
        // Success is decided by a null error reason, not by a non-null response, so a value with
        // neither set goes through the 0 branch and passes its null response to the response
        // serialiser.
        final ErrorReason reason = value.getErrorReason();
        if (reason == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            theResponseSerialiser.write(out, value.getResponse());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            // The code goes before the description, and readUnchecked reads them in that order to
            // build a new ErrorReason.
            EncodedDataCodec.writeInt32(out, reason.getReasonCode());
            EncodedDataCodec.writeString(out, reason.getDescription());
        }
    }

    @Override
    protected FilterResponse readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = theConversationIdSerialiser.read(in);
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            // On success the error reason is null, mirroring the null check that write used to
            // choose this branch.
            return new FilterResponse(cid, sessionId, theResponseSerialiser.read(in), null);
        }
        if (option != 1) {
            throw new IOException("Invalid filter response option " + option);
        }
        final int code = EncodedDataCodec.readInt32(in);
        return new FilterResponse(cid, sessionId, null, new ErrorReason(code, EncodedDataCodec.readString(in)));
    }
}
