package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.config.model.ApplicationConfigurationModel;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Defines the configuration parameters required by a gateway application.
 * <p>
 * The model is serialized and deserialized using Jackson annotations.
 * <p>
 * Any breaking change to this model requires the configuration version to be
 * updated.
 *
 */
@JsonPropertyOrder({
    // This order fixes the order of keys in serialized output. Only names that match mapped
    // properties take effect.
    ApplicationConfiguration.FRAMEWORK_VERSION_NAME,
    ApplicationConfiguration.APPLICATION_VERSION_NAME,
    "id",
    ApplicationConfiguration.DIFFUSION_PROPERTY_NAME,
    ApplicationConfiguration.SHARED_CONFIG_PROPERTY_NAME,
    ApplicationConfiguration.SERVICE_PROPERTY_NAME,
    ApplicationConfiguration.GLOBAL_CONFIG_PROPERTY_NAME })
@ThreadSafe
public final class ApplicationConfiguration implements ApplicationConfigurationModel {

    /**
     * The latest configuration version supported.
     */
    public static final int LATEST_CONFIG_VERSION = 1;

    /**
     * The default unique identifier for an application.
     */
    public static final String DEFAULT_APPLICATION_ID = "gateway-application-1";
    /**
     * The framework version JSON name
     */
    public static final String FRAMEWORK_VERSION_NAME = "framework-version";
    /**
     * The application version JSON name
     */
    public static final String APPLICATION_VERSION_NAME = "application-version";
    /**
     * The Diffusion based connection config JSON name
     */
    public static final String DIFFUSION_PROPERTY_NAME = "diffusion";
    /**
     * The Gateway framework global properties JSON name
     */
    public static final String GLOBAL_CONFIG_PROPERTY_NAME = "global";
    /**
     * The Gateway framework shared config JSON name
     */
    public static final String SHARED_CONFIG_PROPERTY_NAME = "sharedConfigs";
    /**
     * The Gateway framework service rules JSON name
     */
    public static final String SERVICE_PROPERTY_NAME = "services";

    @JsonProperty(
        value = ApplicationConfiguration.FRAMEWORK_VERSION_NAME,
        required = true)
    @JsonPropertyDescription("Gateway framework configuration version")
    private int frameworkVersion;

    // The field is an Integer so that it can be null. Objects built without a version, or through
    // the no-argument constructor, carry null here until setApplicationVersion is called.
    @JsonProperty(value = ApplicationConfiguration.APPLICATION_VERSION_NAME,
        required = true)
    @JsonPropertyDescription("Gateway application configuration version")
    private Integer applicationVersion;

    // The field has no @JsonProperty and no getter-independent mapping. Jackson matches it by its
    // field name "id", which must stay in step with the "id" entry in @JsonPropertyOrder.
    @JsonPropertyDescription("Unique identifier for this application.")
    private String id;

    @JsonProperty(DIFFUSION_PROPERTY_NAME)
    @JsonPropertyDescription("Diffusion server connection details.")
    private DiffusionConfigImpl diffusion;

    @JsonProperty(SHARED_CONFIG_PROPERTY_NAME)
    @JsonPropertyDescription("Collection of shared configs for services.")
    private Set<SharedConfiguration> sharedConfigs;

    /**
     * The set of service configurations that define the rules within an
     * application.
     */
    @JsonProperty(SERVICE_PROPERTY_NAME)
    @JsonPropertyDescription("Collection of service configurations.")
    private Set<ServiceConfiguration> services;

    /**
     * The global configuration settings.
     */
    @JsonProperty(GLOBAL_CONFIG_PROPERTY_NAME)
    @JsonPropertyDescription("Global configuration for the application.")
    private GlobalConfig globalConfig;


    /**
     * Returns the framework version.
     *
     * @return the version
     */
    public int getFrameworkVersion() {
        return frameworkVersion;
    }

    /**
     * Returns the application version.
     *
     * @return the version
     */
    public synchronized Integer getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Returns the id for this application.
     *
     * @return the id of this application
     */
    public synchronized String getId() {
        // The value from the environment or system property "gateway.client.id" takes priority
        // over the stored id. This means setId has no visible effect while that variable is set,
        // and equals and hashCode compare the overriding value rather than the field.
        return Util.getFromEnvOrSystemProps("gateway.client.id", id);
    }

