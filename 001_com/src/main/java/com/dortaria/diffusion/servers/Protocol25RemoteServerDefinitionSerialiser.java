/*
 * Registers, under the protocol 25 spec, a serialiser for remote server definitions. It defines
 * only a constructor, so its encoding comes from the abstract base, which is given the protocol 25
 * remote server serialiser and a credentials serialiser.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of remote servers definitions for protocol version 25
 */
@CommandSerialiser(
    spec = "protocol25-remote-server-definition",
    valueType = RemoteServerDefinition.class)
public final class Protocol25RemoteServerDefinitionSerialiser extends AbstractRemoteServerDefinitionSerialiser {

    /**
     * Constructor.
     */
    public Protocol25RemoteServerDefinitionSerialiser(
        Protocol25RemoteServerSerialiser remoteServerSerialiser,
        CredentialsSerialiser credentialsSerialiser) {
        super(remoteServerSerialiser, credentialsSerialiser);
    }

}
