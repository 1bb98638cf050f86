package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Looks up the local command services that handle inbound requests, by
 * service id.
 *
 * @param <S> the session type the services receive requests from
 */
public interface ServiceRegistry<S> {

    /**
     * Returns the service registered for a service id.
     *
     * @param serviceId the service id
     * @return the service, or null if none is registered for the id
     */
    CommandService<?, ?, ? super S> get(int serviceId);
}
