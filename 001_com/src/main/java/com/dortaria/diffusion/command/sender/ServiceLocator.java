package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Obtains references to the services of the server.
 */
public interface ServiceLocator {

    /**
     * The reference returned for a service the session cannot use: every command fails with an
     * {@link UnsupportedServiceRequestException}.
     */
    ServiceReference<Object, Object> UNSUPPORTED_SERVICE = new ServiceReference<Object, Object>() {
        @Override
        public CompletableFuture<Object> sendCommand(Object command) {
            // The future is already failed when returned, so stages added to it run in the thread
            // that adds them.
            final CompletableFuture<Object> result = new CompletableFuture<>();
            result.completeExceptionally(new UnsupportedServiceRequestException("Unsupported service"));
            return result;
        }

        @Override
        public void sendCommand(Object command, ReferenceCallback<Object> callback) {
            // Fails on the caller's thread before returning; onResponse is never called.
            callback.onFailure(new UnsupportedServiceRequestException("Unsupported service"));
        }

        @Override
        public String toString() {
            return "UNSUPPORTED_SERVICE";
        }
    };

    /**
     * @param <C> the command type
     * @param <R> the response type
     * @param definition the service definition
     * @return a reference to the service
     */
    <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition);
}
