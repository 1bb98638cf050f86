/*
 * Converts topic control registration parameters to and from bytes: the service as its numeric id,
 * then the control group by name, then the topic path. The reader must take the fields in exactly
 * the order the writer emits them.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicControlRegistrationParameters}. Writes serviceDefinition, controlGroup, topicPath, in that order.
 */
@Immutable
@CommandSerialiser(spec = "topic-control-registration-parameters", valueType = TopicControlRegistrationParameters.class)
public final class TopicControlRegistrationParametersSerialiser extends AbstractSerialiser<TopicControlRegistrationParameters> {


    /**
     * Constructor.
     */
    public TopicControlRegistrationParametersSerialiser() {
    }

    /**
     * A null service definition or control group fails with NullPointerException, possibly after
     * earlier fields have been written.
     */
    @Override
    public void write(OutputStream out, TopicControlRegistrationParameters value) throws IOException {
        // Only the numeric id is sent, so the reader must map it back through the common services
        // table.
        EncodedDataCodec.writeInt32(out, value.getServiceDefinition().getID());
        EncodedDataCodec.writeString(out, value.getControlGroup().getName());
        EncodedDataCodec.writeString(out, value.getTopicPath());
    }

    @Override
    protected TopicControlRegistrationParameters readUnchecked(InputStream in) throws IOException {
        // Throws IOException for an id that is negative, past the end of the table, or without an
        // entry.
        final ServiceDefinition<?, ?> serviceDefinition = RegistrationSerialisation.readService(in);
        // The control group travels as its name and is recreated here.
        final ControlGroup controlGroup = ControlGroup.of(EncodedDataCodec.readString(in));
        final String topicPath = EncodedDataCodec.readString(in);
        return new TopicControlRegistrationParameters(serviceDefinition, controlGroup, topicPath);
    }
}
