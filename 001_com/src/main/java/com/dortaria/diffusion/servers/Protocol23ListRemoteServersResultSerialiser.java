package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The serialiser/deserialiser of {@link ListRemoteServersResult} values used by protocol v23.
 */
@CommandSerialiser(
    spec = "protocol23-list-remote-servers-result",
    valueType = ListRemoteServersResult.class
)
public final class Protocol23ListRemoteServersResultSerialiser extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     *
     * @param theRemoteServerSerialiser the remote server serialiser
     */
    public Protocol23ListRemoteServersResultSerialiser(
        Protocol23RemoteServerSerialiser theRemoteServerSerialiser
    ) {
        // Each listed server is written in protocol 23 form, with its filter.
        super(theRemoteServerSerialiser);
    }
}
