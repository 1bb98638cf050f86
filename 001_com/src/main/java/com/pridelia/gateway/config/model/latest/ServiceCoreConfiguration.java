/*
 * Holds the settings this abstract base keeps for the source, sink and hybrid configurations
 * listed as its subtypes: a state, the name of a shared configuration and a free-form application
 * map. The framework settings are left to subclasses through getFrameworkConfig. Objects come from
 * one of three constructors or from the self-typed builder nested here; a subclass builder's build
 * ends in the protected builder constructor. The builder collects application entries in two
 * parallel lists that the constructor turns into a map, so keys and values must stay aligned index
 * by index. Equality and hashing cover only the three fields held here, and canEqual lets
 * subclasses narrow which objects may compare equal.
 */
package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration of a service
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NONE,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonSubTypes({
    // With Id.NONE Jackson uses no type id, so these entries do not pick a subclass from the type
    // property.
    @JsonSubTypes.Type(SourceServiceCoreConfig.class),
    @JsonSubTypes.Type(SinkServiceCoreConfig.class),
    @JsonSubTypes.Type(HybridServiceCoreConfig.class)
})
@JsonPropertyOrder({"sharedConfigName", "framework", "application"})
public abstract class ServiceCoreConfiguration implements ServiceCoreConfig {
    /**
     * The service state. If not set, defaults to ServiceConfigState.ACTIVE
     */
    @JsonProperty(defaultValue = "ACTIVE")
    @JsonPropertyDescription("State of the service")
    private ServiceConfigState state;

    /**
     * The name of sharedConfig to be used when starting a service.
     */
    @JsonPropertyDescription("SharedConfig name to be used for this service.")
    private String sharedConfigName;

    /**
     * Application specific config.
     */
    @JsonProperty(value = "application")
    @JsonPropertyDescription("Application specific configuration for this service.")
    @JsonSchemaInject(json = "{\n"
        + "      \"type\" : \"object\",\n"
        + "      \"additionalProperties\" : {},\n"
        + "      \"description\" : \"Application specific configuration for this service.\"\n"
        + "    }",
   merge = false)
    private Map<String, Object> applicationConfig = Collections.emptyMap();

    /**
     * Defines the default for {@link #state}.
     */
    private static ServiceConfigState defaultState() {
        // Used by the no-argument and builder constructors when no state is given; the
        // three-argument constructor does not call it.
        return ServiceConfigState.ACTIVE;
    }

    /**
     * @return The {@link FrameworkConfig} for this service
     */
    public abstract FrameworkConfig getFrameworkConfig();

    /**
     * @return sharedConfig name
     */
    public String getSharedConfigName() {
        return sharedConfigName;
    }

    /**
     * @return application specific configuration
     */
    @Override
    public Map<String, Object> getApplicationConfig() {
        return this.applicationConfig;
    }

    /**
     * @return The state of the service
     */
    public ServiceConfigState getState() {
        return state;
    }

    /**
     * @param serviceState
     *            {@link #state}
     */
    public void setState(ServiceConfigState serviceState) {
        this.state = serviceState;
    }

