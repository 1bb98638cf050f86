/*
 * Writes and reads add-and-set topic requests as four fields in a fixed order: the path as a
 * string, the topic specification through the specification serialiser, the value as a byte array,
 * then the constraint through the constraint serialiser. readUnchecked must consume the fields in
 * exactly the order write produces them, or later fields would be decoded from the wrong bytes.
 * Subclasses differ only in which constraint serialiser they supply, so the constraint encoding is
 * the one part of the wire form that varies.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.AbstractUpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AddAndSetTopicRequest} objects.
 *
 */
@Immutable
abstract class AbstractAddAndSetTopicRequestSerialiser extends AbstractSerialiser<AddAndSetTopicRequest> {

    /**
     * Held under the general Serialiser type, although the constructor only accepts the Protocol14
     * specification serialiser.
     */
    private final Serialiser<TopicSpecification> theSpecificationSerialiser;
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser update constraint serialiser
     */
    /* package */AbstractAddAndSetTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {

        theSpecificationSerialiser = specificationSerialiser;
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.io.serialisation.Writer#write(java.io.OutputStream
     * , java.lang.Object)
     */
    @Override
    public final void write(OutputStream out, AddAndSetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        theSpecificationSerialiser.write(out, value.getTopicSpecification());
        // The value is written as a length-delimited byte array taken from the request's IBytes.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser
     * #readUnchecked(java.io.InputStream)
     */
    @Override
    protected final AddAndSetTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = theSpecificationSerialiser.read(in);
        final byte[] bytes = EncodedDataCodec.readByteArray(in);
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The raw bytes are wrapped back into IBytes so the rebuilt request holds the same kind of
        // value that write received.
        return new AddAndSetTopicRequest(path, specification, IBytes.toIBytes(bytes), constraint);
    }
}
