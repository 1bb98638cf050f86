/*
 * Adapts DiffusionClient onto a DiffusionSessionProvider. Each call fetches the feature it needs
 * (Topics, TopicControl or TopicUpdate) from the provider at call time and delegates to it, so
 * each operation uses whatever the provider returns at that moment. Only initialize is
 * synchronized; it connects when the provider reports no connection and otherwise returns an
 * already-completed future. No state is held besides the provider.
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

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link DiffusionClient}, it does not do any type of failover and server connection
 * status monitoring.
 *
 */
@ThreadSafe
public final class DiffusionClientImpl implements DiffusionClient {

    private final DiffusionSessionProvider diffusionSessionProvider;

    public DiffusionClientImpl(DiffusionSessionProvider diffusionSessionProvider) {
        this.diffusionSessionProvider = diffusionSessionProvider;
    }

    @Override
    public synchronized CompletableFuture<?> initialize(Session.Listener sessionListener) {
        if (!diffusionSessionProvider.isConnected()) {
            return diffusionSessionProvider.connect(sessionListener);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    @Override
    public <T> CompletableFuture<?> subscribe(String topicSelector, Topics.ValueStream<T> valueStream, Class<T> clazz) {
        final Topics topics = diffusionSessionProvider.getTopics();
        // The stream is added before subscribing so that values delivered as soon as the
        // subscription takes effect reach it.
        topics.addStream(topicSelector, clazz, valueStream);
        return topics.subscribe(topicSelector);
    }

    @Override
    public CompletableFuture<?> unsubscribe(String topicSelector) {
        return diffusionSessionProvider.getTopics().unsubscribe(topicSelector);
    }

    @Override
    public void removeValueStream(Topics.ValueStream<?> valueStream) {
        diffusionSessionProvider.getTopics().removeStream(valueStream);
    }

    @Override
    public CompletableFuture<TopicControl.TopicRemovalResult> removeTopics(TopicSelector topicSelector) {
        return diffusionSessionProvider.getTopicControl().removeTopics(topicSelector);
    }

    @Override
    public <T> CompletableFuture<?> set(String path, Class<T> clazz, T valueToPublish) {
        // set publishes to an existing topic; addAndSet below also creates the topic from the
        // specification when it is absent.
        return diffusionSessionProvider.getTopicUpdate().set(path, clazz, valueToPublish);
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(String path, TopicSpecification topicSpecification, Class<T> valueClazz, T valueToPublish) {
        return diffusionSessionProvider.getTopicUpdate().addAndSet(path, topicSpecification, valueClazz, valueToPublish);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String diffusionTopicPath, boolean suppressDeltas, Class<T> clazz, TopicSpecification topicSpecification) {
        // Only builds the stream; nothing is sent to the server until the caller sets a value
        // through it.
        return diffusionSessionProvider.getTopicUpdate().newUpdateStreamBuilder().specification(topicSpecification).suppressDeltas(suppressDeltas)
            .build(diffusionTopicPath, clazz);
    }

    @Override
    public CompletableFuture<Topics.FetchResult<Void>> fetch(String path) {
        // withProperties without withValues fetches topic paths and properties but no values,
        // matching the Void value type.
        return diffusionSessionProvider.getTopics()
            .fetchRequest()
            .withProperties()
            .fetch(path);
    }

    @Override
    public Optional<SessionId> getOldSessionId() {
        return diffusionSessionProvider.getOldSessionId();
    }

    @Override
    public String getPrincipal() {
        return diffusionSessionProvider.getPrincipal();
    }

    @Override
    public void terminate() {
        // Delegates to the provider's closeSession; nothing is held here that needs clearing.
        diffusionSessionProvider.closeSession();
    }

    @Override
    public CompletableFuture<Registration> addMissingTopicHandler(String topicBranch, TopicControl.MissingTopicNotificationStream missingTopicNotificationStream) {
        return diffusionSessionProvider.getTopicControl().addMissingTopicHandler(topicBranch, missingTopicNotificationStream);
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(final String path, final String patch) {
        return diffusionSessionProvider.getTopicUpdate().applyJsonPatch(path, patch);
    }
}
