/*
 * Exposes the Publisher API to custom publishers by forwarding every call, with its arguments
 * unchanged, to one InternalPublisher and returning its futures and values as they are. It keeps
 * no state of its own beyond that delegate, so its thread safety and error behaviour are those of
 * the InternalPublisher.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.IncompatibleConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Concrete implementation of {@link Publisher} to be used by
 * {@link com.pridelia.gateway.framework.CustomPublisher} instances.
 * It delegates all method invocations to {@link InternalPublisher} instance.
 *
 */
@ThreadSafe
public final class DiffusionTopicPublisher implements Publisher {

    /**
     * Set once in the constructor; every method reads only this reference.
     */
    private final InternalPublisher publisher;

    /**
     * Constructor to create an instance of {@link DiffusionTopicPublisher}
     * @param publisher underlying publisher, to which methods from this class will be delegated
     */
    public DiffusionTopicPublisher(InternalPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public CompletableFuture<?> publish(String path, Object value) throws PayloadConversionException {
        // Any PayloadConversionException the delegate throws propagates directly to the caller
        // instead of through the returned future.
        return publisher.publish(path, value);
    }

    @Override
    public CompletableFuture<?> publish(String path, Object value, TopicProperties topicProperties)
            throws PayloadConversionException {
        return publisher.publish(path, value, topicProperties);
    }

    @Override
    public CompletableFuture<?> applyJSONPatch(String path, String patch) throws IncompatibleConfigurationException {
        // An IncompatibleConfigurationException thrown by the delegate reaches the caller
        // directly.
        return publisher.applyJSONPatch(path, patch);
    }

    @Override
    public CompletableFuture<?> remove(String topics) {
        return publisher.remove(topics);
    }

    @Override
    public void setInitialJSONValueForPatchUpdates(String path, String jsonValue) {
        // Returns nothing, so the caller gets no completion signal from the delegate for this
        // call.
        publisher.setInitialJSONValueForPatchUpdates(path, jsonValue);
    }

    @Override
    public CompletableFuture<?> addMissingTopicHandler(String topicPath, MissingTopicNotificationHandler missingTopicNotificationHandler) {
        return publisher.addMissingTopicHandler(topicPath, missingTopicNotificationHandler);
    }

    @Override
    public CompletableFuture<?> removeMissingTopicHandler(String topicPath) {
        return publisher.removeMissingTopicHandler(topicPath);
    }

    @Override
    public TopicProperties getConfiguredTopicProperties() {
        return publisher.getConfiguredTopicProperties();
    }

}
