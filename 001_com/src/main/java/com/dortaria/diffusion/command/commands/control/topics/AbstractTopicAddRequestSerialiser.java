/*
 * Shared TopicAddRequest encoding: the topic path string, then the specification written by a
 * serialiser the subclass supplies. write and readUnchecked are final, so subclasses differ only
 * in which specification serialiser they pass to the constructor.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicAddRequest}: the topic path, then the specification.
 */
@Immutable
abstract class AbstractTopicAddRequestSerialiser extends AbstractSerialiser<TopicAddRequest> {

    /**
     * Set by the subclass constructor. It alone decides the specification's wire form, while the
     * path encoding stays the same.
     */
    private final Serialiser<TopicSpecification> theSpecificationSerialiser;

    AbstractTopicAddRequestSerialiser(Serialiser<TopicSpecification> specificationSerialiser) {
        theSpecificationSerialiser = specificationSerialiser;
    }

    @Override
    public final void write(OutputStream out, TopicAddRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The specification follows the path directly, so its serialiser must consume exactly the
        // bytes it wrote, or anything read after it would be misaligned.
        theSpecificationSerialiser.write(out, value.getSpecification());
    }

    @Override
    protected final TopicAddRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // The path is read into a local first, so it is consumed before the specification,
        // matching write's order.
        return new TopicAddRequest(path, theSpecificationSerialiser.read(in));
    }
}
