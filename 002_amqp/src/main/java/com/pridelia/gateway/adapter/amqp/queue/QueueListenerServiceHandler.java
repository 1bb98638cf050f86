package com.pridelia.gateway.adapter.amqp.queue;

import com.pridelia.gateway.adapter.amqp.AmqpMessageListener;
import com.pridelia.gateway.adapter.amqp.DiffusionTopicGenerator;
import com.pridelia.gateway.adapter.amqp.MessagePublisher;
import com.pridelia.gateway.adapter.amqp.config.QueueSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsService;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service handler for a {@code QUEUE_LISTENER} source service.
 * <p>
 * This class handles the connection to the AMQP queue and has necessary checks to maintain an appropriate connection
 * state.
 *
 * @see QueuePollerServiceHandler for the {@code QUEUE_POLLER} implementation
 *
 */
@NotThreadSafe
public final class QueueListenerServiceHandler extends QueueSourceServiceHandler implements StreamingSourceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(QueueListenerServiceHandler.class);
    private final ScheduledExecutorService executorService;
    private final PublisherDelegate publisher;
    private final DiffusionTopicGenerator diffusionTopicGenerator;
    private final SourceMetricsService sourceMetricsService;

    /**
     * Constructor
     *
     * @param executorService service wide {@link ScheduledExecutorService} for handling retries, created from the
     * adapter's config
     * @param stateHandler the call back to handle state changes
     * @param serviceDefinition the service definition
     * @param connectionManager the connection manager
     * @param sourceServiceConfig the {@link QueueSourceServiceConfig configuration} for this source
     * @param diffusionTopicGenerator the generator that creates the destination Diffusion topic
     * @param sourceMetricsService the service for collecting metrics about QUEUE_LISTENER source updates
     * @param publisher the delegate to perform the topic update
     * @param connectionIdentifier the identifier of the connection established in {@code connectionManager}
     */
    public QueueListenerServiceHandler(
        ScheduledExecutorService executorService,
        StateHandler stateHandler,
        ServiceDefinition serviceDefinition,
        ConnectionManager connectionManager,
        QueueSourceServiceConfig sourceServiceConfig,
        DiffusionTopicGenerator diffusionTopicGenerator,
        SourceMetricsService sourceMetricsService,
        PublisherDelegate publisher,
        String connectionIdentifier
    ) {
        super(stateHandler, serviceDefinition, connectionManager, sourceServiceConfig, connectionIdentifier);
        this.publisher = publisher;
        this.executorService = executorService;
        this.diffusionTopicGenerator = diffusionTopicGenerator;
        this.sourceMetricsService = sourceMetricsService;
    }

    @Override
    public void setupJmsClients(Session session) throws JMSException {
        // The parent must create the consumers first; until then the list below is empty and no
        // listener would be registered.
        super.setupJmsClients(session);

        final StateHandler stateHandler = getStateHandler();
        final String queueName = getQueueName();

        // Each consumer gets its own listener and MessagePublisher instance, all sharing the same
        // executor and delegate.
        for (final MessageConsumer consumer : getConsumers()) {
            consumer.setMessageListener(
                new AmqpMessageListener(
                    new MessagePublisher(
                        executorService,
                        publisher,
                        stateHandler,
                        getServiceDefinition(),
                        diffusionTopicGenerator
                    ),
                    sourceMetricsService,
                    queueName
                )
            );
        }

        LOG.debug("Registered message listener for consumers for queue '{}' in service {}", queueName, this);
    }

    /**
     * Lets a caller check which delegate kind was wired in, for example
     * CustomPublisherDelegate.class.
     */
    public boolean testPublisherType(Class<? extends PublisherDelegate> clazz) {
        return clazz.isInstance(publisher);
    }
}
