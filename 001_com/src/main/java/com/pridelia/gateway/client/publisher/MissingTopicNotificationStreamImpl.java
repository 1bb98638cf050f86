/*
 * Receives missing topic notifications from the client for one branch and passes each to every
 * internal handler attached to the stream. The first handler arrives together with the client
 * registration, and later handlers are added alone. remove closes that registration once the last
 * handler is gone. The handler set is changed and iterated under this object's monitor, while
 * stream errors and closure are only logged.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.framework.MissingTopicNotification;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link TopicControl.MissingTopicNotificationStream}
 */
@ThreadSafe
public final class MissingTopicNotificationStreamImpl
    implements TopicControl.MissingTopicNotificationStream {

    private static final Logger LOG = LoggerFactory.getLogger(MissingTopicNotificationStreamImpl.class);

    /**
     * A HashSet, so an equal handler added twice is stored once and notified once.
     */
    private final Set<InternalMissingTopicNotificationHandler> internalMtnHandlers = new HashSet<>();
    private final String topicBranch;

    @GuardedBy("this")
    private Registration registration;

    public MissingTopicNotificationStreamImpl(final String topicBranch) {
        this.topicBranch = topicBranch;
    }

    public synchronized void addMissingTopicNotificationHandler(
        final InternalMissingTopicNotificationHandler internalMtnHandler
    ) {
        this.internalMtnHandlers.add(internalMtnHandler);
    }

    public synchronized void addMissingTopicNotificationHandler(
        final InternalMissingTopicNotificationHandler internalMtnHandler,
        final Registration streamRegistration
    ) {
        this.internalMtnHandlers.add(internalMtnHandler);
        // Replaces any stored registration, whereas the one-argument form leaves it untouched.
        this.registration = streamRegistration;
    }

    @Override
    public synchronized void onMissingTopic(
        final TopicControl.MissingTopicNotification internalMissingTopicNotification
    ) {
        // One wrapper is shared by all handlers for this notification.
        final MissingTopicNotification missingTopicNotification =
            new MissingTopicNotificationImpl(internalMissingTopicNotification);

        // Delivered under the monitor, so adds and removes wait until every handler has been given
        // the notification.
        this.internalMtnHandlers.forEach(internalMtnHandler ->
            internalMtnHandler.addNotification(missingTopicNotification)
        );
    }

    @Override
    public void onError(final ErrorReason errorReason) {
        LOG.error("Error occurred in missing topic notification stream for {} due to {}", this.topicBranch,
            errorReason
        );
    }

    @Override
    public void onClose() {
        LOG.info("Missing topic notification stream for {} is closed", this.topicBranch);
    }

    synchronized boolean contains(final InternalMissingTopicNotificationHandler internalMtnHandler) {
        return
            this.internalMtnHandlers.stream().anyMatch(internalHandler -> internalHandler.equals(internalMtnHandler));
    }

    CompletableFuture<?> remove(final InternalMissingTopicNotificationHandler internalMtnHandler) {
        // Only the set change and the emptiness check hold the monitor. The registration is closed
        // after the lock is released.
        synchronized (this) {
            this.internalMtnHandlers.remove(internalMtnHandler);
            LOG.debug(
                "Removed missing topic notification handler for service {} from stream",
                internalMtnHandler.getServiceDefinition()
            );
            // While other handlers remain, the registration stays open and the result is already
            // complete.
            if (!this.internalMtnHandlers.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
        }

        // whenComplete passes a close failure on to the caller. The debug log names only the
        // branch, not the exception.
        return this.registration.close().whenComplete((res, ex) -> {
            if (ex != null) {
                LOG.debug(
                    "Failed to close registration of missing topic notification stream for {}",
                    this.topicBranch
                );
            }
        });
    }

    boolean hasNoHandlers() {
        return this.internalMtnHandlers.isEmpty();
    }

    Registration getRegistration() {
        return this.registration;
    }
}
