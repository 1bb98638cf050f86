/*
 * Encodes a secondary acceptor registration for the secondary-acceptor-registration spec as two
 * strings, server name then request id. It decodes the value by reading the two strings back in
 * that order into a new instance.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser of {@link SecondaryAcceptorRegistration}.
 */
@CommandSerialiser(
    spec = "secondary-acceptor-registration",
    valueType = SecondaryAcceptorRegistration.class)
public final class SecondaryAcceptorRegistrationSerialiser
    extends AbstractSerialiser<SecondaryAcceptorRegistration> {

    @Override
    public void write(OutputStream out, SecondaryAcceptorRegistration value) throws IOException {
        // This order must match readUnchecked, which takes the first string as the server name.
        EncodedDataCodec.writeString(out, value.getServerName());
        EncodedDataCodec.writeString(out, value.getRequestId());
    }

    @Override
    protected SecondaryAcceptorRegistration readUnchecked(InputStream inputStream) throws IOException {
        final String name = EncodedDataCodec.readString(inputStream);
        final String requestId = EncodedDataCodec.readString(inputStream);
        // The decoded instance holds exactly the strings read, with no conversion of empty values.
        return new SecondaryAcceptorRegistration(name, requestId);
    }

}
