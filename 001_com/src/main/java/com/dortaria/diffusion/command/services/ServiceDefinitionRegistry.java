package com.dortaria.diffusion.command.services;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Registry of services.
 *
 */
public interface ServiceDefinitionRegistry extends Iterable<ServiceDefinition<?, ?>> {

    /**
     * Get the command service for a given service ID.
     *
     * @param serviceId the ID for the service
     *
     * @param <C> the command object type
     * @param <R> the response object type
     *
     * @return the service with the given service ID, or null if no such
     *         service exists
     */
    @SuppressWarnings("unchecked")
    <C, R> ServiceDefinition<C, R> getService(int serviceId);

    /**
     * Provide a stream of {@link ServiceDefinition} starting with the first service defined.
     *
     * @return stream of services
     */
    default Stream<ServiceDefinition<?, ?>> stream() {
        // This is sequential rather than parallel, and it keeps the registry's iteration order,
        // which is ascending ID for array-backed registries.
        return StreamSupport.stream(spliterator(), false);
    }
}
