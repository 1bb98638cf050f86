package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * A fixed-size thread pool executor that detects and logs task execution exceptions.
 * <p>
 * Exceptions thrown from implementors of {@link Runnable} (or {@link java.util.concurrent.Callable}) passed directly to
 * {@link #execute(Runnable)} or {@link #submit(Runnable)} would ordinarily break out into the thread running the task
 * and will be logged according to the behaviour of the default uncaught exception handler. Runnable tasks scheduled and
 * run using this executor will have their exceptions detected and logged.
 * <p>
 * Note that returning Futures from {@link #submit(java.util.concurrent.Callable)} means that the caller is expected to
 * call {@link java.util.concurrent.Future#get()} and handle the thrown {@link ExecutionException}. If
 * {@link java.util.concurrent.Future#get()} is never explicitly called then the exception will be silently ignored.
 * <p>
 * Also note that futures can be explicitly cancelled by the programmer. Exceptions arising from task execution will be
 * silently ignored and therefore also go undetected by this class.
 *
 *
 */
public final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static final Logger LOG = I18nLogger.getLogger(LoggingScheduledThreadPoolExecutor.class);

    private final String logContext;

    /**
     * Constructor. Pass in parent and thread factory.
     *
     * @param logContext Use this in logging to differentiate calling objects.
     * @param corePoolSize core pool size
     * @param threadFactory thread factory
     */
    public LoggingScheduledThreadPoolExecutor(String logContext, int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        this.logContext = logContext;
    }

    /**
     * Captures and logs unexpected exceptions thrown during task execution.
     *
     * @param initialRunnable The task
     * @param thrown The exception thrown during task execution
     */
    @Override
    protected void afterExecute(Runnable initialRunnable, Throwable thrown) {
        super.afterExecute(initialRunnable, thrown);

        // this is always null for tasks scheduled and submitted
        assert thrown == null;

        // ScheduledThreadPoolExecutor wraps every task, whether passed to execute, submit or
        // schedule, in a FutureTask subclass, so this cast holds for all tasks.
        FutureTask<?> f = (FutureTask<?>) initialRunnable;

        try {
            // Only inspect futures that have actually completed.
            if (f.isDone()) {
                f.get();
            }
        }
        catch (ExecutionException e) {
            if (LOG.isErrorEnabled()) {
                Throwable cause = e.getCause();
                // The cause is the task's own exception; the ExecutionException wrapper carries
                // nothing extra.
                LOG.error("THREADS_EXECUTOR_TASK_EXCEPTION", logContext, cause);
            }
        }
        catch(CancellationException e) {
            LOG.trace("{}: {} was cancelled", logContext, f);
        }
        catch (InterruptedException e) {
            LOG.debug("{}: {} was interrupted while processing", logContext, f, e);
            // get() cleared the interrupt status by throwing, so it is restored for the pool's
            // worker handling.
            Thread.currentThread().interrupt(); // ignore/reset
        }
    }

    @Override
    public String toString() {
        return logContext + ':' + super.toString();
    }

}
