/*
 * Encodes a forwarded request as conversation id, session id, path, the sending session's
 * properties as a string map, data type name and request bytes. Decoding reads the same six fields
 * in the same order and builds a new request from them. Each field uses the serialiser or codec
 * call that matches it on the other side, so the two methods must change together.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientForwardSendRequest}. Writes context, sessionId, path, sessionProperties, dataType, request, in that order.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-forward-send-request", valueType = MessagingClientForwardSendRequest.class)
public final class MessagingClientForwardSendRequestSerialiser extends AbstractSerialiser<MessagingClientForwardSendRequest> {

    /**
     * Writes and reads the leading conversation id.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;
    /**
     * Writes and reads the session id that follows the conversation id.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;
    /**
     * Turns the type name read from the stream back into a DataType.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the ConversationIdSerialiser
     * @param sessionIdSerialiser the SessionIdSerialiser
     * @param dataTypes the DataTypes
     */
    public MessagingClientForwardSendRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser, SessionIdSerialiser sessionIdSerialiser, DataTypes dataTypes) {
        theConversationIdSerialiser = conversationIdSerialiser;
        theSessionIdSerialiser = sessionIdSerialiser;
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, MessagingClientForwardSendRequest value) throws IOException {
        // Fields go out in the order context, session id, path, properties, type name, bytes;
        // readUnchecked expects exactly this order.
        theConversationIdSerialiser.write(out, value.getContext());
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getPath());
        // The properties map sits between the path and the type name, so encoding it differently
        // here than in readStringMap would shift every later field.
        SerialisationUtils.writeStringMap(out, value.getSessionProperties());
        // The type is sent by name; the receiving DataTypes must know that name to restore it.
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArrayInternal());
    }

    @Override
    protected MessagingClientForwardSendRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId context = theConversationIdSerialiser.read(in);
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        // Read after the path and before the type name, mirroring write.
        final Map<String, String> sessionProperties = SerialisationUtils.readStringMap(in);
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientForwardSendRequest(context, sessionId, path, sessionProperties, dataType, request);
    }
}