    /**
     * Returns the Diffusion configuration.
     *
     * @return the diffusion configuration.
     */
    public DiffusionConfigImpl getDiffusion() {
        return diffusion;
    }

    /**
     * Returns the global configuration.
     *
     * @return the global configuration.
     */
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * Returns the shared configuration for services.
     *
     * @return shared configuration
     */
    public Set<SharedConfiguration> getSharedConfigs() {
        return sharedConfigs;
    }

    /**
     * Returns the service configurations.
     *
     * @return the service configurations
     */
    public Set<ServiceConfiguration> getServices() {
        return services;
    }

    /**
     * Adds a shared config object.
     *
     * @param sharedConfiguration the shared configuration to add
     */
    public void addSharedConfig(SharedConfiguration sharedConfiguration) {
        // Changes lock on the set itself, so callers iterating the returned set must still
        // synchronize on it themselves.
        synchronized (sharedConfigs) {
            sharedConfigs.add(sharedConfiguration);
        }
    }

    /**
     * Removes the given shared config object.
     *
     * @param sharedConfiguration the configuration to remove
     * @return whether the configuration was removed (i.e. it was there to get
     * removed)
     */
    public boolean removeSharedConfig(SharedConfiguration sharedConfiguration) {
        synchronized (sharedConfigs) {
            return sharedConfigs.remove(sharedConfiguration);
        }
    }

    /**
     * Adds a service configuration.
     *
     * @param applicationServiceConfiguration the application rule to add
     */
    public void addService(ServiceConfiguration applicationServiceConfiguration) {
        synchronized (services) {
            services.add(applicationServiceConfiguration);
        }
    }

    /**
     * Removes the given service configuration object.
     *
     * @param serviceConfiguration the configuration to remove
     * @return whether the service was removed (i.e. it was there to get
     * removed)
     */
    public boolean removeService(ServiceConfiguration serviceConfiguration) {
        synchronized (services) {
            return services.remove(serviceConfiguration);
        }
    }

    /**
     * Set the id of this application.
     *
     * @param id the new id
     */
    public synchronized void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the application configuration version (number) of this application.
     *
     * @param applicationVersion the new version
     */
    public synchronized void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    private static int defaultFrameworkVersion() {
        return LATEST_CONFIG_VERSION;
    }

    // The same override is applied when the default is chosen. A configured id can therefore
    // replace the stored one both here and later in getId.
    private static String defaultId() {
        return Util.getFromEnvOrSystemProps("gateway.client.id",
            DEFAULT_APPLICATION_ID);
    }

    private static DiffusionConfigImpl defaultDiffusion() {
        return new DiffusionConfigImpl();
    }

    // The set is synchronized so that addSharedConfig and removeSharedConfig can be called from
    // several threads. A set supplied through the builder or JSON is stored as given; the add and
    // remove methods lock on the set itself, whichever kind it is.
    private static Set<SharedConfiguration> defaultSharedConfigs() {
        return Collections.synchronizedSet(new HashSet<>());
    }

    private static Set<ServiceConfiguration> defaultServices() {
        return Collections.synchronizedSet(new HashSet<>());
    }

    private static GlobalConfig defaultGlobalConfig() {
        return new GlobalConfig();
    }

