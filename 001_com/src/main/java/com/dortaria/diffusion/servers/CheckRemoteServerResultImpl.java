/*
 * Holds a remote server's connection state and failure message as a non-null pair that is compared
 * and hashed by both values.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServers.CheckRemoteServerResult}.
 */
@Immutable
public final class CheckRemoteServerResultImpl implements RemoteServers.CheckRemoteServerResult {

    private final ConnectionState theState;
    private final String theFailureMessage;

    /**
     * Constructor.
     *
     * @param state the connection state
     * @param failureMessage the failure message, empty if none
     */
    public CheckRemoteServerResultImpl(ConnectionState state, String failureMessage) {
        // Both arguments are required. A null fails here with a NullPointerException naming the
        // argument, so the getters, equals and hashCode never meet null.
        theState = Objects.requireNonNull(state, "state is null");
        theFailureMessage = Objects.requireNonNull(failureMessage, "failureMessage is null");
    }

    @Override
    public ConnectionState getConnectionState() {
        return theState;
    }

    @Override
    public String getFailureMessage() {
        return theFailureMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CheckRemoteServerResultImpl)) {
            return false;
        }
        final CheckRemoteServerResultImpl other = (CheckRemoteServerResultImpl) o;
        // States are enum constants, so comparing by identity is enough. Messages are compared by
        // content, so an empty message differs from one holding a single space.
        return theState == other.theState && theFailureMessage.equals(other.theFailureMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theState, theFailureMessage);
    }

    @Override
    public String toString() {
        return "CheckRemoteServerResult[state=" + theState + ", failureMessage=" + theFailureMessage + ']';
    }
}
