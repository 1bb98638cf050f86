/*
 * Encodes control handler registration parameters as the service id (32-bit) followed by the
 * control group name, and decodes the same two fields in order.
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
 * Serialiser for {@link ControlRegistrationParameters}. Writes serviceDefinition, controlGroup, in that order.
 */
@Immutable
@CommandSerialiser(spec = "control-registration-parameters", valueType = ControlRegistrationParameters.class)
public final class ControlRegistrationParametersSerialiser extends AbstractSerialiser<ControlRegistrationParameters> {


    /**
     * Constructor.
     */
    public ControlRegistrationParametersSerialiser() {
    }

    @Override
    public void write(OutputStream out, ControlRegistrationParameters value) throws IOException {
        // Only the service's numeric id is written; a null service definition throws
        // NullPointerException.
        EncodedDataCodec.writeInt32(out, value.getServiceDefinition().getID());
        EncodedDataCodec.writeString(out, value.getControlGroup().getName());
    }

    @Override
    protected ControlRegistrationParameters readUnchecked(InputStream in) throws IOException {
        // RegistrationSerialisation.readService reads back the service at the position where
        // writeInt32 put its id.
        final ServiceDefinition<?, ?> serviceDefinition = RegistrationSerialisation.readService(in);
        // The group name "default" maps to the shared DEFAULT instance; any other name gives a new
        // group that still compares equal by name.
        final ControlGroup controlGroup = ControlGroup.of(EncodedDataCodec.readString(in));
        return new ControlRegistrationParameters(serviceDefinition, controlGroup);
    }
}