    /**
     * Constructor used by the builder; unset values take their defaults.
     *
     * @param builder the builder holding the values
     */
    protected ApplicationConfiguration(ApplicationConfigurationBuilder<?, ?> builder) {
        // Each "set" flag tells an explicit null apart from "not given". An explicit null is kept,
        // and only an absent value falls back to its default.
        if (builder.frameworkVersionSet) {
            frameworkVersion = builder.frameworkVersionValue;
        }
        else {
            frameworkVersion = defaultFrameworkVersion();
        }
        // There is no "set" flag for this field, so an unset application version stays null rather
        // than taking a default.
        applicationVersion = builder.applicationVersion;
        if (builder.idSet) {
            id = builder.idValue;
        }
        else {
            id = defaultId();
        }
        if (builder.diffusionSet) {
            diffusion = builder.diffusionValue;
        }
        else {
            diffusion = defaultDiffusion();
        }
        if (builder.sharedConfigsSet) {
            // The builder's set is stored by reference. Later changes made through the builder's
            // caller are visible here, and a null passed in makes addSharedConfig and
            // removeSharedConfig throw.
            sharedConfigs = builder.sharedConfigsValue;
        }
        else {
            sharedConfigs = defaultSharedConfigs();
        }
        if (builder.servicesSet) {
            // This is also stored by reference. A null passed to the builder makes addService and
            // removeService throw NullPointerException.
            services = builder.servicesValue;
        }
        else {
            services = defaultServices();
        }
        if (builder.globalConfigSet) {
            globalConfig = builder.globalConfigValue;
        }
        else {
            globalConfig = defaultGlobalConfig();
        }
    }

    /**
     * Returns a new builder for an application configuration.
     *
     * @return the builder
     */
    public static ApplicationConfigurationBuilder<?, ?> builder() {
        return new ApplicationConfigurationBuilderImpl();
    }

    /**
     * Default constructor for deserializing the application configuration.
     */
    public ApplicationConfiguration() {
        // Every field except applicationVersion gets a default, so properties missing from the
        // JSON keep these values during deserialization.
        frameworkVersion = defaultFrameworkVersion();
        id = defaultId();
        diffusion = defaultDiffusion();
        sharedConfigs = defaultSharedConfigs();
        services = defaultServices();
        globalConfig = defaultGlobalConfig();
    }

