package com.pridelia.gateway.framework.exceptions;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Thrown when the configuration of a service, or properties built from it, are not valid.
 */
public final class InvalidConfigurationException extends GatewayApplicationException {

    /**
     * Checked, via GatewayApplicationException, so handlers and builders declare it.
     */
    private static final long serialVersionUID = -2406213573393712740L;

    /**
     * Create a new invalid configuration exception.
     *
     * @param message the message associated with the exception
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /**
     * Create a new invalid configuration exception.
     *
     * @param message the message associated with the exception
     * @param cause the original cause of the exception
     */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a new invalid configuration exception listing the errors found in the
     * configuration of a service.
     *
     * @param serviceName the name of the service
     * @param errors error messages keyed by the name of the invalid field
     */
    public InvalidConfigurationException(String serviceName, Map<String, String> errors) {
        // Entries are joined with "; " in the map's iteration order. For example, service "s" with
        // {port: must be positive} gives "Invalid configuration for service 's': port: must be
        // positive". An empty map leaves nothing after the final colon and space.
        super("Invalid configuration for service '" + serviceName + "': "
            + errors.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("; ")));
    }
}
