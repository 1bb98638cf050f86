package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The serialiser/deserialiser of {@link ListRemoteServersResult} values used by protocol v18.
 */
@CommandSerialiser(
    spec = "protocol18-list-remote-servers-result",
    valueType = ListRemoteServersResult.class
)
public final class Protocol18ListRemoteServersResultSerialiser extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     *
     * @param theRemoteServerSerialiser the remote server serialiser
     */
    public Protocol18ListRemoteServersResultSerialiser(
        Protocol18RemoteServerSerialiser theRemoteServerSerialiser
    ) {
        // The list format is the superclass's, with each server in protocol 18 form.
        super(theRemoteServerSerialiser);
    }
}
