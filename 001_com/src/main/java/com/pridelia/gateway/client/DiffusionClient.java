/*
 * Defines the operations the gateway performs on a Diffusion session. These cover connecting,
 * attaching value streams to topic selectors and subscribing, removing topics, and publishing
 * values by set, addAndSet, update streams or JSON patches. They also cover fetching topic
 * properties and registering missing-topic handlers. Most methods are asynchronous and return
 * CompletableFutures. DiffusionClientImpl implements each method by delegating to the features of
 * the session its provider holds.
 */
package com.pridelia.gateway.client;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The interface to facilitate publishing to and subscribing to updates on Diffusion topics.
 */
public interface DiffusionClient {
    /**
     * In DiffusionClientImpl, connects only when the provider reports no connection; otherwise it
     * returns an already-completed future and the listener is not used.
     */
    CompletableFuture<?> initialize(Session.Listener sessionListener);

    <T> CompletableFuture<?> subscribe(final String topicSelector, Topics.ValueStream<T> valueStream, final Class<T> dataType);

    /**
     * Unsubscribing does not detach value streams added by subscribe; removeValueStream does that
     * separately.
     */
    CompletableFuture<?> unsubscribe(final String topicSelector);

    void removeValueStream(Topics.ValueStream<?> valueStream);

    void terminate();

    /**
     * Removes every topic matching the selector in a single request.
     */
    CompletableFuture<TopicControl.TopicRemovalResult> removeTopics(TopicSelector topicSelector);

    <T> CompletableFuture<?> set(final String path,
                                        final Class<T> clazz,
                                        final T valueToPublish);

    <T> CompletableFuture<TopicCreationResult> addAndSet(final String path,
                                                         final TopicSpecification topicSpecification,
                                                         final Class<T> valueClazz,
                                                         final T valueToPublish);

    <T> UpdateStream<T> createUpdateStream(final String diffusionTopicPath,
                                                  final boolean suppressDeltas,
                                                  final Class<T> clazz,
                                                  final TopicSpecification topicSpecification);

    /**
     * The Void value type reflects that DiffusionClientImpl fetches topic properties but no
     * values.
     */
    CompletableFuture<Topics.FetchResult<Void>> fetch(final String path);

    Optional<SessionId> getOldSessionId();

    String getPrincipal();

    /**
     * The returned Registration represents the handler registered for the topic branch.
     */
    CompletableFuture<Registration> addMissingTopicHandler(final String topicBranch,
                                                           final TopicControl.MissingTopicNotificationStream missingTopicNotificationStream);

    CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(final String path, final String patch);
}
