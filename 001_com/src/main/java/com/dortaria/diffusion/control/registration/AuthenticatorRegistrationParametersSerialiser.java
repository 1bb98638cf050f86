/*
 * Encodes an authenticator registration's parameters as the service id (32-bit), the control group
 * name and the authenticator name, and decodes them back in the same order.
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
 * Serialiser for {@link AuthenticatorRegistrationParameters}. Writes serviceDefinition, controlGroup, name, in that order.
 */
@Immutable
@CommandSerialiser(spec = "authenticator-registration-parameters", valueType = AuthenticatorRegistrationParameters.class)
public final class AuthenticatorRegistrationParametersSerialiser extends AbstractSerialiser<AuthenticatorRegistrationParameters> {


    /**
     * Constructor.
     */
    public AuthenticatorRegistrationParametersSerialiser() {
    }

    @Override
    public void write(OutputStream out, AuthenticatorRegistrationParameters value) throws IOException {
        // Only the service's numeric id goes on the wire; a null service definition or control
        // group throws NullPointerException on these lines.
        EncodedDataCodec.writeInt32(out, value.getServiceDefinition().getID());
        EncodedDataCodec.writeString(out, value.getControlGroup().getName());
        EncodedDataCodec.writeString(out, value.getName());
    }

    @Override
    protected AuthenticatorRegistrationParameters readUnchecked(InputStream in) throws IOException {
        // RegistrationSerialisation.readService rebuilds the service from the stream, where write
        // put it with writeInt32.
        final ServiceDefinition<?, ?> serviceDefinition = RegistrationSerialisation.readService(in);
        // ControlGroup.of returns the shared DEFAULT instance for the name "default" and a new
        // group for any other name; either way, groups compare by name.
        final ControlGroup controlGroup = ControlGroup.of(EncodedDataCodec.readString(in));
        final String name = EncodedDataCodec.readString(in);
        return new AuthenticatorRegistrationParameters(serviceDefinition, controlGroup, name);
    }
}
