/*
 * Builds the StreamerFromRemote for a service, choosing its metrics service, publisher wrapper and
 * subclass from the arguments and configuration. The metrics service, the delegate and, where
 * needed, a missing-topic handler are created first. They are then passed to one of two streamer
 * types, which share all other constructor arguments. The class is used only through its static
 * method, and the private constructor blocks instantiation.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.OnDemandPublicationConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.metrics.NoopRemoteSubscriberMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteSubscriberMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteSubscriberMetricsServiceImpl;
import com.pridelia.gateway.adapter.diffusion.mtn.RemoteMissingTopicsSubscriber;
import com.pridelia.gateway.adapter.diffusion.mtn.RemoteStaticTopicSubscriber;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.StateHandler;

import io.micrometer.core.instrument.MeterRegistry;

import net.jcip.annotations.Immutable;

@Immutable
public final class StreamerFromRemoteFactory {

    private StreamerFromRemoteFactory() {
        // Prevents instantiation
    }

    public static StreamerFromRemote create(
        DiffusionClientManager diffusionClientManager,
        DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager,
        DiffusionSubscriber diffusionSubscriber,
        Publisher publisher,
        StreamFromRemoteConfig streamFromRemoteConfig,
        StateHandler stateHandler,
        String serviceName,
        MeterRegistry meterRegistry) {
        // A null on-demand publication section selects the default streamer below, and any
        // non-null section selects the on-demand one.
        final OnDemandPublicationConfig onDemandPublicationConfig = streamFromRemoteConfig.getOnDemandPublication();

        final RemoteSubscriberMetricsService remoteSubscriberMetricsService;
        // Without a meter registry a no-op metrics service is used, so streamers can call metric
        // methods without checking for null.
        if (meterRegistry == null) {
            remoteSubscriberMetricsService = new NoopRemoteSubscriberMetricsService();
        } else {
            remoteSubscriberMetricsService = new RemoteSubscriberMetricsServiceImpl(meterRegistry, serviceName);
        }

        // A CustomPublisher gets its own delegate type. Any other Publisher, including null, goes
        // to the default delegate, because instanceof is false for null.
        final PublisherDelegate publisherDelegate = publisher instanceof CustomPublisher ?
            new PublisherDelegate.CustomPublisherDelegate((CustomPublisher)publisher) :
            new PublisherDelegate.DefaultPublisherDelegate(publisher);

        if (onDemandPublicationConfig == null) {
            return new DefaultStreamerFromRemote(
                diffusionClientManager,
                diffusionSubscriptionRegisterManager,
                diffusionSubscriber,
                publisherDelegate,
                streamFromRemoteConfig,
                stateHandler,
                remoteSubscriberMetricsService,
                serviceName);
        } else {
            // With on-demand publication, the handler depends on whether a topic selector is
            // configured. No selector gives a RemoteMissingTopicsSubscriber over the subscriber,
            // and a selector gives a RemoteStaticTopicSubscriber bound to that selector.
            final String diffusionTopicSelector = streamFromRemoteConfig.getDiffusionTopicSelector();

            final MissingTopicNotificationHandler missingTopicNotificationHandler = diffusionTopicSelector == null ?
                new RemoteMissingTopicsSubscriber(diffusionSubscriber) :
                new RemoteStaticTopicSubscriber(diffusionTopicSelector, diffusionSubscriber);

            // The on-demand streamer takes the same arguments as the default one, plus the chosen
            // handler.
            return new OnDemandStreamerFromRemote(
                diffusionClientManager,
                diffusionSubscriptionRegisterManager,
                diffusionSubscriber,
                publisherDelegate,
                streamFromRemoteConfig,
                stateHandler,
                remoteSubscriberMetricsService,
                serviceName,
                missingTopicNotificationHandler);
        }
    }

}
