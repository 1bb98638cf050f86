/*
 * Keeps the session's command services in a concurrent map keyed by service id. Each service is
 * wrapped by LoggingCommandService before it is stored, so get returns that wrapper and not the
 * object passed to add.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link MutableServiceRegistry} keyed by service id.
 */
@ThreadSafe
public final class ServiceRegistryImpl implements MutableServiceRegistry {

    private final Map<Integer, CommandService<?, ?, ? super InternalSession>> services = new ConcurrentHashMap<>();

    @Override
    public <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, ? super InternalSession> service) {
        // A second add with the same id replaces the earlier service.
        services.put(definition.getID(), LoggingCommandService.create(service));
    }

    @Override
    public CommandService<?, ?, ? super InternalSession> get(int serviceId) {
        // An unregistered id yields null.
        return services.get(serviceId);
    }

    @Override
    public String toString() {
        // Only the registered ids appear, for example "ServiceRegistry[1, 5]", in the map's
        // iteration order.
        return "ServiceRegistry" + services.keySet();
    }
}
