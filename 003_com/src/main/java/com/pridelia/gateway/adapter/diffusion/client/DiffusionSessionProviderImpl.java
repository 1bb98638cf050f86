/*
 * Opens and keeps one session to a remote Diffusion server for one configuration, and hands out
 * the topic features of that session. The constructor fetches a session factory from the
 * SessionFactoryProvider. Each connect call applies the configured properties, maximum message
 * size, reconnection strategy and listener to that factory, records the previous session's id and
 * opens a new session. Success gives a completed future; any of three caught exception types gives
 * a failed future instead of a throw. setSessionFactory can swap the factory between attempts, and
 * the feature getters act on whichever session was opened last, all under the instance lock.
 */
package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.config.DiffusionConfigWithOAuth;
import com.pridelia.gateway.client.DiffusionSessionProvider;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DiffusionSessionProvider} implementation with ability to create a new
 * session to the remote server.
 *
 */
@ThreadSafe
final class DiffusionSessionProviderImpl implements DiffusionSessionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionProvider.class);

    private final DiffusionConfigWithOAuth diffusionConfig;
    private final String url;
    private final ReconnectionStrategy reconnectionStrategy;
    private final SessionFactoryProvider sessionFactoryProvider;

    /**
     * connect stores back the factory returned by its builder chain, so settings applied there
     * stay on the field for later opens until setSessionFactory replaces it.
     */
    @GuardedBy("this")
    private SessionFactory sessionFactory;
    /**
     * Null until the first successful open; a failed open leaves the previous session in place.
     */
    @GuardedBy("this")
    private Session currentSession;
    /**
     * Stays unset until a second connect reaches the open step.
     */
    @GuardedBy("this")
    private SessionId oldSessionId;

    /**
     * Constructor.
     *
     * @param diffusionConfig      the remote diffusion configuration
     * @param reconnectionStrategy used for configuring new session reconnection
     *                             period
     * @param sessionFactoryProvider provides the session factory used to open sessions
     */
    DiffusionSessionProviderImpl(
        DiffusionConfigWithOAuth diffusionConfig,
        ReconnectionStrategy reconnectionStrategy,
        SessionFactoryProvider sessionFactoryProvider
    ) {
        this.diffusionConfig = diffusionConfig;
        this.url = diffusionConfig.getUrl();
        this.reconnectionStrategy = reconnectionStrategy;
        this.sessionFactoryProvider = sessionFactoryProvider;
        // Fetched here so the first connect has a factory; without it connect would dereference a
        // null field, and that failure is not among the caught exceptions.
        setSessionFactory();
    }

    @Override
    public synchronized CompletableFuture<?> connect(Session.Listener sessionListener) {

        CompletableFuture<?> cf = new CompletableFuture<>();

        try {
            // The listener given here is the one the opened session reports its state changes to,
            // such as the DiffusionSessionListener that schedules retries.
            sessionFactory = sessionFactory
                .properties(diffusionConfig.getProperties())
                .maximumMessageSize(diffusionConfig.getMaximumMessageSize())
                .reconnectionStrategy(reconnectionStrategy)
                .listener(sessionListener);

            // Runs before open, so even a failed attempt moves the id forward. For example, after
            // sessions A and B, a third connect whose open fails sets oldSessionId to B's id while
            // currentSession stays B.
            setOldSessionId(currentSession);
            currentSession = sessionFactory.open();
            if (LOG.isInfoEnabled()) {
                LOG.info("Connected to Diffusion server {} with sessionId {}",
                    url, currentSession.getSessionId());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Session attributes used to connect to {} are: {}", url, getSessionAttributes());
            }

            cf.complete(null);
        } catch (SessionEstablishmentException | IllegalStateException | SessionSecurityException ex) {
            // Only these three types become a failed future; any other exception leaves connect
            // uncaught. The session listener checks for SessionSecurityException to refresh the
            // factory and try once more.
            LOG.warn("Failed to connect to Diffusion server.", ex);
            cf.completeExceptionally(ex);
        }

        return cf;
    }

    @Override
    public synchronized void closeSession() {
        LOG.debug("Closing {} session", currentSession);

        // currentSession is not cleared after close, so isConnected then follows the closed
        // session's own state.
        if (currentSession != null) {
            currentSession.close();
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return currentSession != null && currentSession.getState().isConnected();
    }

    @Override
    public synchronized Topics getTopics() {
        // Throws NullPointerException if no session has opened yet; the same holds for
        // getTopicControl and getTopicUpdate.
        return currentSession.feature(Topics.class);
    }

    @Override
    public synchronized void setSessionFactory() {
        sessionFactory = sessionFactoryProvider.getSessionFactory(diffusionConfig);
    }

    @Override
    public DiffusionConfig getDiffusionConfig() {
        return this.diffusionConfig;
    }

    @Override
    public synchronized TopicControl getTopicControl() {
        return currentSession.feature(TopicControl.class);
    }

    @Override
    public synchronized TopicUpdate getTopicUpdate() {
        return currentSession.feature(TopicUpdate.class);
    }

    @Override
    public synchronized Optional<SessionId> getOldSessionId() {
        return Optional.ofNullable(oldSessionId);
    }

    @Override
    public String getPrincipal() {
        return diffusionConfig.getPrincipal();
    }

    /**
     * Builds a braced, comma-separated list of name=value pairs for the debug log in connect.
     */
    private String getSessionAttributes() {
        final SessionAttributes attributes = currentSession.getAttributes();
        return "{" +
            "connectionTimeout=" + attributes.getConnectionTimeout() + ", " +
            "inputBufferSize=" + attributes.getInputBufferSize() + ", " +
            "outputBufferSize=" + attributes.getOutputBufferSize() + ", " +
            "maximumMessageSize=" + attributes.getMaximumMessageSize() + ", " +
            "reconnectionTimeout=" + attributes.getReconnectionTimeout() + ", " +
            "recoveryBufferSize=" + attributes.getRecoveryBufferSize() + ", " +
            "maximumQueueSize=" + attributes.getMaximumQueueSize() +
            '}';
    }

    private void setOldSessionId(Session session) {
        if (session != null) {
            this.oldSessionId = session.getSessionId();
        }
    }
}
