package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The serialiser/deserialiser of {@link RemoteServerDefinition} values used by protocol v18
 */
@CommandSerialiser(
    spec = "protocol18-remote-server-definition",
    valueType = RemoteServerDefinition.class
)
public final class Protocol18RemoteServerDefinitionSerialiser extends AbstractRemoteServerDefinitionSerialiser {

    /**
     * Constructor.
     *
     * @param theRemoteServerSerialiser the remote server serialiser
     * @param theCredentialsSerialiser the credentials serialiser
     */
    public Protocol18RemoteServerDefinitionSerialiser(
        Protocol18RemoteServerSerialiser theRemoteServerSerialiser,
        CredentialsSerialiser theCredentialsSerialiser
    ) {
        // The server part is written in protocol 18 form, with no missing topic notification
        // filter.
        super(theRemoteServerSerialiser, theCredentialsSerialiser);
    }
}
