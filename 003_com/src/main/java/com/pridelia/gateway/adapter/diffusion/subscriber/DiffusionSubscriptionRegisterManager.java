package com.pridelia.gateway.adapter.diffusion.subscriber;

import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.framework.StreamingSourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Register manager for register of active subscriptions for all Diffusion sessions.
 */
@ThreadSafe
public final class DiffusionSubscriptionRegisterManager {

    /**
     * DiffusionConfig is used as a hash key, so sessions share a register only when their configs
     * are equal by equals and hashCode.
     */
    private final Map<DiffusionConfig, DiffusionSubscriptionRegister> sessionToSubscriptionRegisters = new HashMap<>();
    private final Map<DiffusionSubscriptionRegister, List<StreamingSourceHandler>> registerToServiceHandlers = new HashMap<>();

    /**
     * Returns a subscription register for the given Diffusion session.
     *
     * @param diffusionConfig Configuration of the Diffusion session to find subscriptions
     * @return The subscription register for the given Diffusion session.
     */
    public synchronized DiffusionSubscriptionRegister getSubscriptionRegister(final DiffusionConfig diffusionConfig) {
        // The first caller for a config creates the register, and later callers with an equal
        // config get the same instance.
        return sessionToSubscriptionRegisters.computeIfAbsent(diffusionConfig, x -> new DiffusionSubscriptionRegister());
    }

    /**
     * Register the given streaming source handler against the given Diffusion configuration.
     *
     * @param diffusionConfig Configuration of the Diffusion session by which the handler should be registered
     * @param streamingSourceHandler Service handler which should be registered against the session configuration
     */
    public synchronized void registerServiceHandler(final DiffusionConfig diffusionConfig,
                                                    final StreamingSourceHandler streamingSourceHandler) {
        // Looks up an existing register without creating one. If getSubscriptionRegister has not
        // been called for this config, the lookup gives null and the handler is filed under a null
        // key.
        final List<StreamingSourceHandler> serviceHandlers = registerToServiceHandlers
                .computeIfAbsent(sessionToSubscriptionRegisters.get(diffusionConfig), x -> new ArrayList<>());
        serviceHandlers.add(streamingSourceHandler);
    }

    /**
     * Remove all the caches associated with the given diffusion session if there is no other Gateway service
     * that is using this session configuration.
     *
     * @param diffusionConfig Configuration of the Diffusion session to be cleaned up if there is no other service
     *                        using this configuration.
     * @param streamingSourceHandler Service handler to be removed from the session configuration.
     */
    public synchronized void cleanup(final DiffusionConfig diffusionConfig,
                                     final StreamingSourceHandler streamingSourceHandler) {
        final DiffusionSubscriptionRegister diffusionSubscriptionRegister = sessionToSubscriptionRegisters.get(diffusionConfig);
        final List<StreamingSourceHandler> associatedServiceHandlers = registerToServiceHandlers.get(diffusionSubscriptionRegister);

        // Throws NullPointerException if no handler was ever registered for this config, because
        // the list lookup then gives null.
        associatedServiceHandlers.remove(streamingSourceHandler);

        // The register is discarded only when its last handler leaves. A later
        // getSubscriptionRegister for the same config then creates a new, empty register.
        if (associatedServiceHandlers.isEmpty()) {
            registerToServiceHandlers.remove(diffusionSubscriptionRegister);
            sessionToSubscriptionRegisters.remove(diffusionConfig);
        }
    }

    /**
     * Checks if the given Diffusion session is registered for this Diffusion session register manager.
     * @param diffusionConfig Configuration of the Diffusion session to check for registration.
     * @param diffusionSubscriptionRegister Session register to be associated with the Diffusion session configuration.
     * @return True if the session register and the configuration is registered for this session register manager,
     * false otherwise.
     */
    boolean diffusionSubscriptionRegisterIsRegistered(final DiffusionConfig diffusionConfig,
                                                               final DiffusionSubscriptionRegister diffusionSubscriptionRegister) {
        // Compares by identity, so an equal but distinct register does not count as registered.
        return sessionToSubscriptionRegisters.get(diffusionConfig) == diffusionSubscriptionRegister;
    }

    /**
     * Fetches all Diffusion Handlers associated with the given Diffusion session configuration.
     * @param diffusionConfig Configuration of the Diffusion session to associate with the handler.
     * @return A list of Diffusion service handlers that are associated with the given session.
     */
    List<StreamingSourceHandler> getAssociatedServiceHandlers(final DiffusionConfig diffusionConfig) {
        // Returns the live list or null, not a copy, and reads without the lock, unlike the
        // synchronized methods.
        return registerToServiceHandlers.get(sessionToSubscriptionRegisters.get(diffusionConfig));
    }

    /**
     * Checks if all caches are empty.
     * @return True if all caches are empty, false otherwise
     */
    boolean allCacheIsEmpty() {
        // Reads both maps without the lock.
        return sessionToSubscriptionRegisters.isEmpty() &&
                registerToServiceHandlers.isEmpty();
    }
}
