/*
 * Reuses the shared operation detail response serialiser for the service case. It hands over the
 * serialiser for a single Gateway.OperationDetail and decides only the request type of the
 * response that gets built.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationDetailSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the service {@link GetOperationDetailResponse}.
 *
 */
@Immutable
public final class GetServiceOperationDetailResponseSubSerialiser extends GetOperationDetailResponseSubSerialiser {

    /**
     * Constructor
     *
     * @param operationDetailSerialiser the data serialiser to use for {@link Gateway.OperationDetail}
     */
    public GetServiceOperationDetailResponseSubSerialiser(GatewayOperationDetailSerialiser operationDetailSerialiser) {
        // Passes the serialiser to the base class. This subclass keeps no field of its own.
        super(operationDetailSerialiser);
    }

    @Override
    protected GetOperationDetailResponse createResponse(Gateway.OperationDetail opDetail) {
        // Marks the result as GET_SERVICE_OPERATION_DETAIL, the same type that
        // GetServiceOperationDetailRequest reports.
        return new GetOperationDetailResponse(GatewayRequestType.GET_SERVICE_OPERATION_DETAIL, opDetail);
    }
}
