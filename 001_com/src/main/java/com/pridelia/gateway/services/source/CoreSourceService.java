/*
 * Runs the lifecycle steps shared by every source service: initialize, resume, topic removal on
 * pause, and shutdown. initialize builds the merged service properties, gives them to the internal
 * publisher, records the persistence policy and installs an update handler before any custom
 * publisher is initialized. That order matters, because removeCreatedTopics removes nothing until
 * the policy has been recorded. Custom publishers are initialized on both initialize and resume,
 * and any exception they throw is turned into a failed future.
 */
package com.pridelia.gateway.services.source;

import com.pridelia.gateway.client.publisher.InternalPublisher;
import com.pridelia.gateway.client.publisher.UpdateConversionFacade;
import com.pridelia.gateway.client.publisher.UpdateHandler;
import com.pridelia.gateway.client.publisher.UpdateHandlerFactory;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core source service actions that are common to all types of source services irrespective of their purpose.
 */

@NotThreadSafe
public final class CoreSourceService {

    private static final Logger LOG = LoggerFactory.getLogger(CoreSourceService.class);

    private final String serviceName;
    private final Publisher publisher;
    private final InternalPublisher internalPublisher;
    private final UpdateHandlerFactory updateHandlerFactory;
    private final SourceUpdatesStatusRegister sourceUpdatesStatusRegister;
    private final SourceFrameworkConfig sourceFrameworkConfig;
    private final PublisherMeter publisherMeter;
    /**
     * Null until initialize runs; while null, removeCreatedTopics returns an already completed
     * future.
     */
    @GuardedBy("this") private TopicProperties.PersistencePolicy persistencePolicy;
    @GuardedBy("this") private CompleteSourceServiceProperties<?, ?> completeSourceServiceProperties;

    public CoreSourceService(String serviceName,
                             Publisher publisher,
                             SourceFrameworkConfig frameworkConfig,
                             InternalPublisher internalPublisher,
                             UpdateHandlerFactory updateHandlerFactory,
                             SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
                             PublisherMeter publisherMeter) {
        this.serviceName = serviceName;
        this.publisher = publisher;
        this.internalPublisher = internalPublisher;
        this.updateHandlerFactory = updateHandlerFactory;
        this.sourceUpdatesStatusRegister = sourceUpdatesStatusRegister;
        this.sourceFrameworkConfig = frameworkConfig;
        this.publisherMeter = publisherMeter;
    }

    /**
     * Handle resume lifecycle event of a source service
     *
     * @param resumeReason reason for resumption
     * @return CompletableFuture representing the asynchronous operation of resuming the service
     */
    public CompletableFuture<?> resume(ServiceHandler.ResumeReason resumeReason) {
        // Resume the internal publisher
        internalPublisher.resume(resumeReason);
        // The internal publisher is resumed synchronously first. The returned future still fails
        // if custom publisher initialization fails, because whenComplete only adds logging and
        // passes the exception on.
        return initializeCustomPublisher()
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Error occurred when initializing the custom publisher for the service '{}'",
                        serviceName, ex);
                }
            });
    }

    /**
     * A custom publisher is initialized only after the internal publisher has its topic properties
     * and update handler.
     */
    public CompletableFuture<?> initialize(SourceHandler sourceHandler) {
        try {
            completeSourceServiceProperties =
                CompleteSourceServicePropertiesBuilder.build(sourceFrameworkConfig,
                    sourceHandler.getSourceServiceProperties());
        }
        catch (InvalidConfigurationException ex) {
            // Invalid properties are thrown synchronously as an unchecked exception, not returned
            // as a failed future, and nothing after this point is set up.
            throw new ApplicationConfigurationException(
                "Source service properties for service '" + serviceName + "' is not valid", ex);
        }
        // The publisher gets the merged properties before the update handler is created from those
        // same properties.
        internalPublisher.initializeTopicProperties(completeSourceServiceProperties);
        persistencePolicy = completeSourceServiceProperties.getPersistencePolicy();
        setUpdateHandler();

        return initializeCustomPublisher();
    }

    public void checkAndRemoveTopics(ServiceHandler.PauseReason pauseReason) {
        // A DISCONNECTED pause leaves topics in place. Any other reason starts removal, whose
        // result is not returned to the caller; a failure is only logged.
        if (!ServiceHandler.PauseReason.DISCONNECTED.equals(pauseReason)) {
            removeCreatedTopics().whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to remove owned topics when trying to pause {} service", serviceName);
                }
            });
        }
    }

    public CompletableFuture<?> removeCreatedTopics() {
        // Topics are removed only for the SERVICE persistence policy; if no policy is known, nothing is removed.
        if (TopicProperties.PersistencePolicy.SERVICE.equals(persistencePolicy)) {
            LOG.info("Removing all topics created by this service");
            return internalPublisher.removeCreatedTopics();
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<?> shutdown() {
        // Both operations start at once. allOf completes only when both finish, and completes
        // exceptionally if either fails.
        CompletableFuture<?> mtnRegistrationRemovalCf = internalPublisher.removeMissingTopicNotificationRegistrations();
        CompletableFuture<?> removeCreatedTopicsCf = removeCreatedTopics();
        return CompletableFuture.allOf(mtnRegistrationRemovalCf, removeCreatedTopicsCf);
    }

    private void setUpdateHandler() {
        // A configured custom publisher gets the no-op conversion facade; otherwise the default
        // facade is used.
        UpdateHandler<?, ?> updateHandler = updateHandlerFactory.create(sourceUpdatesStatusRegister,
            completeSourceServiceProperties,
            sourceFrameworkConfig.getCustomPublisher() == null ?
                new UpdateConversionFacade.DefaultUpdateConversionFacade() :
                new UpdateConversionFacade.NoOpUpdateConversionFacade(),
            sourceFrameworkConfig,
            publisherMeter);
        internalPublisher.setUpdateHandler(updateHandler);
    }

    private CompletableFuture<?> initializeCustomPublisher() {
        // Publishers that are not CustomPublisher need no initialization and get an already
        // completed future.
        if (publisher instanceof CustomPublisher) {
            try {
                return ((CustomPublisher) publisher).initialize();
            }
            catch (Exception ex) {
                // Exceptions thrown by initialize are returned as a failed future, so callers
                // handle every failure through the future.
                return Util.getCfWithException(ex);
            }
        }

        return CompletableFuture.completedFuture(null);
    }
}
