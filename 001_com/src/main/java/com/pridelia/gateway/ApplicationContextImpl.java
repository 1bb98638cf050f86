/*
 * Holds the fixed values an application is given at run time: its identifier, whether Diffusion
 * metrics are on, the global configuration map and a scheduled executor. All fields are final and
 * set once in the constructor, and the getters hand them back unchanged. Equality and hashing
 * cover all four fields, while the string form leaves out the executor.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.ApplicationContext;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ApplicationContext}.
 *
 */
@ThreadSafe
public final class ApplicationContextImpl implements ApplicationContext {

    private final String id;
    private final boolean isMetricsEnabled;
    private final Map<String, Object> globalConfiguration;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Constructor.
     *
     * @param id
     *            the application identifier
     * @param isMetricsEnabled
     *            the flag indicating whether
     *            Diffusion metrics are enabled or not
     * @param globalConfiguration
     *            the global configuration parameters
     * @param scheduledExecutorService
     *            the scheduled executor service
     */
    public ApplicationContextImpl(
        String id,
        boolean isMetricsEnabled,
        Map<String, Object> globalConfiguration,
        ScheduledExecutorService scheduledExecutorService) {
        this.id = id;
        this.isMetricsEnabled = isMetricsEnabled;
        // The map is wrapped as a read-only view rather than copied, so callers of
        // getGlobalConfiguration cannot change it, but later changes the constructor's caller
        // makes to the original map still show through; a null map fails here with a
        // NullPointerException.
        this.globalConfiguration = Collections.unmodifiableMap(globalConfiguration);
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isMetricsEnabled() {
        return isMetricsEnabled;
    }

    @Override
    public Map<String, Object> getGlobalConfiguration() {
        return globalConfiguration;
    }

    @Override
    public ScheduledExecutorService getExecutorService() {
        return scheduledExecutorService;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,
            isMetricsEnabled,
            globalConfiguration,
            scheduledExecutorService);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ApplicationContextImpl)) return false;
        ApplicationContextImpl other = (ApplicationContextImpl) obj;
        // Kept consistent with hashCode over the same four fields, so two contexts with equal ids,
        // flags and maps are still unequal unless their executors are equal under the executor's
        // own equals.
        return id.equals(other.id)
            && isMetricsEnabled == other.isMetricsEnabled
            && globalConfiguration.equals(other.globalConfiguration)
            && scheduledExecutorService.equals(other.scheduledExecutorService)
            ? true
            : false;
    }

    @Override
    public String toString() {
        return "ApplicationContext [" +
            "Id=" + id + ", " +
            "MetricsEnabled=" + isMetricsEnabled + ", " +
            "GlobalConfiguration=" + globalConfiguration +
            "]";
    }
}
