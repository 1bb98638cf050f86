/*
 * Encodes and decodes gateway responses by dispatching on the request type. Each response is
 * written as a one-byte type tag followed by a body. A type-specific sub-serialiser, chosen from a
 * map built once in the constructor, writes or reads that body. Reads mirror this: the tag is
 * decoded to a GatewayRequestType, and that type's sub-serialiser reads the rest of the stream.
 * Subclasses differ only in the service type serialiser they supply, which the GET_SERVICE_TYPES
 * entry uses. The map is filled only during construction and never changed afterwards, so one
 * instance can be shared across calls.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationDetailSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceIdSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Abstract response serialiser.
 *
 */
@Immutable
public abstract class AbstractGatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {

    /**
     * Maps each request type to the serialiser for its response body. Every type that can reach
     * write or readUnchecked needs an entry here. Otherwise get returns null and the call fails
     * with a NullPointerException.
     */
    private final Map<GatewayRequestType, GatewayResponseSubSerialiser> theSubSerialisers;

    public AbstractGatewayResponseSerialiser(AbstractSerialiser<Gateway.ServiceType> serviceTypeSerialiser) {
        this.theSubSerialisers = new HashMap<>();

        // Helper serialisers are built once and shared by the entries that need them. For example,
        // the service detail serialiser serves ADD_SERVICE, UPDATE_SERVICE and GET_SERVICES, and
        // the status item serialiser serves both status responses.
        final ServiceDetailSerialiser serviceDetailSerialiser = new ServiceDetailSerialiser(new ServiceIdSerialiser());
        final GatewayStatusItemSerialiser statusItemSerialiser = new GatewayStatusItemSerialiser();
        final GatewayOperationSerialiser operationSerialiser = new GatewayOperationSerialiser();
        final GatewayOperationDetailSerialiser operationDetailSerialiser = new GatewayOperationDetailSerialiser();

        theSubSerialisers.put(GatewayRequestType.GET_CONFIGURATION, new GetConfigurationResponseSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_STATUS, new GetStatusResponseSubSerialiser(statusItemSerialiser));

        theSubSerialisers.put(GatewayRequestType.GET_OPERATIONS, new GetOperationsResponseSubSerialiser(operationSerialiser));
        theSubSerialisers.put(GatewayRequestType.GET_OPERATION_DETAIL, new GetOperationDetailResponseSubSerialiser(operationDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.INVOKE_OPERATION, new InvokeOperationResponseSubSerialiser());

        theSubSerialisers.put(GatewayRequestType.ADD_SERVICE, new AddServiceResponseSubSerialiser(serviceDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.UPDATE_SERVICE, new UpdateServiceResponseSubSerialiser(serviceDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.REMOVE_SERVICE, new RemoveServiceResponseSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_SERVICES, new GetServicesResponseSubSerialiser(serviceDetailSerialiser));
        // This is the only entry that uses the constructor argument, so this is the one place
        // where subclasses change the encoding.
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_TYPES, new GetServiceTypesResponseSubSerialiser(serviceTypeSerialiser));
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_CONFIGURATION, new GetServiceConfigurationResponseSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_STATUS, new GetServiceStatusResponseSubSerialiser(statusItemSerialiser));
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_OPERATIONS, new GetServiceOperationsResponseSubSerialiser(operationSerialiser));
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_OPERATION_DETAIL, new GetServiceOperationDetailResponseSubSerialiser(operationDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.INVOKE_SERVICE_OPERATION, new InvokeServiceOperationResponseSubSerialiser());
    }

    @Override
    public final void write(OutputStream output, GatewayResponse response) throws IOException {
        final GatewayRequestType type = response.getType();
        // The tag is written before the body, so readUnchecked can pick the sub-serialiser before
        // it reads anything else.
        EncodedDataCodec.writeByte(output, type.toByte());
        theSubSerialisers.get(type).write(output, response);
    }

    @Override
    public final GatewayResponse readUnchecked(InputStream input) throws IOException {
        // The tag must be read first, because it decides which sub-serialiser reads the rest of
        // the stream.
        final GatewayRequestType type = GatewayRequestType.fromByte(EncodedDataCodec.readByte(input));
        // If the sub-serialiser returns anything other than a GatewayResponse, the cast throws a
        // ClassCastException.
        return (GatewayResponse) theSubSerialisers.get(type).read(input);
    }
}
