package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.StatusReporterServiceHandler;
import com.pridelia.gateway.adapter.diffusion.config.DiffusionConfigWithOAuth;
import com.pridelia.gateway.adapter.diffusion.metrics.NoopRemoteServerMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteServerMetricsService;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteServerMetricsServiceImpl;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.DiffusionClientImpl;
import com.pridelia.gateway.client.DiffusionSessionProvider;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.framework.StateHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Creates and manages instances of {@link DiffusionClient} according to the
 * remote servers being communicated with.
 *
 */
@ThreadSafe
public final class DiffusionClientManager {

    /**
     * Map of diffusion configurations to their associates.
     */
    private final Map<DiffusionConfig, DiffusionClientAssociates> diffusionClientAssociatesMap = new HashMap<>();

    /**
     * Initializes the specified client.
     *
     * @param diffusionConfig -- DiffusionConfig object the client is created for
     * @return the completable future with client initialization status
     */
    public CompletableFuture<?> initializeClient(DiffusionConfig diffusionConfig) {
        // The map is read under the manager lock and the client is initialized outside it. Throws
        // NullPointerException when no client was created for this configuration through getDiffusionClient.
        final DiffusionClientAssociates diffusionClientAssociates;
        synchronized (this) {
            diffusionClientAssociates = diffusionClientAssociatesMap.get(diffusionConfig);
        }
        return diffusionClientAssociates.initialize();
    }

    /**
     * Returns a matching diffusion client for the specified diffusion
     * configuration.
     *
     * @param scheduledExecutorService used for scheduling reconnection attempts
     * @param diffusionConfig          -- DiffusionConfig object the client is created for
     * @param meterRegistry            -- used for associating meters with common tags. Can be {@code null}
     *                                 when metrics are disabled.
     * @param sessionFactoryProvider   -- provides the session factory used to open sessions
     * @return -- DiffusionClient for the specified diffusion configuration
     */
    public synchronized DiffusionClient getDiffusionClient(ScheduledExecutorService scheduledExecutorService,
                                                           DiffusionConfigWithOAuth diffusionConfig,
                                                           MeterRegistry meterRegistry,
                                                           SessionFactoryProvider sessionFactoryProvider) {
        // One set of associates per distinct configuration, decided by the configuration's equals
        // and hashCode. A second caller with an equal configuration gets the same client, and its
        // executor, registry and factory provider arguments are ignored.
        DiffusionClientAssociates diffusionClientAssociates = diffusionClientAssociatesMap.computeIfAbsent(diffusionConfig, x -> {
            // A null registry means metrics are disabled. The no-op service keeps every later
            // metrics call free of null checks.
            final RemoteServerMetricsService remoteServerMetricsService = meterRegistry == null
                    ? new NoopRemoteServerMetricsService()
                    : new RemoteServerMetricsServiceImpl(meterRegistry, diffusionConfig.getUrl());
            // The provider and the listener share one metrics service, so reconnection attempts
            // and session state land in the same meters.
            final DiffusionSessionProvider diffusionSessionProvider = new DiffusionSessionProviderImpl(
                    diffusionConfig,
                    new ReconnectionStrategyImpl(diffusionConfig.getReconnectIntervalMs(), scheduledExecutorService, remoteServerMetricsService),
                    sessionFactoryProvider);
            // The listener gets this manager so that session events can report status back through
            // the synchronized report methods.
            return new DiffusionClientAssociates(diffusionConfig,
                    new DiffusionSessionListener(scheduledExecutorService, diffusionSessionProvider,
                            this, diffusionConfig, remoteServerMetricsService),
                    new DiffusionClientImpl(diffusionSessionProvider),
                    remoteServerMetricsService);
        });

        return diffusionClientAssociates.getDiffusionClient();
    }

    /**
     * Registers the specific service handler with the diffusion client connection
     * status change event listeners for the remote diffusion server specified by the
     * diffusion configuration.
     *
     * @param diffusionConfig -- DiffusionConfig object to register the service with
     */
    public synchronized void registerServiceHandler(DiffusionConfig diffusionConfig,
                                                    StatusReporterServiceHandler serviceHandler) {

        // Requires the client to exist already, otherwise NullPointerException. Registering the
        // same handler twice has no effect because the handler set is keyed by identity.
        diffusionClientAssociatesMap.get(diffusionConfig).addServiceHandler(serviceHandler);
    }

