package com.pridelia.gateway.framework;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The context the framework passes to {@link GatewayApplication#initialize(ApplicationContext)}.
 */
public interface ApplicationContext {

    /**
     * Returns the identifier of the application instance, from its configuration.
     *
     * @return the identifier
     */
    String getId();

    /**
     * Returns whether metrics are enabled in the framework configuration.
     *
     * @return true if metrics are enabled
     */
    boolean isMetricsEnabled();

    /**
     * Returns the global application configuration parameters.
     *
     * @return the global configuration
     */
    Map<String, Object> getGlobalConfiguration();

    /**
     * Returns an executor service the application may use for its own tasks.
     *
     * @return the executor service
     */
    ScheduledExecutorService getExecutorService();
}
