package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The handler of a sink service, which receives updates from the Diffusion topics its service
 * subscribes to.
 *
 * @param <T> the type of the values the handler receives
 */
public interface SinkHandler<T> extends ServiceHandler {

    /**
     * The reason a sink service was unsubscribed from a topic.
     */
    enum UnsubscriptionReason {
        /**
         * The framework or the handler requested the unsubscription.
         */
        FRAMEWORK,

        /**
         * The topic was removed.
         */
        REMOVAL,

        /**
         * Any other reason, such as a loss of permission.
         */
        OTHER
    }

    /**
     * Handles an update received from a topic.
     *
     * @param path the topic path
     * @param value the value, converted by the configured payload converters
     * @param topicProperties the properties of the topic
     * @return future, completed when the update has been handled
     */
    CompletableFuture<?> update(String path, T value, TopicProperties topicProperties);

    /**
     * Returns the type of the values the handler receives. The output of the payload
     * converters must be assignable to it.
     *
     * @return the value type
     */
    Class<T> valueType();

    /**
     * Returns the properties of the sink service. Properties in the service configuration take
     * precedence over these.
     *
     * @return the sink service properties, or null to use the framework defaults
     * @throws InvalidConfigurationException if the properties cannot be built
     */
    default SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
        // Null, rather than an empty properties object, tells the framework to use its defaults.
        // Service configuration still takes precedence over whatever an override returns. An
        // override that builds properties should let the builder's InvalidConfigurationException
        // propagate, as this signature allows. It should not return half-built properties or null
        // on failure, because null would silently fall back to the defaults.
        return null;
    }

    /**
     * Called when the service has subscribed to a topic.
     *
     * @param topicPath the topic path
     * @param topicProperties the properties of the topic
     * @return future, completed when the notification has been handled
     */
    default CompletableFuture<?> onSubscription(String topicPath, TopicProperties topicProperties) {
        // Returns an already completed future, so a handler that does not care about subscriptions
        // leaves nothing pending. An override must return a non-null future and complete it when
        // handling is done.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Called when the service has been unsubscribed from a topic.
     *
     * @param topicPath the topic path
     * @param topicProperties the properties of the topic
     * @param reason the reason for the unsubscription
     * @return future, completed when the notification has been handled
     */
    default CompletableFuture<?> onUnsubscription(
        String topicPath,
        TopicProperties topicProperties,
        UnsubscriptionReason reason) {
        // Same completed future for every reason, including REMOVAL. An override that needs to
        // tell the reasons apart should handle all three constants, since OTHER covers any cause
        // not named separately.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Properties of a sink service. Create them with
     * {@link DiffusionGatewayFramework#newSinkServicePropertiesBuilder()}.
     */
    interface SinkServiceProperties {

        /**
         * Returns the names of the payload converters applied to received values, in order.
         *
         * @return the converter names, empty if there are none
         */
        List<String> getPayloadConverterNames();

        /**
         * Returns whether the service subscribes to its configured topic selector when it
         * starts.
         *
         * @return true to subscribe automatically
         */
        boolean autoSubscribe();

        /**
         * Builder of {@link SinkServiceProperties}.
         */
        interface Builder {

            /**
             * Adds a payload converter by name, with no parameters.
             *
             * @param name the converter name
             * @return this builder
             * @throws InvalidConfigurationException if no converter has the name
             */
            Builder payloadConverter(String name) throws InvalidConfigurationException;

            /**
             * Adds a payload converter by name, with parameters.
             *
             * @param name the converter name
             * @param parameters the converter parameters
             * @return this builder
             * @throws InvalidConfigurationException if no converter has the name or the
             *         parameters are invalid
             */
            Builder payloadConverter(String name, Map<String, Object> parameters)
                throws InvalidConfigurationException;

            /**
             * Adds a payload converter instance.
             *
             * @param converter the converter
             * @return this builder
             * @throws InvalidConfigurationException if the converter is null or unusable
             */
            Builder payloadConverter(PayloadConverter<?, ?> converter) throws InvalidConfigurationException;

            /**
             * Sets whether the service subscribes to its configured topic selector when it
             * starts.
             *
             * @param autoSubscribe true to subscribe automatically
             * @return this builder
             */
            Builder autoSubscribe(boolean autoSubscribe);

            /**
             * Builds the properties.
             *
             * @return the sink service properties
             * @throws InvalidConfigurationException if the converters do not fit together
             */
            SinkServiceProperties build() throws InvalidConfigurationException;
        }
    }
}
