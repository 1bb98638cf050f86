/*
 * Marks services that send a command and get no reply: the response type is Void, and by default
 * the response serialiser is null.
 */
package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

/**
 * Interface for one-way service definitions.
 *
 * @param <C> the command object type
 *
 */
public interface OneWayServiceDefinition<C> extends ServiceDefinition<C, Void> {

    @Override
    int getID();

    @Override
    String getName();

    @Override
    default Serialiser<Void> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion) {
        // Null here means there is no response to serialise, so implementers need only supply the
        // request serialiser.
        return null;
    }
}
