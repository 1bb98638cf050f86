/*
 * Base for AMQP consumer services: it obtains a broker connection shared under a connection
 * identifier, registers the service with the ConnectionManager and gives a new JMS session to the
 * subclass's setupJmsClients. start looks up the connection asynchronously; on success it
 * registers, creates a session with the configured acknowledge mode and starts the connection.
 * pause and stop close the subclass's clients and release the connection, resume reruns start, and
 * status reports go through the StateHandler.
 */
package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.config.AmqpServerConnection;
import com.pridelia.gateway.adapter.amqp.config.BaseSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.payloadconverter.TextMessageToStringConverter;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides basic functionalities for all AMQP consumer services.
 */
@NotThreadSafe
public abstract class AmqpConsumerServiceHandler implements AmqpServiceHandler, SourceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AmqpConsumerServiceHandler.class);

    private final StateHandler stateHandler;
    private final ConnectionManager connectionManager;
    private final String connectionIdentifier;
    private final ServiceDefinition serviceDefinition;
    private final AmqpServerConnection amqpServerConnection;
    /**
     * The JMS session acknowledge mode taken from the configured acknowledge mode, used for every
     * session this handler creates.
     */
    private final int actMode;

    /**
     * Instantiates a new Amqp consumer service handler.
     *
     * @param stateHandler the state handler
     * @param serviceDefinition the service definition
     * @param connectionManager the connection manager
     * @param baseSourceServiceConfig the base source service config
     * @param connectionIdentifier the connection identifier
     */
    public AmqpConsumerServiceHandler(StateHandler stateHandler,
                                      ServiceDefinition serviceDefinition,
                                      ConnectionManager connectionManager,
                                      BaseSourceServiceConfig baseSourceServiceConfig,
                                      String connectionIdentifier) {
        this.stateHandler = stateHandler;
        this.serviceDefinition = serviceDefinition;
        this.connectionManager = connectionManager;
        this.amqpServerConnection = baseSourceServiceConfig.getAmqpServerConnection();
        this.connectionIdentifier = connectionIdentifier;
        this.actMode = baseSourceServiceConfig.getAcknowledgeMode().getAckMode();
    }

    /**
     * If the connection lookup fails, the returned future fails with that exception and nothing is
     * registered. If initializeJmsClients throws inside whenComplete, the returned future
     * completes exceptionally with that IllegalStateException.
     */
    @Override
    public final CompletableFuture<?> start() {
        LOG.debug("Starting the consumer service handler {}", serviceDefinition);
        return connectionManager.getConnection(connectionIdentifier, amqpServerConnection)
            .whenComplete((conn, ex) -> {
                if (ex == null) {
                    LOG.debug("Using AMQP server connection with identifier '{}' for service {}",
                            connectionIdentifier, serviceDefinition);
                    // Registration comes before client setup, so the manager counts this service
                    // as a user of the connection even if session creation then fails.
                    connectionManager.registerServiceHandler(this, connectionIdentifier, serviceDefinition.getServiceName());
                    initializeJmsClients(conn);
                }
            });
    }

    @Override
    public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
        LOG.debug("Pausing service {} with reason '{}'", this, reason);
        // For APPLICATION_ERROR, clients and the connection stay open. For any other reason,
        // clients are closed and the shared connection is closed only if no other registered
        // service still uses it.
        if (!ServiceHandler.PauseReason.APPLICATION_ERROR.equals(reason)) {
            closeClients();
            connectionManager.closeConnectionIfNoServicesAreUsingIt(this.connectionIdentifier);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public final CompletableFuture<?> resume(ServiceHandler.ResumeReason reason) {
        LOG.debug("Resuming AMQP consumer service {} with reason: {}", this.serviceDefinition, reason);
        // APPLICATION_RECOVERED returns without reconnecting, since pause kept clients open for
        // APPLICATION_ERROR. Any other reason reruns start, which registers again and builds new
        // clients.
        if (ServiceHandler.ResumeReason.APPLICATION_RECOVERED.equals(reason)) {
            return CompletableFuture.completedFuture(null);
        }
        return start();
    }

    @Override
    public CompletableFuture<?> stop() {
        LOG.debug("Stopping the service handler {}", serviceDefinition);
        closeClients();
        // Unlike pause, stop removes this service by name from the manager before the connection
        // may be closed.
        connectionManager.removeServiceAndCloseConnection(connectionIdentifier, serviceDefinition.getServiceName());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public final CompletableFuture<?> sendRedStatus(String title, String description) {
        return stateHandler.reportStatus(StateHandler.Status.RED, title, description);
    }

    @Override
    public final CompletableFuture<?> sendGreenStatus(String title, String description) {
        return stateHandler.reportStatus(StateHandler.Status.GREEN, title, description);
    }

    @Override
    public SourceHandler.SourceServiceProperties getSourceServiceProperties() throws InvalidConfigurationException {
        // Every consumer service uses TextMessageToStringConverter for payloads.
        return DiffusionGatewayFramework
            .newSourceServicePropertiesBuilder()
            .payloadConverter(new TextMessageToStringConverter())
            .build();
    }

    @Override
    public String toString() {
        return serviceDefinition.toString();
    }

    /**
     * Returns with {@link StateHandler}
     *
     * @return the StateHandler
     */
    protected final StateHandler getStateHandler() {
        return stateHandler;
    }

    /**
     * Returns with {@link ServiceDefinition}
     *
     * @return the service definition
     */
    protected final ServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    private void initializeJmsClients(final Connection connection) {
        try {
            // Clients are set up before connection.start because JMS delivers no messages until
            // the connection is started. A JMSException from either step becomes an
            // IllegalStateException.
            this.setupJmsClients(connection.createSession(actMode));
            connection.start();
        } catch (JMSException ex) {
            throw new IllegalStateException("Failed to initialize AMQP clients", ex);
        }
    }
}
