/*
 * Describes a named shared configuration, reusing the name, description and type of
 * ApplicationServiceConfiguration under its own JSON keys and adding a SharedCoreConfig. Instances
 * come from the no-argument or one-argument constructor, or from builder(), whose build calls the
 * protected constructor. That constructor lets the parent fill the inherited fields from the
 * builder first and then chooses the config. Equality and hashing extend the parent's result with
 * the config.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Configuration of a sharedConfig, containing
 * the type and the custom config required.
 */
@JsonPropertyOrder({"sharedConfigName", "sharedConfigType", "description", "config"})
public final class SharedConfiguration extends ApplicationServiceConfiguration {
    // The inherited name is read and written under the required key sharedConfigName.
    @Override
    @JsonProperty(value = "sharedConfigName", required = true)
    @JsonPropertyDescription("Name of the sharedConfig")
    public String getName() {
        return super.getName();
    }

    @Override
    @JsonPropertyDescription("Description of the sharedConfig. Defaults to empty string")
    public String getDescription() {
        return super.getDescription();
    }

    // The inherited service type name appears in JSON as the required key sharedConfigType.
    @Override
    @JsonProperty(value = "sharedConfigType", required = true)
    @JsonPropertyDescription("Type of the sharedConfig")
    public String getServiceTypeName() {
        return super.getServiceTypeName();
    }

    /**
     * Configuration of the sharedConfig
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Configuration of the sharedConfig")
    private SharedCoreConfig config;

    /**
     * @return Configuration of the sharedConfig
     */
    @Override
    public SharedCoreConfig getConfig() {
        return config;
    }

    /**
     * @param config {@link #config}
     */
    public void setConfig(SharedCoreConfig config) {
        this.config = config;
    }

    /**
     * Defines the default value for {@link #config}.
     *
     * @return Default value
     */
    private static SharedCoreConfig defaultConfig() {
        // Each call returns a new object with an empty application map, so instances never share a
        // default.
        return new SharedCoreConfig();
    }

    @SuppressWarnings({"all", "PMD"})
    protected SharedConfiguration(SharedConfigurationBuilder<?, ?> b) {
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
    public static SharedConfigurationBuilder<?, ?> builder() {
        return new SharedConfigurationBuilderImpl();
    }

    // Checks canEqual and the parent's fields before comparing config, with a null config equal
    // only to another null.
    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SharedConfiguration)) return false;
        final SharedConfiguration other = (SharedConfiguration) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final java.lang.Object this$config = this.getConfig();
        final java.lang.Object other$config = other.getConfig();
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof SharedConfiguration;
    }

    // Starts from the parent's hash and folds in config with multiplier 59, using 43 for null.
    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final java.lang.Object $config = this.getConfig();
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    public SharedConfiguration() {
        this.config = defaultConfig();
    }

    // Takes config as given, with no default, so null stays null; inherited fields get whatever
    // the parent's no-argument constructor sets.
    public SharedConfiguration(SharedCoreConfig config) {
        this.config = config;
    }

    @SuppressWarnings({"all", "PMD"})
    public static abstract class SharedConfigurationBuilder<C extends SharedConfiguration, B extends SharedConfiguration.SharedConfigurationBuilder<C, B>> extends ApplicationServiceConfiguration.ApplicationServiceConfigurationBuilder<C, B> {
        // Records whether config() was called, so the build step can tell an explicit null from an
        // unset value.
        @SuppressWarnings({"all", "PMD"})
        private boolean configSet;
        @SuppressWarnings({"all", "PMD"})
        private SharedCoreConfig configValue;

        /**
         * Configuration of the sharedConfig
         *
         * @param config
         *            Configuration of the sharedConfig
         * @return <code>this</code>
         */
        @JsonProperty(required = true)
        @SuppressWarnings({"all", "PMD"})
        public B config(SharedCoreConfig config) {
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
            return "SharedConfiguration.SharedConfigurationBuilder(super=" + super.toString() + ", config$value=" + this.configValue + ")";
        }
    }

    // Fixes both type parameters to this class, so self() returns this builder and build() returns
    // a new SharedConfiguration from its values.
    @SuppressWarnings({"all", "PMD"})
    private static final class SharedConfigurationBuilderImpl extends SharedConfiguration.SharedConfigurationBuilder<SharedConfiguration, SharedConfigurationBuilderImpl> {
        @Override
        protected SharedConfigurationBuilderImpl self() {
            return this;
        }

        @Override
        public SharedConfiguration build() {
            return new SharedConfiguration(this);
        }
    }
}
