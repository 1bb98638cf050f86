/*
 * Registers missing topic handlers with the Diffusion client and shares one notification stream
 * per normalised topic branch among every service asking for that branch. The first request for a
 * branch creates a stream and registers it asynchronously. Later requests join the stored stream
 * and get a future that is already complete. A branch enters the map only after its registration
 * succeeds, and leaves it when its stream's last handler is removed. Because the registration
 * callback can run after handle has returned, two requests for a new branch can both start
 * registering; a handler conflict then makes the later one join the stream the first stored, if
 * any.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.DiffusionClientException;
import com.pridelia.gateway.framework.exceptions.DiffusionSecurityException;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.client.session.PermissionsException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles adding of missing topic handler requests by a publishing service.
 */
@ThreadSafe
public final class MissingTopicNotificationRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MissingTopicNotificationRequestHandler.class);

    private final DiffusionClient diffusionClient;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * ConcurrentHashMap, because the registration callback and
     * clearMissingTopicNotificationStreams use it without this object's monitor. Keys are
     * normalised branches.
     */
    private final Map<String, MissingTopicNotificationStreamImpl> branchToNotificationStream =
        new ConcurrentHashMap<>();

    public MissingTopicNotificationRequestHandler(
        final DiffusionClient diffusionClient,
        final ScheduledExecutorService scheduledExecutorService
    ) {
        this.diffusionClient = diffusionClient;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Handle the registration of a new missing topic notification with either adding it to an existing missing
     * notification stream or creating a new missing notification stream to handle it.
     */
    public synchronized CompletableFuture<InternalMissingTopicNotificationHandler> handle(
        final ServiceDefinition serviceDefinition,
        final String configuredTopicBranch,
        final MissingTopicNotificationHandler missingTopicNotificationHandler,
        final StateHandler stateHandler
    ) {
        // Removes one trailing slash only. "a/b/" becomes "a/b", while "a/b//" becomes "a/b/".
        final String normalisedTopicBranch = getNormalisedTopicBranch(configuredTopicBranch);
        final InternalMissingTopicNotificationHandler internalMtnHandler = new
            InternalMissingTopicNotificationHandler(
                serviceDefinition,
                normalisedTopicBranch,
                missingTopicNotificationHandler,
                this.scheduledExecutorService,
                stateHandler
            );

        // An equal handler, by that class's equals, already in any stream throws at once rather
        // than failing the returned future.
        if (isAlreadyAdded(internalMtnHandler)) {
            throw new IllegalStateException("Missing topic notification handler for "
                + serviceDefinition
                + " is already added");
        }

        MissingTopicNotificationStreamImpl notificationStream =
            this.branchToNotificationStream.get(normalisedTopicBranch);
        // Joining a stored stream makes no new call to the client, and the stream's registration
        // stays as it was.
        if (notificationStream != null) {
            addHandlerToStream(serviceDefinition, configuredTopicBranch, internalMtnHandler, notificationStream);
            return CompletableFuture.completedFuture(internalMtnHandler);
        }

        final CompletableFuture<InternalMissingTopicNotificationHandler> registrationCf =
            new CompletableFuture<>();

        final MissingTopicNotificationStreamImpl finalNotificationStream =
            new MissingTopicNotificationStreamImpl(normalisedTopicBranch);
        // The server sees the normalised branch, while the log lines below name the branch as
        // configured.
        this.diffusionClient.addMissingTopicHandler(
            normalisedTopicBranch,
            finalNotificationStream
        ).whenComplete((registration, ex) -> {
            if (ex == null) {
                LOG.info(
                    "Registered missing topic notification stream for topic branch '{}'",
                    configuredTopicBranch
                );
                // The registration is stored with the first handler so that the stream can close
                // it when its last handler leaves.
                finalNotificationStream.addMissingTopicNotificationHandler(internalMtnHandler, registration);
                // Stored only on success, so a failed registration leaves no stream in the map and
                // a retry starts from scratch.
                this.branchToNotificationStream.put(normalisedTopicBranch, finalNotificationStream);
                logMtnHandlerRegistered(serviceDefinition, configuredTopicBranch);
                registrationCf.complete(internalMtnHandler);
            } else {
                // The outcome is chosen by ex's cause. If ex has no cause, cause is null and the
                // generic DiffusionClientException branch below is taken.
                final Throwable cause = ex.getCause();
                if (cause instanceof PermissionsException) {
                    registrationCf.completeExceptionally(
                        new DiffusionSecurityException(
                            "Failed to register Missing topic notification stream for topic branch '"
                                + configuredTopicBranch
                                + "' for service "
                                + serviceDefinition.getServiceName(),
                            cause
                        )
                    );
                } else if (cause instanceof HandlerConflictException) {
                    // A conflict means a registration for this branch already exists. If a stream
                    // for it is stored, this handler joins it and the stream created above is
                    // dropped. Otherwise the request fails.
                    final MissingTopicNotificationStreamImpl updatedNotificationStream =
                        this.branchToNotificationStream.get(normalisedTopicBranch);
                    if (updatedNotificationStream == null) {
                        registrationCf.completeExceptionally(
                            new DiffusionClientException(
                                "Failed to register Missing topic notification stream for topic branch '"
                                    + configuredTopicBranch
                                    + "' for service "
                                    + serviceDefinition.getServiceName(),
                                cause
                            )
                        );
                    } else {
                        // Here the normalised branch is what gets logged, where the other paths
                        // log the configured one.
                        addHandlerToStream(
                            serviceDefinition,
                            normalisedTopicBranch,
                            internalMtnHandler,
                            updatedNotificationStream
                        );
                        registrationCf.complete(internalMtnHandler);
                    }
                } else {
                    registrationCf.completeExceptionally(
                        new DiffusionClientException(
                            "Failed to register Missing topic notification stream for topic branch '"
                                + configuredTopicBranch
                                + "' for service "
                                + serviceDefinition.getServiceName(),
                            cause
                        )
                    );
                }
            }
        });

        return registrationCf;
    }

    public void clearMissingTopicNotificationStreams() {
        // Forgets every stream without closing its registration or telling its handlers.
        this.branchToNotificationStream.clear();
    }

    public synchronized CompletableFuture<?> removeMissingTopicNotificationRegistration(
        final InternalMissingTopicNotificationHandler internalMtnHandler
    ) {
        if (internalMtnHandler == null) {
            // A null handler fails fast with IllegalStateException rather than returning a failed
            // future.
            throw new IllegalStateException("Supplied Internal MissingTopicNotificationHandler is null");
        }

        if (this.branchToNotificationStream.isEmpty()) {
            // With no streams, for example after clearMissingTopicNotificationStreams, there is
            // nothing to close, so the future is already complete.
            return CompletableFuture.completedFuture(null);
        }

        final String topicBranch = internalMtnHandler.getTopicBranch();
        final MissingTopicNotificationStreamImpl missingTopicNotificationStream =
            this.branchToNotificationStream.get(topicBranch);
        // No stream for this branch also yields a completed future, so removing the same handler
        // twice does no harm.
        if (missingTopicNotificationStream == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The stream closes its client registration only when this was its last handler. Otherwise
        // the future is already complete.
        final CompletableFuture<?> removeCf = missingTopicNotificationStream.remove(internalMtnHandler);

        // Dropping the empty stream means the next handle for this branch registers a new stream
        // with the client.
        if (missingTopicNotificationStream.hasNoHandlers()) {
            this.branchToNotificationStream.remove(topicBranch);
        }

        return removeCf;
    }

    private void addHandlerToStream(
        final ServiceDefinition serviceDefinition,
        final String configuredTopicBranch,
        final InternalMissingTopicNotificationHandler internalMtnHandler,
        final MissingTopicNotificationStreamImpl updatedNotificationStream
    ) {
        updatedNotificationStream.addMissingTopicNotificationHandler(
            internalMtnHandler
        );
        logMtnHandlerRegistered(serviceDefinition, configuredTopicBranch);
    }

    private boolean isAlreadyAdded(final InternalMissingTopicNotificationHandler internalMtnHandler) {
        // Scans every stream, taking each stream's monitor in turn inside this object's monitor.
        return this.branchToNotificationStream.values()
            .stream()
            .anyMatch(missingTopicNotificationStream ->
                missingTopicNotificationStream.contains(internalMtnHandler));
    }

    boolean hasMtnStreamForBranch(final String topicBranch) {
        // Keys are normalised, so "a/b/" is not found even when "a/b" is registered.
        return this.branchToNotificationStream.containsKey(topicBranch);
    }

    private void logMtnHandlerRegistered(final ServiceDefinition serviceDefinition, final String topicBranch) {
        LOG.info(
            "Registered missing topic handler for {} to receive notifications for branch '{}'",
            serviceDefinition,
            topicBranch
        );
    }

    private String getNormalisedTopicBranch(final String configuredTopicBranch) {
        return configuredTopicBranch.endsWith("/")
            ? configuredTopicBranch.substring(0, configuredTopicBranch.length() - 1)
            : configuredTopicBranch;
    }
}
