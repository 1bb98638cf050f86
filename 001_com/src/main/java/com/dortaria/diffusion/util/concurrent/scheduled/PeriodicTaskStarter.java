/*
 * Schedules every Periodic on the shared background pool when started and cancels the schedules
 * when stopped. Because start and stop are synchronized on the same object, they cannot interleave
 * while the list of futures is being changed. Each task first runs one full period after start,
 * and later runs follow with that delay after the previous run ends.
 */
package com.dortaria.diffusion.util.concurrent.scheduled;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.picocontainer.Startable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Runs the {@link Periodic} components on the background thread pool while started.
 */
@ThreadSafe
public final class PeriodicTaskStarter implements Startable {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicTaskStarter.class);

    private final CommonThreadPools threadPools;
    private final List<Periodic> tasks;

    @GuardedBy("this")
    private final List<ScheduledFuture<?>> scheduled = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param threadPools supplies the background thread pool
     * @param tasks the periodic tasks
     */
    public PeriodicTaskStarter(CommonThreadPools threadPools, Periodic[] tasks) {
        this.threadPools = threadPools;
        // Cloning the array before wrapping it means later changes to the caller's array do not
        // alter the task list.
        this.tasks = Arrays.asList(tasks.clone());
    }

    @Override
    public synchronized void start() {
        for (Periodic task : tasks) {
            // For example, a period of 5000 means the first run comes 5 s after start and each
            // later run starts 5 s after the previous one finishes.
            final long period = task.getPeriodMillis();
            scheduled.add(threadPools.getBackgroundThreadPool().scheduleWithFixedDelay(
                () -> runTask(task), period, period, TimeUnit.MILLISECONDS));
        }
    }

    @Override
    public synchronized void stop() {
        for (ScheduledFuture<?> future : scheduled) {
            // Passing false lets a run that is in progress finish instead of interrupting it.
            future.cancel(false);
        }
        // Clearing the list means a later stop does not cancel these futures again, and a later
        // start begins with an empty list.
        scheduled.clear();
    }

    private static void runTask(Periodic task) {
        // A failure must not cancel later runs
        try {
            task.run();
        }
        catch (RuntimeException e) {
            // Only RuntimeException is caught. An Error still escapes, and the executor then
            // suppresses all later runs of that task.
            LOG.warn("Periodic task {} failed", task, e);
        }
    }
}
