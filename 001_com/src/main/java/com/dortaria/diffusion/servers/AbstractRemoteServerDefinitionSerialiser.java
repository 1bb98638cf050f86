/*
 * Encodes a remote server definition as the remote server fields, in the subclass's protocol
 * format, followed by its credentials. Reading takes the same two parts in the same order and
 * combines them into a definition.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The serialiser/deserialiser of {@link RemoteServerDefinition} values.
 *
 */
@Immutable
abstract class AbstractRemoteServerDefinitionSerialiser extends AbstractSerialiser<RemoteServerDefinition> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;
    private final CredentialsSerialiser theCredentialsSerialiser;

    AbstractRemoteServerDefinitionSerialiser(
        AbstractRemoteServerSerialiser theRemoteServerSerialiser,
        CredentialsSerialiser theCredentialsSerialiser
    ) {
        this.theRemoteServerSerialiser = theRemoteServerSerialiser;
        this.theCredentialsSerialiser = theCredentialsSerialiser;
    }

    @Override
    public final void write(OutputStream stream, RemoteServerDefinition value) throws IOException {
        // The definition is passed straight to the server serialiser, so its server fields are
        // written exactly as a plain remote server would be; the credentials follow them.
        theRemoteServerSerialiser.write(stream, value);
        theCredentialsSerialiser.write(stream, value.getCredentials());
    }

    @Override
    protected final RemoteServerDefinition readUnchecked(InputStream stream) throws IOException {
        // The server must be read before the credentials to match the write order.
        final RemoteServers.RemoteServer remoteServer = theRemoteServerSerialiser.read(stream);
        // createDefinition takes a RemoteServerImpl, so the server serialiser's read must return
        // that class or the cast throws ClassCastException.
        return RemoteServerDefinitionImpl.createDefinition(
            (RemoteServerImpl) remoteServer,
            theCredentialsSerialiser.read(stream)
        );
    }
}
