/*
 * Service case of the status response serialiser. It gives the base class the serialiser for one
 * Gateway.StatusItem and turns the decoded list of items into a GET_SERVICE_STATUS response.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the service {@link GetStatusResponse}.
 *
 */
@Immutable
public final class GetServiceStatusResponseSubSerialiser extends GetStatusResponseSubSerialiser {

    /**
     * Constructor
     *
     * @param statusItemSerialiser gets the serialiser for a single status item
     */
    public GetServiceStatusResponseSubSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        // The base class receives the item serialiser. This subclass holds no field of its own.
        super(statusItemSerialiser);
    }

    @Override
    protected GetStatusResponse createResponse(List<Gateway.StatusItem> items) {
        // Uses the same request type as GetServiceStatusRequest.
        return new GetStatusResponse(GatewayRequestType.GET_SERVICE_STATUS, items);
    }
}
