/*
 * Publishes values, applies JSON patches and removes topics for one service through an update
 * handler, and records request, success, failure and duration metrics for each call in the
 * publisher meter. Publishing fails only when the state handler reports PAUSED, while patching
 * fails in every state but ACTIVE; either way the returned future fails with ServiceStateException
 * and nothing is thrown. Missing topic handlers are registered through the request handler, and
 * the internal handlers it hands back are kept in a set guarded by this object's monitor. That set
 * is used to remove handlers by branch, to deregister them all, and to resume or re-register them
 * after a reconnect. setStateHandler and setUpdateHandler must run before the methods that read
 * those fields, since neither field is checked for null.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.TopicPropertiesImpl;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.IncompatibleConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.framework.exceptions.ServiceStateException;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.services.source.CompleteSourceServiceProperties;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes values for a service and manages its missing topic notification handlers.
 */
@ThreadSafe
public final class InternalPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(InternalPublisher.class);

    private final PublisherMeter publisherMeter;
    private final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler;
    private final ServiceDefinition serviceDefinition;
    @GuardedBy("this")
    private final Set<InternalMissingTopicNotificationHandler> internalMtnHandlers = new HashSet<>();

    /**
     * Set by setUpdateHandler. Publish, patch, remove, removeCreatedTopics, the initial patch
     * value and resume all dereference it directly, so calling any of them first throws
     * NullPointerException.
     */
    private UpdateHandler<?, ?> updateHandler;

    /**
     * Volatile, so a state handler set on one thread is seen by publishing threads without taking
     * the monitor. Each missing topic registration also receives it.
     */
    private volatile StateHandler stateHandler;

    @GuardedBy("this")
    private TopicProperties configuredTopicProperties;

    /**
     * Constructor
     *
     * @param publisherMeter                            the publisher meter
     * @param missingTopicNotificationRequestHandler    the MTN request handler
     * @param serviceDefinition                         the service definition
     */
    public InternalPublisher(
        final PublisherMeter publisherMeter,
        final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
        final ServiceDefinition serviceDefinition
    ) {
        this.publisherMeter = publisherMeter;
        this.missingTopicNotificationRequestHandler = missingTopicNotificationRequestHandler;
        this.serviceDefinition = serviceDefinition;
    }

    public CompletableFuture<?> publish(final String path, final Object value) throws PayloadConversionException {
        // A null topicProperties makes internalPublish call the update handler's two-argument
        // publish.
        return internalPublish(path, value, null);
    }

    public CompletableFuture<?> publish(final String path, final Object value, final TopicProperties topicProperties)
        throws PayloadConversionException {
        return internalPublish(path, value, topicProperties);
    }

    public void setStateHandler(final StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public CompletableFuture<?> applyJSONPatch(final String path, final String patch)
        throws IncompatibleConfigurationException {
        // This separate future is completed only inside the update handler's callback, after the
        // duration and outcome counters are recorded. Callers therefore see the result after the
        // metrics, and on success the result is always null, whatever the update handler returned.
        final CompletableFuture<?> patchCf = new CompletableFuture<>();

        final ServiceState serviceState = this.stateHandler.getState();
        // A null state also fails here, because ACTIVE.equals(null) is false. The exception then
        // carries null, and no patch metrics are recorded.
        if (!ServiceState.ACTIVE.equals(serviceState)) {
            patchCf.completeExceptionally(new ServiceStateException(serviceState));
        } else {
            // Counters and timers below are keyed by the normalised path, not by the caller's
            // string.
            final String finalPath = getFinalPath("path", path);
            this.publisherMeter.incrementPatchRequestTotalCounter(finalPath);
            // Duration is wall-clock milliseconds up to completion. For example, a start of 1000
            // and a completion at 1042 records 42.
            final long startTime = System.currentTimeMillis();
            this.updateHandler.applyJSONPatch(finalPath, patch).whenComplete((result, ex) -> {
                this.publisherMeter.recordPatchDurationTimer(finalPath, System.currentTimeMillis() - startTime);
                if (ex != null) {
                    this.publisherMeter.incrementPatchFailureTotalCounter(finalPath, ex);
                    patchCf.completeExceptionally(ex);
                } else {
                    this.publisherMeter.incrementPatchSuccessTotalCounter(finalPath);
                    patchCf.complete(null);
                }
            });
        }

        // thenApply returns a dependent stage, so completing or cancelling the returned future
        // cannot complete patchCf.
        return patchCf.thenApply(Function.identity());
    }

    /**
     * Unlike publish and patch, this checks no service state, and its metrics are not keyed by
     * path. The update handler's stage is returned with its own result and failure unchanged.
     */
    public CompletableFuture<?> remove(final String topics) {
        final String finalPath = getFinalPath("topics", topics);
        this.publisherMeter.incrementRemoveRequestTotalCounter();

        final long startTime = System.currentTimeMillis();
        return this.updateHandler.removeTopicSelector(finalPath).whenComplete((result, ex) -> {
            this.publisherMeter.recordRemoveDurationTimer(System.currentTimeMillis() - startTime);
            if (ex != null) {
                this.publisherMeter.incrementRemoveFailureTotalCounter(ex);
            } else {
                this.publisherMeter.incrementRemoveSuccessTotalCounter();
            }
        });
    }

    public void setInitialJSONValueForPatchUpdates(final String path, final String jsonValue) {
        final JSON json;
        try {
            // The value is trimmed before parsing, so "  {\"a\":1}\n" is accepted. A parse failure
            // surfaces as IllegalArgumentException with the parse error as its cause, and the
            // update handler is then not called.
            json = Diffusion.dataTypes().json().fromJsonString(jsonValue.trim());
        } catch (final InvalidDataException ex) {
            throw new IllegalArgumentException("Passed jsonValue string is not valid JSON", ex);
        }
        this.updateHandler.setInitialJsonValueForPatchUpdates(getFinalPath("path", path), json);
    }

    public synchronized CompletableFuture<?> addMissingTopicHandler(
        final String topicPath,
        final MissingTopicNotificationHandler missingTopicNotificationHandler
    ) {
        final CompletableFuture<?> responseCf = new CompletableFuture<>();
        // The request handler's handle is synchronized too, so the lock order is this publisher's
        // monitor, then the request handler's. If it finds an equal handler already added, its
        // IllegalStateException is thrown out of this method rather than failing responseCf.
        this.missingTopicNotificationRequestHandler.handle(
            this.serviceDefinition,
            topicPath,
            missingTopicNotificationHandler,
            this.stateHandler
        )
            .whenComplete((internalMtnHandler, ex) -> {
                if (ex != null) {
                    // Failures reach the caller wrapped in CompletionException, and no handler is
                    // stored.
                    responseCf.completeExceptionally(new CompletionException(ex));
                } else {
                    // This runs in the completion callback, possibly on another thread when the
                    // request handler's future completes later, so it takes this monitor.
                    synchronized (this) {
                        this.internalMtnHandlers.add(internalMtnHandler);
                    }
                    responseCf.complete(null);
                }
            });

        return responseCf;
    }

    /**
     * Only handlers whose branch equals topicPath exactly are removed. Branches are stored without
     * a trailing slash, so "a/b/" matches nothing. Matching handlers are dropped from
     * internalMtnHandlers.
     */
    public synchronized CompletableFuture<?> removeMissingTopicHandler(final String topicPath) {
        final List<CompletableFuture<?>> removeMtnRegistrationCfs = new ArrayList<>();
        this.internalMtnHandlers
            .stream()
            .filter(internalMtnHandler -> topicPath.equals(internalMtnHandler.getTopicBranch()))
            .forEach(internalMtnHandler ->
                removeMtnRegistrationCfs.add(
                    this.missingTopicNotificationRequestHandler.removeMissingTopicNotificationRegistration(
                        internalMtnHandler
                    )
                )
            );

        // The matches leave the set at once, under the lock, without waiting for their
        // deregistrations to finish.
        this.internalMtnHandlers.removeIf(internalMtnHandler -> topicPath.equals(internalMtnHandler.getTopicBranch()));

        // Completes with null once every deregistration completes, and fails if any of them fails.
        // With no match, the list is empty and an already completed future is returned.
        return CompletableFuture.allOf(removeMtnRegistrationCfs.toArray(new CompletableFuture[0]));
    }

    public synchronized TopicProperties getConfiguredTopicProperties() {
        // Null until initializeTopicProperties has run.
        return this.configuredTopicProperties;
    }

    public CompletableFuture<?> removeCreatedTopics() {
        // No state check. thenApply hands back a separate dependent stage.
        return this.updateHandler.removeCreatedTopics().thenApply(Function.identity());
    }

    public void setUpdateHandler(final UpdateHandler<?, ?> updateHandler) {
        this.updateHandler = updateHandler;
    }

    public synchronized void resume(final ServiceHandler.ResumeReason resumeReason) {
        // The cache is cleared before any handler is resumed or re-registered.
        this.updateHandler.clearCache();
        // Iterates over a copy because addMissingTopicHandler, and the failure callback below, add
        // to the live set. Those adds can happen during the loop on this thread, since the monitor
        // is reentrant.
        final List<InternalMissingTopicNotificationHandler> handlers = new ArrayList<>(this.internalMtnHandlers);
        if (ServiceHandler.ResumeReason.CONNECTED.equals(resumeReason)) {
            // After a connect, the set is emptied and each handler is registered afresh. A success
            // stores the new internal handler, and a failure puts the old one back. Any other
            // resume reason keeps the set and resumes each handler in place.
            this.internalMtnHandlers.clear();
        }
        handlers.forEach(internalMtnHandler -> {
            if (!ServiceHandler.ResumeReason.CONNECTED.equals(resumeReason)) {
                internalMtnHandler.resume();
            } else {
                // Stored branches are already normalised, so the re-registration uses the same
                // branch.
                final String topicBranch = internalMtnHandler.getTopicBranch();
                // Re-registration failures are logged, only with branch and service name;
                // the exception itself is dropped and resume still returns normally.
                this.addMissingTopicHandler(
                    topicBranch,
                    internalMtnHandler.getMissingTopicNotificationHandler()
                )
                    .whenComplete((result, ex) -> {
                        if (ex != null) {
                            LOG.error(
                                "Failed to register missing topic notification " +
                                    "for topic branch '{}' for service '{}'",
                                topicBranch,
                                this.serviceDefinition.getServiceName()
                            );
                            // Kept, so that the next reconnect registers the branch again.
                            synchronized (this) {
                                this.internalMtnHandlers.add(internalMtnHandler);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Remove missing topic notification registration for all MTN handlers.
     */
    public synchronized CompletableFuture<?> removeMissingTopicNotificationRegistrations() {
        final List<CompletableFuture<?>> removeMtnRegistrationCfs = new ArrayList<>();
        // Deregisters every handler but leaves the set unchanged, unlike
        // removeMissingTopicHandler, so resume can still find them.
        this.internalMtnHandlers.forEach(internalMtnHandler ->
            removeMtnRegistrationCfs.add(
                this.missingTopicNotificationRequestHandler.removeMissingTopicNotificationRegistration(
                    internalMtnHandler
                )
            )
        );
        // With no handlers, allOf over an empty array returns an already completed future.
        return CompletableFuture.allOf(removeMtnRegistrationCfs.toArray(new CompletableFuture[0]));
    }

    /**
     * Initialize topic properties with configured properties.
     *
     * @param sourceServiceProperties the source service properties
     */
    public synchronized void initializeTopicProperties(final CompleteSourceServiceProperties<?, ?> sourceServiceProperties) {
        // Copies the source properties into a new object, and a later call replaces it.
        this.configuredTopicProperties = new TopicPropertiesImpl(
            sourceServiceProperties.getTopicType(),
            sourceServiceProperties.isTimeSeries(),
            sourceServiceProperties.getPersistencePolicy(),
            sourceServiceProperties.getTimeSeriesRetainedRange(),
            sourceServiceProperties.getTimeSeriesSubscriptionRange(),
            sourceServiceProperties.isPublishValuesOnly(),
            sourceServiceProperties.isDontRetainValue(),
            sourceServiceProperties.getAdditionalProperties()
        );
    }

    int getInternalMtnHandlerCount() {
        return this.internalMtnHandlers.size();
    }

    private String getFinalPath(final String fieldName, final String path) {
        return Util.validateAndNormalise(fieldName, path);
    }

    private CompletableFuture<?> internalPublish(
        final String path,
        final Object value,
        final TopicProperties topicProperties
    ) throws PayloadConversionException {
        final CompletableFuture<?> publishedCf = new CompletableFuture<>();
        // Only PAUSED blocks publishing. Other states, including those that block patching, are
        // let through. The error log uses the path before normalisation.
        final ServiceState serviceState = this.stateHandler.getState();
        if (ServiceState.PAUSED.equals(serviceState)) {
            LOG.error("Failed to publish to {} as service {} is in paused state", path, this.serviceDefinition);
            publishedCf.completeExceptionally(new ServiceStateException(serviceState));
        } else {
            final String finalPath = getFinalPath("path", path);
            this.publisherMeter.incrementPublishRequestTotalCounter(finalPath);
            final long startTime = System.currentTimeMillis();
            final CompletableFuture<?> cf;
            // A null topicProperties selects the update handler's default publish. Otherwise the
            // given properties are passed to it unchanged.
            if (topicProperties == null) {
                cf = this.updateHandler.publish(finalPath, value);
            } else {
                cf = this.updateHandler.publish(finalPath, value, topicProperties);
            }
            cf.whenComplete((result, ex) -> {
                this.publisherMeter.recordPublishDurationTimer(finalPath, System.currentTimeMillis() - startTime);
                if (ex != null) {
                    this.publisherMeter.incrementPublishFailureTotalCounter(finalPath, ex);
                    publishedCf.completeExceptionally(ex);
                } else {
                    this.publisherMeter.incrementPublishSuccessTotalCounter(finalPath);
                    publishedCf.complete(null);
                }
            });
        }

        // Same pattern as in applyJSONPatch: metrics are recorded before the caller's stage
        // completes, and success always yields null.
        return publishedCf.thenApply(Function.identity());
    }
}
