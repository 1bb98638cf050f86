/*
 * Holds a version-0 application configuration as Jackson reads it: an id, the Diffusion section,
 * shared configurations, services and global settings, each a private field bound by its JSON
 * name. When the JSON omits a key, the field initializers supply the latest model's default id and
 * fresh empty objects. The getters return the held objects themselves, so changes made through
 * them alter this configuration.
 */
package com.pridelia.gateway.config.model.v0;

import com.pridelia.gateway.config.model.ApplicationConfigurationModel;
import com.pridelia.gateway.config.model.latest.DiffusionConfigImpl;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * The configuration model of framework version 0, which carries no version fields. Its sections
 * have the same shape as in the latest model.
 */
@NotThreadSafe
public final class ApplicationConfiguration implements ApplicationConfigurationModel {

    @JsonProperty("id")
    private String id = com.pridelia.gateway.config.model.latest.ApplicationConfiguration.DEFAULT_APPLICATION_ID;

    @JsonProperty("diffusion")
    private DiffusionConfigImpl diffusion = new DiffusionConfigImpl();

    @JsonProperty("sharedConfigs")
    private Set<SharedConfiguration> sharedConfigs = Collections.synchronizedSet(new HashSet<>());

    /**
     * A set built on the configurations' equals and hashCode, so two services that compare equal
     * occupy a single entry.
     */
    @JsonProperty("services")
    private Set<ServiceConfiguration> services = Collections.synchronizedSet(new HashSet<>());

    @JsonProperty("global")
    private GlobalConfig globalConfig = new GlobalConfig();

    public String getId() {
        return id;
    }

    public DiffusionConfigImpl getDiffusion() {
        return diffusion;
    }

    public Set<SharedConfiguration> getSharedConfigs() {
        return sharedConfigs;
    }

    public Set<ServiceConfiguration> getServices() {
        return services;
    }

    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }
}
