package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteSubscriberMetricsService;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.StateHandler;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

/**
 * An on demand implementation of {@link StreamerFromRemote}. It extends {@link StreamerFromRemote} and
 * on start registers a {@link MissingTopicNotificationHandler} implementation.
 * The branch of topics under which such notifications are registered is configured in
 * {@link StreamFromRemoteConfig}.
 */
@NotThreadSafe
public final class OnDemandStreamerFromRemote extends StreamerFromRemote {

    private final String triggerBranch;
    private final MissingTopicNotificationHandler missingTopicNotificationHandler;

    /**
     * Constructor.
     *
     * @param diffusionClientManager wrapper for configured Diffusion client instances
     * @param diffusionSubscriptionRegisterManager subscription register for remote session
     * @param diffusionSubscriber diffusion subscriber
     * @param publisher PublisherDelegate adapter from framework
     * @param streamFromRemoteConfig streamFromRemoteConfig instance for the service
     * @param stateHandler to set the status of the service
     * @param remoteSubscriberMetricsService updates gateway metrics
     * @param serviceName name of the service
     * @param missingTopicNotificationHandler missingTopicNotificationHandler implementation
     */
    public OnDemandStreamerFromRemote(final DiffusionClientManager diffusionClientManager,
                                      final DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager,
                                      final DiffusionSubscriber diffusionSubscriber,
                                      final PublisherDelegate publisher,
                                      final StreamFromRemoteConfig streamFromRemoteConfig,
                                      final StateHandler stateHandler,
                                      final RemoteSubscriberMetricsService remoteSubscriberMetricsService,
                                      final String serviceName,
                                      final MissingTopicNotificationHandler missingTopicNotificationHandler) {
        super(diffusionClientManager,
              diffusionSubscriptionRegisterManager,
              diffusionSubscriber,
              publisher,
              streamFromRemoteConfig,
              stateHandler,
              remoteSubscriberMetricsService,
              serviceName);
        // The constructor needs on demand publication in the config. If it is absent, the call
        // throws here.
        this.triggerBranch = streamFromRemoteConfig.getOnDemandPublication().getTriggerTopicBranch();
        this.missingTopicNotificationHandler = missingTopicNotificationHandler;
    }

    @Override
    public CompletableFuture<?> start() {
        // The value stream is set before the parent start runs, so values coming from the
        // subscriber go to this instance.
        getDiffusionSubscriber().setValueStream(this);
        // The handler is registered only after the parent start succeeds. The service is marked
        // started only if both steps succeed, so a failure in either leaves it not started.
        return super.start()
            .thenCompose(x -> addMissingTopicHandler(triggerBranch, missingTopicNotificationHandler))
            .whenComplete((res, ex) -> {
                if (ex == null) {
                    setStarted(true);
                }
            });
    }

    /**
     * This returns the handler instance itself, not its class.
     */
    MissingTopicNotificationHandler getMissingTopicNotificationHandlerType() {
        return missingTopicNotificationHandler;
    }
}
