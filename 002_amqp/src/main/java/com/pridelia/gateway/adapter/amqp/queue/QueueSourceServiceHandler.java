/*
 * Manages the JMS consumers shared by the queue listener and poller handlers. The constructor
 * reads the queue name, message selector and consumer count from the config. setupJmsClients then
 * opens that many consumers on one queue destination of the given session and keeps them in a list
 * that subclasses read through getConsumers. pause and closeClients both empty the list, and
 * closeClients first closes each consumer.
 */
package com.pridelia.gateway.adapter.amqp.queue;

import com.pridelia.gateway.adapter.amqp.AmqpConsumerServiceHandler;
import com.pridelia.gateway.adapter.amqp.config.QueueSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.StateHandler;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the queue source service handler implementations.
 *
 */
@NotThreadSafe
abstract class QueueSourceServiceHandler extends AmqpConsumerServiceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(QueueSourceServiceHandler.class);
    private final List<MessageConsumer> consumers = new ArrayList<>();
    private final String messageSelector;
    private final String queueName;
    private final int consumerCount;

    QueueSourceServiceHandler(
        StateHandler stateHandler,
        ServiceDefinition serviceDefinition,
        ConnectionManager connectionManager,
        QueueSourceServiceConfig sourceServiceConfig,
        String connectionIdentifier
    ) {
        super(stateHandler, serviceDefinition, connectionManager, sourceServiceConfig, connectionIdentifier);
        this.messageSelector = sourceServiceConfig.getMessageSelector();
        this.queueName = sourceServiceConfig.getSourceName();
        this.consumerCount = sourceServiceConfig.getConsumerCount();
    }

    @Override
    public void setupJmsClients(Session session) throws JMSException {
        final Destination queue = session.createQueue(queueName);

        // Every consumer shares the same destination and selector. With a count of 0 the list
        // stays empty, so subclasses have nothing to listen on or poll.
        for (int i = 0; i < consumerCount; ++i) {
            consumers.add(session.createConsumer(queue, messageSelector));
        }

        LOG.debug("Created {} consumers for JMS queue '{}' in service {}", consumerCount, queueName, this);
    }

    @Override
    public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
        // super.pause runs first and its future is returned unchanged. The list is cleared right
        // after, without waiting for that future to complete.
        final CompletableFuture<?> pauseCf = super.pause(reason);
        consumers.clear();

        return pauseCf;
    }

    @Override
    public void closeClients() {
        // A failing close is logged and skipped, so the remaining consumers are still closed
        // before the list is cleared.
        consumers.forEach(messageConsumer -> {
            try {
                messageConsumer.close();
            } catch (JMSException ex) {
                LOG.warn(
                    "Error closing JMS consumer for queue '{}' in service {}",
                    queueName,
                    getServiceDefinition(),
                    ex
                );
            }
        });

        consumers.clear();
    }

    /**
     * Returns the live list, not a copy, so callers holding it see later clears.
     */
    protected final List<MessageConsumer> getConsumers() {
        return consumers;
    }

    protected final String getQueueName() {
        return queueName;
    }
}
