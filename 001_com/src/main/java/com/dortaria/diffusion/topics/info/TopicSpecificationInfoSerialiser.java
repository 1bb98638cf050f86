/*
 * Converts a topic specification notice to and from bytes. write emits the topic id with
 * writeInt32, then the path as a string, then the specification through the protocol 14 serialiser
 * given to the constructor. readUnchecked reads the same three parts in that order. The nested
 * serialiser decides how the specification is laid out.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The serialiser of {@link TopicSpecificationInfo} values: the topic id, the topic path, then the
 * topic specification in the protocol 14 format.
 */
@Immutable
@CommandSerialiser(
    spec = "topic-specification-info",
    valueType = TopicSpecificationInfo.class
)
public final class TopicSpecificationInfoSerialiser extends AbstractSerialiser<TopicSpecificationInfo> {

    /**
     * Handles the specification part only; this class writes the id and the path around it.
     */
    private final Protocol14TopicSpecificationSerialiser specificationSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     */
    public TopicSpecificationInfoSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser) {
        this.specificationSerialiser = specificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSpecificationInfo value) throws IOException {
        // The id comes first, so readUnchecked reads an int before the path.
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeString(out, value.getPath());
        specificationSerialiser.write(out, value.getSpecification());
    }

    @Override
    protected TopicSpecificationInfo readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final String path = EncodedDataCodec.readString(in);
        // The specification is read with the nested serialiser's public read, the counterpart of
        // the write call used above.
        return new TopicSpecificationInfo(topicId, path, specificationSerialiser.read(in));
    }
}
