/*
 * Fills in the one step the inherited InvokeOperationResponseSubSerialiser leaves open: it turns a
 * decoded output string into an InvokeOperationResponse tagged with the INVOKE_SERVICE_OPERATION
 * request type.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponseSubSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Sub-serialiser for {@link InvokeOperationResponse}s of service operations.
 *
 */
@Immutable
public final class InvokeServiceOperationResponseSubSerialiser extends InvokeOperationResponseSubSerialiser {

    @Override
    protected InvokeOperationResponse createResponse(String output) {
        // The type tag is fixed here, so it is not read from the stream.
        return new InvokeOperationResponse(GatewayRequestType.INVOKE_SERVICE_OPERATION, output);
    }

}
