/*
 * Builds a StreamerToRemote, or an OnDemandStreamerToRemote when on-demand publication is
 * configured, by assembling its publishing pipeline from one StreamToRemoteConfig. The configured
 * update mode selects the topic publisher class and its retry handler. Whether a meter registry is
 * supplied selects real or no-op metrics. Whether a topic type is configured selects a static or
 * dynamic update details provider. Every publisher variant shares the same status register,
 * incompatible-topic handler, retry settings and persistence policy, and the finished publisher
 * and provider are handed to the returned streamer.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.OnDemandPublicationConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.metrics.NoopRemotePublisherMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemotePublisherMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemotePublisherMetricsServiceImpl;
import com.pridelia.gateway.adapter.diffusion.mtn.ConfiguredTopicSubscriber;
import com.pridelia.gateway.adapter.diffusion.mtn.MissingTopicsSubscriber;
import com.pridelia.gateway.adapter.diffusion.mtn.MtnHandlerRegister;
import com.pridelia.gateway.adapter.diffusion.publisher.DiffusionTopicPublisher;
import com.pridelia.gateway.adapter.diffusion.publisher.NonStreamingPublisher;
import com.pridelia.gateway.adapter.diffusion.publisher.StreamingPublisher;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.publisher.AsyncRetryHandler;
import com.pridelia.gateway.client.publisher.AsyncUpdatePublisher;
import com.pridelia.gateway.client.publisher.IncompatibleTopicExceptionHandler;
import com.pridelia.gateway.client.publisher.IncompatibleTopicExceptionHandlerImpl;
import com.pridelia.gateway.client.publisher.RetryHandlerImpl;
import com.pridelia.gateway.client.publisher.SourceUpdateQueuesPublisher;
import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateMode;
import com.pridelia.gateway.status.UpdatesStatusRegister;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * A factory class for {@link StreamerToRemote}.
 *
 */
@Immutable
public final class StreamerToRemoteFactory {

    /**
     * Private so the class cannot be instantiated; construction goes through the static create
     * method only.
     */
    private StreamerToRemoteFactory() {}

