/*
 * Supplies the partition-free identifier form to the shared add-topic response layout, so the
 * creation result byte is followed only by the instance and generation.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamAddTopicResponse} before protocol 19: the stream identifier
 * has no partition.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-update-stream-add-topic-response", valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol15UpdateStreamAddTopicResponseSerialiser extends AbstractUpdateStreamAddTopicResponseSerialiser {

    @Override
    void writeId(OutputStream out, UpdateStreamId id) throws IOException {
        // Any partition held in the identifier is not written.
        UpdateStreamIdSerialiser.writeWithoutPartition(out, id);
    }

    @Override
    UpdateStreamId readId(InputStream in) throws IOException {
        // Identifiers read here always carry partition 0.
        return UpdateStreamIdSerialiser.readWithoutPartition(in);
    }
}
