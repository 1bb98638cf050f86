package com.pridelia.gateway.framework;

/**
 * A type of shared configuration that an application supports, as declared in its
 * {@link GatewayApplication.ApplicationDetails}. Services may refer to a shared configuration of
 * one of these types.
 */
public interface SharedConfigType {

    /**
     * Returns the name of the shared configuration type, unique within the application.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns a description of the shared configuration type.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the JSON schema of shared configurations of this type.
     *
     * @return the JSON schema text
     */
    String getSchema();
}
