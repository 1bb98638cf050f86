package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

/**
 * The serialiser/deserialiser of {@link CreateRemoteServerResult} values used by protocol v18
 */
@CommandSerialiser(
    spec = "protocol18-create-remote-server-result",
    valueType = CreateRemoteServerResult.class
)
public final class Protocol18CreateRemoteServerResultSerialiser extends AbstractCreateRemoteServerResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser the remote server serialiser
     * @param errorReportSerialiser the error report serialiser
     */
    public Protocol18CreateRemoteServerResultSerialiser(
        Protocol18RemoteServerSerialiser remoteServerSerialiser,
        ErrorReportSerialiser errorReportSerialiser
    ) {
        // With the protocol 18 server serialiser, a successful result carries no missing topic
        // notification filter.
        super(remoteServerSerialiser, errorReportSerialiser);
    }

}
