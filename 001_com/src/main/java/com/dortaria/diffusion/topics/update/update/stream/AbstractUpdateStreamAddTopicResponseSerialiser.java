/*
 * Encodes an add-topic update stream response as one byte for the topic creation result, followed
 * by the stream identifier. Each subclass chooses the identifier's form through writeId and
 * readId. Write and read keep the same order, so the result byte comes first on both sides.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base serialiser for {@link UpdateStreamAddTopicResponse}: the creation result byte, then the
 * stream identifier in the form of the protocol.
 */
@Immutable
abstract class AbstractUpdateStreamAddTopicResponseSerialiser extends AbstractSerialiser<UpdateStreamAddTopicResponse> {

    /**
     * Only CREATED and EXISTS are mapped, to bytes 0 and 1 in both directions, so these two bytes
     * are the wire values of the result.
     */
    private static final EnumConverter<TopicCreationResult> RESULTS =
        new EnumConverter.Builder<>(TopicCreationResult.class)
            .bimap(0, TopicCreationResult.CREATED)
            .bimap(1, TopicCreationResult.EXISTS)
            .build();

    @Override
    public final void write(OutputStream out, UpdateStreamAddTopicResponse value) throws IOException {
        // The result byte goes before the identifier so that readUnchecked can decode it before
        // handing the rest of the stream to readId.
        EncodedDataCodec.writeByte(out, RESULTS.toByte(value.getCreationResult()));
        writeId(out, value.getStreamId());
    }

    @Override
    protected final UpdateStreamAddTopicResponse readUnchecked(InputStream in) throws IOException {
        final TopicCreationResult result = RESULTS.fromByte(EncodedDataCodec.readByte(in));
        return new UpdateStreamAddTopicResponse(result, readId(in));
    }

    /**
     * Writes the stream identifier.
     */
    abstract void writeId(OutputStream out, UpdateStreamId id) throws IOException;

    /**
     * Reads the stream identifier.
     */
    abstract UpdateStreamId readId(InputStream in) throws IOException;
}
