/*
 * Shared base for topic consumers. setupJmsClients keeps the given JMS session and creates a
 * durable or non-durable consumer on the configured topic, using the configured selector and
 * noLocal flag. Subclasses then poll that consumer or attach a listener to it through
 * getConsumer(). stop() tears down in a fixed order: close the consumer, remove a durable
 * subscription within a bounded wait, close the session, then defer to the parent's stop. The
 * session and consumer fields are overwritten on each setup and are not guarded, consistent with
 * the NotThreadSafe marking.
 */
package com.pridelia.gateway.adapter.amqp.topic;

import com.pridelia.gateway.adapter.amqp.AmqpConsumerServiceHandler;
import com.pridelia.gateway.adapter.amqp.config.TopicSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of an AMQP topic consumer.
 */
@NotThreadSafe
abstract class TopicSourceServiceHandler extends AmqpConsumerServiceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopicSourceServiceHandler.class);
    /**
     * Sets the limit, in milliseconds, on how long stop() waits for the durable unsubscribe. It is
     * read from a system property and falls back to 1000 when the property is unset or not an
     * integer.
     */
    private static final Integer UNSUBSCRIPTION_TIMEOUT_MS = Integer.getInteger("amqp.adapter.topic.unsubscription.timeout.ms", 1000);
    private final TopicSourceServiceConfig topicSourceServiceConfig;
    private final String serviceName;
    private final String topicName;
    private Session session;
    private MessageConsumer consumer;

    TopicSourceServiceHandler(
        final StateHandler stateHandler,
        final ServiceDefinition serviceDefinition,
        final ConnectionManager connectionManager,
        final TopicSourceServiceConfig topicSourceServiceConfig,
        final String connectionIdentifier) {
        super(
            stateHandler,
            serviceDefinition,
            connectionManager,
            topicSourceServiceConfig,
            connectionIdentifier);

        this.topicSourceServiceConfig = topicSourceServiceConfig;
        // The service name doubles as the durable subscription name, so it must stay stable for a
        // durable consumer to resume the same subscription, and the unsubscribe in stop() relies
        // on it.
        this.serviceName = serviceDefinition.getServiceName();
        this.topicName = topicSourceServiceConfig.getSourceName();
    }

    @Override
    public void setupJmsClients(final Session jmsSession) throws JMSException {
        // Kept so that stop() can unsubscribe and close this same session later.
        session = jmsSession;

        final Topic topic = session.createTopic(topicName);
        final String messageSelector = topicSourceServiceConfig.getMessageSelector();
        final boolean noLocal = topicSourceServiceConfig.getNoLocal();

        // A durable consumer is keyed by serviceName and keeps messages published while the
        // service is disconnected; a plain consumer receives messages only while it is open.
        consumer = topicSourceServiceConfig.isDurable()
            ? session.createDurableConsumer(
                topic,
                serviceName,
                messageSelector,
                noLocal)
            : session.createConsumer(
                topic,
                messageSelector,
                noLocal);

        LOG.debug("Created consumer for topic {} in service {}", topicName, this);
    }

    /**
     * JMS client closure implementation
     */
    @Override
    public final void closeClients() {
        try {
            // consumer is null if setupJmsClients never ran, so closing before setup is allowed.
            if (consumer != null) {
                consumer.close();
            }
        } catch (JMSException ex) {
            LOG.warn("Error closing AMQP consumer for topic '{}' in service {}",
                topicName,
                getServiceDefinition(),
                ex
            );
        }
    }

    /**
     * Stop any consumers and unsubscribe any durable subscription
     *
     * @return the {@link CompletableFuture} returned by the parent's stop
     */
    @Override
    public final CompletableFuture<?> stop() {
        // The consumer is closed first because JMS does not allow unsubscribing a durable
        // subscription while a consumer on it is still active.
        closeClients();

        // Runs on another thread so that a provider which hangs on unsubscribe cannot hold up
        // stop() longer than the timeout below.
        final CompletableFuture<?> subscriptionCloseCf = CompletableFuture.runAsync(() -> {
            if (topicSourceServiceConfig.isDurable()) {
                try {
                    if (session != null) {
                        session.unsubscribe(serviceName);
                    }
                } catch (JMSException ex) {
                    LOG.warn("Error unsubscribing topic {} in service {}",
                        topicName,
                        this,
                        ex);
                }
            }
        });

        try {
            // On timeout, shutdown proceeds while the unsubscribe task may still be running. JMS
            // exceptions inside the task are already logged there, so an ExecutionException here
            // comes only from other runtime failures.
            subscriptionCloseCf.get(UNSUBSCRIPTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            LOG.warn("Failed to unsubscribe topic {} in service {}", topicName, this, ex);
        }

        // The session is closed after the unsubscribe attempt because unsubscribe needs the open
        // session.
        if (session != null) {
            try {
                session.close();
            } catch(JMSException ex) {
                LOG.warn("Error closing the session in service {}", this, ex);
            }
        }

        // The caller gets the parent's future; failures in the steps above are only logged and
        // never show up in it.
        return super.stop();
    }

    protected final MessageConsumer getConsumer() {
        return consumer;
    }

    protected final String getTopicName() {
        return topicName;
    }
}
