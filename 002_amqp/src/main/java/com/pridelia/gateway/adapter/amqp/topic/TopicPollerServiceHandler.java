/*
 * Drains an AMQP topic in bounded batches each time poll() is called. The base class creates the
 * consumer on a session, and poll() reads only messages already waiting, without blocking. It
 * hands each message to the message publisher with the topic name and counts it in the metrics
 * service. The returned future completes once every publish started in that poll has completed,
 * which lets the caller pace successive polls. The batch limit is the config's maximum batch size,
 * copied at construction.
 */
package com.pridelia.gateway.adapter.amqp.topic;

import com.pridelia.gateway.adapter.amqp.MessagePublisher;
import com.pridelia.gateway.adapter.amqp.config.TopicPollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsService;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.util.Util;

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
 * Polling AMQP topic consumer
 */
@NotThreadSafe
public final class TopicPollerServiceHandler extends TopicSourceServiceHandler implements PollingSourceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopicPollerServiceHandler.class);
    private final MessagePublisher messagePublisher;
    private final SourceMetricsService sourceMetricsService;
    private final int batchSize;

    public TopicPollerServiceHandler(
        final MessagePublisher messagePublisher,
        final StateHandler stateMachine,
        final ServiceDefinition serviceDefinition,
        final ConnectionManager connectionManager,
        final TopicPollerServiceConfig sourceServiceConfig,
        final SourceMetricsService sourceMetricsService,
        final String connectionIdentifier) {
        super(
            stateMachine,
            serviceDefinition,
            connectionManager,
            sourceServiceConfig,
            connectionIdentifier);

        this.messagePublisher = messagePublisher;
        this.batchSize = sourceServiceConfig.getMaxBatchSize();
        this.sourceMetricsService = sourceMetricsService;
    }

    @Override
    public CompletableFuture<?> poll() {
        // Holds one future per message handed off in this poll so they can all be joined at the
        // end.
        List<CompletableFuture<?>> messageProcessedFuture = new ArrayList<>();

        final MessageConsumer consumer = getConsumer();
        final String topicName = getTopicName();

        try {
            // receiveNoWait returns null when no message is immediately available, which ends the
            // loop without blocking the polling thread.
            for (Message message = consumer.receiveNoWait(); message != null; message = consumer.receiveNoWait()) {
                sourceMetricsService.incrementAmqpReceivedMessageCount();
                messageProcessedFuture.add(messagePublisher.publish(message, topicName));

                // Stops after batchSize messages: with batchSize 3 and five queued messages, this
                // poll publishes three and the other two wait for the next poll. Because the check
                // follows the add, a batchSize of zero or less still lets one message through.
                if (messageProcessedFuture.size() >= batchSize) {
                    break;
                }
            }
        } catch (JMSException ex) {
            LOG.error("Failed to receive JMS message", ex);
            // The receive failure is returned through the future from Util.getCfWithException
            // instead of being thrown, and publish futures already collected in this loop are
            // dropped rather than joined.
            return Util.getCfWithException(ex);
        }

        // The isEmpty check keeps idle polls, which find no messages, from logging every time.
        if (LOG.isDebugEnabled() && !messageProcessedFuture.isEmpty()) {
            LOG.debug("Processed {} messages from {} in service {}", messageProcessedFuture.size(), topicName, getServiceDefinition());
        }

        // With no messages the array is empty and allOf returns an already completed future, so an
        // idle poll finishes at once. Otherwise it completes when all publishes do, and completes
        // exceptionally if any of them fails.
        return CompletableFuture.allOf(messageProcessedFuture.toArray(new CompletableFuture<?>[0]));
    }

    public boolean testPublisherType(final Class<? extends PublisherDelegate> clazz) {
        return messagePublisher.testPublisherType(clazz);
    }
}
