/*
 * Describes one streaming source service: the name, type and description handled by
 * ServiceConfiguration, a mode fixed to STREAMING_SOURCE, and a StreamingSourceServiceCoreConfig.
 * It can be made by Jackson through the no-argument constructor, by the one-argument constructor,
 * or by builder(), whose hidden implementation returns itself from self() and calls the protected
 * constructor from build(). The paths treat a missing core config differently. The no-argument
 * constructor, and a builder with no config call, create an empty default. An explicit null passed
 * to the builder or to the one-argument constructor is kept. equals and hashCode cover the
 * inherited fields, the mode and the core config.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Configuration of a streaming source service, containing
 * the type and the custom config required.
 */
public final class StreamingSourceConfiguration extends ServiceConfiguration {
    /**
     * The mode is a fixed STREAMING_SOURCE constant per instance. It is still compared in equals and hashCode.
     */
    private final FrameworkServiceMode mode = FrameworkServiceMode.STREAMING_SOURCE;

    @Override
    public FrameworkServiceMode getMode() {
        return this.mode;
    }

    /**
     * Configuration of the streaming source service
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Configuration of the streaming source service")
    private StreamingSourceServiceCoreConfig config;

    /**
     * @return Configuration of the streaming source service
     */
    @Override
    public StreamingSourceServiceCoreConfig getConfig() {
        return this.config;
    }

    /**
     * Defines the default value for {@link #config}.
     *
     * @return Default value
     */
    private static StreamingSourceServiceCoreConfig defaultConfig() {
        return new StreamingSourceServiceCoreConfig();
    }

    @SuppressWarnings({"all", "PMD"})
    protected StreamingSourceConfiguration(StreamingSourceConfigurationBuilder<?, ?> b) {
        // Passes the builder up so the inherited fields are set from it before the core config is
        // chosen.
        super(b);
        // An explicit config(null) stays null. Only an omitted call gets a new empty
        // StreamingSourceServiceCoreConfig.
        if (b.configSet) {
            // configSet tells a config(null) call apart from no call at all, which a null check on
            // configValue alone could not do.
            this.config = b.configValue;
        } else {
            // Reached only when config was never called on the builder.
            this.config = defaultConfig();
        }
    }

    @SuppressWarnings({"all", "PMD"})
    public static StreamingSourceConfigurationBuilder<?, ?> builder() {
        return new StreamingSourceConfigurationBuilderImpl();
    }

    public StreamingSourceConfiguration() {
        // Starts with an empty core config, the same default a builder gets when config is never
        // called.
        this.config = defaultConfig();
    }

    public StreamingSourceConfiguration(StreamingSourceServiceCoreConfig config) {
        // Stores the argument as given, null included; no default is substituted on this path.
        this.config = config;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StreamingSourceConfiguration)) return false;
        final StreamingSourceConfiguration other = (StreamingSourceConfiguration) o;
        // The other object's canEqual is consulted before any field is compared, following the
        // same protocol ServiceConfiguration uses.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final java.lang.Object this$mode = this.getMode();
        final java.lang.Object other$mode = other.getMode();
        // The mode is always STREAMING_SOURCE, so this check only matters against subclasses that override
        // getMode.
        if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
        final java.lang.Object this$config = this.getConfig();
        final java.lang.Object other$config = other.getConfig();
        // Null-safe: two configurations whose core configs are both null compare equal on this
        // field.
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof StreamingSourceConfiguration;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final java.lang.Object $mode = this.getMode();
        result = result * PRIME + ($mode == null ? 43 : $mode.hashCode());
        final java.lang.Object $config = this.getConfig();
        // Any null field contributes the constant 43 instead of a hash. For example, a
        // configuration built with config(null) ends with result * 59 + 43.
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    @SuppressWarnings({"all", "PMD"})
    public static abstract class StreamingSourceConfigurationBuilder<C extends StreamingSourceConfiguration, B extends StreamingSourceConfiguration.StreamingSourceConfigurationBuilder<C, B>> extends ServiceConfiguration.ServiceConfigurationBuilder<C, B> {
        // Becomes true once config is called, even with null; the protected constructor reads it
        // to choose between the given value and the default.
        @SuppressWarnings({"all", "PMD"})
        private boolean configSet;
        @SuppressWarnings({"all", "PMD"})
        private StreamingSourceServiceCoreConfig configValue;

        /**
         * Configuration of the streaming source service
         *
         * @param config
         *            Configuration of the streaming source service
         * @return <code>this</code>
         */
        @JsonProperty(required = true)
        @SuppressWarnings({"all", "PMD"})
        public B config(StreamingSourceServiceCoreConfig config) {
            this.configValue = config;
            configSet = true;
            // Returns self() so the chain keeps the concrete builder type for later calls.
            return self();
        }

        @Override
        @SuppressWarnings({"all", "PMD"})
        protected abstract B self();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public abstract C build();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public String toString() {
            // Includes the parent builder's text and the staged config value but not the configSet
            // flag, so a printed null does not show whether config(null) was called.
            return "StreamingSourceConfiguration.StreamingSourceConfigurationBuilder(super=" + super.toString() + ", config$value=" + this.configValue + ")";
        }
    }

    @SuppressWarnings({"all", "PMD"})
    private static final class StreamingSourceConfigurationBuilderImpl extends StreamingSourceConfiguration.StreamingSourceConfigurationBuilder<StreamingSourceConfiguration, StreamingSourceConfigurationBuilderImpl> {
        @Override
        protected StreamingSourceConfigurationBuilderImpl self() {
            return this;
        }

        @Override
        public StreamingSourceConfiguration build() {
            return new StreamingSourceConfiguration(this);
        }
    }
}