    /**
     * @param applicationConfig application specific configuration for this service
     */
    public void setApplicationConfig(Map<String, Object> applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    // Copies the builder's values. State falls back to defaultState only when state() was never
    // called, and the parallel key and value lists become a read-only map whose form depends on
    // the entry count.
    @SuppressWarnings({"all", "PMD"})
    protected ServiceCoreConfiguration(ServiceCoreConfigurationBuilder<?, ?> b) {
        // stateSet, not a null check, decides the fallback, so builder.state(null) yields a null
        // state rather than ACTIVE.
        if (b.stateSet) {
            this.state = b.stateValue;
        } else {
            this.state = defaultState();
        }
        this.sharedConfigName = b.sharedConfigName;
        java.util.Map<String, Object> applicationConfig;
        // A builder that never received an entry has null lists, which count as zero entries, as
        // do lists emptied by clearApplicationConfig.
        switch (b.applicationConfigKeys == null ? 0 : b.applicationConfigKeys.size()) {
            case 0:
                applicationConfig = Collections.emptyMap();
                break;
            case 1:
                // With one entry the result is a singleton map, which cannot be changed.
                applicationConfig = Collections.singletonMap(b.applicationConfigKeys.get(0), b.applicationConfigValues.get(0));
                break;
            default:
                // Capacity is the entry count plus about a third of it, so filling the map causes
                // no resize at the default load factor. For example, 6 entries give 1 + 6 + 3 / 3
                // = 8, and 2 entries give 1 + 2 + (-1) / 3 = 3, since integer division truncates
                // toward zero. Counts of 2^30 or more use Integer.MAX_VALUE instead of
                // overflowing.
                applicationConfig = new java.util.LinkedHashMap<>(b.applicationConfigKeys.size() < 1073741824 ? 1 + b.applicationConfigKeys.size() + (b.applicationConfigKeys.size() - 3) / 3 : Integer.MAX_VALUE);
                // Keys and values are paired by index; a repeated key keeps its first position in
                // the insertion order but takes the last value given for it.
                for (int $i = 0; $i < b.applicationConfigKeys.size(); $i++)
                    applicationConfig.put(b.applicationConfigKeys.get($i), b.applicationConfigValues.get($i));
                // The wrapped map is referenced only here, so the stored application config cannot
                // be changed in place.
                applicationConfig = Collections.unmodifiableMap(applicationConfig);
        }
        this.applicationConfig = applicationConfig;
    }

    // Leaves sharedConfigName null and applicationConfig at its empty-map initializer; only state
    // receives the ACTIVE default.
    public ServiceCoreConfiguration() {
        this.state = defaultState();
    }

    // Stores all three values as given, with no default, so a null state stays null and the map is
    // kept by reference.
    public ServiceCoreConfiguration(ServiceConfigState state, String sharedConfigName,
                                    Map<String, Object> applicationConfig) {
        this.state = state;
        this.sharedConfigName = sharedConfigName;
        this.applicationConfig = applicationConfig;
    }

    // The recursive B parameter lets each setter return the concrete builder type through self(),
    // so calls chain through subclass builders without casts.
    @SuppressWarnings({"all", "PMD"})
    public static abstract class ServiceCoreConfigurationBuilder<C extends ServiceCoreConfiguration, B extends ServiceCoreConfiguration.ServiceCoreConfigurationBuilder<C, B>> {
        // Records whether state() was called, so the build step can tell an explicit null from an
        // unset value.
        @SuppressWarnings({"all", "PMD"})
        private boolean stateSet;
        @SuppressWarnings({"all", "PMD"})
        private ServiceConfigState stateValue;
        @SuppressWarnings({"all", "PMD"})
        private String sharedConfigName;
        @SuppressWarnings({"all", "PMD"})
        private java.util.ArrayList<String> applicationConfigKeys;
        @SuppressWarnings({"all", "PMD"})
        private java.util.ArrayList<Object> applicationConfigValues;

        /**
         * The state of the service to set. If not set, the default value is the state of the service defined in <code>defaultState</code>.
         *
         * @param state
         *            The state of the service to set. If not set, the default value is the state of the service defined in <code>defaultState</code>.
         * @return <code>this</code>
         */
        @JsonProperty(defaultValue = "ACTIVE")
        @SuppressWarnings({"all", "PMD"})
        public B state(ServiceConfigState state) {
            this.stateValue = state;
            stateSet = true;
            return self();
        }

        /**
         * SharedConfig name to be used for this service.
         *
         * @param sharedConfigName
         *            The name of sharedConfig to be used when starting a service.
         * @return <code>this</code>
         */
        @SuppressWarnings({"all", "PMD"})
        public B sharedConfigName(String sharedConfigName) {
            this.sharedConfigName = sharedConfigName;
            return self();
        }

        @SuppressWarnings({"all", "PMD"})
        public B applicationConfig(final String applicationConfigKey, final Object applicationConfigValue) {
            // Both lists are created together on first use and appended together, which keeps
            // their sizes equal.
            if (this.applicationConfigKeys == null) {
                this.applicationConfigKeys = new java.util.ArrayList<>();
                this.applicationConfigValues = new java.util.ArrayList<>();
            }

            this.applicationConfigKeys.add(applicationConfigKey);
            this.applicationConfigValues.add(applicationConfigValue);
            return self();
        }

        @JsonProperty("application")
        @SuppressWarnings({"all", "PMD"})
        public B applicationConfig(final java.util.Map<? extends String, ? extends Object> applicationConfig) {
            // A null map is rejected, but null keys or values inside it are accepted, just as the
            // two-argument form accepts them.
            if (applicationConfig == null) {
                throw new NullPointerException("applicationConfig cannot be null");
            }
            if (this.applicationConfigKeys == null) {
                this.applicationConfigKeys = new java.util.ArrayList<>();
                this.applicationConfigValues = new java.util.ArrayList<>();
            }

            // Entries are appended after any already added, so calling this twice merges both
            // maps; duplicates are resolved only when the constructor builds the map.
            for (final java.util.Map.Entry<? extends String, ? extends Object> $key : applicationConfig.entrySet()) {
                this.applicationConfigKeys.add($key.getKey());
                this.applicationConfigValues.add($key.getValue());
            }
            return self();
        }

        @SuppressWarnings({"all", "PMD"})
        public B clearApplicationConfig() {
            // Clears rather than discards the lists, so they stay allocated and empty, which the
            // constructor treats as zero entries.
            if (this.applicationConfigKeys != null) {
                this.applicationConfigKeys.clear();
                this.applicationConfigValues.clear();
            }
            return self();
        }

        @SuppressWarnings({"all", "PMD"})
        protected abstract B self();

        @SuppressWarnings({"all", "PMD"})
        public abstract C build();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public String toString() {
            return "ServiceCoreConfiguration.ServiceCoreConfigurationBuilder(state$value=" + this.stateValue + ", sharedConfigName=" + this.sharedConfigName + ", applicationConfig$key=" + this.applicationConfigKeys + ", applicationConfig$value=" + this.applicationConfigValues + ")";
        }
    }

    // Compares state, shared config name and application map by value, with null equal only to
    // null. canEqual is asked of the other object, so a subclass that overrides it is not equal to
    // a plain instance.
    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ServiceCoreConfiguration)) return false;
        final ServiceCoreConfiguration other = (ServiceCoreConfiguration) o;
        if (!other.canEqual((Object) this)) return false;
        final java.lang.Object this$state = this.getState();
        final java.lang.Object other$state = other.getState();
        if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
        final java.lang.Object this$sharedConfigName = this.getSharedConfigName();
        final java.lang.Object other$sharedConfigName = other.getSharedConfigName();
        if (this$sharedConfigName == null ? other$sharedConfigName != null : !this$sharedConfigName.equals(other$sharedConfigName))
            return false;
        final java.lang.Object this$applicationConfig = this.getApplicationConfig();
        final java.lang.Object other$applicationConfig = other.getApplicationConfig();
        if (this$applicationConfig == null ? other$applicationConfig != null : !this$applicationConfig.equals(other$applicationConfig))
            return false;
        return true;
    }

    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof ServiceCoreConfiguration;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        // Folds the same three fields with multiplier 59, using 43 for null. With all three null
        // the result is ((1 × 59 + 43) × 59 + 43) × 59 + 43 = 357642.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $state = this.getState();
        result = result * PRIME + ($state == null ? 43 : $state.hashCode());
        final java.lang.Object $sharedConfigName = this.getSharedConfigName();
        result = result * PRIME + ($sharedConfigName == null ? 43 : $sharedConfigName.hashCode());
        final java.lang.Object $applicationConfig = this.getApplicationConfig();
        result = result * PRIME + ($applicationConfig == null ? 43 : $applicationConfig.hashCode());
        return result;
    }
}
