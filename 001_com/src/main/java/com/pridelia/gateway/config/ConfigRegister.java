package com.pridelia.gateway.config;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.ApplicationServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigState;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.config.persistence.ConfigurationPersister;
import com.pridelia.gateway.config.persistence.PersistenceException;
import com.pridelia.gateway.config.serializers.SecretConfigSerializer;
import com.pridelia.gateway.util.JsonFileReader;
import com.pridelia.gateway.util.schema.SchemaFile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current application configuration. Services and sharedConfigs are added and removed
 * as they are registered, and each change is handed to the {@link ConfigurationPersister}.
 * Services and sharedConfigs are identified by their name and type.
 */
@ThreadSafe
public final class ConfigRegister {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigRegister.class);

    private final JsonFileReader jsonFileReader;
    private final ObjectMapper secretResolvingObjectMapper;
    private final ObjectMapper simpleObjectMapper;
    private final ConfigurationPersister configurationPersister;

    /**
     * All access goes through the instance lock. The getter hands out this live object, not a
     * copy, so changes made through it bypass that lock.
     */
    @GuardedBy("this")
    private ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
    @GuardedBy("this")
    private String schema;

    /**
     * @param jsonFileReader reader of the schema resource
     * @param secretResolvingObjectMapper the mapper that reads configuration and knows its secrets
     * @param simpleObjectMapper a plain mapper
     * @param configurationPersister where changes are persisted
     */
    public ConfigRegister(JsonFileReader jsonFileReader,
                          ObjectMapper secretResolvingObjectMapper,
                          ObjectMapper simpleObjectMapper,
                          ConfigurationPersister configurationPersister) {
        this.jsonFileReader = jsonFileReader;
        this.secretResolvingObjectMapper = secretResolvingObjectMapper;
        this.simpleObjectMapper = simpleObjectMapper;
        this.configurationPersister = configurationPersister;
    }

    /**
     * Replaces the whole configuration and persists it.
     *
     * @param configuration the new configuration
     * @throws PersistenceException if it cannot be persisted
     */
    public synchronized void setApplicationConfiguration(ApplicationConfiguration configuration) {
        // The new configuration is set before persisting, so it stays in effect even if persisting
        // throws.
        this.applicationConfiguration = configuration;
        persist();
    }

    /**
     * @return the current configuration
     */
    public synchronized ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    /**
     * @return the JSON schema of the application configuration
     */
    public synchronized String getSchema() {
        // Read on the first call and then kept, so later calls return the cached text.
        if (schema == null) {
            schema = jsonFileReader.readFile(simpleObjectMapper, SchemaFile.APPLICATION_CONFIG_SCHEMA_FILE);
        }
        return schema;
    }

    /**
     * @return the current configuration as JSON, with secret placeholders instead of secrets
     */
    public synchronized String getConfig() {
        // Serialized with placeholders in place of resolved secrets. Both persist and the raw
        // lookups work from this text.
        return SecretConfigSerializer.getRawConfiguration(
            applicationConfiguration,
            secretResolvingObjectMapper,
            simpleObjectMapper,
            ApplicationConfiguration.class);
    }

    /**
     * Adds a service, replacing any of the same name and type, and persists the change.
     *
     * @param serviceConfiguration the service
     */
    public synchronized void addService(ServiceConfiguration serviceConfiguration) {
        // Removing by name and type first makes the new entry replace an older one even when other
        // fields differ.
        removeMatching(applicationConfiguration.getServices(), serviceConfiguration);
        applicationConfiguration.addService(serviceConfiguration);
        persist();
    }

    /**
     * Removes the service of the same name and type.
     *
     * @param serviceConfiguration the service
     * @param persistChange whether the change is persisted
     */
    public synchronized void removeService(ServiceConfiguration serviceConfiguration, boolean persistChange) {
        // Persists only when something was removed, so removing an unknown service writes nothing.
        if (removeMatching(applicationConfiguration.getServices(), serviceConfiguration) && persistChange) {
            persist();
        }
    }

    /**
     * Adds a sharedConfig, replacing any of the same name and type, and persists the change.
     *
     * @param sharedConfiguration the sharedConfig
     */
    public synchronized void addSharedConfig(SharedConfiguration sharedConfiguration) {
        removeMatching(applicationConfiguration.getSharedConfigs(), sharedConfiguration);
        applicationConfiguration.addSharedConfig(sharedConfiguration);
        persist();
    }

    /**
     * Removes the sharedConfig of the same name and type.
     *
     * @param sharedConfiguration the sharedConfig
     * @param persistChange whether the change is persisted
     */
    public synchronized void removeSharedConfig(SharedConfiguration sharedConfiguration, boolean persistChange) {
        if (removeMatching(applicationConfiguration.getSharedConfigs(), sharedConfiguration) && persistChange) {
            persist();
        }
    }

    /**
     * @param name service name
     * @param type service type name
     * @return the core configuration of the service, or null if there is no such service
     */
    public synchronized ServiceCoreConfiguration getServiceCoreConfiguration(String name, String type) {
        final ServiceConfiguration service = find(applicationConfiguration.getServices(), name, type);
        return service == null ? null : service.getConfig();
    }

    /**
     * @param name service name
     * @param type service type name
     * @return the core configuration of the service as raw JSON, or null if there is no such service
     */
    public synchronized String getRawCoreServiceConfiguration(String name, String type) {
        // Read back from the placeholder JSON, so secret fields come out as placeholders, not
        // resolved values.
        return getRawCore(ApplicationConfiguration.SERVICE_PROPERTY_NAME, "serviceName", "serviceType", name, type);
    }

    /**
     * @param name sharedConfig name
     * @param type sharedConfig type name
     * @return the core configuration of the sharedConfig as raw JSON, or null if there is none
     */
    public synchronized String getRawCoreSharedConfigConfiguration(String name, String type) {
        return getRawCore(ApplicationConfiguration.SHARED_CONFIG_PROPERTY_NAME, "sharedConfigName",
            "sharedConfigType", name, type);
    }

    /**
     * Changes the recorded state of a service and persists the change.
     *
     * @param name service name
     * @param type service type name
     * @param state the new state
     * @throws IOException if the change cannot be persisted
     */
    public synchronized void changeServiceState(String name, String type, ServiceConfigState state)
        throws IOException {
        final ServiceConfiguration service = find(applicationConfiguration.getServices(), name, type);
        // An unknown service, a missing config or an unchanged state returns without persisting.
        if (service == null || service.getConfig() == null || service.getConfig().getState() == state) {
            return;
        }
        // The state is set before persisting and stays set if persisting fails.
        service.getConfig().setState(state);
        try {
            persist();
        }
        catch (PersistenceException ex) {
            // Rethrown as the declared checked exception. Its cause is the persistence exception's
            // cause, not that exception itself.
            throw new IOException(ex.getMessage(), ex.getCause());
        }
    }

    private String getRawCore(String section, String nameField, String typeField, String name, String type) {
        try {
            // The whole configuration is serialized and parsed again on each lookup, so the cost
            // grows with the configuration size.
            final JsonNode services = simpleObjectMapper.readTree(getConfig()).get(section);
            if (services != null) {
                for (JsonNode service : services) {
                    // path() never returns null, so entries lacking either field are skipped
                    // instead of throwing.
                    if (name.equals(service.path(nameField).asText()) && type.equals(service.path(typeField).asText())) {
                        // A matching entry without a config field yields the text "null", not a
                        // null result.
                        return simpleObjectMapper.writeValueAsString(service.get("config"));
                    }
                }
            }
            return null;
        }
        catch (JsonProcessingException ex) {
            // Wrapped as unchecked, so callers of the raw lookups need not handle JSON exceptions.
            throw new IllegalStateException(ex);
        }
    }

    private static <T extends ApplicationServiceConfiguration> T find(Set<T> configurations, String name, String type) {
        // The set's own monitor is taken as well as the instance lock, so code locking the set
        // directly sees no change during iteration.
        synchronized (configurations) {
            for (T configuration : configurations) {
                if (name.equals(configuration.getName()) && type.equals(configuration.getServiceTypeName())) {
                    return configuration;
                }
            }
        }
        return null;
    }

    private static <T extends ApplicationServiceConfiguration> boolean removeMatching(Set<T> configurations, T configuration) {
        synchronized (configurations) {
            // Removes every entry of that name and type, not only the first, and reports whether
            // any was removed.
            return configurations.removeIf(existing ->
                existing.getName().equals(configuration.getName())
                    && existing.getServiceTypeName().equals(configuration.getServiceTypeName()));
        }
    }

    private void persist() {
        // Always called with the instance lock held, so persisting is serialized with every
        // change.
        configurationPersister.persist(getConfig());
        LOG.debug("Configuration changed");
    }
}
