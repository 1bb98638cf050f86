package com.pridelia.gateway.framework;

/**
 * The state of a service.
 */
public enum ServiceState {

    /**
     * The service has been created but not yet started.
     */
    INITIAL,

    /**
     * The service is running.
     */
    ACTIVE,

    /**
     * The service is paused; it neither publishes nor receives updates.
     */
    PAUSED,

    /**
     * The service has been stopped and will not be started again.
     */
    STOPPED
}
