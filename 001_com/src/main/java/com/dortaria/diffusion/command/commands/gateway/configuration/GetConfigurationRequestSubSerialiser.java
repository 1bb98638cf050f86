/*
 * Serialises GetConfigurationRequest, which has no fields: writing emits no bytes and reading
 * consumes none.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetConfigurationRequest}.
 */
@Immutable
public class GetConfigurationRequestSubSerialiser implements GatewayRequestSubSerialiser<GetConfigurationRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void completeWrite(OutputStream out, GetConfigurationRequest request) throws IOException {
        // Nothing to serialise
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetConfigurationRequest completeRead(InputStream in) throws IOException {
        // Returns the shared singleton rather than a new object, so every decoded request is the
        // one instance GetConfigurationRequest exposes.
        return GetConfigurationRequest.GET_CONFIGURATION_REQUEST;
    }
}
