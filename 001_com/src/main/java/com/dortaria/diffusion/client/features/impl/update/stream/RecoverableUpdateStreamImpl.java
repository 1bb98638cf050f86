package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.RecoverableUpdateStream;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.UpdateStreamRetryLimitException;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link RecoverableUpdateStream}.
 *
 * @param <T> the data type of the update stream
 */
@ThreadSafe
public final class RecoverableUpdateStreamImpl<T> implements RecoverableUpdateStream<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RecoverableUpdateStreamImpl.class);

    private final Supplier<UpdateStream<T>> streamSupplier;

    private final RetryStrategy strategy;

    /**
     * <p>An ordered queue of topic updates. Updates <em>MUST</em> be inserted into the queue
     * <strong>before</strong> they are sent to the server (see {@link #set(Object)}).
     * <p>Updates <strong>MUST</strong> be removed from the queue only when
     * the associated {@link CompletableFuture} has returned successfully (see
     * {@link #processUpdateResponse(PendingTopicUpdate, TopicCreationResult, Throwable)}).
     * Updates <strong>MUST NOT</strong> be removed from the queue <em>without</em> receiving a
     * positive response from the server.
     * <p>The queue <em>must</em> reflect the logical state of the topic, i.e. if any update is
     * in the queue, and its response is positive, then the corresponding update should be
     * removed from the queue and <em>not</em> replayed.
     */
    @GuardedBy("queue")
    private final ConcurrentLinkedQueue<PendingTopicUpdate<T>> queue;

    /** Provides a unique identity for each topic update. */
    private final AtomicLong counter = new AtomicLong(Long.MIN_VALUE);

    private final AtomicReference<UpdateStream<T>> delegate;

    /** A reference to the first exception encountered since the last recovery.*/
    private final AtomicReference<Throwable> priorException = new AtomicReference<>(null);

    /**
     * Constructor.
     *
     * @param supplier a supplier capable of supplying an {@link UpdateStream} instance.
     * The supplier should attempt any operations that may result in
     * {@link ClusterRoutingException} prior to returning.
     * @param strategy the strategy used to determine whether and when to recover
     */
    public RecoverableUpdateStreamImpl(Supplier<UpdateStream<T>> supplier, RetryStrategy strategy) {
        this.streamSupplier = Objects.requireNonNull(supplier, "supplier is null");
        // The supplier is called once here, so a failure to create the first stream surfaces from
        // the constructor.
        this.delegate = new AtomicReference<>(Objects.requireNonNull(supplier.get(), "supplier returns null"));
        this.strategy = Objects.requireNonNull(strategy, "strategy is null");
        this.queue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T t) {
        // The sequence number keeps two updates with equal values distinct, so queue.remove drops
        // this entry and not an earlier equal one.
        final PendingTopicUpdate<T> update = new PendingTopicUpdate<>(counter.getAndIncrement(), t);
        // The update is queued before it is sent, so a response that arrives at once still finds
        // its entry and does not trigger the AssertionError.
        final CompletableFuture<TopicCreationResult> cf;
        synchronized (this) {
            queue.add(update);

            cf = delegate.get().set(t).whenComplete(
                    (topicCreationResult, throwable) -> processUpdateResponse(update, topicCreationResult, throwable));
        }

        // The whenComplete stage is stored and returned, so the queue is updated before any
        // continuation the caller adds, and recover() can wait on it.
        update.initFuture(cf);

        return cf;
    }

    @Override
    public T get() {
        return delegate.get().get();
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Only failures are recorded; the first one decides whether recover() may run.
        return delegate.get().validate().whenComplete((topicCreationResult, throwable) -> {
            if (throwable != null) {
                processException(throwable);
            }
        });
    }

    @Override
    public boolean isRecoverable() {
        return isRecoverable(priorException.get());
    }

    /**
     * Whether the throwable is ultimately caused by ClusterRoutingException
     * at one or more levels of cause.
     *
     * @param cause a throwable
     * @return true, if an ultimate cause is a ClusterRoutingException, false
     * otherwise.
     */
    boolean isRecoverable(Throwable cause) {
        if (null == cause) {
            return false;
        }

        // The whole cause chain is searched, so an ExecutionException wrapping a
        // CompletionException wrapping a ClusterRoutingException counts as recoverable.
        return cause instanceof ClusterRoutingException
                || isRecoverable(cause.getCause());
    }

    @Override
    public void recover() throws UpdateStreamRetryLimitException {
        // Recovery is only allowed after a ClusterRoutingException; calling it at any other time
        // throws IllegalStateException.
        if (!isRecoverable(priorException.get())) {
            throw new IllegalStateException(
                    "Can only recover following a recoverable exception", priorException.get());
        }

        // The exception is cleared before replay, so failures during this recovery are recorded
        // afresh.
        priorException.set(null);

        // In-flight updates are allowed to finish first, so those that succeed leave the queue and
        // are not sent twice.
        synchronisePendingWork();

        // Reset the recovery attempts counter.
        int reattempts = strategy.getAttempts();

        // With an empty queue nothing is replayed and the delegate is not replaced; after one
        // successful pass the method returns.
        while (!queue.isEmpty()) {
            try {
                // The pause comes before every attempt, including the first.
                uncheckedSleep(strategy.getInterval());

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Attempting recovery of {} topic updates", queueSize());
                }

                // A fresh stream replaces the failed one; concurrent set calls also go to it from
                // now on.
                final UpdateStream<T> newStream = streamSupplier.get();
                final List<PendingTopicUpdate<T>> pending;
                synchronized (this) {
                    delegate.set(newStream);
                    pending = new ArrayList<>(queue);
                }
                // Synchronously run the validate so we can complete all the CFs in a single blocking get below
                delegate.get().validate().get();

                // Every update queued before the new stream was installed is resent in queue
                // order, and each entry is removed when its own response succeeds.
                @SuppressWarnings("unchecked")
                final CompletableFuture<?>[] cfs =
                        pending.stream()
                         .map(update -> {
                             synchronized (this) {
                                 return delegate.get()
                                                .set(update.getUpdateValue())
                                                .whenComplete((topicCreationResult, throwable) -> {
                                                    processUpdateResponse(update, topicCreationResult, throwable);
                                                });
                             }
                         }).toArray(CompletableFuture[]::new);

                // All replayed sets must finish within one interval; a failure or timeout counts
                // as a failed attempt.
                CompletableFuture.allOf(cfs).get(strategy.getInterval(), TimeUnit.MILLISECONDS);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Completed recovery during attempt {}", (strategy.getAttempts() - reattempts));
                }

                return;
            } catch (CancellationException |
                     ExecutionException |
                     InterruptedException |
                     TimeoutException ex) {

                // Integer.MAX_VALUE attempts means no limit, so the count is never decremented.
                if (reattempts != Integer.MAX_VALUE) {
                    reattempts--;
                }

                // A timeout, interruption or cancellation has no ClusterRoutingException cause, so
                // it ends recovery at once whatever attempts remain. With 3 attempts, the third
                // recoverable failure throws.
                if (!isRecoverable(ex) || reattempts <= 0) {
                    throw (UpdateStreamRetryLimitException)
                            new UpdateStreamRetryLimitException("Cannot recover within strategy: " + strategy)
                            .initCause(ex);
                }
            }
        }
    }

    /**
     * Establish that all CompletableFutures are complete so we know we can safely replay
     * outstanding work.
     *
     * @throws UpdateStreamRetryLimitException if the pending work does not complete within the
     * strategy's interval
     */
    private void synchronisePendingWork() throws UpdateStreamRetryLimitException {
        // Snapshot of the futures of updates still queued at this moment.
        final CompletableFuture<?>[] pendingFutures =
                queue.stream()
                     .map(PendingTopicUpdate::getFuture)
                     .filter(Objects::nonNull)
                     .toArray(CompletableFuture[]::new);

        try {
            CompletableFuture.allOf(pendingFutures).get(strategy.getInterval(), TimeUnit.MILLISECONDS);
        } catch (CancellationException | InterruptedException | ExecutionException ex) {
            // Failures are only logged; they were already handled by processUpdateResponse, and
            // the failed updates stay queued for replay.
            LOG.debug("Synchronizing CompletableFutures", ex);
        } catch (TimeoutException ex) {
            // A timeout aborts recovery before any replay, although priorException has already
            // been cleared.
            throw (UpdateStreamRetryLimitException)
                    new UpdateStreamRetryLimitException("Cannot recover within strategy: " + strategy).initCause(ex);
        }
    }

    /**
     * Ensure we keep the queue up to date and record the exception.
     *
     * @param update the topic update
     * @param topicCreationResult result code
     * @param throwable a {@link Throwable}
     */
    private void processUpdateResponse(PendingTopicUpdate<T> update,
                                       TopicCreationResult topicCreationResult,
                                       Throwable throwable) {
        // Success removes the entry; failure leaves it queued so recover() can replay it.
        if (throwable == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Received set response: {}, result: {}", update.getUpdateValue(), topicCreationResult);
            }

            // An entry is expected to succeed exactly once; a second success for it finds nothing
            // to remove and throws.
            if (!queue.remove(update)) {
                throw new AssertionError("Cannot find topic update in queue " + update);
            }
        }
        else {
            processException(throwable);
            if (isRecoverable(throwable) && LOG.isTraceEnabled()) {
                LOG.trace("Recoverable error detected. {} updates can be recovered.", queue.size(), throwable);
            }
        }
    }

    /**
     * Ensure we just keep the first exception.
     *
     * @param throwable a {@link Throwable}
     */
    private void processException(Throwable throwable) {
        // The first failure wins until recover() clears it, so later failures cannot replace the
        // one that decides recoverability.
        priorException.compareAndSet(null, throwable);
    }

    /**
     * Convenience method to hide checked exception handling in {@link #recover()}.
     *
     * @param interval time to wait
     */
    private static void uncheckedSleep(long interval) {
        try {
            LOG.trace("Pausing for {}ms", interval);
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            // An interrupt during the pause escapes recover() unchecked and is not counted as a
            // failed attempt.
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Package private method to inspect the size of the queue.
     *
     * @return number of items in the queue
     */
    int queueSize() {
        return queue.size();
    }

    @Override
    public String toString() {
        return "RecoverableUpdateStream{"
               + "strategy=" + strategy
               + ", delegate=" + delegate
               + ", priorException=" + priorException
               + '}';
    }

    /**
     * Internal class for tracking pending topic updates. Used to link an
     * update value to a {@link CompletableFuture}.
     *
     * @param <T> the data type of the update stream
     */
    @ThreadSafe
    private static final class PendingTopicUpdate<T> {
        /**
         * Sequence number from the owning stream; it keeps entries distinct in equals and
         * hashCode.
         */
        private final long counter;

        private final T updateValue;

        @GuardedBy("this")
        private CompletableFuture<TopicCreationResult> future;

        private PendingTopicUpdate(long counter, T updateValue) {
            this.counter = counter;
            this.updateValue = updateValue;
        }

        private T getUpdateValue() {
            return updateValue;
        }

        private synchronized CompletableFuture<TopicCreationResult> getFuture() {
            return future;
        }

        /**
         * Update the future once only. Throws immediately if called multiple times.
         *
         * @param newFuture the new {@link CompletableFuture} instance
         */
        private synchronized void initFuture(CompletableFuture<TopicCreationResult> newFuture) {
            // Each update is linked to one future only, the one from its original send; replays do
            // not re-link it.
            if (future != null) {
                throw new IllegalStateException("future is already set");
            }

            future = newFuture;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PendingTopicUpdate<?> that = (PendingTopicUpdate<?>) o;

            // The sequence number takes part, so two updates with equal values remain separate
            // queue entries.
            return Objects.equals(counter, that.counter) &&
                   Objects.equals(updateValue, that.updateValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(counter, updateValue);
        }
    }
}