    /**
     * Creates a new instance of {@link StreamerToRemote}.
     *
     * @param executorService the scheduled executor
     * @param diffusionClientManager the Diffusion client manager
     * @param diffusionClient the Diffusion client
     * @param subscriber the registered subscriber
     * @param streamToRemoteConfig the streamer-to-remote configuration
     * @param stateHandler the state handler
     * @param serviceDefinition the service definition
     * @param meterRegistry the service metrics, nullable
     * @return an instance of {@link StreamerToRemote}
     */
    public static StreamerToRemote create(
        final ScheduledExecutorService executorService,
        final DiffusionClientManager diffusionClientManager,
        final DiffusionClient diffusionClient,
        final Subscriber subscriber,
        final StreamToRemoteConfig streamToRemoteConfig,
        final StateHandler stateHandler,
        final ServiceDefinition serviceDefinition,
        final MeterRegistry meterRegistry) {

        // The same service name is passed to the status register, the metrics service, the
        // publisher and the returned streamer, so its status, metrics and log lines all name one
        // service.
        final String serviceName = serviceDefinition.getServiceName();

        // Creates update status register.
        final UpdatesStatusRegister updatesStatusRegister =
            new RemoteUpdateStatusRegister(serviceName, stateHandler);

        // Determines update mode (Simple Sync, Simple Async or Streaming).
        final UpdateMode updateMode = streamToRemoteConfig.getUpdateMode();

        // Not final because it is assigned inside the switch; every case either assigns it or
        // throws, so it is definitely assigned afterwards.
        DiffusionTopicPublisher diffusionTopicPublisher;
        // A single handler built on the Diffusion client is shared by whichever retry handler the
        // switch creates.
        final IncompatibleTopicExceptionHandler incompatibleTopicHandler =
            new IncompatibleTopicExceptionHandlerImpl(diffusionClient);

        // Creates Diffusion topic publisher based on given update mode.
        final int publicationRetries = streamToRemoteConfig.getPublicationRetries();
        // Retry count and interval come from configuration and are passed unchanged to the
        // publisher and retry handler of every mode.
        final long retryIntervalMs = streamToRemoteConfig.getRetryIntervalMs();

        // A null registry gives a no-op metrics service, so the publishers always receive a
        // non-null metrics service instead of the nullable registry.
        RemotePublisherMetricsService remotePublisherMetricsService = meterRegistry == null ?
            new NoopRemotePublisherMetricsService() :
            new RemotePublisherMetricsServiceImpl(meterRegistry, serviceName);

        // Reads the configured topic properties for target topics.
        final TopicPropertiesConfig configuredTopicProperties = streamToRemoteConfig.getTopicProperties();
        // Only the persistence policy is taken from the topic properties here; the full properties
        // object is used again below to pick the update details provider.
        final TopicProperties.PersistencePolicy persistencePolicy = configuredTopicProperties.getPersistencePolicy();

        switch (updateMode) {
            case SIMPLE_SYNC:
                // Synchronous mode queues updates per source on the scheduled executor; its
                // RetryHandlerImpl takes the executor, the incompatible-topic handler and the
                // interval, but not the queue publisher.
                final SourceUpdateQueuesPublisher sourceUpdateQueuesPublisher =
                    new SourceUpdateQueuesPublisher(executorService, updatesStatusRegister);
                diffusionTopicPublisher = new NonStreamingPublisher(
                    diffusionClient,
                    publicationRetries,
                    sourceUpdateQueuesPublisher,
                    new RetryHandlerImpl(
                        executorService,
                        incompatibleTopicHandler,
                        retryIntervalMs),
                    persistencePolicy,
                    remotePublisherMetricsService,
                    stateHandler,
                    serviceName);
                break;
            case SIMPLE:
                // A fresh AsyncUpdatePublisher is built for this mode and the same instance goes
                // to both the NonStreamingPublisher and its AsyncRetryHandler.
                final AsyncUpdatePublisher simpleAsyncUpdatePublisher =
                    new AsyncUpdatePublisher(updatesStatusRegister);
                diffusionTopicPublisher = new NonStreamingPublisher(
                    diffusionClient,
                    publicationRetries,
                    simpleAsyncUpdatePublisher,
                    new AsyncRetryHandler(
                        executorService,
                        incompatibleTopicHandler,
                        simpleAsyncUpdatePublisher,
                        retryIntervalMs),
                    persistencePolicy,
                    remotePublisherMetricsService,
                    stateHandler,
                    serviceName);
                break;
            // Streaming wiring matches SIMPLE, including the shared AsyncUpdatePublisher, and
            // differs only in building a StreamingPublisher.
            case STREAMING:
                final AsyncUpdatePublisher streamingAsyncUpdatePublisher =
                    new AsyncUpdatePublisher(updatesStatusRegister);
                diffusionTopicPublisher = new StreamingPublisher(
                    diffusionClient,
                    publicationRetries,
                    streamingAsyncUpdatePublisher,
                    new AsyncRetryHandler(
                        executorService,
                        incompatibleTopicHandler,
                        streamingAsyncUpdatePublisher,
                        retryIntervalMs),
                    persistencePolicy,
                    remotePublisherMetricsService,
                    stateHandler,
                    serviceName);
                break;
            // Any update mode other than the three handled ones fails at creation time rather than
            // producing a streamer without a publisher.
            default:
                throw new IllegalStateException("Unexpected updateMode found: " + updateMode);
        }

        UpdateDetailsProvider updateDetailsProvider;
        // A configured topic type means a fixed type for every target topic, handled by the static
        // provider; when it is null the dynamic provider receives the same configuration and
        // derives details from each update's topic properties.
        if (configuredTopicProperties.getTopicType() != null) {
            updateDetailsProvider = new StaticUpdateDetailsProvider(configuredTopicProperties);
        } else {
            updateDetailsProvider = new DynamicUpdateDetailsProvider(configuredTopicProperties);
        }

        // Creates streamer-to-remote object. If on demand publication is enabled, OnDemandStreamerToRemote which
        // registers to MTN notifications is created, otherwise instance of StreamerToRemote is simply created.
        final OnDemandPublicationConfig onDemandPublicationConfig = streamToRemoteConfig.getOnDemandPublication();
        // No on-demand publication section means a plain streamer with no MTN registration.
        if (onDemandPublicationConfig == null) {
            return new StreamerToRemote(
                diffusionClientManager,
                diffusionTopicPublisher,
                subscriber,
                stateHandler,
                streamToRemoteConfig,
                updateDetailsProvider,
                serviceName);
        } else {
            // May be null; it decides which subscriber the MTN register uses below.
            String configuredDiffusionTopicSelector = subscriber.getConfiguredDiffusionTopicSelector();

            // The MTN request handler is obtained from the client manager using the same executor
            // and the same Diffusion config the streamer later uses to start its session; a
            // non-null configured selector gives a ConfiguredTopicSubscriber, otherwise a
            // MissingTopicsSubscriber, and the trigger topic branch comes from the on-demand
            // config.
            return new OnDemandStreamerToRemote(
                diffusionClientManager,
                diffusionTopicPublisher,
                subscriber,
                stateHandler,
                streamToRemoteConfig,
                updateDetailsProvider,
                new MtnHandlerRegister(
                    diffusionClientManager.getMtnRequestHandler(
                        executorService,
                        streamToRemoteConfig.getDiffusionConfig()),
                    configuredDiffusionTopicSelector != null
                        ? new ConfiguredTopicSubscriber(subscriber, configuredDiffusionTopicSelector)
                        : new MissingTopicsSubscriber(subscriber),
                    serviceDefinition,
                    stateHandler,
                    onDemandPublicationConfig.getTriggerTopicBranch()
                ),
                serviceName);
        }
    }
}
