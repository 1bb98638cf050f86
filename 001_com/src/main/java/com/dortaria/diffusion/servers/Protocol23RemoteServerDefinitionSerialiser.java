package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The serialiser/deserialiser of {@link RemoteServerDefinition} values used by protocol v23
 */
@CommandSerialiser(
    spec = "protocol23-remote-server-definition",
    valueType = RemoteServerDefinition.class
)
public final class Protocol23RemoteServerDefinitionSerialiser extends AbstractRemoteServerDefinitionSerialiser {

    /**
     * Constructor.
     *
     * @param theRemoteServerSerialiser the remote server serialiser
     * @param theCredentialsSerialiser the credentials serialiser
     */
    public Protocol23RemoteServerDefinitionSerialiser(
        Protocol23RemoteServerSerialiser theRemoteServerSerialiser,
        CredentialsSerialiser theCredentialsSerialiser
    ) {
        // The server part is written in protocol 23 form, with the filter before the credentials.
        super(theRemoteServerSerialiser, theCredentialsSerialiser);
    }
}
