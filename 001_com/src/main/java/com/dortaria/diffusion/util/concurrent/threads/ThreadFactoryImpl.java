package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates daemon {@link FastThreadLocalThread}s named after the factory and numbered from 1,
 * which log uncaught exceptions.
 */
@ThreadSafe
public final class ThreadFactoryImpl implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Constructor.
     *
     * @param name the prefix of the thread names
     */
    public ThreadFactoryImpl(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The shared atomic counter gives distinct names under concurrent calls, e.g.
        // "Diffusion-Background-1", then "-2".
        final Thread thread = new FastThreadLocalThread(r, name + "-" + count.incrementAndGet());
        // Daemon, so these threads don't keep the JVM alive.
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        return thread;
    }
}
