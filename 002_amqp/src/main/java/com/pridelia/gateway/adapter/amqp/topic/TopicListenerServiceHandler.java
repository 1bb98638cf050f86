/*
 * Consumes an AMQP topic by push delivery. The base class opens the topic consumer on a given JMS
 * session, and this subclass then attaches the injected listener, so each arriving message is
 * handed to it rather than pulled by a poller. The listener is fixed at construction, and its
 * publisher type can be queried through this handler.
 */
package com.pridelia.gateway.adapter.amqp.topic;

import com.pridelia.gateway.adapter.amqp.AmqpMessageListener;
import com.pridelia.gateway.adapter.amqp.config.TopicSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming AMQP topic consumer
 */
@NotThreadSafe
public final class TopicListenerServiceHandler extends TopicSourceServiceHandler implements StreamingSourceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopicListenerServiceHandler.class);
    private final AmqpMessageListener amqpMessageListener;

    public TopicListenerServiceHandler(
        final StateHandler stateMachine,
        final ServiceDefinition serviceDefinition,
        final AmqpMessageListener amqpMessageListener,
        final ConnectionManager connectionManager,
        final TopicSourceServiceConfig topicSourceServiceConfig,
        final String connectionIdentifier) {
        super(
            stateMachine,
            serviceDefinition,
            connectionManager,
            topicSourceServiceConfig,
            connectionIdentifier);

        this.amqpMessageListener = amqpMessageListener;
    }

    @Override
    public void setupJmsClients(final Session session) throws JMSException {
        // The base call must run first because it creates the consumer that the next line reads;
        // without it getConsumer() would return null on first setup.
        super.setupJmsClients(session);

        // Registering a listener puts the consumer into asynchronous delivery, so messages reach
        // amqpMessageListener on the JMS provider's delivery thread instead of through receive
        // calls.
        getConsumer().setMessageListener(amqpMessageListener);

        LOG.debug("Message listener registered for topic {} in service {}", getTopicName(), this);
    }

    /**
     * Return {@code true} if the configured message listener's publisher
     * matches {@code clazz}.
     *
     * @param clazz The publisher type to test.
     *
     * @return true if {@code clazz} is the correct publisher type.
     */
    public boolean testPublisherType(final Class<? extends PublisherDelegate> clazz) {
        // Delegates entirely to the listener, so the answer reflects whichever publisher the
        // listener was built with.
        return amqpMessageListener.testPublisherType(clazz);
    }
}
