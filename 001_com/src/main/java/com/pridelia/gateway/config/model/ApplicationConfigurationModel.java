package com.pridelia.gateway.config.model;

/**
 * Model interface for application configuration.
 *
 */
public interface ApplicationConfigurationModel {

}
