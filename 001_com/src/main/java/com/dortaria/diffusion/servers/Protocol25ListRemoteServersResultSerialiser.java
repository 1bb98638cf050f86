/*
 * Registers, under the protocol 25 spec, a serialiser for list-remote-servers results. It has no
 * code of its own, so its encoding comes from the abstract base, which is given the protocol 25
 * remote server serialiser here.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser for {@link ListRemoteServersResult} for protocol version 25
 */
@CommandSerialiser(
    spec = "protocol25-list-remote-servers-result",
    valueType = ListRemoteServersResult.class)
public final class Protocol25ListRemoteServersResultSerialiser
    extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     */
    public Protocol25ListRemoteServersResultSerialiser(Protocol25RemoteServerSerialiser remoteServerSerialiser) {
        super(remoteServerSerialiser);
    }

}
