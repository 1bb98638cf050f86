/*
 * Owns the one current session and the factory that builds it, both guarded by the instance lock.
 * The constructor calls setSessionFactory, which builds a factory from the application type,
 * client id and the configuration's URL, credentials and buffer sizes. connect then adds
 * properties, maximum message size, reconnection strategy and the listener, records the previous
 * session's id and opens a new session. Failures come back as an exceptionally completed future,
 * not as thrown exceptions, so the session listener inspects the future. The feature getters read
 * whichever session is current at the time of the call.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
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
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.GatewayFrameworkSessionFactory;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides Diffusion session.
 */
@ThreadSafe
public final class DiffusionSessionProviderImpl implements DiffusionSessionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionProviderImpl.class);
    private final DiffusionConfig diffusionConfig;
    private final ReconnectionStrategy reconnectionStrategy;
    private final String applicationType;
    private final String clientId;

    /**
     * Each builder call's result is assigned back to this field, so the configured factory is the
     * value held here.
     */
    @GuardedBy("this")
    private SessionFactory sessionFactory;
    @GuardedBy("this")
    private Session currentSession;
    /**
     * Empty until a second connect; afterwards holds the id of the session that was current when
     * the latest connect began.
     */
    @GuardedBy("this")
    private Optional<SessionId> oldSessionId = Optional.empty();

    /**
     * Construct a {@link DiffusionSessionProvider} with required parameters.
     *
     * @param diffusionConfig
     *         The Diffusion session configuration
     * @param reconnectionStrategy
     *         The reconnection strategy to use
     * @param applicationType
     *         The application type to use when creating the session
     * @param clientId
     *         The client id to use by the session
     */
    public DiffusionSessionProviderImpl(
        DiffusionConfig diffusionConfig,
        ReconnectionStrategy reconnectionStrategy,
        String applicationType,
        String clientId) {
        this.diffusionConfig = diffusionConfig;
        this.reconnectionStrategy = reconnectionStrategy;
        this.applicationType = applicationType;
        this.clientId = clientId;
        setSessionFactory();
    }

    @Override
    public synchronized CompletableFuture<?> connect(Session.Listener sessionListener) {
        try {
            // Re-applied on every connect, so a factory rebuilt by setSessionFactory regains its
            // properties, reconnection strategy and listener before the next open.
            sessionFactory = sessionFactory
                .properties(diffusionConfig.getProperties())
                .maximumMessageSize(diffusionConfig.getMaximumMessageSize())
                .reconnectionStrategy(reconnectionStrategy)
                .listener(sessionListener);

            // Must run before currentSession is replaced; on the first connect currentSession is
            // null and the id stays empty.
            setOldSessionId(currentSession);

            // The cast relies on setSessionFactory starting from DiffusionGateway.sessions. The
            // open returns the Session itself, so a successful connect hands back an already
            // completed future.
            currentSession = ((GatewayFrameworkSessionFactory) sessionFactory).openGatewayFramework();

            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "Connected to Diffusion server '{}' with Session ID '{}'",
                    diffusionConfig.getUrl(),
                    currentSession.getSessionId());
            }

            // The attribute string is built only when debug logging is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Session attributes used are: {}", getSessionAttributes());
            }
        } catch (SessionEstablishmentException ex) {
            // If the open throws, currentSession keeps the earlier session, and oldSessionId
            // already holds that same session's id.
            LOG.warn("Failed to connect to Diffusion server.", ex);
            return Util.getCfWithException(ex);
        } catch (IllegalStateException | SessionSecurityException ex) {
           // Returned without logging here; the session listener logs the failure and reacts to
           // SessionSecurityException by rebuilding the factory.
           return Util.getCfWithException(ex);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized void closeSession() {
        // With no session this logs "null" and closes nothing.
        LOG.debug("Closing {} session", currentSession);
        if (currentSession != null) {
            currentSession.close();
        }
    }

    @Override
    public synchronized boolean isConnected() {
        // False before the first successful connect and whenever the current session is in a
        // non-connected state.
        return currentSession != null && currentSession.getState().isConnected();
    }

    @Override
    public synchronized Optional<SessionId> getOldSessionId() {
        return oldSessionId;
    }

    @Override
    public synchronized TopicUpdate getTopicUpdate() {
        // Like the other feature getters, requires a connect to have set currentSession; it is
        // dereferenced without a null check.
        return currentSession.feature(TopicUpdate.class);
    }

    @Override
    public synchronized TopicControl getTopicControl() {
        return currentSession.feature(TopicControl.class);
    }

    @Override
    public synchronized Topics getTopics() {
        return currentSession.feature(Topics.class);
    }

    @Override
    public synchronized String getPrincipal() {
        return currentSession.getPrincipal();
    }

    @Override
    public synchronized void setSessionFactory() {
        // Starts a new factory, dropping the settings connect added earlier; connect applies them
        // again before opening.
        sessionFactory = DiffusionGateway.sessions(applicationType, clientId);
        String url = diffusionConfig.getUrl();

        // With no URL, host, port, transport and path stay at the factory's own values.
        if (url != null) {
            DiffusionURI uri = DiffusionURI.parse(url);
            sessionFactory = sessionFactory
                .serverHost(uri.getHost())
                .serverPort(uri.getPort())
                .secureTransport(uri.isSecure())
                .requestPath(uri.getPath());
        }

        String principal = diffusionConfig.getPrincipal();
        // Each optional setting below follows the same rule: null keeps the factory's value,
        // anything else is applied.
        if (principal != null) {
            sessionFactory = sessionFactory.principal(principal);
        }

        String password = diffusionConfig.getPassword();
        if (password != null) {
            sessionFactory = sessionFactory.password(password);
        }

        Integer maximumQueueSize = diffusionConfig.getMaximumQueueSize();
        if (maximumQueueSize != null) {
            sessionFactory = sessionFactory.maximumQueueSize(maximumQueueSize);
        }

        Integer inputBufferSize = diffusionConfig.getInputBufferSize();
        if (inputBufferSize != null) {
            sessionFactory = sessionFactory.inputBufferSize(inputBufferSize);
        }

        Integer outputBufferSize = diffusionConfig.getOutputBufferSize();
        if (outputBufferSize != null) {
            sessionFactory = sessionFactory.outputBufferSize(outputBufferSize);
        }

        Integer recoveryBufferSize = diffusionConfig.getRecoveryBufferSize();
        if (recoveryBufferSize != null) {
            sessionFactory = sessionFactory.recoveryBufferSize(recoveryBufferSize);
        }
    }

    /**
     * Not synchronized because it only reads a final field.
     */
    @Override
    public DiffusionConfig getDiffusionConfig() {
        return diffusionConfig;
    }

    /**
     * Package-private view of the session that never returns null; it is empty before the first
     * successful open.
     */
    synchronized Optional<Session> getCurrentSession() {
        return Optional.ofNullable(currentSession);
    }

    /**
     * Called under the lock from connect; a null session leaves the previously recorded id in
     * place.
     */
    private void setOldSessionId(Session session) {
        if (session != null) {
            oldSessionId = Optional.ofNullable(session.getSessionId());
        }
    }

    private String getSessionAttributes() {
        SessionAttributes attributes = currentSession.getAttributes();
        return "connectionTimeout=" + attributes.getConnectionTimeout() +
            ", inputBufferSize=" + attributes.getInputBufferSize() +
            ", outputBufferSize=" + attributes.getOutputBufferSize() +
            ", maximumMessageSize=" + attributes.getMaximumMessageSize() +
            ", reconnectionTimeout=" + attributes.getReconnectionTimeout() +
            ", recoveryBufferSize=" + attributes.getRecoveryBufferSize() +
            ", maximumQueueSize=" + attributes.getMaximumQueueSize() +
            '}';
    }
}
