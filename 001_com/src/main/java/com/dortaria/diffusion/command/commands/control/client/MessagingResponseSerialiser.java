/*
 * Encodes a response as its data type name followed by its value bytes, and decodes it by looking
 * the name up in DataTypes and wrapping the bytes.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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
 * Serialiser for {@link MessagingResponse}. Writes dataType, response, in that order.
 */
@Immutable
@CommandSerialiser(spec = "messaging-response", valueType = MessagingResponse.class)
public final class MessagingResponseSerialiser extends AbstractSerialiser<MessagingResponse> {

    /**
     * Resolves the type name read from the stream.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the DataTypes
     */
    public MessagingResponseSerialiser(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, MessagingResponse value) throws IOException {
        // The name comes before the bytes, matching the two reads in readUnchecked.
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        // The response value goes out as a byte array, which readUnchecked wraps back into IBytes.
        EncodedDataCodec.writeByteArray(out, value.getResponse().toByteArrayInternal());
    }

    /**
     * Reads the two fields in the order write emits them.
     */
    @Override
    protected MessagingResponse readUnchecked(InputStream in) throws IOException {
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes response = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingResponse(dataType, response);
    }
}
