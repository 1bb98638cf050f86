/*
 * Encodes an update stream request as the full stream identifier, written by the injected
 * identifier serialiser, followed by the update bytes as a byte array. Reading takes the same two
 * parts in the same order.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamRequest}: the stream identifier, then the bytes.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-request", valueType = UpdateStreamRequest.class)
public final class UpdateStreamRequestSerialiser extends AbstractSerialiser<UpdateStreamRequest> {

    private final UpdateStreamIdSerialiser theIdSerialiser;

    /**
     * Constructor.
     *
     * @param idSerialiser the stream identifier serialiser
     */
    public UpdateStreamRequestSerialiser(UpdateStreamIdSerialiser idSerialiser) {
        // Stored without a null check, so a null serialiser fails only on first use.
        theIdSerialiser = idSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamRequest value) throws IOException {
        theIdSerialiser.write(out, value.getStreamId());
        // The bytes follow the identifier and are read back with readByteArray into a new IBytes.
        EncodedDataCodec.writeByteArray(out, value.getBytes().toByteArrayInternal());
    }

    @Override
    protected UpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        final UpdateStreamId streamId = theIdSerialiser.read(in);
        // The identifier must be read first, because it comes before the bytes on the wire.
        return new UpdateStreamRequest(streamId, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
