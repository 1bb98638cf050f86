/*
 * Encodes a create-update-stream response as its complete stream identifier, partition included,
 * by handing the identifier to an injected UpdateStreamIdSerialiser in both directions.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CreateUpdateStreamResponse} from protocol 19: the full stream identifier.
 */
@Immutable
@CommandSerialiser(spec = "protocol19-create-update-stream-response", valueType = CreateUpdateStreamResponse.class)
public final class Protocol19CreateUpdateStreamResponseSerialiser
    extends AbstractSerialiser<CreateUpdateStreamResponse> {

    /**
     * Serialiser for the shared identifier; this class adds no bytes of its own around what it
     * writes.
     */
    private final UpdateStreamIdSerialiser theIdSerialiser;

    /**
     * Constructor.
     *
     * @param idSerialiser the stream identifier serialiser
     */
    public Protocol19CreateUpdateStreamResponseSerialiser(UpdateStreamIdSerialiser idSerialiser) {
        // The argument is stored without a null check, so a null serialiser fails only on the
        // first write or read.
        theIdSerialiser = idSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamResponse value) throws IOException {
        theIdSerialiser.write(out, value.getStreamId());
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        // Reads exactly what write produced: partition, instance, then generation.
        return new CreateUpdateStreamResponse(theIdSerialiser.read(in));
    }
}
