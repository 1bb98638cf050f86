package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Common part of the configuration of a service or a sharedConfig: its name, type and description.
 */
public abstract class ApplicationServiceConfiguration {

    private String name;

    private String serviceTypeName;

    /**
     * The initializer covers the no-argument constructor; the builder constructor sets the field
     * itself.
     */
    @JsonPropertyDescription("Description. Defaults to empty string")
    private String description = "";

    /**
     * @return the name of the service or sharedConfig
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the type of the service or sharedConfig
     */
    public String getServiceTypeName() {
        return serviceTypeName;
    }

    /**
     * @return the description, never null unless set so
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the core configuration
     */
    public abstract ServiceCoreConfig getConfig();

    /**
     * Copies the common fields from the builder; the config is left to the concrete subclass.
     */
    protected ApplicationServiceConfiguration(ApplicationServiceConfigurationBuilder<?, ?> b) {
        this.name = b.name;
        this.serviceTypeName = b.serviceTypeName;
        // An omitted description() call gives an empty string, but an explicit description(null)
        // keeps null, so the getter may return null.
        this.description = b.descriptionSet ? b.description : "";
    }

    protected ApplicationServiceConfiguration() {
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ApplicationServiceConfiguration)) return false;
        final ApplicationServiceConfiguration other = (ApplicationServiceConfiguration) o;
        // canEqual lets a subclass refuse equality with a plain base instance, so a.equals(b) and
        // b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        // Only name, type and description are compared; the value of getConfig takes no part in
        // this equality.
        return java.util.Objects.equals(getName(), other.getName())
            && java.util.Objects.equals(getServiceTypeName(), other.getServiceTypeName())
            && java.util.Objects.equals(getDescription(), other.getDescription());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ApplicationServiceConfiguration;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three values equals compares, so equal instances hash alike.
        return java.util.Objects.hash(getName(), getServiceTypeName(), getDescription());
    }

    @Override
    public String toString() {
        // Calls the abstract getConfig, so the printed config depends on the subclass.
        return getClass().getSimpleName() + "(name=" + name + ", type=" + serviceTypeName
            + ", description=" + description + ", config=" + getConfig() + ")";
    }

    /**
     * Builder of the common part.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class ApplicationServiceConfigurationBuilder<
        C extends ApplicationServiceConfiguration, B extends ApplicationServiceConfigurationBuilder<C, B>> {
        private String name;
        private String serviceTypeName;
        private String description;
        /**
         * Tells an unset description apart from one explicitly set to null.
         */
        private boolean descriptionSet;

        /**
         * @param name the name
         * @return this
         */
        public B name(String name) {
            this.name = name;
            return self();
        }

        /**
         * @param serviceTypeName the type name
         * @return this
         */
        public B serviceTypeName(String serviceTypeName) {
            this.serviceTypeName = serviceTypeName;
            return self();
        }

        /**
         * @param description the description
         * @return this
         */
        public B description(String description) {
            this.description = description;
            this.descriptionSet = true;
            return self();
        }

        /**
         * Returns the concrete builder, so chained setters keep the subclass builder type.
         */
        protected abstract B self();

        /**
         * @return the built configuration
         */
        public abstract C build();

        @Override
        public String toString() {
            return "ApplicationServiceConfigurationBuilder(name=" + name + ", serviceTypeName=" + serviceTypeName
                + ", description=" + description + ")";
        }
    }
}
