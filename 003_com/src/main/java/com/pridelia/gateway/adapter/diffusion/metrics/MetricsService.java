package com.pridelia.gateway.adapter.diffusion.metrics;

/**
 * Provide metrics functionalities for Diffusion connectors
 *
 */
public interface MetricsService {

    String TAG_KEY_REMOTE_TOPIC = "remoteTopic";

    String TAG_KEY_LOCAL_TOPIC = "localTopic";

    /**
     * Prefixed to the meter names in the sub-interfaces, for example
     * "adapter.remote.publish.request.total".
     */
    String METRICS_PREFIX = "adapter.";

    /**
     * Remove meters
     */
    void removeMeters();
}
