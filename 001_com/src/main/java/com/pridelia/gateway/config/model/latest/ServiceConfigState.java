package com.pridelia.gateway.config.model.latest;

/**
 * The persisted state of a service.
 */
public enum ServiceConfigState {
    /**
     * The service is running (the default).
     */
    ACTIVE,
    /**
     * The service has been paused.
     */
    PAUSED
}