    /**
     * Returns missing topic notification request handler that is common for all
     * services and versions of the service that are associated with the specified
     * {@link DiffusionClient}. If there is no associated MTN request handler, then
     * create one.
     *
     * @param executorService The associated {@link ScheduledExecutorService}.
     * @param diffusionConfig Configuration that has diffusion client information.
     * @return -- missing topic notification request handler instance
     */
    public synchronized MissingTopicNotificationRequestHandler getMtnRequestHandler(ScheduledExecutorService executorService,
                                                                                    DiffusionConfig diffusionConfig) {
        // The check-then-set below is atomic only because this method holds the manager lock. That
        // ensures a single handler is shared by every service on this server.
        DiffusionClientAssociates diffusionClientAssociates = diffusionClientAssociatesMap.get(diffusionConfig);
        MissingTopicNotificationRequestHandler mtnRequestHandler = diffusionClientAssociates.getMissingTopicNotificationRequestHandler();

        if (mtnRequestHandler == null) {
            mtnRequestHandler = new MissingTopicNotificationRequestHandler(diffusionClientAssociates.getDiffusionClient(),
                    executorService);
            diffusionClientAssociates.setMtnRequestHandler(mtnRequestHandler);
        }
        return mtnRequestHandler;
    }

    /**
     * Change the service status to {@code RED} for all services associated with the
     * remote diffusion server.
     *
     * @param diffusionConfig used for identifying remote server
     */
    synchronized void reportRedStatusToAssociatedServiceHandlers(DiffusionConfig diffusionConfig) {
        // Null is tolerated here because the listener can still fire after cleanup has removed the
        // entry for this server.
        DiffusionClientAssociates diffusionClientAssociates = diffusionClientAssociatesMap.get(diffusionConfig);
        if (diffusionClientAssociates != null) {
            diffusionClientAssociates.reportRedStatusToAssociatedServiceHandlers();
        }
    }

    /**
     * Change the service status to {@code GREEN} for all services associated with
     * the remote diffusion server.
     *
     * @param diffusionConfig used for identifying remote server
     */
    synchronized void reportGreenStatusToAssociatedServiceHandlers(DiffusionConfig diffusionConfig) {
        // Unlike the red path, this throws NullPointerException if the entry is already gone.
        diffusionClientAssociatesMap.get(diffusionConfig).reportGreenStatusToAssociatedServiceHandlers();
    }

    /**
     * Remove the service of the specific version from the registered services
     * associated with the diffusion server specified by the specified diffusion
     * configuration.
     *
     * @param diffusionConfig used for identifying a remote server.
     * @param serviceHandler  the service handler to be removed.
     */
    public synchronized void cleanup(DiffusionConfig diffusionConfig, StatusReporterServiceHandler serviceHandler) {
        // Throws NullPointerException for an unknown configuration. Removing a handler that is not
        // registered is harmless.
        DiffusionClientAssociates diffusionClientAssociates = diffusionClientAssociatesMap.get(diffusionConfig);
        diffusionClientAssociates.remove(serviceHandler);

        // remove the diffusion server related resources once all the registered services
        // are deleted
        if (diffusionClientAssociates.hasNoRegisteredServiceHandlers()) {
            // Order matters. The session is terminated and the meters are dropped before the entry
            // is removed, so a later getDiffusionClient with an equal configuration builds a fresh
            // client and fresh meters. A pending session re-creation is cancelled first, as with no
            // open session terminate has nothing to close and the retries would go on.
            diffusionClientAssociates.listener.cancelFutures();
            diffusionClientAssociates.getDiffusionClient().terminate();
            // Metrics associated with this diffusion server become useless
            diffusionClientAssociates.getRemoteServerMetricsService().removeMeters();
            diffusionClientAssociatesMap.remove(diffusionConfig);
        }
    }

