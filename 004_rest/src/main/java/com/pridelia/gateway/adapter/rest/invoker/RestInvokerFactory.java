package com.pridelia.gateway.adapter.rest.invoker;

import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * Factory for {@link RestInvoker} instances.
 */
@FunctionalInterface
public interface RestInvokerFactory {

    /**
     * Create a REST invoker.
     *
     * @param definition the invoker definition
     * @param contentMapper maps the response body
     * @param authProvider adds the authentication to each request
     * @return the invoker
     * @throws InvalidConfigurationException if no request can be built from the definition
     */
    RestInvoker createInvoker(
        RestInvokerDefinition definition,
        ContentMapper<Object> contentMapper,
        AuthProvider authProvider) throws InvalidConfigurationException;
}
