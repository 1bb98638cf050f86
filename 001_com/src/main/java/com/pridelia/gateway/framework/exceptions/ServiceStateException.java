package com.pridelia.gateway.framework.exceptions;

import com.pridelia.gateway.framework.ServiceState;

/**
 * A service state exception is thrown for actions that are invalid in the current service state
 */
public final class ServiceStateException extends GatewayFrameworkException {

    private static final long serialVersionUID = 8287531388233783064L;
    /**
     * The state is kept so that catchers can act on it, not just read the message.
     */
    private final ServiceState theState;

    /**
     * Create a service state exception for a service in a particular state.
     *
     * @param currentState the current state of the service with a certain key.
     */
    public ServiceStateException(ServiceState currentState) {
        // The state appears in the default message through its string form. A null state reads as
        // "null".
        super("Attempted operation is incompatible with service state " + currentState);
        theState = currentState;
    }

    /**
     * Create a service state exception for a service in a particular state, with a specific message.
     *
     * @param currentState the current state of the service with a certain key.
     * @param message extra message to accompany the exception
     */
    public ServiceStateException(ServiceState currentState, String message) {
        // A custom message replaces the default text, but the state is still recorded.
        super(message);
        theState = currentState;
    }


    /**
     * @return The current state of the service with a certain key
     */
    public ServiceState getState() {
        return theState;
    }
}
