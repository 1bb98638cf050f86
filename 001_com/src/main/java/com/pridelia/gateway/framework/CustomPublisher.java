package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.exceptions.IncompatibleConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Convenience class to avoid needing to repeat the typical use of Publisher.
 *
 */
public abstract class CustomPublisher<U, C extends UpdateContext> implements Publisher {

  /**
   * All Publisher calls are forwarded to this delegate, so subclasses only implement process and
   * reuse its publishing.
   */
  private final Publisher publisher;

  /**
   * Constructor for CustomPublisher.
   *
   * @param publisher publisher to use to publish an update
   */
  public CustomPublisher(Publisher publisher) {
    // Fails at construction rather than on the first forwarded call.
    Objects.requireNonNull(publisher, "publisher must not be null");
    this.publisher = publisher;
  }

  /**
   * Process the upstream update of type U, and associated update context of type C.
   *
   * @param u upstream update
   * @param c associated update context
   * @return future, completed when this update has been published
   * @throws PayloadConversionException if there is a problem with the data
   */
  public abstract CompletableFuture<?> process(U u, C c) throws PayloadConversionException;

  /**
   * Called by the framework when the service starts or resumes, before updates are processed.
   * Override to prepare topics or state; the default does nothing.
   *
   * @return future, completed when the publisher is ready
   */
  public CompletableFuture<?> initialize() {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The forwarding methods are final so subclasses cannot change how updates reach the delegate;
   * any exception or future comes straight from it.
   */
  @Override
  public final CompletableFuture<?> publish(String topicPath, Object payload)
      throws PayloadConversionException {
    return publisher.publish(topicPath, payload);
  }

  @Override
  public final CompletableFuture<?> publish(String topicPath, Object payload,
      TopicProperties topicProperties) throws PayloadConversionException {
    return publisher.publish(topicPath, payload, topicProperties);
  }

  @Override
  public final CompletableFuture<?> applyJSONPatch(String topicPath, String patch)
      throws IncompatibleConfigurationException {
    return publisher.applyJSONPatch(topicPath, patch);
  }

  @Override
  public final CompletableFuture<?> remove(String topics) {
    return publisher.remove(topics);
  }

  @Override
  public final void setInitialJSONValueForPatchUpdates(String topic, String jsonText) {
    publisher.setInitialJSONValueForPatchUpdates(topic, jsonText);
  }

  @Override
  public final CompletableFuture<?> addMissingTopicHandler(String topicSelector,
      MissingTopicNotificationHandler handler) {
    return publisher.addMissingTopicHandler(topicSelector, handler);
  }

  @Override
  public final CompletableFuture<?> removeMissingTopicHandler(String topicSelector) {
    return publisher.removeMissingTopicHandler(topicSelector);
  }

  @Override
  public final TopicProperties getConfiguredTopicProperties() {
    return publisher.getConfiguredTopicProperties();
  }
}
