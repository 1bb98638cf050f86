package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * The handler of a polling source service, which the framework polls at the configured
 * interval.
 */
public interface PollingSourceHandler extends SourceHandler {

    /**
     * Polls the source and publishes what it finds through the service's {@link Publisher}.
     * The framework waits for the returned future, up to the configured poll timeout, before
     * scheduling the next poll; a failure or a timeout pauses the service.
     *
     * @return future, completed when the poll has finished
     */
    CompletableFuture<?> poll();
}
