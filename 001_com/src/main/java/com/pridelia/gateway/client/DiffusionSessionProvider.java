package com.pridelia.gateway.client;

import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Interface to define contract for a class that provides Diffusion session.
 */
public interface DiffusionSessionProvider {

    /**
     * Connects to the Diffusion server, using the provided {@link Session.Listener}.
     *
     * @param sessionListener
     *         The {@link Session.Listener} which will be notified for future Session events.
     *
     * @return A {@link CompletableFuture} which will complete when the connection
     * has been fully established.
     */
    CompletableFuture<?> connect(Session.Listener sessionListener);

    /**
     * Close the current {@link Session}.
     */
    void closeSession();

    /**
     * Determine whether there is a Diffusion Session currently connected.
     *
     * @return {@code true} if a {@link Session} is current connected to a Diffusion server.
     */
    boolean isConnected();

    /**
     * Returns the {@link Topics} interface of the current session.
     *
     * @return The `Topics` interface of the current session.
     */
    Topics getTopics();

    /**
     * Sets the session factory.
     */
    void setSessionFactory();

    /**
     * Returns the {@link DiffusionConfig} used for the session.
     *
     * @return The `DiffusionConfig` used for the session.
     */
    DiffusionConfig getDiffusionConfig();

    /**
     * Returns the {@link TopicControl} interface of the current session.
     *
     * @return The `TopicControl` interface of the current session.
     */
    TopicControl getTopicControl();

    /**
     * Returns the {@link TopicUpdate} interface of the current session.
     *
     * @return The {@link TopicUpdate} of the current session.
     */
    TopicUpdate getTopicUpdate();

    /**
     * Returns the {@link SessionId} of the old session, if present.
     *
     * @return The Id of the old session.
     */
    Optional<SessionId> getOldSessionId();

    /**
     * Returns the identity associated with the current Session.
     *
     * @return The identity or {@code null} if not authenticated
     */
    String getPrincipal();
}
