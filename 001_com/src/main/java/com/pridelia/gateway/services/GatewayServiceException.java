package com.pridelia.gateway.services;

/**
 * Used to wrap exceptions occurred inside of gateway-framework
 */
public final class GatewayServiceException extends RuntimeException {

    private static final long serialVersionUID = 2845892154521749521L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public GatewayServiceException(String message) {
        super(message);
    }

    public GatewayServiceException(String message, Throwable ex) {
        super(message, ex);
    }
}
