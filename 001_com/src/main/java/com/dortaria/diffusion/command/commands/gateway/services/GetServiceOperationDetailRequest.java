/*
 * Immutable value naming one operation on one service whose detail is wanted.
 * GetServiceOperationDetailRequestSubSerialiser writes the service id and then the operation name,
 * and rebuilds the request in that order. Equality and hashing cover exactly those two fields, so
 * two requests for the same service and operation compare equal.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Requests the documentation for a specific operation on a service.
 *
 */
@Immutable
public final class GetServiceOperationDetailRequest implements ServiceGatewayRequest, OperationDetailRequest {

    /**
     * Stored as given with no null check, but equals calls equals on it directly, so it must be
     * non-null.
     */
    private final Gateway.ServiceId theServiceId;
    private final String theOperationName;

    /**
     * Constructor
     *
     * @param serviceId the service id
     * @param operationName the operation requested
     */
    public GetServiceOperationDetailRequest(Gateway.ServiceId serviceId, String operationName) {
        theServiceId = serviceId;
        theOperationName = operationName;
    }

    @Override
    public GatewayRequestType getType() {
        // The type does not depend on the fields, so every instance reports
        // GET_SERVICE_OPERATION_DETAIL.
        return GatewayRequestType.GET_SERVICE_OPERATION_DETAIL;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public String getOperationName() {
        return theOperationName;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal requests always produce equal
        // hash codes.
        return Objects.hash(theServiceId, theOperationName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetServiceOperationDetailRequest)) {
            return false;
        }
        GetServiceOperationDetailRequest other = (GetServiceOperationDetailRequest) obj;
        // Both fields are dereferenced on this object, so they are expected to be non-null. The
        // class is final, so the instanceof test above is effectively an exact type check.
        return theServiceId.equals(other.theServiceId)
            && theOperationName.equals(other.theOperationName);
    }

    @Override
    public String toString() {
        return "GetServiceOperationDetailRequest [ServiceId=" + theServiceId + ", OperationName=" + theOperationName
            + ']';
    }
}
