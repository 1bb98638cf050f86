/*
 * Converts a change principal request to and from a stream. The principal is sent as an encoded
 * string, then the credentials are handed to an injected credentials serialiser. Reading runs the
 * same two steps in the same order to rebuild the request.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangePrincipalRequest}. Writes principal, credentials, in that order.
 */
@Immutable
@CommandSerialiser(spec = "change-principal-request", valueType = ChangePrincipalRequest.class)
public final class ChangePrincipalRequestSerialiser extends AbstractSerialiser<ChangePrincipalRequest> {

    /**
     * The caller supplies this serialiser, and both directions use it, so the credentials format
     * is whatever it writes and reads.
     */
    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser the CredentialsSerialiser
     */
    public ChangePrincipalRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        theCredentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, ChangePrincipalRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // The credentials follow the principal with no length or marker around them, so the reader
        // relies on the credentials serialiser consuming exactly the bytes it wrote.
        theCredentialsSerialiser.write(out, value.getCredentials());
    }

    @Override
    protected ChangePrincipalRequest readUnchecked(InputStream in) throws IOException {
        // The principal is read first to match write; reading the credentials first would misparse
        // the whole request.
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = theCredentialsSerialiser.read(in);
        return new ChangePrincipalRequest(principal, credentials);
    }
}
