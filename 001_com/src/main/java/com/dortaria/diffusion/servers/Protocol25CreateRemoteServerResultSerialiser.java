package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

/**
 * The serialiser/deserialiser of {@link CreateRemoteServerResult} values used by protocol v25
 */
@CommandSerialiser(
    spec = "protocol25-create-remote-server-result",
    valueType = CreateRemoteServerResult.class
)
public final class Protocol25CreateRemoteServerResultSerialiser extends AbstractCreateRemoteServerResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser the remote server serialiser
     * @param errorReportSerialiser the error report serialiser
     */
    public Protocol25CreateRemoteServerResultSerialiser(
        Protocol25RemoteServerSerialiser remoteServerSerialiser,
        ErrorReportSerialiser errorReportSerialiser
    ) {
        // Only the remote server serialiser differs from the earlier versions. The superclass
        // handles the error list and the conditional server.
        super(remoteServerSerialiser, errorReportSerialiser);
    }

}
