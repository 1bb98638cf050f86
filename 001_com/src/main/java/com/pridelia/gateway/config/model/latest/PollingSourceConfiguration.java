/*
 * Describes one polling source service as a ServiceConfiguration whose mode is fixed to
 * POLLING_SOURCE and whose body is a PollingSourceServiceCoreConfig. Instances come from the
 * no-argument constructor, from the constructor taking a core config, or from builder(). The
 * builder's config(...) call stores the value and marks it as given. build() passes the builder to
 * the protected constructor, which lets the superclass read its part first and then chooses the
 * core config. Equality and hashing chain to the superclass, then compare mode and config.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Configuration of a polling source service, containing
 * the type and the custom config required.
 */
public final class PollingSourceConfiguration extends ServiceConfiguration {
    /**
     * The mode is a fixed POLLING_SOURCE constant per instance. It is still compared in equals and hashCode.
     */
    private final FrameworkServiceMode mode = FrameworkServiceMode.POLLING_SOURCE;

    @Override
    public FrameworkServiceMode getMode() {
        return this.mode;
    }

    /**
     * Configuration of the polling source service
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Configuration of the polling source service")
    private PollingSourceServiceCoreConfig config;

    /**
     * @return Configuration of the polling source service
     */
    @Override
    public PollingSourceServiceCoreConfig getConfig() {
        return this.config;
    }

    /**
     * Defines the default value for {@link #config}.
     *
     * @return Default value
     */
    private static PollingSourceServiceCoreConfig defaultConfig() {
        // Each call builds a new object, so no two instances share one default core config.
        return new PollingSourceServiceCoreConfig();
    }

    @SuppressWarnings({"all", "PMD"})
    protected PollingSourceConfiguration(PollingSourceConfigurationBuilder<?, ?> b) {
        super(b);
        // An explicit config(null) stays null. Only an omitted call gets a new empty
        // PollingSourceServiceCoreConfig.
        if (b.configSet) {
            this.config = b.configValue;
        } else {
            this.config = defaultConfig();
        }
    }

    @SuppressWarnings({"all", "PMD"})
    public static PollingSourceConfigurationBuilder<?, ?> builder() {
        // The wildcard return type still allows chaining config(...) with the inherited setters
        // before build(), which yields a PollingSourceConfiguration.
        return new PollingSourceConfigurationBuilderImpl();
    }

    public PollingSourceConfiguration() {
        // This path gives a non-null, empty core config, the same result the builder gives when
        // config(...) is never called.
        this.config = defaultConfig();
    }

    public PollingSourceConfiguration(PollingSourceServiceCoreConfig config) {
        // The argument is stored as given, so null leaves config null, unlike the no-argument
        // path.
        this.config = config;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PollingSourceConfiguration)) return false;
        final PollingSourceConfiguration other = (PollingSourceConfiguration) o;
        // This lets the other object refuse the comparison. Because the class is final, the check
        // passes for every PollingSourceConfiguration.
        if (!other.canEqual((Object) this)) return false;
        // Superclass fields are checked first, and a mismatch there returns false before mode or
        // config is read.
        if (!super.equals(o)) return false;
        final java.lang.Object this$mode = this.getMode();
        final java.lang.Object other$mode = other.getMode();
        // The mode is always POLLING_SOURCE, so this check only matters against subclasses that override
        // getMode.
        if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
        final java.lang.Object this$config = this.getConfig();
        final java.lang.Object other$config = other.getConfig();
        // Two null configs count as equal, but a null on only one side does not.
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof PollingSourceConfiguration;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        final int PRIME = 59;
        // Starts from the superclass hash, then folds in mode and config with the prime 59, using
        // 43 for a null. For example, with super hash 1, mode hash 7 and a null config the result
        // is (1*59 + 7)*59 + 43 = 3937. The hash of an enum constant is identity based, so the
        // result can differ between JVM runs.
        int result = super.hashCode();
        final java.lang.Object $mode = this.getMode();
        result = result * PRIME + ($mode == null ? 43 : $mode.hashCode());
        final java.lang.Object $config = this.getConfig();
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    @SuppressWarnings({"all", "PMD"})
    public static abstract class PollingSourceConfigurationBuilder<C extends PollingSourceConfiguration, B extends PollingSourceConfiguration.PollingSourceConfigurationBuilder<C, B>> extends ServiceConfiguration.ServiceConfigurationBuilder<C, B> {
        // This flag tells "never called" apart from "called with null", and the constructor reads
        // it to decide whether to fall back to the default.
        @SuppressWarnings({"all", "PMD"})
        private boolean configSet;
        @SuppressWarnings({"all", "PMD"})
        private PollingSourceServiceCoreConfig configValue;

        /**
         * Configuration of the polling source service
         *
         * @param config
         *            Configuration of the polling source service
         * @return <code>this</code>
         */
        @JsonProperty(required = true)
        @SuppressWarnings({"all", "PMD"})
        public B config(PollingSourceServiceCoreConfig config) {
            this.configValue = config;
            configSet = true;
            // self() returns the concrete builder type B, so chained calls keep the subclass type.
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
            return "PollingSourceConfiguration.PollingSourceConfigurationBuilder(super=" + super.toString() + ", config$value=" + this.configValue + ")";
        }
    }

    @SuppressWarnings({"all", "PMD"})
    private static final class PollingSourceConfigurationBuilderImpl extends PollingSourceConfiguration.PollingSourceConfigurationBuilder<PollingSourceConfiguration, PollingSourceConfigurationBuilderImpl> {
        @Override
        protected PollingSourceConfigurationBuilderImpl self() {
            return this;
        }

        @Override
        public PollingSourceConfiguration build() {
            return new PollingSourceConfiguration(this);
        }
    }
}
