/*
 * Encodes request receiver registration parameters as the service id (32-bit), the control group
 * name, the message path and the list of session property names. It decodes the four fields back
 * in that order into a new parameters value.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessageReceiverControlRegistrationParameters}. Writes serviceDefinition, controlGroup, topicPath, sessionProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "message-receiver-control-registration-parameters", valueType = MessageReceiverControlRegistrationParameters.class)
public final class MessageReceiverControlRegistrationParametersSerialiser extends AbstractSerialiser<MessageReceiverControlRegistrationParameters> {


    /**
     * Constructor.
     */
    public MessageReceiverControlRegistrationParametersSerialiser() {
    }

    @Override
    public void write(OutputStream out, MessageReceiverControlRegistrationParameters value) throws IOException {
        // Only the service's numeric id is written; a null service definition or control group
        // throws NullPointerException on these two lines.
        EncodedDataCodec.writeInt32(out, value.getServiceDefinition().getID());
        EncodedDataCodec.writeString(out, value.getControlGroup().getName());
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // SerialisationUtils.writeStrings writes the session property names as one list, which
        // readStrings consumes on the way back.
        SerialisationUtils.writeStrings(out, value.getSessionProperties());
    }

    @Override
    protected MessageReceiverControlRegistrationParameters readUnchecked(InputStream in) throws IOException {
        final ServiceDefinition<?, ?> serviceDefinition = RegistrationSerialisation.readService(in);
        // The name "default" maps to the shared DEFAULT group; any other name gives a new group
        // that compares equal by name.
        final ControlGroup controlGroup = ControlGroup.of(EncodedDataCodec.readString(in));
        final String topicPath = EncodedDataCodec.readString(in);
        final List<String> sessionProperties = SerialisationUtils.readStrings(in);
        return new MessageReceiverControlRegistrationParameters(serviceDefinition, controlGroup, topicPath, sessionProperties);
    }
}
