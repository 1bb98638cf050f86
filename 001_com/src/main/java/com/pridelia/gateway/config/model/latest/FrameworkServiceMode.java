package com.pridelia.gateway.config.model.latest;

/**
 * This mode is used to categorize how service instances behave in terms of functionality. Configs or
 * services should either 'include' or 'exclude' modes and they must be mutually exclusive. When framework
 * finds a service that does not match with criteria of a mode, that instance is not started.
 */
public enum FrameworkServiceMode {
    /**
     * Indicates that a service is only meant to provide shared config section that other instances of services
     * can refer to. Such services may not provide source or sink capabilities, and will not be started by
     * framework.
     */
    SHARED_CONFIG,

    /**
     * Indicates that a service is meant to publish data with streaming capability. If such capability is missing,
     * that instance is not started.
     */
    STREAMING_SOURCE,

    /**
     * Indicates that a service is meant poll data with polling capability. If such capability is missing, that
     * instance is not started.
     */
    POLLING_SOURCE,

    /**
     * Indicates that a service is meant write or publish data received from streaming sources, or polling sources
     * or keys to other systems. If such capability is missing, that instance is not started.
     */
    SINK,

    /**
     * Indicates that a service is meant to listen/write from/to other systems, and also publish to those systems.
     * if such capability is missing, that instance is not started.
     */
    HYBRID
}
