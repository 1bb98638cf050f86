package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.metrics.RemoteServerMetricsService;
import com.pridelia.gateway.client.DiffusionSessionProvider;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionSecurityException;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports disconnection events from the remote session via
 * {@link #onSessionStateChanged(Session, Session.State, Session.State)} to all
 * the associated services and attempts to re-create a session
 * {@link DiffusionSessionListener#startDiffusionSession()}. It also monitors
 * whether the session was successfully created or not.
 */
@ThreadSafe
final class DiffusionSessionListener implements Session.Listener {

    /**
     * Every state change goes through this listener. Connected clears any pending retry,
     * recovering reports red, and an unexpected close reports red and schedules a new session.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionListener.class);
    private final ScheduledExecutorService scheduledExecutorService;
    private final DiffusionSessionProvider diffusionSessionProvider;
    private final DiffusionClientManager diffusionClientManager;
    private final DiffusionConfig diffusionConfig;
    private final RemoteServerMetricsService remoteServerMetricsService;
    private final long diffusionReconnectIntervalMs;
    private final String diffusionUrl;

    @GuardedBy("this")
    private ScheduledFuture<?> sessionStartFuture;

    /**
     * Constructor.
     *
     * @param scheduledExecutorService    used for re-creating diffusion session
     * @param diffusionSessionProvider    provider used to create sessions
     * @param diffusionClientManager      used to report the status on
     *                                    the client after
     *                                    reconnecting
     * @param diffusionConfig             the remote diffusion configuration
     * @param remoteServerMetricsService  records session connection metrics
     */
    DiffusionSessionListener(
        ScheduledExecutorService scheduledExecutorService,
        DiffusionSessionProvider diffusionSessionProvider,
        DiffusionClientManager diffusionClientManager,
        DiffusionConfig diffusionConfig,
        RemoteServerMetricsService remoteServerMetricsService
    ) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.diffusionClientManager = diffusionClientManager;
        this.diffusionConfig = diffusionConfig;
        this.diffusionReconnectIntervalMs = diffusionConfig.getReconnectIntervalMs();
        this.diffusionUrl = diffusionConfig.getUrl();
        this.remoteServerMetricsService = remoteServerMetricsService;
    }

    @Override
    public void onSessionStateChanged(
        Session session,
        Session.State oldState,
        Session.State newState
    ) {
        if (LOG.isInfoEnabled()) {
            LOG.info(
                "Session {} to server {} changed state from {} to {}",
                session.getSessionId(), diffusionUrl, oldState, newState
            );
        }

        // Any pending scheduled re-creation is cancelled once connected, so no duplicate session
        // is opened.
        if (newState.isConnected()) {
            remoteServerMetricsService.setDiffusionSessionConnected();
            cancelFutures();

            // Green for a first or re-created connection is reported on the executor, off the
            // session callback thread.
            if (Session.State.CONNECTING == oldState) {
                scheduledExecutorService.submit(this::reportGreenStatus);
            }
            // After a transparent reconnect, green is reported inline because red was already sent
            // when recovery began.
            if (Session.State.RECOVERING_RECONNECT == oldState) {
                reportGreenStatus();
            }
        } else if (newState.isRecovering()) {
            remoteServerMetricsService.setDiffusionSessionDisConnected();
            pauseServices();
        } else if (newState.isClosed()) {
            // Closing by the client is intentional, so it neither reports nor retries.
            if (!newState.equals(Session.State.CLOSED_BY_CLIENT)) {
                remoteServerMetricsService.setDiffusionSessionDisConnected();
                // A close straight from CONNECTING means services were never told they were up, so
                // red is skipped. A retry is still scheduled.
                if (!oldState.equals(Session.State.CONNECTING)) {
                    pauseServices();
                }
                reattemptDiffusionSessionCreation();
            }
        }
    }

    /**
     * Cancels session start future.
     *
     */
    public synchronized void cancelFutures() {
        if (null != sessionStartFuture) {
            // cancel(true) may interrupt a re-creation that is already in progress.
            sessionStartFuture.cancel(true);
        }
    }

    /**
     * Reconnects Diffusion session and checks if it was successful or not.
     */
    void startDiffusionSession() {
        LOG.info("Recreating Diffusion session");

        remoteServerMetricsService.incrementDiffusionSessionRecreationAttempts();

        // The connect failure is asynchronous. Only a security failure causes an immediate second
        // attempt with a rebuilt session factory, which fetches new credentials. Other failures
        // rely on the close event to schedule the next retry.
        diffusionSessionProvider.connect(this).whenComplete(
            (result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to connect to Diffusion server", ex);
                    if (ex instanceof SessionSecurityException) {
                        diffusionSessionProvider.setSessionFactory();
                        diffusionSessionProvider.connect(this)
                            .whenComplete(
                                (res, exception) -> {
                                    if (exception != null) {
                                        LOG.error("Failed to reconnect to server", exception);
                                    }
                                }
                            );
                    }
                }
            }
        );
    }

    /**
     * Re-attempts diffusion session.
     */
    private synchronized void reattemptDiffusionSessionCreation() {
        // A refused open both reports a close and fails the connect, whose security branch opens
        // again at once; cancelling the earlier retry keeps a single one pending. No interrupt, as
        // the earlier future may be the task running this close event.
        if (null != sessionStartFuture) {
            sessionStartFuture.cancel(false);
        }
        sessionStartFuture = scheduledExecutorService.schedule(
            this::startDiffusionSession,
            diffusionReconnectIntervalMs,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Pause all the associated remote services and report error.
     */
    private void pauseServices() {
        LOG.debug(
            "Diffusion session with {} server is disconnected. Hence, all associated services will be paused.",
            diffusionUrl
        );

        reportRedStatus();
    }

    private void reportRedStatus() {
        diffusionClientManager.reportRedStatusToAssociatedServiceHandlers(diffusionConfig);
    }

    private void reportGreenStatus() {
        diffusionClientManager.reportGreenStatusToAssociatedServiceHandlers(diffusionConfig);
    }
}
