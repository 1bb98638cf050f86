/*
 * Encodes and decodes a CreateUpdateStreamAndSetRequest as four fields in a fixed order. The path
 * goes first as a string, then the topic type as a single byte, then the value as a byte array,
 * and last the update constraint. The constraint is written by whichever constraint serialiser the
 * concrete subclass supplies. The code writes no field tags, so write and readUnchecked must keep
 * the same order, or every later field is misread. Both methods are final, so subclasses can only
 * choose the constraint format.
 */
package com.dortaria.diffusion.topics.update.update.stream;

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
 * Base serialiser for create stream for updates on a path, set value command.
 *
 */
@Immutable
abstract class AbstractCreateUpdateStreamAndSetRequestSerialiser
    extends AbstractSerialiser<CreateUpdateStreamAndSetRequest> {

    /**
     * Static and shared by every instance; it turns a TopicType into the one-byte code written
     * after the path, and back again on read.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    /**
     * Comes from the subclass constructor, so the constraint bytes at the end of the message
     * follow that subclass's format.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    AbstractCreateUpdateStreamAndSetRequestSerialiser(
            AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {

        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, CreateUpdateStreamAndSetRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        // The value is sent as the raw bytes of the request's IBytes, and readUnchecked wraps them
        // back with IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        // The constraint comes last, so its format can vary between subclasses without moving the
        // fields before it.
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final CreateUpdateStreamAndSetRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        final byte[] values = EncodedDataCodec.readByteArray(in);
        final UpdateConstraint updateConstraint = theUpdateConstraintSerialiser.read(in);
        // The decoded fields are passed in the same order the request constructor declares them.
        return new CreateUpdateStreamAndSetRequest(path, topicType, IBytes.toIBytes(values), updateConstraint);
    }

}
