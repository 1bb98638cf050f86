package com.pridelia.gateway.services;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Ensures each service uses an exclusive instance of {@link com.pridelia.gateway.framework.ServiceHandler}
 *
 */
@ThreadSafe
public final class ServiceHandlerValidator {
    /**
     * An identity-based set is used so that two distinct handler objects that are equal by
     * equals() still both count as exclusive. Only the same instance reused is rejected.
     */
    private final Set<com.pridelia.gateway.framework.ServiceHandler> serviceHandlers =
        Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Validates that all services have different instances of {@link com.pridelia.gateway.framework.ServiceHandler}
     * @param serviceHandler instance of service handled by the handler
     */
    public synchronized void validateAndRegister(com.pridelia.gateway.framework.ServiceHandler serviceHandler) {
        // Registering the same instance twice throws. remove must be called before that instance
        // can be reused.
        if (serviceHandlers.contains(serviceHandler)) {
            throw new IllegalStateException("Passed service handler instance is already registered. "
                                                + "Each service requires an exclusive instance of the serviceHandler");
        } else {
            serviceHandlers.add(serviceHandler);
        }
    }

    /**
     * Removes the service handler from the distinct set
     * @param serviceHandler to be removed
     */
    public synchronized void remove(com.pridelia.gateway.framework.ServiceHandler serviceHandler) {
        serviceHandlers.remove(serviceHandler);
    }
}
