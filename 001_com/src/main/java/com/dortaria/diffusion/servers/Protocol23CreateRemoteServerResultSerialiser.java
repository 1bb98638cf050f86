package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

/**
 * The serialiser/deserialiser of {@link CreateRemoteServerResult} values used by protocol v23
 */
@CommandSerialiser(
    spec = "protocol23-create-remote-server-result",
    valueType = CreateRemoteServerResult.class
)
public final class Protocol23CreateRemoteServerResultSerialiser extends AbstractCreateRemoteServerResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser the remote server serialiser
     * @param errorReportSerialiser the error report serialiser
     */
    public Protocol23CreateRemoteServerResultSerialiser(
        Protocol23RemoteServerSerialiser remoteServerSerialiser,
        ErrorReportSerialiser errorReportSerialiser
    ) {
        // Protocol 23 server serialiser, so a successful result includes the missing topic
        // notification filter.
        super(remoteServerSerialiser, errorReportSerialiser);
    }

}
