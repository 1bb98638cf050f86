package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

/**
 * The registry of the services a client session offers to the server.
 */
public interface MutableServiceRegistry extends ServiceRegistry<InternalSession> {

    /**
     * Add or replace a service.
     *
     * @param <C> the command type
     * @param <R> the response type
     * @param definition the service definition
     * @param service the service
     */
    <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, ? super InternalSession> service);
}
