package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.util.Optional;

/**
 * Defines the common interface for a command service definition.
 *
 * @param <C> the command object type
 * @param <R> the response object type
 *
 */
public interface ServiceDefinition<C, R> {

    /**
     * Returns the ID for this service.
     *
     * @return the ID for this service
     */
    int getID();

    /**
     * Returns the name for this service.
     *
     * @return the name for this service
     */
    String getName();

    /**
     * Return the deprecation information for this service, will be empty if
     * it is not currently deprecated.
     *
     * @return the deprecation information
     */
    Optional<String> getDeprecated();

    /**
     * Get the serialiser for the command object.
     * <P>
     * <B>NOTE:</B> this method may return a new instance on each call, this
     * must be safe to use in the context of the caller.
     *
     * @param serialisers the serialisation context
     * @param clientType the client type
     * @param protocolVersion the protocol version
     * @return the serialiser for the command object
     */
    Serialiser<C> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion);

    /**
     * Get the serialiser for response object.
     * <P>
     * <B>NOTE:</B> this method may return a new instance on each call, this
     * must be safe to use in the context of the caller.
     *
     * @param serialisers the serialisation context
     * @param clientType the client type
     * @param protocolVersion the protocol version
     * @return the serialiser for the response object
     */
    Serialiser<R> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion);

    /**
     * Return the journable information as a string.
     *
     * @return whether the service is journable
     *
     * @deprecated use {@link #isJournable()} instead
     */
    @Deprecated
    String getJournable();

    /**
     * Tests whether the service is journable.
     *
     * @return whether the service is journable
     */
    boolean isJournable();
}
