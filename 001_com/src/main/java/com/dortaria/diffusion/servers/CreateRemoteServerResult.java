package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of creating a remote server: the server as stored, or the errors in its definition.
 */
@Immutable
public final class CreateRemoteServerResult {

    private final RemoteServers.RemoteServer theRemoteServer;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param remoteServer the remote server; null if there are errors
     * @param errors the errors, empty on success; copied
     */
    public CreateRemoteServerResult(RemoteServers.RemoteServer remoteServer, List<ErrorReport> errors) {
        theRemoteServer = remoteServer;
        // Copied, so later changes to the caller's list do not show here; a null list fails at
        // construction.
        theErrors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * @return whether the server was created
     */
    public boolean isSuccess() {
        // Success depends only on the errors being empty, not on whether a server was given.
        return theErrors.isEmpty();
    }

    /**
     * @return the remote server, or null if creation failed
     */
    public RemoteServers.RemoteServer getRemoteServer() {
        return theRemoteServer;
    }

    /**
     * @return the errors, empty on success
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreateRemoteServerResult)) {
            return false;
        }
        final CreateRemoteServerResult other = (CreateRemoteServerResult) o;
        // Objects.equals is used because the server is null when creation failed.
        return Objects.equals(theRemoteServer, other.theRemoteServer) && theErrors.equals(other.theErrors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRemoteServer, theErrors);
    }

    @Override
    public String toString() {
        return "CreateRemoteServerResult[remoteServer=" + theRemoteServer + ", errors=" + theErrors + ']';
    }
}
