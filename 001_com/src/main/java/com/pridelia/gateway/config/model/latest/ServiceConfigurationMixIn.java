package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson mix-in for {@link ServiceConfiguration}: the mode is fixed by the concrete class and
 * derived from the service type, so it is neither written nor read.
 */
@JsonIgnoreProperties(value = {"mode"})
public abstract class ServiceConfigurationMixIn {

    // Never instantiated. Only its annotations are used, as a Jackson mix-in.
    private ServiceConfigurationMixIn() {
    }
}
