package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Configuration of a service: its name, type, description and core configuration. The concrete
 * class is chosen by the mode of the service type.
 */
@JsonPropertyOrder({"serviceName", "serviceType", "description", "config"})
public abstract class ServiceConfiguration extends ApplicationServiceConfiguration {

    // Overridden only to attach the JSON name "serviceName" and its description. The value comes
    // from the base class.
    @Override
    @JsonProperty(value = "serviceName", required = true)
    @JsonPropertyDescription("Name of the service")
    public String getName() {
        return super.getName();
    }

    @Override
    @JsonPropertyDescription("Description of the service. Defaults to empty string")
    public String getDescription() {
        return super.getDescription();
    }

    // Overridden only to expose the value as "serviceType" in JSON.
    @Override
    @JsonProperty(value = "serviceType", required = true)
    @JsonPropertyDescription("Type of the service")
    public String getServiceTypeName() {
        return super.getServiceTypeName();
    }

    // Each subclass narrows this to its own core configuration type.
    @Override
    public abstract ServiceCoreConfiguration getConfig();

    /**
     * @return the mode of the service, fixed by the concrete class
     */
    public abstract FrameworkServiceMode getMode();

    // Protected, so only subclasses construct this type, passing their builder up the chain.
    protected ServiceConfiguration(ServiceConfigurationBuilder<?, ?> b) {
        super(b);
    }

    protected ServiceConfiguration() {
    }

    // Subclasses narrow this so configurations of different concrete types compare unequal.
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ServiceConfiguration;
    }

    /**
     * Builder of a service configuration.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class ServiceConfigurationBuilder<
        C extends ServiceConfiguration, B extends ServiceConfigurationBuilder<C, B>>
        extends ApplicationServiceConfiguration.ApplicationServiceConfigurationBuilder<C, B> {
    }
}
