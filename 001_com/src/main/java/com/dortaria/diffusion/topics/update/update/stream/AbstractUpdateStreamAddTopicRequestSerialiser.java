/*
 * Encodes and decodes an UpdateStreamAddTopicRequest as the path string, then the full topic
 * specification, then the update constraint. Each of the last two fields is handled by its own
 * injected serialiser. The specification serialiser is always typed as the Protocol14 one, while
 * the constraint serialiser varies by subclass. So concrete variants differ only in their trailing
 * constraint bytes. Reading must follow the same three-step order as writing.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.AbstractUpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base serialiser for add topic to update stream command.
 *
 */
@Immutable
abstract class AbstractUpdateStreamAddTopicRequestSerialiser
    extends AbstractSerialiser<UpdateStreamAddTopicRequest> {

    /**
     * Typed to accept only a Protocol14TopicSpecificationSerialiser through the constructor,
     * whatever the subclass.
     */
    private final Serialiser<TopicSpecification> theSpecificationSerialiser;

    /**
     * Chosen by the subclass; it is the only part of the wire format that differs between
     * subclasses.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    AbstractUpdateStreamAddTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {

        theSpecificationSerialiser = specificationSerialiser;
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, UpdateStreamAddTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The specification sits between the path and the constraint, so the constraint is read
        // only after the specification serialiser has consumed all of its bytes.
        theSpecificationSerialiser.write(out, value.getTopicSpecification());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    /**
     * The deprecation suppression covers this method only; write carries none.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected final UpdateStreamAddTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = theSpecificationSerialiser.read(in);
        final UpdateConstraint updateConstraint = theUpdateConstraintSerialiser.read(in);
        return new UpdateStreamAddTopicRequest(path, specification, updateConstraint);
    }

}
