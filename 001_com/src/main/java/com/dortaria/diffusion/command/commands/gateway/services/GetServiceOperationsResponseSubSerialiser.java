/*
 * Service case of the operations response serialiser. It passes the per-operation serialiser to
 * the base class and turns the list of Gateway.Operation values it is given into a
 * GET_SERVICE_OPERATIONS response.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the service {@link GetOperationsResponse}.
 *
 */
@Immutable
public final class GetServiceOperationsResponseSubSerialiser extends GetOperationsResponseSubSerialiser {

    /**
     * Constructor
     *
     * @param operationSerialiser gets the serialiser for a single operation
     */
    public GetServiceOperationsResponseSubSerialiser(GatewayOperationSerialiser operationSerialiser) {
        // The base class receives the single-operation serialiser. This subclass keeps no state.
        super(operationSerialiser);
    }

    @Override
    protected GetOperationsResponse createResponse(List<Gateway.Operation> operations) {
        // Uses the same request type that GetServiceOperationsRequest reports, so both sides of
        // this exchange carry GET_SERVICE_OPERATIONS.
        return new GetOperationsResponse(GatewayRequestType.GET_SERVICE_OPERATIONS, operations);
    }
}
