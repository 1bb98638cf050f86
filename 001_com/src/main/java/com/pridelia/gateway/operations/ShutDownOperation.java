/*
 * Command that starts a framework shutdown in the background and reports success at once, without
 * waiting for the shutdown to finish.
 */
package com.pridelia.gateway.operations;

import com.pridelia.gateway.services.Framework;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ShutDownOperation implements FrameworkOperation {

    private final Framework framework;
    private final String summary;
    private final String description;

    public ShutDownOperation(final Framework framework, final String summary, final String description) {
        this.framework = framework;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public synchronized CompletableFuture<String> apply(final String input) {
        // With no executor given, runAsync runs shutdown on the common fork-join pool. The future
        // it returns is dropped, so an exception thrown by shutdown never reaches the caller, who
        // always receives an empty string.
        CompletableFuture.runAsync(framework::shutdown);

        // shutdown already running
        return CompletableFuture.completedFuture(SUCCESS_OUTPUT);
    }

    @Override
    public String getName() {
        return OperationType.SHUTDOWN.name();
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
