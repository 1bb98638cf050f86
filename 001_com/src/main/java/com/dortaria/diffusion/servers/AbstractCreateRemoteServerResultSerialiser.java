/*
 * Encodes a create-remote-server result as its list of error reports followed by the remote
 * server, which is present only when that list is empty. The server goes through the
 * protocol-specific serialiser that the subclass supplies. The reader relies on the decoded error
 * list to decide whether a server follows, so both sides must keep this rule.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The serialiser/deserialiser of {@link CreateRemoteServerResult} values.
 * <P>
 * The remote server is only written when there are no errors.
 *
 */
abstract class AbstractCreateRemoteServerResultSerialiser extends AbstractSerialiser<CreateRemoteServerResult> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;
    private final ErrorReportSerialiser theErrorReportSerialiser;

    AbstractCreateRemoteServerResultSerialiser(
        AbstractRemoteServerSerialiser theRemoteServerSerialiser,
        ErrorReportSerialiser theErrorReportSerialiser
    ) {
        this.theRemoteServerSerialiser = theRemoteServerSerialiser;
        this.theErrorReportSerialiser = theErrorReportSerialiser;
    }

    @Override
    public final void write(OutputStream stream, CreateRemoteServerResult value) throws IOException {
        // getErrors must not return null, since isEmpty is called on it below.
        final List<ErrorReport> errors = value.getErrors();
        writeCollection(
            stream,
            theErrorReportSerialiser,
            errors
        );
        // Any server held by a result that has errors is dropped and not written.
        if (errors.isEmpty()) {
            theRemoteServerSerialiser.write(stream, value.getRemoteServer());
        }
    }

    @Override
    protected final CreateRemoteServerResult readUnchecked(InputStream stream) throws IOException {
        final List<ErrorReport> errors = readList(stream, theErrorReportSerialiser);
        final RemoteServers.RemoteServer remoteServer;
        // Mirrors the writer: an empty list means a server follows; otherwise the result pairs the
        // errors with a null server and reads nothing more.
        if (errors.isEmpty()) {
            remoteServer = theRemoteServerSerialiser.read(stream);
        } else {
            remoteServer = null;
        }
        return new CreateRemoteServerResult(remoteServer, errors);
    }
}
