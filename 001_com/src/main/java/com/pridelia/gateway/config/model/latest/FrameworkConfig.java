package com.pridelia.gateway.config.model.latest;

/**
 * Marker interface for all of framework configuration sections, except the 'application' section that
 * framework does not care about.
 */
public interface FrameworkConfig {

}