    /**
     * The following three queries are unsynchronized reads of a HashMap.
     */
    boolean diffusionClientIsRegistered(DiffusionConfig diffusionConfig) {
        return diffusionClientAssociatesMap.containsKey(diffusionConfig);
    }

    boolean isEmpty() {
        return diffusionClientAssociatesMap.isEmpty();
    }

    boolean serviceHandlerIsRegistered(DiffusionConfig diffusionConfig, StatusReporterServiceHandler serviceHandler) {
        return diffusionClientAssociatesMap.get(diffusionConfig).serviceHandlerIsRegistered(serviceHandler);
    }

    /**
     * Stores diffusion client instances and various structures that depend on it
     * and should always be processed together.
     */
    @ThreadSafe
    private static final class DiffusionClientAssociates {

        private final String diffusionUrl;
        private final DiffusionSessionListener listener;
        /**
         * The single DiffusionClient instance associated with the diffusion server.
         */
        private final DiffusionClient diffusionClient;
        private final RemoteServerMetricsService remoteServerMetricsService;

        /**
         * The map is identity-based, so two handlers that are equal but distinct objects are
         * tracked separately. It is synchronized because the listener thread iterates it while
         * services add and remove handlers.
         */
        private final Map<StatusReporterServiceHandler, Void> serviceHandlers =
            Collections.synchronizedMap(new IdentityHashMap<>());

        /**
         * Guarded by the associates object itself. Its get and set pair is atomic only under the
         * manager lock in getMtnRequestHandler.
         */
        @GuardedBy("this")
        private MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler;

        private DiffusionClientAssociates(DiffusionConfig diffusionConfig,
                                          DiffusionSessionListener listener,
                                          DiffusionClient diffusionClient,
                                          RemoteServerMetricsService remoteServerMetricsService) {
            this.diffusionUrl = diffusionConfig.getUrl();
            this.listener = listener;
            this.diffusionClient = diffusionClient;
            this.remoteServerMetricsService = remoteServerMetricsService;
        }

        /**
         * The listener passed here is the DiffusionSessionListener, so session state changes drive
         * status reports to the handlers.
         */
        CompletableFuture<?> initialize() {
            return diffusionClient.initialize(listener);
        }

        DiffusionClient getDiffusionClient() {
            return diffusionClient;
        }

        RemoteServerMetricsService getRemoteServerMetricsService() {
            return remoteServerMetricsService;
        }

        synchronized MissingTopicNotificationRequestHandler getMissingTopicNotificationRequestHandler() {
            return missingTopicNotificationRequestHandler;
        }

        void addServiceHandler(StatusReporterServiceHandler serviceHandler) {
            serviceHandlers.put(serviceHandler, null);
        }

        synchronized void setMtnRequestHandler(MissingTopicNotificationRequestHandler mtnRequestHandler) {
            this.missingTopicNotificationRequestHandler = mtnRequestHandler;
        }

        void remove(StatusReporterServiceHandler serviceHandler) {

            serviceHandlers.remove(serviceHandler);
        }
        boolean hasNoRegisteredServiceHandlers() {
            return serviceHandlers.isEmpty();
        }

        /**
         * forEach on the keySet view of a synchronized map runs without holding the map lock.
         */
        void reportRedStatusToAssociatedServiceHandlers() {
            serviceHandlers.keySet().forEach(serviceHandler ->
                    serviceHandler.reportStatus(
                            StateHandler.Status.RED,
                            "Session disconnected",
                            "Session with remote server at '" + diffusionUrl + "' is disconnected"
                    )
            );
        }

        void reportGreenStatusToAssociatedServiceHandlers() {
            serviceHandlers.keySet().forEach(serviceHandler ->
                    serviceHandler.reportStatus(
                            StateHandler.Status.GREEN,
                            "Session re-connected",
                            "Session with remote server at '" + diffusionUrl + "' is re-connected"
                    )
            );
        }

        boolean serviceHandlerIsRegistered(StatusReporterServiceHandler serviceHandler) {
            return serviceHandlers.containsKey(serviceHandler);
        }
    }
}
