package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfig;
import com.pridelia.gateway.adapter.diffusion.config.OnDemandPublicationConfig;
import com.pridelia.gateway.adapter.diffusion.mtn.ConfiguredTopicSubscriber;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;

import net.jcip.annotations.Immutable;

/**
 * A factory to create instances of {@link LocalToLocalStreamer}. Currently, it supports two flavours
 * of the implementation: {@link LocalToLocalStreamer} and {@link OnDemandLocalToLocalStreamer}.
 * Various configurations affect the flavour and the validity of the flavour.
 */
@Immutable
public final class LocalToLocalStreamerFactory {

    // prevent instantiation
    private LocalToLocalStreamerFactory() {
    }

    /**
     * Create the {@link LocalToLocalStreamer} instance based on configured {@link LocalToLocalConfig}
     * and dependencies.
     *
     * @param localToLocalConfig deserialized json config for the service
     * @param publisher publisher for the local server
     * @param subscriber subscriber for the local server
     * @param serviceName service name
     *
     * @throws InvalidConfigurationException when configuration is not valid to create instance
     */
    public static LocalToLocalStreamer create(
        final LocalToLocalConfig localToLocalConfig,
        final Publisher publisher,
        final Subscriber subscriber,
        final String serviceName) throws InvalidConfigurationException {

        // Without on demand publication, a plain streamer is built and no topic selector is
        // needed.
        final OnDemandPublicationConfig onDemandPublication = localToLocalConfig.getOnDemandPublication();
        // A custom publisher gets its own delegate, so the streamer code is the same for both
        // publisher kinds.
        final PublisherDelegate publisherDelegate =
            publisher instanceof CustomPublisher ?
                new PublisherDelegate.CustomPublisherDelegate((CustomPublisher) publisher)
                : new PublisherDelegate.DefaultPublisherDelegate(publisher);
        if (onDemandPublication == null) {
            return new LocalToLocalStreamer(localToLocalConfig, publisherDelegate, serviceName);
        }

        // The on demand flavour subscribes only to topics matching the framework's configured
        // selector. A null or blank selector is rejected before any streamer is built.
        final String configuredDiffusionTopicSelector = subscriber.getConfiguredDiffusionTopicSelector();
        if (Util.isBlank(configuredDiffusionTopicSelector)) {
            throw new InvalidConfigurationException("'LOCAL_TO_LOCAL' service type requires 'diffusionTopicSelector' " +
                 "to be configured in the framework configuration");
        }
        // The trigger branch is where missing topic notifications start on demand subscriptions.
        return new OnDemandLocalToLocalStreamer(
            localToLocalConfig,
            publisherDelegate,
            new ConfiguredTopicSubscriber(subscriber, configuredDiffusionTopicSelector),
            onDemandPublication.getTriggerTopicBranch(),
            serviceName);
    }
}
