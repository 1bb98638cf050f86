/*
 * Carries the framework-wide settings: thread pool size, configuration mode, whether passive
 * instances may join, and a nested metrics section. Each field takes its default from its
 * initializer, so an instance that receives no input already holds 10 threads, DYNAMIC mode, no
 * passive instances and a fresh MetricsConfig. The getters return the values as stored. Equality,
 * hashing and toString take in all four fields, and the nested metrics section is included in
 * each.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;

import java.util.Objects;

/**
 * Framework section of the global configuration.
 */
public final class GlobalFrameworkConfig {

    /**
     * Default size of the framework's thread pool.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 10;

    /**
     * The defaultValue string only documents the default, while the initializer actually supplies
     * it, so keep "10" and DEFAULT_THREAD_POOL_SIZE in step.
     */
    @JsonProperty(defaultValue = "10")
    @JsonPropertyDescription("Size of the thread pool used by the framework")
    private Integer threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    @JsonProperty(defaultValue = "DYNAMIC")
    @JsonPropertyDescription("STATIC: services are only those of the configuration file. "
        + "DYNAMIC: services can be changed at runtime and the configuration is kept by the server")
    private ConfigurationMode mode = ConfigurationMode.DYNAMIC;

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether further instances with the same id may connect as passive instances")
    private Boolean allowPassiveInstances = false;

    /**
     * This section is read and written under the JSON name "metrics", not under the field name.
     */
    @JsonProperty("metrics")
    @JsonPropertyDescription("Metrics configuration")
    private MetricsConfig metricsConfig = new MetricsConfig();

    public Integer getThreadPoolSize() {
        return threadPoolSize;
    }

    public ConfigurationMode getMode() {
        return mode;
    }

    public Boolean getAllowPassiveInstances() {
        return allowPassiveInstances;
    }

    public MetricsConfig getMetricsConfig() {
        return metricsConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof GlobalFrameworkConfig)) return false;
        final GlobalFrameworkConfig other = (GlobalFrameworkConfig) o;
        // Enum constants are singletons, so mode is compared with ==. The boxed Integer and
        // Boolean fields go through Objects.equals, which also copes with null.
        return Objects.equals(threadPoolSize, other.threadPoolSize)
            && mode == other.mode
            && Objects.equals(allowPassiveInstances, other.allowPassiveInstances)
            && Objects.equals(metricsConfig, other.metricsConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threadPoolSize, mode, allowPassiveInstances, metricsConfig);
    }

    @Override
    public String toString() {
        return "GlobalFrameworkConfig(threadPoolSize=" + threadPoolSize + ", mode=" + mode
            + ", allowPassiveInstances=" + allowPassiveInstances + ", metrics=" + metricsConfig + ")";
    }
}
