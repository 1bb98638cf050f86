package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Slows down threads that send while any of its {@link FlowMeasurement measurements} is at or
 * above its threshold. A thread waits, with quadratic back-off, until the load falls or the
 * maximum wait (system property {@code diffusion.flowcontrol.max_wait_millis}, default 5000 ms)
 * has passed, and then carries on.
 */
@ThreadSafe
public final class FlowControl {

    private static final Logger LOG = I18nLogger.getLogger(FlowControl.class);

    /**
     * This is read once at class load, so setting the property later has no effect.
     */
    private static final long MAXIMUM_WAIT_MILLIS =
        Long.getLong("diffusion.flowcontrol.max_wait_millis", 5000L);

    private final List<FlowMeasurement> measurements;
    private final QuadraticBackOffCalculator backOff;

    /**
     * It is volatile so that start or stopLogging on one thread is seen by the threads applying
     * flow control.
     */
    private volatile boolean logging;

    /**
     * Constructor.
     *
     * @param measurements the measurements
     * @param backOff the back-off calculator
     */
    FlowControl(List<FlowMeasurement> measurements, QuadraticBackOffCalculator backOff) {
        this.measurements = measurements;
        this.backOff = backOff;
    }

    /**
     * Wait while the load is too high, up to the maximum wait.
     *
     * @throws DiffusionInterruptedException if the thread is interrupted while waiting
     */
    public void apply() {
        // Fast path: when nothing is overloaded, no clock read and no logging happen.
        FlowMeasurement overloaded = overloaded();
        if (overloaded == null) {
            return;
        }
        if (logging) {
            LOG.debug("Flow control applied by {}", overloaded);
        }
        // The deadline bounds the total wait. After it the thread carries on while still
        // overloaded, so senders are slowed but never blocked indefinitely.
        final long deadline = SystemTime.currentTimeMillis() + MAXIMUM_WAIT_MILLIS;
        int attempt = 0;
        while (overloaded != null) {
            if (SystemTime.currentTimeMillis() >= deadline) {
                if (logging) {
                    // The limit is logged in whole seconds, so a limit below 1000 ms shows as 0.
                    LOG.warn("FLOW_CONTROL_WAIT_EXCEEDED", overloaded, TimeUnit.MILLISECONDS.toSeconds(MAXIMUM_WAIT_MILLIS));
                }
                return;
            }
            // Attempt starts at 1, so the first park is the base wait. parkNanos may return early,
            // which only shortens a wait before the next check.
            LockSupport.parkNanos(backOff.backOffNanos(++attempt));
            // This clears the interrupt flag rather than restoring it. Without the check, an
            // interrupted thread's parks would return at once and the loop would spin until the
            // deadline.
            if (Thread.interrupted()) {
                throw new DiffusionInterruptedException();
            }
            overloaded = overloaded();
        }
    }

    /**
     * Returns the first overloaded measurement in list order, or null if none is.
     */
    private FlowMeasurement overloaded() {
        for (FlowMeasurement measurement : measurements) {
            if (measurement.isOverloaded()) {
                return measurement;
            }
        }
        return null;
    }

    /**
     * Start logging when flow control is applied.
     */
    public void startLogging() {
        logging = true;
    }

    /**
     * Stop logging when flow control is applied.
     */
    public void stopLogging() {
        logging = false;
    }

    @Override
    public String toString() {
        return "FlowControl" + measurements;
    }
}
