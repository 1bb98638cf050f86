package com.pridelia.gateway.adapter.rest.invoker;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;

import java.util.concurrent.CompletableFuture;

/**
 * Calls the REST API endpoint of one service.
 */
public interface RestInvoker {

    /**
     * Calls the endpoint once.
     *
     * @return future completed with the response mapped by the content mapper, or completed
     *         exceptionally with a {@link RestInvokerException} if the response status is not 2xx
     *         or the endpoint cannot be reached
     */
    CompletableFuture<ContentHolder<Object>> invoke();

    /**
     * @return the definition the invoker was created from
     */
    RestInvokerDefinition getDefinition();
}
