package com.pridelia.gateway.config.persistence;

import com.pridelia.gateway.framework.exceptions.GatewayFrameworkException;

/**
 * Thrown when the configuration cannot be persisted.
 */
public final class PersistenceException extends GatewayFrameworkException {

    /**
     * Kept fixed so serialized instances stay readable while the class's fields are unchanged.
     */
    private static final long serialVersionUID = 2460907313196123907L;

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
