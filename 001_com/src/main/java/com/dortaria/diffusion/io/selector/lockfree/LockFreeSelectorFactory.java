package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.MpscArrayQueue;

import java.io.IOException;
import java.nio.channels.Selector;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * One or more indexed unified selectors to manage {@link SelectionKey}s. The selectors will
 * process {@link SelectorTask}s and manage {@link SelectableChannel}s.
 * <p>
 * {@link UnifiedSelectorFactory Unified Selectors} can be assigned to support specific
 * {@link SelectableChannel selectable channels}. A new {@link Selector} is created for each behaviour
 * and assigned the index of the selector. During processing, each new {@link SelectableChannel}
 * is associated with a unified selector by the index.
 * </p>
 * <p>
 * The threads for the selectors are created dynamically as the selectors are assigned. As the
 * selectors are not responsible for creating threads they are not responsible for terminating
 * threads (for shutdown) or threads dying for other causes.
 * </p>
 */
@Immutable
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {
    /**
     * The server side task queue size.
     */
    public static final int SERVER_TASK_QUEUE_SIZE = Integer.getInteger("diffusion.selector.task.queue.size", 131072);

    /**
     * The client side task queue size.
     */
    public static final int CLIENT_TASK_QUEUE_SIZE = Integer.getInteger("diffusion.selector.task.queue.size", 1024);

    private static final Logger LOG = I18nLogger.getLogger(LockFreeSelectorFactory.class);

    private final int taskQueueSize;

    private final UnifiedSelectorParameters parameters;

    /**
     * Constructor.
     */
    public LockFreeSelectorFactory() {
        this(CLIENT_TASK_QUEUE_SIZE);
    }

    /**
     * Constructor.
     *
     * @param taskQueueSize size of the task queue.
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
        // A missing os.name gives an empty string, which never matches Windows, so SELECT_NOW is
        // used.
        this(taskQueueSize, getDefaultSelectorParameters(System.getProperty("os.name", "")));
    }

    /**
     * Constructor.
     *
     * @param taskQueueSize size of the task queue.
     * @param parameters the parameters to use
     */
    LockFreeSelectorFactory(int taskQueueSize,
        UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;
    }

    @Override
    public LockFreeUnifiedSelector createUnifiedSelector(String name) {
        // Each selector gets its own bounded queue; many threads offer tasks but only the selector
        // thread drains it.
        return new LockFreeUnifiedSelector(
            name,
            new MpscArrayQueue<>(taskQueueSize),
            parameters);
    }

    /**
     * Get a default set of parameters.
     * <p>
     * On Windows OS the default parameters specifies a {@link Selector#select(long) select timeout}, otherwise
     * {@link Selector#selectNow() select now} is used.
     * </p>
     *
     * @param operatingSystemName the operating system name.
     *
     * @return the default parameters.
     */
    static UnifiedSelectorParameters getDefaultSelectorParameters(String operatingSystemName) {
        // Any name containing "win" in any case matches, e.g. "Windows Server" gives a 1 ms
        // timeout.
        if (operatingSystemName.toLowerCase().contains("win")) {
            if (LOG.isInfoEnabled()) {
                LOG.info("LOCK_FREE_WINDOWS_DEFAULT_SELECT_TIMEOUT");
            }
            // A positive timeout is needed here because select(0) would block until woken.
            return UnifiedSelectorParameters.selectTimeout(1L);
        }

        return UnifiedSelectorParameters.SELECT_NOW;
    }

    /**
     * A simple unified selector for the server.
     * <p>
     * The processing relies on multiple producers and a single reader (the selector) per task
     * queue.
     * </p>
     */
    private static class LockFreeUnifiedSelector extends AbstractUnifiedSelector<MpscArrayQueue<SelectorTask>> {
        /**
         * Shared by all selectors and by producers; each caller passes its own counter, so no idle
         * state is kept between callers.
         */
        private static final BackOffIdleStrategy IDLE = new BackOffIdleStrategy();

        LockFreeUnifiedSelector(String name, MpscArrayQueue<SelectorTask> taskQueue,
            UnifiedSelectorParameters parameters) {
            super(name, taskQueue, parameters);
        }

        @Override
        protected void runProcessing(
            MpscArrayQueue<SelectorTask> taskQueue,
            Selector selector,
            SelectedKeyProcessor keyProcessor,
            UnifiedSelectorParameters params) throws IOException {

            final long selectTimeout = params.getSelectTimeout();

            int idleCounter = 0;

            // Built once outside the loop so draining does not create a new consumer on every
            // pass.
            MessagePassingQueue.Consumer<SelectorTask> processor = task -> processTask(selector, task);

            while (true) {
                // Tasks run before selecting so registrations and interest changes they make apply
                // to this select.
                boolean processedTasks = taskQueue.drain(processor) > 0;

                int selectedKeysCount;
                // A negative timeout polls without blocking; otherwise select blocks for up to the
                // timeout in milliseconds.
                if (selectTimeout < 0) {
                    selectedKeysCount = selector.selectNow();
                } else {
                    selectedKeysCount = selector.select(selectTimeout);
                }

                // Any selected key or processed task resets the back-off so the next idle spell
                // starts from the shortest wait.
                if (selectedKeysCount > 0) {
                    keyProcessor.handleKeys(selector);
                    idleCounter = 0;
                } else if (processedTasks) {
                    idleCounter = 0;
                } else {
                    // Back-off applies only when wakeup is not in use.
                    if(!params.useWakeup()) {
                        idleCounter = IDLE.idle(idleCounter);
                    }
                }
            }
        }

        @Override
        protected void putRequest(MpscArrayQueue<SelectorTask> taskQueue, SelectorTask task) {
            int idleCounter = 0;

            // Spins with back-off while the queue is full; once the selector stops running the
            // task is not queued and no error is raised.
            while (isRunning() && !taskQueue.offer(task)) {
                // A full task queue will probably result in some degraded performance
                // but moving away from the default is a DFA/performance assessment
                idleCounter = IDLE.idle(idleCounter);
            }
        }
    }
}
