package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;

/**
 * Defines operations used by Redis clients to publish values to Diffusion
 * topics.
 * <p>
 * Operations are defined including custom processing of values, if required.
 */
public interface PublisherDelegate {
  /**
   * Publish the supplied value to the supplied topic.
   *
   * @param redisKey        Key corresponding to Diffusion topic
   * @param diffusionTopic  Topic for the publish payload
   * @param value           The payload to publish
   * @param topicProperties The topic properties to use for the topic
   * @return Completable future indicating success
   * @throws PayloadConversionException if the payload cannot be converted
   */
  CompletableFuture<?> publish(String redisKey, String diffusionTopic, Object value, TopicProperties topicProperties)
      throws PayloadConversionException;

  /**
   * @return The topic properties to use for the published topics
   */
  TopicProperties getConfiguredTopicProperties();

  /**
   * Remove the supplied topic
   * @param mappedTargetTopic Topic to remove
   * @return Completion stage indicating success
   */
  CompletableFuture<?> remove(String mappedTargetTopic);

  /**
   * Convenience logic for a standard gateway publisher.
   */
  abstract class AbstractPublisherDelegate implements PublisherDelegate {
    /**
     * The base class keeps its own reference so that topic properties and removal always go to the
     * framework publisher, whichever publish path a subclass uses.
     */
    private final Publisher publisher;

    AbstractPublisherDelegate(Publisher publisher) {
      this.publisher = publisher;
    }

    /**
     * Final so that every delegate reports the same configured properties as the wrapped
     * publisher.
     */
    @Override
    public final TopicProperties getConfiguredTopicProperties() {
      return publisher.getConfiguredTopicProperties();
    }

    @Override
    public final CompletableFuture<?> remove(String mappedTargetTopic) {
      return publisher.remove(mappedTargetTopic);
    }
  }

  /**
   * Uses a gateway framework publisher.
   */
  final class DefaultPublisherDelegate extends AbstractPublisherDelegate {
    /**
     * Kept separately from the base class field, which is private and so cannot be read here.
     */
    private final Publisher publisher;

    public DefaultPublisherDelegate(Publisher publisher) {
      super(publisher);
      this.publisher = publisher;
    }

    @Override
    public CompletableFuture<?> publish(String redisKey,
        String diffusionTopic,
        Object value,
        TopicProperties topicProperties)
        throws PayloadConversionException {
      // The Redis key is not used on this path; only the mapped topic reaches the framework
      // publisher.
      return publisher.publish(diffusionTopic,
          value,
          topicProperties);
    }
  }

  /**
   * Delegates to a custom publisher.
   */
  final class CustomPublisherDelegate extends AbstractPublisherDelegate {
    /**
     * Passed to the base class as well, so removal and topic properties go through the custom
     * publisher.
     */
    private final CustomPublisher<Object, RedisUpdateContext> customPublisher;

    public CustomPublisherDelegate(CustomPublisher<Object, RedisUpdateContext> customPublisher) {
      super(customPublisher);
      this.customPublisher = customPublisher;
    }

    @Override
    public CompletableFuture<?> publish(String redisKey,
        String diffusionTopic,
        Object value,
        TopicProperties topicProperties)
        throws PayloadConversionException {
      // The Redis key travels in the update context, so custom processing can see which key
      // produced the value.
      try {
        return this.customPublisher.process(value,
            new RedisUpdateContext.RedisUpdateContextImpl(diffusionTopic,
                topicProperties,
                redisKey));
      } catch (PayloadConversionException ex) {
        // Conversion failures are rethrown so the caller sees them synchronously, as the interface
        // declares.
        throw ex;
      } catch (Exception ex) {
        // Any other failure from custom processing is returned as an exceptionally completed
        // future rather than thrown.
        return Util.getCfWithException(ex);
      }
    }
  }
}
