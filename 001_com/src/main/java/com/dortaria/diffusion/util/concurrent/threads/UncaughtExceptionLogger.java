/*
 * Logs every throwable that ends a thread as an error, through a logger that takes a message key.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

import net.jcip.annotations.ThreadSafe;

/**
 * Logs exceptions that end a thread.
 */
@ThreadSafe
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = I18nLogger.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The thread and the throwable are passed as arguments to the key. In SLF4J, a trailing
        // throwable is normally logged together with its stack trace.
        LOG.error("THREADS_UNCAUGHT_EXCEPTION", thread, e);
    }
}
