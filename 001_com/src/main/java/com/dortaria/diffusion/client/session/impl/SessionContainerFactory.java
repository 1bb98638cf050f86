package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import org.picocontainer.MutablePicoContainer;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Factory for session specific containers.
 *
 */
public interface SessionContainerFactory {

    /**
     * Start a client session.
     *
     * @param attributes The session attributes
     * @param clientDescription The client description
     * @param credentials The credentials to use for authentication
     * @param deviceDetails The device details
     * @param requestedVersion The requested version of the protocol
     * @param connectionType The requested connection type
     * @param transportName The transport name
     * @param sessionCallback Callback for the session and container that
     * returns the main object to be maintained in the container
     * @return The object that was maintained in the container
     *
     * @param <T> The type of the object to be maintained in the container
     */
    <T> T startSession(
            SessionAttributes attributes,
            String clientDescription,
            Credentials credentials,
            Map<String, String> deviceDetails,
            ProtocolVersion requestedVersion,
            InternalConnectionType connectionType,
            String transportName,
            BiFunction<InternalSession, MutablePicoContainer, T> sessionCallback);

    /**
     * Start a client session for a reverse connection.
     *
     * @param attributes The session attributes
     * @param clientDescription The client description
     * @param credentials The credentials to use for authentication
     * @param deviceDetails The device details
     * @param requestedVersion The requested version of the protocol
     * @param connectionType The requested connection type
     * @param transportName The transport name
     * @param channel The network connection for reverse
     * connection
     * @param sessionCallback Callback for the session and container that
     * returns the main object to be maintained in the container
     * @return The object that was maintained in the container
     *
     * @param <T> The type of the object to be maintained in the container
     */
    <T> T startReverseSession(
            SessionAttributes attributes,
            String clientDescription,
            Credentials credentials,
            Map<String, String> deviceDetails,
            ProtocolVersion requestedVersion,
            InternalConnectionType connectionType,
            String transportName,
            NetworkChannel channel,
            BiFunction<InternalSession, MutablePicoContainer, T> sessionCallback);
}
