/*
 * Encodes a create-update-stream response as only the instance and generation of its stream
 * identifier, leaving the partition out.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CreateUpdateStreamResponse} before protocol 19: the stream identifier
 * without its partition.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-create-update-stream-response", valueType = CreateUpdateStreamResponse.class)
public final class Protocol15CreateUpdateStreamResponseSerialiser
    extends AbstractSerialiser<CreateUpdateStreamResponse> {

    @Override
    public void write(OutputStream out, CreateUpdateStreamResponse value) throws IOException {
        // The partition is not written, so a response whose stream has a non-zero partition does
        // not come back unchanged after a round trip.
        UpdateStreamIdSerialiser.writeWithoutPartition(out, value.getStreamId());
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        // The identifier is rebuilt with partition 0, because this form carries no partition.
        return new CreateUpdateStreamResponse(UpdateStreamIdSerialiser.readWithoutPartition(in));
    }
}
