package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.mtn.MtnHandlerRegister;
import com.pridelia.gateway.adapter.diffusion.publisher.DiffusionTopicPublisher;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.concurrent.CompletableFuture;


import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An on demand implementation of {@link StreamerToRemote}. It extends {@link StreamerToRemote} and
 * on start registers missing topic notification handling through a {@link MtnHandlerRegister}.
 * Local topics are not subscribed to automatically.
 */
@NotThreadSafe
public final class OnDemandStreamerToRemote extends StreamerToRemote {

    private final static Logger LOG = LoggerFactory.getLogger(OnDemandStreamerToRemote.class);

    private final MtnHandlerRegister mtnHandlerRegister;

    /**
     * Constructor.
     *
     * @param diffusionClientManager wrapper for configured Diffusion client instances
     * @param diffusionTopicPublisher Diffusion publisher instance for the client
     * @param subscriber for local server
     * @param stateHandler to set the status of the service
     * @param streamToRemoteConfig streamToRemoteConfig instance for the service
     * @param updateDetailsProvider the update details provider
     * @param mtnHandlerRegister mtnHandler for this service
     * @param serviceName gateway service name
     */
    public OnDemandStreamerToRemote(final DiffusionClientManager diffusionClientManager,
                                    final DiffusionTopicPublisher diffusionTopicPublisher,
                                    final Subscriber subscriber,
                                    final StateHandler stateHandler,
                                    final StreamToRemoteConfig streamToRemoteConfig,
                                    final UpdateDetailsProvider updateDetailsProvider,
                                    final MtnHandlerRegister mtnHandlerRegister,
                                    final String serviceName) {
        super(diffusionClientManager,
              diffusionTopicPublisher,
              subscriber,
              stateHandler,
              streamToRemoteConfig,
              updateDetailsProvider,
              serviceName);
        this.mtnHandlerRegister = mtnHandlerRegister;
    }

    @Override
    public CompletableFuture<?> start() {
        return super.start()
            .thenCompose(x -> mtnHandlerRegister.register());
    }

    @Override
    public SinkHandler.SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
        return super.createSinkServicePropertiesBuilder()
            .autoSubscribe(false)
            .build();
    }

    @Override
    public CompletableFuture<?> pause(final ServiceHandler.PauseReason reason) {
        return super.pause(reason)
            .thenCompose(x -> mtnHandlerRegister.pause(reason));
    }

    @Override
    public CompletableFuture<?> resume(final ServiceHandler.ResumeReason reason) {
        super.clearCache();

        return mtnHandlerRegister.resume(reason);
    }

    @Override
    public CompletableFuture<?> stop() {
        return mtnHandlerRegister.removeMtnRegistration()
            .exceptionally(ex -> {
                LOG.warn("Failed to clean up missing topic notification registration", ex);
                return null;
            })
            .thenCompose(x -> super.stop());
    }

    @Generated
    boolean hasExpectedDependencies(final Class<?> publisherClazz,
                                    final Class<?> retryHandlerClazz,
                                    final Class<?> updatePublisherClazz,
                                    final Class<?> updateDetailsProviderClazz,
                                    final Class<?> missingTopicNotificationHandlerClazz) {
        return super.hasExpectedDependencies(publisherClazz, retryHandlerClazz, updatePublisherClazz, updateDetailsProviderClazz)
            && mtnHandlerRegister.getMtnHandlerClazz().equals(missingTopicNotificationHandlerClazz);
    }

}
