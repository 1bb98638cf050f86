/*
 * Pairs the sink and source framework settings of one hybrid service under the JSON names "sink"
 * and "source". Both parts start as fresh default objects, so an instance that receives no input
 * still has non-null sections. Its sink then has a null topic selector and a 30000 ms update
 * timeout. Equality, hashing and toString combine the two parts in sink-then-source order.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

/**
 * Framework configuration of a hybrid service: a sink part that subscribes to Diffusion topics and
 * a source part that publishes.
 */
public final class HybridFrameworkConfig implements FrameworkConfig {

    /**
     * The property is marked required, yet the initializer already supplies a default sink, so
     * code that reads the field gets an object even before any JSON is applied.
     */
    @JsonProperty(value = "sink", required = true)
    @JsonPropertyDescription("Framework configuration of the sink part of the service")
    private HybridSinkFrameworkConfig hybridSinkFrameworkConfig = new HybridSinkFrameworkConfig();

    @JsonProperty("source")
    @JsonPropertyDescription("Framework configuration of the source part of the service")
    private SourceFrameworkConfig sourceFrameworkConfig = new SourceFrameworkConfig();

    public HybridSinkFrameworkConfig getHybridSinkFrameworkConfig() {
        return hybridSinkFrameworkConfig;
    }

    public SourceFrameworkConfig getSourceFrameworkConfig() {
        return sourceFrameworkConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof HybridFrameworkConfig)) return false;
        final HybridFrameworkConfig other = (HybridFrameworkConfig) o;
        return Objects.equals(hybridSinkFrameworkConfig, other.hybridSinkFrameworkConfig)
            && Objects.equals(sourceFrameworkConfig, other.sourceFrameworkConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hybridSinkFrameworkConfig, sourceFrameworkConfig);
    }

    @Override
    public String toString() {
        return "HybridFrameworkConfig(sink=" + hybridSinkFrameworkConfig + ", source=" + sourceFrameworkConfig + ")";
    }
}
