/*
 * Looks up service definitions by using the service ID directly as an index into the array given
 * at construction, and iterates them in array order.
 */
package com.dortaria.diffusion.command.services;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Registry of services.
 *
 */
public class ServiceDefinitionRegistryImpl implements ServiceDefinitionRegistry {

    /** To allow constant-time service lookup */
    private final ServiceDefinition<?, ?>[] services;

    /**
     * Constructor.
     * @param services to register
     */
    public ServiceDefinitionRegistryImpl(ServiceDefinition<?, ?>[] services) {
        // The array is stored as given, not copied, so entry i must hold the service whose ID is
        // i.
        this.services = services;
    }

    @Override
    public final ServiceDefinition<?, ?> getService(int serviceId) {
        // An out-of-range ID, such as -1 or services.length, returns null instead of throwing; a
        // null slot within range also returns null.
        if (serviceId < 0 || serviceId >= services.length) {
            return null;
        }
        return services[serviceId];
    }

    @Override
    public final Iterator<ServiceDefinition<?, ?>> iterator() {
        return Arrays.stream(services).iterator();
    }
}
