package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publisher used to publish a {@link Message} to Diffusion
 *
 */
@ThreadSafe
public final class MessagePublisher {

    private static final Logger LOG = LoggerFactory.getLogger(MessagePublisher.class);

    private final ScheduledExecutorService executorService;
    private final PublisherDelegate publisher;
    private final StateHandler stateHandler;
    private final ServiceDefinition serviceDefinition;
    private final DiffusionTopicGenerator diffusionTopicGenerator;

    public MessagePublisher(
            final ScheduledExecutorService executorService,
            final PublisherDelegate publisher,
            final StateHandler stateHandler,
            final ServiceDefinition serviceDefinition,
            final DiffusionTopicGenerator diffusionTopicGenerator) {
        this.executorService = executorService;
        this.publisher = publisher;
        this.stateHandler = stateHandler;
        this.serviceDefinition = serviceDefinition;
        this.diffusionTopicGenerator = diffusionTopicGenerator;
    }

    /**
     * Publishes the {@link Message} to Diffusion.
     *
     * After successfully publishing the message to Diffusion, the {@link Message} is acknowledged.
     *
     * Failures to generate the Diffusion topic or to convert the payload are logged and not rethrown.
     *
     * @param message The message to publish
     * @param sourceName The sourceName of the {@link Message}
     *
     * @return a {@link CompletableFuture} which completes as event of type {@code Object} or {@code Throwable}
     */
    public CompletableFuture<?> publish(final Message message, final String sourceName) {
        // While paused the message is neither published nor acknowledged; the returned future
        // completes with null so callers see no failure.
        if (ServiceState.PAUSED.equals(stateHandler.getState())) {
            return CompletableFuture.completedFuture(null);
        }

        // Read once up front so every log line for this message carries the same ID; may be null
        // if the broker call fails, which logMessage handles.
        final String messageId = getMessageID(message, sourceName);

        // Topic generation and payload conversion can throw synchronously before any future
        // exists, so they are caught here rather than through the future.
        try {
            // Attempt to publish the message
            return publisher.publish(diffusionTopicGenerator.getDiffusionTopic(message), message, sourceName)
                .whenCompleteAsync((result, ex) -> {
                    // After the message is published, acknowledgment is required
                    if (ex != null) {
                        // A failed publish is only logged; the message is not acknowledged, and
                        // the exception still completes the returned future exceptionally.
                        logMessage("Error occurred when publishing message",
                            messageId,
                            sourceName,
                            ex);
                    } else {
                        // Acknowledgement runs on the executor only after the publish future
                        // succeeds, so a message is never acknowledged before it reaches
                        // Diffusion.
                        acknowledgeJmsMessage(message, messageId, sourceName);
                    }
                }, executorService);

        } catch (final DiffusionTopicGenerationException ex) {
            logMessage("Failed to generate the Diffusion topic for message", messageId, sourceName, ex);
            // A missing template property turns the service status RED, and the returned future is
            // the one from reportStatus.
            return stateHandler.reportStatus(
                StateHandler.Status.RED,
                "Diffusion topic creation failure",
                "The message property specified in the Diffusion topic template is not found in the received message");
        } catch (final PayloadConversionException ex) {
            // The message is left unacknowledged and the returned future completes normally with
            // null.
            logMessage("Failed to convert message", messageId, sourceName, ex);
            // Log error but don't rethrow an exception
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Acknowledges the received {@link Message}
     */
    private void acknowledgeJmsMessage(
            final Message message,
            final String messageId,
            final String sourceName) {
        try {
            // Acknowledge failures are logged and swallowed so the publish future's outcome is not
            // affected.
            message.acknowledge();
        } catch (final JMSException ex) {
            logMessage("Failed to acknowledge the message", messageId, sourceName, ex);
        }
    }

    /**
     * Returns the {@code messageId} from the {@link Message}
     */
    private String getMessageID(final Message message, final String sourceName) {
        try {
            // Returns null on JMSException instead of throwing so that publishing still proceeds
            // without an ID.
            return message.getJMSMessageID();
        } catch (final JMSException ex) {
            LOG.warn("Failed to get message ID for message from '{}' in service '{}'",
                sourceName,
                serviceDefinition,
                ex);
            return null;
        }
    }

    private void logMessage(final String errorMessage,
                            final String messageId,
                            final String sourceName,
                            final Throwable ex) {
        // With a blank or null ID the log names the source as the destination instead of printing
        // an empty MessageId.
        if (!Util.isBlank(messageId)) {
            LOG.error(errorMessage.concat(
                " - MessageId: {} from '{}' in service {}."),
                messageId,
                sourceName,
                serviceDefinition,
                ex);
        } else {
            LOG.error(errorMessage.concat(
                " Destination: '{}' in service {}."),
                sourceName,
                serviceDefinition,
                ex);
        }
    }

    /**
     * Check whether underlying publisher is the instance of provided class
     *
     * @param clazz check whether underlying publisher is in instance of this class
     * @return true if underlying publisher is an instance of provided class; otherwise false
     */
    public boolean testPublisherType(final Class<? extends PublisherDelegate> clazz) {
        // True also for subclasses of clazz, since isInstance follows the type hierarchy.
        return clazz.isInstance(publisher);
    }
}
