/*
 * Converts a MessagingSendRequest to and from a stream as three fields: the path string, the data
 * type's name string, then the request bytes. write and readUnchecked must keep the same field
 * order. Reading turns the type name back into a DataType through the DataTypes given at
 * construction.
 */
package com.dortaria.diffusion.command.commands.send;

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
 * Serialiser for {@link MessagingSendRequest}. Writes path, dataType, request, in that order.
 */
@Immutable
@CommandSerialiser(spec = "messaging-send-request", valueType = MessagingSendRequest.class)
public final class MessagingSendRequestSerialiser extends AbstractSerialiser<MessagingSendRequest> {

    /**
     * Used only by readUnchecked, to turn the type name read from the stream back into a DataType.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the DataTypes
     */
    public MessagingSendRequestSerialiser(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, MessagingSendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // Only the type's name goes on the wire, so the reading side must hold a DataTypes that
        // knows the same name.
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        // The request goes out as a plain byte array, and readUnchecked wraps it in IBytes again.
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArrayInternal());
    }

    @Override
    protected MessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // Reads the name that write produced and looks it up.
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingSendRequest(path, dataType, request);
    }
}
