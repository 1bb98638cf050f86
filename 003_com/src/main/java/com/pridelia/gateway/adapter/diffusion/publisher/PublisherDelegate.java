package com.pridelia.gateway.adapter.diffusion.publisher;

import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;

/**
 * A delegate class which implements specific behaviour on whether custom logic was specified as opposed to the default
 * diffusion logic.
 *
 */
public interface PublisherDelegate {
    /**
     * Publish a value to a diffusion topic.
     *
     *
     * @param sourceDiffusionTopic
     *            The diffusion topic on which the value was published.
     * @param targetDiffusionTopic
     *            The topic to which the value is to be published, this may be different to the source topic
     * @param value
     *            The value
     * @param topicProperties
     *            The configured properties of the topic on which the value should be published.
     * @return A completable future that completes successfully if the publication was successful and exceptionally if
     *         it wasn't.
     * @throws PayloadConversionException
     *             if the value cannot be converted to a publication payload.
     */
    CompletableFuture<?> publish(
            String sourceDiffusionTopic,
            String targetDiffusionTopic,
            Object value,
            TopicProperties topicProperties)
            throws PayloadConversionException;

    /**
     * @return the topic properties set on this publisher
     */
    TopicProperties getConfiguredTopicProperties();

    /**
     * Remove the topic from the managed Diffusion client
     *
     * @param mappedTargetTopic the name of the topic to be removed
     * @return A completable future that completes once the topic is removed
     */
    CompletableFuture<?> remove(String mappedTargetTopic);

    /**
     * Add a handler which is called when the publisher realises that a topic is missing.
     *
     * @param triggerBranch
     *            The branch which the missing topic is based on
     * @param missingTopicHandler
     *            The handler for this type of missing topic
     */
    CompletableFuture<?> addMissingTopicHandler(
            String triggerBranch,
            MissingTopicNotificationHandler missingTopicHandler);

    /**
     * A base class for sharing functionality between different classes of publisher delegate.
     */
    abstract class AbstractPublisherDelegate implements PublisherDelegate {
        /**
         * Only the three final methods use this field; publish is left to each subclass.
         */
        private final Publisher publisher;

        AbstractPublisherDelegate(final Publisher publisher) {
            this.publisher = publisher;
        }

        @Override
        public final TopicProperties getConfiguredTopicProperties() {
            return publisher.getConfiguredTopicProperties();
        }

        @Override
        public final CompletableFuture<?> remove(final String mappedTargetTopic) {
            return publisher.remove(mappedTargetTopic);
        }

        @Override
        public final CompletableFuture<?> addMissingTopicHandler(
                final String triggerBranch,
                final MissingTopicNotificationHandler missingTopicNotificationHandler) {
            return publisher.addMissingTopicHandler(triggerBranch, missingTopicNotificationHandler);
        }
    }

    /**
     * Default diffusion flavour publisher which simply uses the default behaviour specified by the .publish method.
     */
    final class DefaultPublisherDelegate extends AbstractPublisherDelegate {
        /**
         * This keeps a second reference to the same publisher the base class holds, because the
         * base field is private and publish needs it.
         */
        private final Publisher publisher;

        /**
         * @param publisher
         *            The publisher which publishes to a particular Diffusion topic.
         */
        public DefaultPublisherDelegate(final Publisher publisher) {
            super(publisher);
            this.publisher = publisher;
        }

        @Override
        public CompletableFuture<?> publish(
                final String sourceDiffusionTopic,
                final String targetDiffusionTopic,
                final Object value,
                final TopicProperties topicProperties)
                throws PayloadConversionException {
            // The source topic is dropped here; only the target topic is passed to the default
            // publisher.
            return publisher.publish(
                    targetDiffusionTopic,
                    value,
                    topicProperties);
        }
    }

    /**
     * A publisher delegate which passes the value to a custom publisher for processing.
     */
    final class CustomPublisherDelegate extends AbstractPublisherDelegate {
        /**
         * The same object is passed to the base class, so removal, missing-topic handlers and
         * configured properties all go to the custom publisher too.
         */
        private final CustomPublisher<Object, DiffusionUpdateContext> customPublisher;

        /**
         * @param customPublisher
         *            The custom publisher which will process the values.
         */
        public CustomPublisherDelegate(final CustomPublisher<Object, DiffusionUpdateContext> customPublisher) {
            super(customPublisher);
            this.customPublisher = customPublisher;
        }

        @Override
        public CompletableFuture<?> publish(
                final String sourceDiffusionTopic,
                final String targetDiffusionTopic,
                final Object value,
                final TopicProperties topicProperties)
                throws PayloadConversionException {
            try {
                // The source and target topics and the properties reach the custom code only
                // through the update context.
                return customPublisher.process(
                        value,
                        new DiffusionUpdateContext.DiffusionUpdateContextImpl(
                                sourceDiffusionTopic, targetDiffusionTopic, topicProperties));
            }
            catch (final PayloadConversionException ex) {
                // A conversion failure is thrown again so the caller sees it as the declared
                // exception, not as a failed future.
                throw ex;
            }
            catch (final Exception ex) {
                // Any other exception from the custom code, unchecked ones included, becomes a
                // failed future instead of propagating to the caller.
                return Util.getCfWithException(ex);
            }
        }
    }
}
