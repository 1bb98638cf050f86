/*
 * Encodes a single-session request as session id, path, data type name and request bytes, and
 * decodes the same four fields in order. Unlike the filter and forward requests, it writes no
 * conversation id, so the encoding begins with the session id.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientSendRequest}. Writes sessionId, path, dataType, request, in that order.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-send-request", valueType = MessagingClientSendRequest.class)
public final class MessagingClientSendRequestSerialiser extends AbstractSerialiser<MessagingClientSendRequest> {

    /**
     * Writes and reads the leading session id.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;
    /**
     * Turns the type name read from the stream back into a DataType.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     * @param dataTypes the DataTypes
     */
    public MessagingClientSendRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, DataTypes dataTypes) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, MessagingClientSendRequest value) throws IOException {
        // The order session id, path, type name, bytes must match readUnchecked; any change here
        // needs the same change there.
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getPath());
        // Only the name is sent, so both ends need a DataTypes that knows it.
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArrayInternal());
    }

    @Override
    protected MessagingClientSendRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        // The byte array read last becomes the request value through IBytes.toIBytes.
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientSendRequest(sessionId, path, dataType, request);
    }
}
