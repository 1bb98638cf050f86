package com.pridelia.gateway.framework;

import java.util.Map;
import java.util.UUID;

/**
 * A shared configuration, which services can refer to by name.
 */
public interface SharedConfig {

    /**
     * Returns the name of the shared configuration.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the identifier of the shared configuration.
     *
     * @return the identifier
     */
    UUID getId();

    /**
     * Returns the name of the shared configuration type.
     *
     * @return the type name
     */
    String getType();

    /**
     * Returns the application-specific parameters of the shared configuration.
     *
     * @return the parameters
     */
    Map<String, Object> getParameters();
}
