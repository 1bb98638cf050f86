package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.exceptions.IncompatibleConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes values to Diffusion topics for a source or hybrid service.
 * <P>
 * Topic paths are relative to the topic prefix configured for the service, if any.
 */
public interface Publisher {

    /**
     * Publishes a value to a topic, creating the topic with the configured topic properties if
     * it does not exist.
     *
     * @param topicPath the topic path
     * @param payload the value, converted by the configured payload converters
     * @return future, completed when the value has been published
     * @throws PayloadConversionException if the value cannot be converted
     */
    CompletableFuture<?> publish(String topicPath, Object payload) throws PayloadConversionException;

    /**
     * Publishes a value to a topic, creating the topic with the given topic properties if it
     * does not exist.
     *
     * @param topicPath the topic path
     * @param payload the value, converted by the configured payload converters
     * @param topicProperties the properties of the topic
     * @return future, completed when the value has been published
     * @throws PayloadConversionException if the value cannot be converted
     */
    CompletableFuture<?> publish(String topicPath, Object payload, TopicProperties topicProperties)
        throws PayloadConversionException;

    /**
     * Applies a JSON patch (RFC 6902) to the value of a JSON topic.
     *
     * @param topicPath the topic path
     * @param patch the JSON patch text
     * @return future, completed when the patch has been applied
     * @throws IncompatibleConfigurationException if patches are not allowed by the service
     *         configuration
     */
    CompletableFuture<?> applyJSONPatch(String topicPath, String patch)
        throws IncompatibleConfigurationException;

    /**
     * Removes the topics matching a topic selector.
     *
     * @param topics the topic selector
     * @return future, completed when the topics have been removed
     */
    CompletableFuture<?> remove(String topics);

    /**
     * Sets the value a JSON topic is created with when it does not exist and a patch is applied
     * to it.
     *
     * @param topic the topic path
     * @param jsonText the initial JSON value
     * @throws IllegalArgumentException if the text is not valid JSON
     */
    void setInitialJSONValueForPatchUpdates(String topic, String jsonText);

    /**
     * Registers a handler for requests for missing topics under a topic path.
     *
     * @param topicSelector the topic path the handler is registered for
     * @param handler the handler
     * @return future, completed when the handler has been registered
     */
    CompletableFuture<?> addMissingTopicHandler(
        String topicSelector,
        MissingTopicNotificationHandler handler);

    /**
     * Removes the missing topic handlers registered for a topic path.
     *
     * @param topicSelector the topic path the handlers were registered for
     * @return future, completed when the handlers have been removed
     */
    CompletableFuture<?> removeMissingTopicHandler(String topicSelector);

    /**
     * Returns the topic properties configured for the service.
     *
     * @return the configured topic properties
     */
    TopicProperties getConfiguredTopicProperties();
}
