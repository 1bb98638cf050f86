/*
 * Reacts to session state changes by updating the connection meter and driving gateway
 * registration, pausing and resuming of services, and reconnection. A move to a connected state
 * cancels pending work, submits registration when the session came from CONNECTING, and resumes
 * services when it came from RECOVERING_RECONNECT. Recovering pauses services. A close not made by
 * the client clears the missing-topic-notification streams, pauses services unless the session
 * never connected, and schedules startDiffusionSession after the configured interval.
 * startDiffusionSession hands this same listener to the provider's connect, so every new session
 * reports back here and keeps the two future fields current.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.metrics.DiffusionConnectionMeter;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionSecurityException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions on {@link Session} state changes.
 */
@NotThreadSafe
public final class DiffusionSessionListener implements Session.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionListener.class);

    private final ScheduledExecutorService scheduledExecutorService;
    private final DiffusionSessionProvider diffusionSessionProvider;
    private final ServiceRegistersAggregator serviceRegistersAggregator;
    private final GatewayRegistrationHandler gatewayRegistrationHandler;
    private final DiffusionConnectionMeter diffusionConnectionMeter;
    private final MissingTopicNotificationRequestHandler mtnRequestHandler;
    /**
     * Delay applied to every scheduled reconnect; with 5000, a session that closes at time t gets
     * its next startDiffusionSession call at about t + 5 s.
     */
    private final long diffusionReconnectIntervalMs;
    /**
     * Latest scheduled reconnect; replaced on each unexpected close and cancelled once a session
     * connects.
     */
    private ScheduledFuture<?> sessionStartFuture;
    /**
     * Registration task submitted for a freshly connected session; cancelled on the next connect
     * or unexpected close so work for an earlier session does not keep running.
     */
    private Future<?> gatewayRegistererFuture;

    /**
     * Constructor.
     *
     * @param scheduledExecutorService
     *         The {@link ScheduledExecutorService} for scheduling a connection attempt to the Diffusion server
     * @param diffusionSessionProvider
     *         The {@link DiffusionSessionProvider}
     * @param serviceRegistersAggregator
     *         The aggregated service registers
     * @param gatewayRegistrationHandler
     *         The {@link GatewayRegistrationHandler}
     * @param diffusionConnectionMeter
     *         The {@link DiffusionConnectionMeter}
     * @param mtnRequestHandler
     *         The {@link MissingTopicNotificationRequestHandler} for clearing MTNs.
     * @param diffusionReconnectIntervalMs
     *         The interval in milliseconds to wait before attempting to reconnect to Diffusion
     */
    public DiffusionSessionListener(
            ScheduledExecutorService scheduledExecutorService,
            DiffusionSessionProvider diffusionSessionProvider,
            ServiceRegistersAggregator serviceRegistersAggregator,
            GatewayRegistrationHandler gatewayRegistrationHandler,
            DiffusionConnectionMeter diffusionConnectionMeter,
            MissingTopicNotificationRequestHandler mtnRequestHandler,
            long diffusionReconnectIntervalMs) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.gatewayRegistrationHandler = gatewayRegistrationHandler;
        this.diffusionConnectionMeter = diffusionConnectionMeter;
        this.mtnRequestHandler = mtnRequestHandler;
        this.diffusionReconnectIntervalMs = diffusionReconnectIntervalMs;
    }

    @Override
    public void onSessionStateChanged(Session session, Session.State oldState, Session.State newState) {
        if (LOG.isInfoEnabled()) {
            LOG.info(
                "Session changed from {} state to {} with session {} ",
                oldState,
                newState,
                session.getSessionId());
        }

        if (newState.isConnected()) {
            diffusionConnectionMeter.setDiffusionSessionConnected();

            // Runs before any new work is submitted, so a reconnect still waiting to fire and a
            // registration left over from an earlier session are both stopped, with interrupt.
            cancelFutures();

            // Only a brand-new session (CONNECTING to connected) is registered with the gateway; a
            // recovered session keeps its identity and only needs its services resumed.
            if (Session.State.CONNECTING == oldState) {
                gatewayRegistererFuture = scheduledExecutorService.submit(() -> gatewayRegistrationHandler.handle(session));
            }

            if (Session.State.RECOVERING_RECONNECT == oldState) {
                serviceRegistersAggregator.resumeServices(ServiceHandler.ResumeReason.RECOVERED);
            }
        }

        else if (newState.isRecovering()) {
            // Recovery counts as disconnected for the meter; services stay paused until the
            // connected branch resumes them with reason RECOVERED.
            diffusionConnectionMeter.setDiffusionSessionDisConnected();
            pauseServices();
        }

        else if (newState.isClosed() && !newState.equals(Session.State.CLOSED_BY_CLIENT)) {
            // CLOSED_BY_CLIENT matches none of the branches, so a close made by this client is
            // neither metered nor retried.
            diffusionConnectionMeter.setDiffusionSessionDisConnected();
            mtnRequestHandler.clearMissingTopicNotificationStreams();
            // A close straight from CONNECTING means this session never reached the connected
            // branch, so it resumed no services and submitted no registration of its own.
            if (!oldState.equals(Session.State.CONNECTING)) {
                pauseServices();
                cancelGatewayRegistrationFuture();
            }
            // Runs for every such close, including a failed first open, so attempts repeat at the
            // fixed interval until one connects.
            reattemptDiffusionSessionCreation();
        }
    }

    /**
     * Cancel the gateway registration {@link Future} if present,
     * and also cancel the session start {@link ScheduledFuture} if present.
     */
    public void cancelFutures() {
        // Public so owners can stop pending work; both futures are cancelled with interrupt, and a
        // null field means nothing was ever scheduled.
        if (sessionStartFuture != null) {
            sessionStartFuture.cancel(true);
        }
        cancelGatewayRegistrationFuture();
    }

    /**
     * A refused open both reports a close and fails the connect, whose security branch opens again
     * at once; cancelling the earlier attempt keeps a single one pending. No interrupt, as the
     * earlier future may be the task running this close event.
     */
    private void reattemptDiffusionSessionCreation() {
        if (sessionStartFuture != null) {
            sessionStartFuture.cancel(false);
        }
        sessionStartFuture = scheduledExecutorService.schedule(
            this::startDiffusionSession,
            diffusionReconnectIntervalMs,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Shared by the recovering and unexpected-close paths; both use the reason DISCONNECTED.
     */
    private void pauseServices() {
        LOG.debug("Diffusion session is disconnected. Hence, will attempt to pause any registered services");
        serviceRegistersAggregator.pauseServices(ServiceHandler.PauseReason.DISCONNECTED);
    }

    /**
     * Runs on the executor from the scheduled reconnect. Each call counts one attempt in the
     * meter, even when the security retry below makes a second connect. Failures arrive through
     * the returned future rather than as thrown exceptions.
     */
    void startDiffusionSession() {
        LOG.info("Recreating Diffusion session");
        diffusionConnectionMeter.incrementDiffusionConnectionAttempts();
        diffusionSessionProvider.connect(this)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to connect to Diffusion server", ex);
                    // On a security failure the provider rebuilds its factory from configuration,
                    // and one immediate second connect is made. A failure of that retry is only
                    // logged here.
                    if (ex instanceof SessionSecurityException) {
                        diffusionSessionProvider.setSessionFactory();
                        diffusionSessionProvider.connect(this)
                            .whenComplete((res, exception) -> {
                                if (exception != null) {
                                    LOG.error("Failed to reconnect to server", exception);
                                }
                            });
                    }
                }
            });
    }

    /**
     * Interrupts a registration still running; does nothing when none was ever submitted.
     */
    private void cancelGatewayRegistrationFuture() {
        if (gatewayRegistererFuture != null) {
            gatewayRegistererFuture.cancel(true);
        }
    }
}
