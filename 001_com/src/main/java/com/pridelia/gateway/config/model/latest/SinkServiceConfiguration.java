/*
 * Describes a sink service: the mode is fixed to SINK, the service's settings are held in a
 * SinkServiceCoreConfig, and the remaining fields are inherited from ServiceConfiguration.
 * Instances come from two constructors or from builder(), whose build calls the protected
 * constructor after the parent has applied the builder's inherited fields. When no config was
 * given, config defaults to a new SinkServiceCoreConfig from its no-argument constructor. Equality
 * and hashing extend the parent's with mode and config.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Configuration of a sink service, containing
 * the type and the custom config required.
 */
public final class SinkServiceConfiguration extends ServiceConfiguration {
    /**
     * Set by its initializer and never reassigned, so every instance reports SINK whichever
     * constructor made it.
     */
    private final FrameworkServiceMode mode = FrameworkServiceMode.SINK;

    @Override
    public FrameworkServiceMode getMode() {
        return this.mode;
    }

    /**
     * Configuration of the sink service
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Configuration of the sink service")
    private SinkServiceCoreConfig config;

    /**
     * @return Configuration of the sink service
     */
    @Override
    public SinkServiceCoreConfig getConfig() {
        return this.config;
    }

    /**
     * Defines the default value for {@link #config}.
     *
     * @return Default value
     */
    private static SinkServiceCoreConfig defaultConfig() {
        // Returns a new object on each call, so default configs are not shared between instances.
        return new SinkServiceCoreConfig();
    }

    @SuppressWarnings({"all", "PMD"})
    protected SinkServiceConfiguration(SinkServiceConfigurationBuilder<?, ?> b) {
        super(b);
        // configSet, not a null check, picks the default, so config(null) on the builder leaves
        // config null.
        if (b.configSet) {
            this.config = b.configValue;
        } else {
            this.config = defaultConfig();
        }
    }

    @SuppressWarnings({"all", "PMD"})
    public static SinkServiceConfigurationBuilder<?, ?> builder() {
        return new SinkServiceConfigurationBuilderImpl();
    }

    /**
     * Other fields get whatever the parent's no-argument constructor sets.
     */
    public SinkServiceConfiguration() {
        this.config = defaultConfig();
    }

    /**
     * Stores config as given, with no default, so a null argument leaves config null.
     */
    public SinkServiceConfiguration(SinkServiceCoreConfig config) {
        this.config = config;
    }

    /**
     * Checks canEqual and the parent's fields, then mode, which is SINK on both sides here, and
     * then config, with null equal only to null.
     */
    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SinkServiceConfiguration)) return false;
        final SinkServiceConfiguration other = (SinkServiceConfiguration) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final java.lang.Object this$mode = this.getMode();
        final java.lang.Object other$mode = other.getMode();
        if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
        final java.lang.Object this$config = this.getConfig();
        final java.lang.Object other$config = other.getConfig();
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof SinkServiceConfiguration;
    }

    /**
     * Folds mode and config into the parent's hash with multiplier 59 and 43 for null; mode is
     * never null, so it always adds its enum hash.
     */
    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final java.lang.Object $mode = this.getMode();
        result = result * PRIME + ($mode == null ? 43 : $mode.hashCode());
        final java.lang.Object $config = this.getConfig();
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    @SuppressWarnings({"all", "PMD"})
    public static abstract class SinkServiceConfigurationBuilder<C extends SinkServiceConfiguration, B extends SinkServiceConfiguration.SinkServiceConfigurationBuilder<C, B>> extends ServiceConfiguration.ServiceConfigurationBuilder<C, B> {
        // Records whether config() was called, so the build step can tell an explicit null from an
        // unset value.
        @SuppressWarnings({"all", "PMD"})
        private boolean configSet;
        @SuppressWarnings({"all", "PMD"})
        private SinkServiceCoreConfig configValue;

        /**
         * Configuration of the sink service
         *
         * @param config
         *            Configuration of the sink service
         * @return <code>this</code>
         */
        @JsonProperty(required = true)
        @SuppressWarnings({"all", "PMD"})
        public B config(SinkServiceCoreConfig config) {
            this.configValue = config;
            configSet = true;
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
            return "SinkServiceConfiguration.SinkServiceConfigurationBuilder(super=" + super.toString() + ", config$value=" + this.configValue + ")";
        }
    }

    /**
     * Binds both type parameters, so self() returns this builder and build() returns a new
     * SinkServiceConfiguration from its values.
     */
    @SuppressWarnings({"all", "PMD"})
    private static final class SinkServiceConfigurationBuilderImpl extends SinkServiceConfiguration.SinkServiceConfigurationBuilder<SinkServiceConfiguration, SinkServiceConfigurationBuilderImpl> {
        @Override
        protected SinkServiceConfigurationBuilderImpl self() {
            return this;
        }

        @Override
        public SinkServiceConfiguration build() {
            return new SinkServiceConfiguration(this);
        }
    }
}
