package com.pridelia.gateway.framework;

/**
 * The mode of a service type, which decides the kind of handler the application provides for
 * services of that type.
 */
public enum ServiceMode {

    /**
     * The application pushes updates to Diffusion as they arrive, through a
     * {@link StreamingSourceHandler}.
     */
    STREAMING_SOURCE,

    /**
     * The framework polls the application at intervals, through a {@link PollingSourceHandler}.
     */
    POLLING_SOURCE,

    /**
     * The application receives updates from Diffusion topics, through a {@link SinkHandler}.
     */
    SINK,

    /**
     * The application receives updates from Diffusion topics and publishes to other Diffusion
     * topics, through a {@link HybridHandler}.
     */
    HYBRID
}
