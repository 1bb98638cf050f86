package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsService;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;

import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import net.jcip.annotations.ThreadSafe;

/**
 * A MessageListener implementation for the JMS consumer that is transferring every call of the onMessage method to the
 * {@link MessagePublisher} to handle them.
 */
@ThreadSafe
public final class AmqpMessageListener implements MessageListener {

    private final MessagePublisher messagePublisher;
    private final SourceMetricsService sourceMetricsService;
    private final String sourceName;

    /**
     * Creates a {@code AmqpMessageListener} that will forward all message listener onMessage calls to the argument
     * {@link MessagePublisher} along with the particular source name.
     *
     * @param messagePublisher the {@link MessagePublisher}
     * @param sourceMetricsService the {@link SourceMetricsService}
     * @param sourceName the name of the source
     */
    public AmqpMessageListener(MessagePublisher messagePublisher,
                               SourceMetricsService sourceMetricsService,
                               String sourceName) {
        this.messagePublisher = messagePublisher;
        this.sourceMetricsService = sourceMetricsService;
        this.sourceName = sourceName;
    }

    @Override
    public void onMessage(final Message message) {
        // Counted on receipt, before publishing, so messages that fail to publish are still
        // counted as received.
        sourceMetricsService.incrementAmqpReceivedMessageCount();
        messagePublisher.publish(message, sourceName);
    }

    public boolean testPublisherType(Class<? extends PublisherDelegate> clazz) {
        return this.messagePublisher.testPublisherType(clazz);
    }
}
