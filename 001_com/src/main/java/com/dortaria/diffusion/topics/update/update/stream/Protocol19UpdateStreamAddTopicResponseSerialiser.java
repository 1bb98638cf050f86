/*
 * Gives the shared add-topic response layout the full identifier form. The creation result byte is
 * therefore followed by partition, instance and generation, through the injected identifier
 * serialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamAddTopicResponse} from protocol 19: the full stream identifier.
 */
@Immutable
@CommandSerialiser(spec = "protocol19-update-stream-add-topic-response", valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol19UpdateStreamAddTopicResponseSerialiser extends AbstractUpdateStreamAddTopicResponseSerialiser {

    private final UpdateStreamIdSerialiser theIdSerialiser;

    /**
     * Constructor.
     *
     * @param idSerialiser the stream identifier serialiser
     */
    public Protocol19UpdateStreamAddTopicResponseSerialiser(UpdateStreamIdSerialiser idSerialiser) {
        // Stored without a null check; a null here shows up as an exception on the first writeId
        // or readId call.
        theIdSerialiser = idSerialiser;
    }

    @Override
    void writeId(OutputStream out, UpdateStreamId id) throws IOException {
        // Unlike the protocol 15 form, this form keeps the partition.
        theIdSerialiser.write(out, id);
    }

    @Override
    UpdateStreamId readId(InputStream in) throws IOException {
        return theIdSerialiser.read(in);
    }
}
