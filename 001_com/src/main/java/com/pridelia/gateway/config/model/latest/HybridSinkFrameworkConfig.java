/*
 * Holds the sink-side settings: the Diffusion topic selector to subscribe to, and how long in
 * milliseconds to wait for an update to be handled. The no-argument constructor leaves the
 * selector null and the timeout at 30000. The builder collects values, and build() passes them to
 * the protected constructor, which falls back to 30000 when no timeout was given. The class is
 * open to subclassing, so equality goes through canEqual and toString prints the runtime class
 * name.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

/**
 * Framework configuration of the sink part of a sink or hybrid service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HybridSinkFrameworkConfig implements FrameworkConfig {

    /**
     * Default value of {@link #updateTimeoutMs}.
     */
    public static final long DEFAULT_UPDATE_TIMEOUT_MS = 30000L;

    @JsonProperty(required = true)
    @JsonPropertyDescription("Diffusion topic selector to subscribe to.")
    private String diffusionTopicSelector;

    /**
     * The defaultValue text only documents the default, while the initializer reads
     * DEFAULT_UPDATE_TIMEOUT_MS, so change both together.
     */
    @JsonProperty(defaultValue = "30000")
    @JsonPropertyDescription("Time in milliseconds to wait for the sink handler to process an update.")
    private long updateTimeoutMs = DEFAULT_UPDATE_TIMEOUT_MS;

    public String getDiffusionTopicSelector() {
        return diffusionTopicSelector;
    }

    public long getUpdateTimeoutMs() {
        return updateTimeoutMs;
    }

    protected HybridSinkFrameworkConfig(HybridSinkFrameworkConfigBuilder<?, ?> b) {
        this.diffusionTopicSelector = b.diffusionTopicSelector;
        // A null builder value means updateTimeoutMs(...) was never called, and any value that was
        // passed, including 0, is kept. For example, builder().diffusionTopicSelector("a").build()
        // ends with a timeout of 30000.
        this.updateTimeoutMs = b.updateTimeoutMs == null ? DEFAULT_UPDATE_TIMEOUT_MS : b.updateTimeoutMs;
    }

    /**
     * Used when deserializing.
     */
    public HybridSinkFrameworkConfig() {
    }

    /**
     * @return a new builder
     */
    public static HybridSinkFrameworkConfigBuilder<?, ?> builder() {
        return new HybridSinkFrameworkConfigBuilderImpl();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HybridSinkFrameworkConfig)) return false;
        final HybridSinkFrameworkConfig other = (HybridSinkFrameworkConfig) o;
        // A subclass that narrows canEqual can refuse to equal a plain instance, which keeps
        // equals symmetric in both directions.
        if (!other.canEqual(this)) return false;
        return Objects.equals(diffusionTopicSelector, other.diffusionTopicSelector)
            && updateTimeoutMs == other.updateTimeoutMs;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof HybridSinkFrameworkConfig;
    }

    @Override
    public int hashCode() {
        return Objects.hash(diffusionTopicSelector, updateTimeoutMs);
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() makes a subclass print its own name rather than this class's
        // name.
        return getClass().getSimpleName() + "(diffusionTopicSelector=" + diffusionTopicSelector
            + ", updateTimeoutMs=" + updateTimeoutMs + ")";
    }

    /**
     * Builder of {@link HybridSinkFrameworkConfig}.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class HybridSinkFrameworkConfigBuilder<
        C extends HybridSinkFrameworkConfig, B extends HybridSinkFrameworkConfigBuilder<C, B>> {
        private String diffusionTopicSelector;
        /**
         * The field is boxed so that null can mean "not set". The setter takes a primitive, so it
         * can never store null itself.
         */
        private Long updateTimeoutMs;

        public B diffusionTopicSelector(String diffusionTopicSelector) {
            this.diffusionTopicSelector = diffusionTopicSelector;
            return self();
        }

        public B updateTimeoutMs(long updateTimeoutMs) {
            this.updateTimeoutMs = updateTimeoutMs;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "HybridSinkFrameworkConfigBuilder(diffusionTopicSelector=" + diffusionTopicSelector
                + ", updateTimeoutMs=" + updateTimeoutMs + ")";
        }
    }

    private static final class HybridSinkFrameworkConfigBuilderImpl
        extends HybridSinkFrameworkConfigBuilder<HybridSinkFrameworkConfig, HybridSinkFrameworkConfigBuilderImpl> {
        @Override
        protected HybridSinkFrameworkConfigBuilderImpl self() {
            return this;
        }

        @Override
        public HybridSinkFrameworkConfig build() {
            return new HybridSinkFrameworkConfig(this);
        }
    }
}
