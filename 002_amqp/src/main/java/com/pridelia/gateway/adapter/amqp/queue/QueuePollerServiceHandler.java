package com.pridelia.gateway.adapter.amqp.queue;

import com.pridelia.gateway.adapter.amqp.MessagePublisher;
import com.pridelia.gateway.adapter.amqp.config.QueuePollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsService;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service handler for a {@code QUEUE_POLLER} source service.
 * <p>
 * This class handles connections to an AMQP queue and has necessary checks to maintain an appropriate connection
 * state.
 *
 * @see QueueListenerServiceHandler for the {@code QUEUE_LISTENER} implementation
 *
 */
@NotThreadSafe
public final class QueuePollerServiceHandler extends QueueSourceServiceHandler implements PollingSourceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(QueuePollerServiceHandler.class);
    private final MessagePublisher messagePublisher;
    private final SourceMetricsService sourceMetricsService;
    private final int batchSize;

    /**
     * Constructor
     *
     * @param messagePublisher the message publisher for updating Diffusion
     * @param stateHandler the call back to handle state changes
     * @param serviceDefinition the service definition
     * @param connectionManager the connection manager
     * @param sourceServiceConfig the {@link QueuePollerServiceConfig configuration} for this source
     * @param sourceMetricsService the service for collecting metrics about QUEUE_POLLER source updates
     * @param connectionIdentifier the identifier of the specific connection in the {@code connectionManager}
     */
    public QueuePollerServiceHandler(
        MessagePublisher messagePublisher,
        StateHandler stateHandler,
        ServiceDefinition serviceDefinition,
        ConnectionManager connectionManager,
        QueuePollerServiceConfig sourceServiceConfig,
        SourceMetricsService sourceMetricsService,
        String connectionIdentifier
    ) {
        super(stateHandler, serviceDefinition, connectionManager, sourceServiceConfig, connectionIdentifier);
        this.messagePublisher = messagePublisher;
        this.batchSize = sourceServiceConfig.getMaxBatchSize();
        this.sourceMetricsService = sourceMetricsService;
    }

    @Override
    public CompletableFuture<?> poll() {
        final String queueName = getQueueName();

        // The consumers drain one after another in a single task on the common fork-join pool, as
        // consumers sharing a session must not receive concurrently. thenCompose flattens the nested
        // future returned by the task.
        final var consumers = getConsumers();
        return CompletableFuture.supplyAsync(() -> {
            final List<CompletableFuture<?>> futures = new ArrayList<>();
            consumers.forEach(messageConsumer -> futures.add(
                // Consume messages until none are left or the batch size is reached
                processMessagesUntilAvailableOrReachedBatchSize(messageConsumer, queueName)));

            // Wait for all consumers to complete polling their respective queue
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
        }).thenCompose(result -> result);
    }

    private CompletableFuture<?> processMessagesUntilAvailableOrReachedBatchSize(
        MessageConsumer messageConsumer,
        String queueName
    ) {
        // The future is always completed before return, so thenCompose never waits on it.
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        int messageProcessed = 0;

        try {
            // receiveNoWait returns null when no message is immediately available, and that ends
            // the loop without blocking.
            for (
                Message message = messageConsumer.receiveNoWait();
                message != null;
                message = messageConsumer.receiveNoWait()
            ) {
                sourceMetricsService.incrementAmqpReceivedMessageCount();

                // The publish is not awaited, so the batch limit counts messages handed off, not
                // messages already published.
                messagePublisher.publish(message, queueName);
                ++messageProcessed;

                // With a batchSize of 0 or less, a single message is still processed per consumer
                // per poll.
                if (messageProcessed >= batchSize) {
                    break;
                }
            }

            if (LOG.isDebugEnabled() && messageProcessed != 0) {
                LOG.debug(
                    "Fetched {} messages from {} in service {}",
                    messageProcessed,
                    queueName,
                    getServiceDefinition()
                );
            }

            result.complete(messageProcessed);
            return result;
        } catch (JMSException ex) {
            result.completeExceptionally(ex);
        }

        return result;
    }

    public boolean testPublisherType(Class<? extends PublisherDelegate> clazz) {
        return messagePublisher.testPublisherType(clazz);
    }
}
