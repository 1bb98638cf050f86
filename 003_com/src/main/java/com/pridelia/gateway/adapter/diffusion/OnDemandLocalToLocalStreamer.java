package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfig;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

/**
 * An on demand implementation of {@link LocalToLocalStreamer}. It extends {@link LocalToLocalStreamer} and
 * it is similar to {@link LocalToLocalStreamer} except that on start it registers a
 * {@link MissingTopicNotificationHandler} implementation that is responsible for creating subscriptions
 * to the requested topics. The branch of topic under which such publication is initiated is configured in
 * {@link LocalToLocalConfig}.
 */
@NotThreadSafe
public final class OnDemandLocalToLocalStreamer extends LocalToLocalStreamer {

    private final String triggerBranch;
    private final MissingTopicNotificationHandler missingTopicNotificationHandler;

    /**
     * Constructor
     *
     * @param localToLocalConfig deserialized json config for the service
     * @param publisher publisher for the local server
     * @param missingTopicNotificationHandler missingTopicNotificationHandler implementation
     * @param triggerBranch the topic branch under which "on demand" the publications are initiated
     * @param serviceName name of the service
     */
    public OnDemandLocalToLocalStreamer(
        final LocalToLocalConfig localToLocalConfig,
        final PublisherDelegate publisher,
        final MissingTopicNotificationHandler missingTopicNotificationHandler,
        final String triggerBranch,
        final String serviceName) {
        super(localToLocalConfig, publisher, serviceName);
        this.missingTopicNotificationHandler = missingTopicNotificationHandler;
        this.triggerBranch = triggerBranch;
    }

    @Override
    public CompletableFuture<?> start() {
        // Registration under the trigger branch is the only start step. Subscriptions are then
        // created as missing topics are requested, not up front.
        return addMissingTopicHandler(triggerBranch, missingTopicNotificationHandler);
    }

    @Override
    public SinkHandler.SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
        // Auto subscribe is off because subscriptions come only from missing topic notifications.
        // If it were on, every topic matching the selector would be streamed from the start.
        return DiffusionGatewayFramework.newSinkServicePropertiesBuilder()
            .autoSubscribe(false)
            .build();
    }

    /**
     * Test helper: it compares the exact runtime class, so a subclass of the expected handler does
     * not match.
     */
    boolean hasExpectedMtnHandler(Class<?> mtnHandlerClazz) {
        return missingTopicNotificationHandler.getClass().equals(mtnHandlerClazz);
    }
}
