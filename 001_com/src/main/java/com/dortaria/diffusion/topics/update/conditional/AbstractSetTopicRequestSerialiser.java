/*
 * Writes and reads set-topic requests as the path string, the topic type as one byte, the value as
 * a byte array, then the constraint through the supplied constraint serialiser. readUnchecked
 * reads the same fields in the same order and rebuilds the request, so both methods must change
 * together. Concrete subclasses pick the constraint serialiser and so the constraint encoding.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.constraints.AbstractUpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetTopicRequest} objects.
 *
 */
@Immutable
abstract class AbstractSetTopicRequestSerialiser extends AbstractSerialiser<SetTopicRequest> {

    /**
     * Shared by every subclass, this maps each TopicType to and from its single-byte code in both
     * directions, built from the code table that includes an unknown code.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    /* package */AbstractSetTopicRequestSerialiser(AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {

        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.io.serialisation.Writer#write(java.io.OutputStream
     * , java.lang.Object)
     */
    @Override
    public final void write(OutputStream out, SetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The topic type takes exactly one byte on the wire, as its code from TOPIC_TYPES.
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser
     * #readUnchecked(java.io.InputStream)
     */
    @Override
    protected final SetTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // The byte is turned back into a TopicType through the same converter that wrote it.
        final TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        final byte[] bytes = EncodedDataCodec.readByteArray(in);
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        return new SetTopicRequest(path, topicType, IBytes.toIBytes(bytes), constraint);
    }
}
