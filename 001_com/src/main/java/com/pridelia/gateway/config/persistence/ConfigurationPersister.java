package com.pridelia.gateway.config.persistence;

/**
 * Keeps a copy of the application configuration whenever it changes.
 */
public interface ConfigurationPersister {

    /**
     * Persists the configuration.
     *
     * @param rawConfiguration the configuration, as JSON with its secrets as placeholders
     * @throws PersistenceException if it cannot be persisted
     */
    void persist(String rawConfiguration) throws PersistenceException;
}