    // The comparison covers every field, including the mutable service and shared-config sets.
    // Changing a set after the object is placed in a hash-based collection changes its hash and
    // can make it unfindable.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ApplicationConfiguration)) {
            return false;
        }
        final ApplicationConfiguration other = (ApplicationConfiguration) o;
        // The getters are used instead of the fields. This matters for id, where the environment
        // override is what gets compared.
        if (getFrameworkVersion() != other.getFrameworkVersion()) {
            return false;
        }
        final Object thisApplicationVersion = getApplicationVersion();
        final Object otherApplicationVersion = other.getApplicationVersion();
        if (thisApplicationVersion == null ? otherApplicationVersion != null
            : !thisApplicationVersion.equals(otherApplicationVersion)) {
            return false;
        }
        final Object thisId = getId();
        final Object otherId = other.getId();
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        final Object thisDiffusion = getDiffusion();
        final Object otherDiffusion = other.getDiffusion();
        if (thisDiffusion == null ? otherDiffusion != null
            : !thisDiffusion.equals(otherDiffusion)) {
            return false;
        }
        final Object thisSharedConfigs = getSharedConfigs();
        final Object otherSharedConfigs = other.getSharedConfigs();
        if (thisSharedConfigs == null ? otherSharedConfigs != null
            : !thisSharedConfigs.equals(otherSharedConfigs)) {
            return false;
        }
        final Object thisServices = getServices();
        final Object otherServices = other.getServices();
        if (thisServices == null ? otherServices != null
            : !thisServices.equals(otherServices)) {
            return false;
        }
        final Object thisGlobalConfig = getGlobalConfig();
        final Object otherGlobalConfig = other.getGlobalConfig();
        if (thisGlobalConfig == null ? otherGlobalConfig != null
            : !thisGlobalConfig.equals(otherGlobalConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // As an example, with frameworkVersion 1 the result after this step is 1*59+1 = 60. Each
        // null field then contributes 43 in place of a hash.
        result = result * PRIME + getFrameworkVersion();
        final Object applicationVersionValue = getApplicationVersion();
        // This null substitute must match the null handling in equals, so that equal objects
        // produce equal hashes.
        result = result * PRIME + (applicationVersionValue == null ? 43 : applicationVersionValue.hashCode());
        final Object idValue = getId();
        result = result * PRIME + (idValue == null ? 43 : idValue.hashCode());
        final Object diffusionValue = getDiffusion();
        result = result * PRIME + (diffusionValue == null ? 43 : diffusionValue.hashCode());
        final Object sharedConfigsValue = getSharedConfigs();
        result = result * PRIME + (sharedConfigsValue == null ? 43 : sharedConfigsValue.hashCode());
        final Object servicesValue = getServices();
        result = result * PRIME + (servicesValue == null ? 43 : servicesValue.hashCode());
        final Object globalConfigValue = getGlobalConfig();
        result = result * PRIME + (globalConfigValue == null ? 43 : globalConfigValue.hashCode());
        return result;
    }

    // This is the only concrete builder. build() passes it to the protected constructor, which
    // reads the flags and values directly.
    private static final class ApplicationConfigurationBuilderImpl
            extends ApplicationConfigurationBuilder<ApplicationConfiguration, ApplicationConfigurationBuilderImpl> {

        @Override
        protected ApplicationConfigurationBuilderImpl self() {
            return this;
        }

        @Override
        public ApplicationConfiguration build() {
            return new ApplicationConfiguration(this);
        }
    }

    /**
     * Builder for application configurations.
     *
     */
    public static abstract class ApplicationConfigurationBuilder<C extends ApplicationConfiguration,
            B extends ApplicationConfigurationBuilder<C, B>> {

        private boolean frameworkVersionSet;
        private int frameworkVersionValue;
        private Integer applicationVersion;
        private boolean idSet;
        private String idValue;
        private boolean diffusionSet;
        private DiffusionConfigImpl diffusionValue;
        private boolean sharedConfigsSet;
        private Set<SharedConfiguration> sharedConfigsValue;
        private boolean servicesSet;
        private Set<ServiceConfiguration> servicesValue;
        private boolean globalConfigSet;
        private GlobalConfig globalConfigValue;

        /**
         * These annotations mirror the field mappings, which lets the builder serve as a Jackson
         * builder. The names must be kept identical to those on the fields.
         */
        @JsonProperty(
            value = ApplicationConfiguration.FRAMEWORK_VERSION_NAME,
            required = true)
        public B frameworkVersion(int frameworkVersion) {
            frameworkVersionValue = frameworkVersion;
            frameworkVersionSet = true;
            return self();
        }

        @JsonProperty(
            value = ApplicationConfiguration.APPLICATION_VERSION_NAME,
            required = true)
        public B applicationVersion(Integer applicationVersion) {
            this.applicationVersion = applicationVersion;
            return self();
        }

        public B id(String id) {
            this.idValue = id;
            idSet = true;
            return self();
        }

        @JsonProperty(ApplicationConfiguration.DIFFUSION_PROPERTY_NAME)
        public B diffusion(DiffusionConfigImpl diffusion) {
            diffusionValue = diffusion;
            diffusionSet = true;
            return self();
        }

        @JsonProperty(ApplicationConfiguration.SHARED_CONFIG_PROPERTY_NAME)
        public B sharedConfigs(Set<SharedConfiguration> sharedConfigs) {
            sharedConfigsValue = sharedConfigs;
            sharedConfigsSet = true;
            return self();
        }

        @JsonProperty(ApplicationConfiguration.SERVICE_PROPERTY_NAME)
        public B services(Set<ServiceConfiguration> services) {
            servicesValue = services;
            servicesSet = true;
            return self();
        }

        @JsonProperty(ApplicationConfiguration.GLOBAL_CONFIG_PROPERTY_NAME)
        public B globalConfig(GlobalConfig globalConfig) {
            globalConfigValue = globalConfig;
            globalConfigSet = true;
            return self();
        }

        /**
         * self() returns the concrete builder type so that chained calls keep subclass methods
         * available without casts.
         */
        protected abstract B self();

        public abstract C build();

        /**
         * Only the values are printed, not the "set" flags. Because of this, an unset field and an
         * explicitly null field look the same in the output.
         */
        @Override
        public String toString() {
            return "ApplicationConfiguration.ApplicationConfigurationBuilder(frameworkVersion$value="
                + frameworkVersionValue + ", applicationVersion=" + applicationVersion + ", id$value=" + idValue
                + ", diffusion$value=" + diffusionValue + ", sharedConfigs$value=" + sharedConfigsValue
                + ", services$value=" + servicesValue + ", globalConfig$value=" + globalConfigValue + ")";
        }
    }
}
