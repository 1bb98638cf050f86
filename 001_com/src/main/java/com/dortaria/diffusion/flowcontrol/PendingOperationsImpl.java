/*
 * Counts queued but unhandled operations in one AtomicInteger, so any thread may increment,
 * decrement or read it without locking.
 */
package com.dortaria.diffusion.flowcontrol;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link PendingOperations} held in an atomic counter.
 */
@ThreadSafe
public final class PendingOperationsImpl implements PendingOperations {

    /**
     * Nothing clamps the count, so a decrement without a matching increment makes get return a
     * negative number.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public void increment() {
        count.incrementAndGet();
    }

    @Override
    public void decrement() {
        count.decrementAndGet();
    }

    @Override
    public int get() {
        return count.get();
    }

    @Override
    public String toString() {
        return "PendingOperations[" + count + ']';
    }
}
