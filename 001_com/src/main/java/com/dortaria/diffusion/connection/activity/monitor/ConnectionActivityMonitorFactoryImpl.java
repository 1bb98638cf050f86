package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Creates monitors that close a connection, as lost, when the server has sent no system ping for
 * twice the ping period it announced for the connection, so that one late ping is tolerated. A
 * monitor is armed by the first ping it sees, so connections to a server that never pings are not
 * monitored.
 */
@ThreadSafe
public final class ConnectionActivityMonitorFactoryImpl implements ConnectionActivityMonitorFactory {

    private static final Logger LOG = I18nLogger.getLogger(ConnectionActivityMonitorFactoryImpl.class);

    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param threadPools supplies the thread that checks for inactivity
     */
    public ConnectionActivityMonitorFactoryImpl(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    @Override
    public ConnectionActivityMonitor create(OutboundConnection connection) {
        return new Monitor(connection);
    }

    /**
     * A monitor of one connection.
     */
    private final class Monitor implements ConnectionActivityMonitor {
        private final OutboundConnection connection;
        private final long timeout;

        /**
         * Volatile because the activity thread writes it and the background check reads it without
         * the lock.
         */
        private volatile long lastActivity;

        @GuardedBy("this")
        private ScheduledFuture<?> check;

        @GuardedBy("this")
        private boolean stopped;

        Monitor(OutboundConnection connection) {
            this.connection = connection;
            // The ping period is read once, at creation; a zero ping period gives a zero timeout.
            timeout = 2 * connection.getResponse().getPingPeriod();
        }

        @Override
        public void onActivity() {
            // Set before the check is scheduled, so the first check never sees the initial zero.
            lastActivity = SystemTime.currentTimeMillis();
            synchronized (this) {
                // Only the first activity schedules the check, and never after stop, so a stopped
                // monitor cannot restart.
                if (check == null && !stopped) {
                    // The check runs four times per timeout, and at least every millisecond. For
                    // example, a 30000 ms ping period gives a 60000 ms timeout checked every 15000
                    // ms, so silence is noticed at most 15000 ms late.
                    final long period = Math.max(1L, timeout / 4);
                    check = threadPools.getBackgroundThreadPool()
                        .scheduleWithFixedDelay(this::check, period, period, TimeUnit.MILLISECONDS);
                }
            }
        }

        private void check() {
            final long silence = SystemTime.currentTimeMillis() - lastActivity;
            if (silence > timeout) {
                LOG.warn("CONNECTION_ACTIVITY_MONITOR_TIMEOUT", connection, silence);
                // Stopped before closing, so the check does not fire again while the connection
                // closes.
                stop();
                connection.closeConnection(
                    MessageChannelClosedReason.CONNECTION_LOST,
                    new IOException("No activity from the server for " + silence + "ms"));
            }
        }

        @Override
        public synchronized void stop() {
            stopped = true;
            if (check != null) {
                // false lets a check that is already running finish instead of interrupting it.
                check.cancel(false);
                check = null;
            }
        }
    }
}
