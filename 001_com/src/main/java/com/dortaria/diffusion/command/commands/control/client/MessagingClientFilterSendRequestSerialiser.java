/*
 * Encodes a filter send request as conversation id, filter string, path string, data type name and
 * request bytes, and decodes them in the same order into a new request. The data type crosses the
 * wire by name only, so the DataTypes on the reading side must resolve that name.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientFilterSendRequest}. Writes context, filter, path, dataType, request, in that order.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-filter-send-request", valueType = MessagingClientFilterSendRequest.class)
public final class MessagingClientFilterSendRequestSerialiser extends AbstractSerialiser<MessagingClientFilterSendRequest> {

    /**
     * Handles the conversation id that leads each encoded request.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;
    /**
     * Maps a data type name back to a DataType when reading.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the ConversationIdSerialiser
     * @param dataTypes the DataTypes
     */
    public MessagingClientFilterSendRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser, DataTypes dataTypes) {
        theConversationIdSerialiser = conversationIdSerialiser;
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, MessagingClientFilterSendRequest value) throws IOException {
        // The write order here must match the read order below step for step; swapping two fields
        // would make the reader take one value for another.
        theConversationIdSerialiser.write(out, value.getContext());
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeString(out, value.getPath());
        // Only the type name is written, not the DataType object.
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        // The request is written as a byte array, which the reader wraps back into IBytes.
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArrayInternal());
    }

    @Override
    protected MessagingClientFilterSendRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId context = theConversationIdSerialiser.read(in);
        final String filter = EncodedDataCodec.readString(in);
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientFilterSendRequest(context, filter, path, dataType, request);
    }
}
