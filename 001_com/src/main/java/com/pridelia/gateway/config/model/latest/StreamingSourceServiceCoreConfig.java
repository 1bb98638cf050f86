/*
 * Holds the core settings of a streaming source service. Its framework section is typed as the
 * base SourceFrameworkConfig, and the state, shared config name and application section are
 * inherited through SourceServiceCoreConfig. As with the other core configs, Jackson uses the
 * public no-argument constructor. The builder path runs builder(), the hidden implementation's
 * self() and build(), and then the package-private constructor. Both paths start the framework
 * section as a new default SourceFrameworkConfig.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Core configuration of a streaming source service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"state", "sharedConfigName", "framework", "application"})
public final class StreamingSourceServiceCoreConfig extends SourceServiceCoreConfig {

    /**
     * Framework configuration of the service.
     */
    @JsonProperty("framework")
    @JsonPropertyDescription("Framework specific configuration for this service.")
    private SourceFrameworkConfig frameworkConfig;

    @Override
    public SourceFrameworkConfig getFrameworkConfig() {
        // Declared as SourceFrameworkConfig, so a builder may store any subclass of it, such as a
        // PollingSourceFrameworkConfig, and the getter returns that object unchanged.
        return frameworkConfig;
    }

    private static SourceFrameworkConfig defaultFrameworkConfig() {
        return new SourceFrameworkConfig();
    }

    StreamingSourceServiceCoreConfig(StreamingSourceServiceCoreConfigBuilder<?, ?> b) {
        super(b);
        // An explicit frameworkConfig(null) falls back to the default as well, so the section is
        // never null.
        this.frameworkConfig = b.frameworkConfig == null ? defaultFrameworkConfig() : b.frameworkConfig;
    }

    /**
     * Used when deserializing.
     */
    public StreamingSourceServiceCoreConfig() {
        // A framework key in the JSON replaces this default; without one, the service keeps the
        // default publication settings.
        this.frameworkConfig = defaultFrameworkConfig();
    }

    /**
     * @return a new builder
     */
    public static StreamingSourceServiceCoreConfigBuilder<?, ?> builder() {
        return new StreamingSourceServiceCoreConfigBuilderImpl();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StreamingSourceServiceCoreConfig)) return false;
        final StreamingSourceServiceCoreConfig other = (StreamingSourceServiceCoreConfig) o;
        // Asked of the other object before the inherited fields are compared, matching the
        // parent's canEqual check.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        // Dispatches to the runtime class's equals, so a PollingSourceFrameworkConfig section
        // never equals a plain SourceFrameworkConfig section with the same shared fields.
        return java.util.Objects.equals(getFrameworkConfig(), other.getFrameworkConfig());
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof StreamingSourceServiceCoreConfig;
    }

    @Override
    public int hashCode() {
        // Computed as parentHash * 59 + frameworkHash, where the framework hash comes from
        // whichever SourceFrameworkConfig class is stored.
        return super.hashCode() * 59 + java.util.Objects.hashCode(getFrameworkConfig());
    }

    @Override
    public String toString() {
        return "StreamingSourceServiceCoreConfig(state=" + getState() + ", sharedConfigName=" + getSharedConfigName()
            + ", framework=" + frameworkConfig + ", application=" + getApplicationConfig() + ")";
    }

    /**
     * Builder of {@link StreamingSourceServiceCoreConfig}.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class StreamingSourceServiceCoreConfigBuilder<C extends StreamingSourceServiceCoreConfig, B extends StreamingSourceServiceCoreConfigBuilder<C, B>>
        extends SourceServiceCoreConfig.SourceServiceCoreConfigBuilder<C, B> {
        /**
         * Null until frameworkConfig is called; the constructor turns a null into a default
         * object.
         */
        private SourceFrameworkConfig frameworkConfig;

        /**
         * @param frameworkConfig the framework configuration
         * @return this
         */
        public B frameworkConfig(SourceFrameworkConfig frameworkConfig) {
            this.frameworkConfig = frameworkConfig;
            return self();
        }
    }

    private static final class StreamingSourceServiceCoreConfigBuilderImpl extends StreamingSourceServiceCoreConfigBuilder<StreamingSourceServiceCoreConfig, StreamingSourceServiceCoreConfigBuilderImpl> {
        @Override
        protected StreamingSourceServiceCoreConfigBuilderImpl self() {
            return this;
        }

        @Override
        public StreamingSourceServiceCoreConfig build() {
            return new StreamingSourceServiceCoreConfig(this);
        }
    }
}
