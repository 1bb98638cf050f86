package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link CompletableFuture} that refuses to block an internal thread. Such a thread may be the
 * one that would complete the future, so waiting on it could deadlock. Futures derived from this
 * one are protected too.
 *
 * @param <T> the result type
 */
public final class WaitProtectedCompletableFuture<T> extends CompletableFuture<T> {

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        // Derived stages such as thenApply are built through this method, so they are protected
        // too.
        return new WaitProtectedCompletableFuture<>();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        checkMayWait();
        return super.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
        checkMayWait();
        return super.get(timeout, unit);
    }

    @Override
    public T join() {
        checkMayWait();
        return super.join();
    }

    private void checkMayWait() {
        // A completed future never blocks, so any thread may read it. Only an incomplete future on
        // an internal thread is refused.
        if (!isDone() && Thread.currentThread() instanceof FastThreadLocalThread) {
            throw new IllegalStateException(
                "Blocking wait for an incomplete future on " + Thread.currentThread()
                    + " could deadlock; use a callback instead");
        }
    }
}
