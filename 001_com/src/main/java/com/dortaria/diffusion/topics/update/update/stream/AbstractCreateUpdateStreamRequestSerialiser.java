/*
 * Encodes and decodes a CreateUpdateStreamRequest as the path string, a one-byte topic type, and
 * then the update constraint. This is the same layout as the create-and-set request, but without
 * the value bytes. The constraint serialiser comes from the concrete subclass. Both methods are
 * final, and readUnchecked must read the fields in the order write sends them.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.constraints.AbstractUpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base serialiser for create stream for updates on a path command.
 *
 */
@Immutable
abstract class AbstractCreateUpdateStreamRequestSerialiser extends AbstractSerialiser<CreateUpdateStreamRequest> {

    /**
     * Static and shared; it converts between TopicType and the single byte written right after the
     * path.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES = TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    /**
     * Set once by the subclass constructor; it decides the format of the trailing constraint
     * bytes.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    AbstractCreateUpdateStreamRequestSerialiser(AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, CreateUpdateStreamRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        // Nothing follows the constraint, so its encoding ends the message.
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final CreateUpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        final UpdateConstraint updateConstraint = theUpdateConstraintSerialiser.read(in);
        // The fields are rebuilt into a new immutable request in the order they were read.
        return new CreateUpdateStreamRequest(path, topicType, updateConstraint);
    }

}
