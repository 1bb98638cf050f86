/*
 * Starts a streaming source that reads updates from a remote Diffusion server and hands them on
 * through the base streamer. The constructor passes every collaborator to the base class and keeps
 * only the topic selector from the stream configuration. start() first makes this streamer the
 * subscriber's value stream, then runs the inherited start sequence, and only after that succeeds
 * subscribes to the selector. The started flag is set only when both stages finish without error.
 * Instances are not thread safe, so start() must not race with other calls.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteSubscriberMetricsService;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.StateHandler;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

/**
 * Default implementation of the
 * {@link com.pridelia.gateway.framework.StreamingSourceHandler}.
 *
 * <P>This class is NOT thread safe.
 *
 */
@NotThreadSafe
public final class DefaultStreamerFromRemote extends StreamerFromRemote {
    /**
     * Read once in the constructor, so start() subscribes with the selector the configuration held
     * at construction time.
     */
    private final String diffusionTopicSelector;

    /**
     * Constructor.
     *
     * @param diffusionClientManager {@link DiffusionClientManager}
     * @param diffusionSubscriptionRegisterManager
     *            {@link DiffusionSubscriptionRegisterManager}
     * @param diffusionSubscriber {@link DiffusionSubscriber}
     * @param publisher {@link PublisherDelegate}
     * @param streamFromRemoteConfig {@link StreamFromRemoteConfig}
     * @param stateHandler {@link StateHandler}
     * @param remoteSubscriberMetricsService
     *            {@link RemoteSubscriberMetricsService}
     * @param serviceName The name of the service
     */
    public DefaultStreamerFromRemote(
            final DiffusionClientManager diffusionClientManager,
            final DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager,
            final DiffusionSubscriber diffusionSubscriber,
            final PublisherDelegate publisher,
            final StreamFromRemoteConfig streamFromRemoteConfig,
            final StateHandler stateHandler,
            final RemoteSubscriberMetricsService remoteSubscriberMetricsService,
            final String serviceName) {
        super(
            diffusionClientManager,
            diffusionSubscriptionRegisterManager,
            diffusionSubscriber,
            publisher,
            streamFromRemoteConfig,
            stateHandler,
            remoteSubscriberMetricsService,
            serviceName);

        this.diffusionTopicSelector = streamFromRemoteConfig.getDiffusionTopicSelector();
    }

    @Override
    public CompletableFuture<?> start() {
        final DiffusionSubscriber diffusionSubscriber = getDiffusionSubscriber();

        // Done before subscribing, so the value stream is already in place when the subscription
        // begins delivering values.
        diffusionSubscriber.setValueStream(this);

        // thenCompose runs subscribe only after the base start completes normally; if
        // super.start() fails, subscribe is skipped and that failure flows through to the returned
        // future.
        return super.start()
            .thenCompose(x -> diffusionSubscriber.subscribe(diffusionTopicSelector))
            .whenComplete((res, ex) -> {
                // ex is non-null if either the base start or the subscribe stage failed; the
                // started flag is then left unchanged and the caller sees the failure only through
                // the returned future.
                if (ex == null) {
                    setStarted(true);
                }
            });
    }
}
