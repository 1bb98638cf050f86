/*
 * Encodes every GatewayRequest as one type byte followed by a type-specific body, taking the body
 * codec from a map built once in the constructor. On write, the request supplies its
 * GatewayRequestType, that type's byte is written and the matching sub serialiser handles the
 * body. On read, the type byte is decoded first and the same sub serialiser reads the body. The
 * map is filled only during construction and not changed afterwards. One ServiceIdSerialiser backs
 * the ServiceDetailSerialiser and every sub serialiser that carries a service ID.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceIdSerialiser;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequestSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link GatewayRequest} serialiser.
 *
 * <p>
 * Uses separate sub serialiser for each request type.
 *
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {

    /**
     * Keyed by request type; each of the fifteen GatewayRequestType constants has an entry, and a
     * type added without an entry would make lookups here return null.
     */
    private final Map<GatewayRequestType, GatewayRequestSubSerialiser> theSubSerialisers;

    /**
     * Constructor.
     */
    public GatewayRequestSerialiser() {
        theSubSerialisers = new HashMap<>();
        // This one instance is passed to the detail serialiser, to remove and to the five
        // service-specific request types, so all of them encode service IDs identically.
        final ServiceIdSerialiser serviceIdSerialiser = new ServiceIdSerialiser();
        final ServiceDetailSerialiser serviceDetailSerialiser = new ServiceDetailSerialiser(serviceIdSerialiser);
        // Request types that carry no service ID or detail take no constructor argument.
        theSubSerialisers.put(GatewayRequestType.GET_CONFIGURATION, new GetConfigurationRequestSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_STATUS, new GetStatusRequestSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_OPERATIONS, new GetOperationsRequestSubSerialiser());
        theSubSerialisers
            .put(GatewayRequestType.GET_OPERATION_DETAIL, new GetOperationDetailRequestSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.INVOKE_OPERATION, new InvokeOperationRequestSubSerialiser());
        // Add and update carry a full service detail, so they share the detail serialiser rather
        // than only the ID serialiser.
        theSubSerialisers.put(GatewayRequestType.ADD_SERVICE, new AddServiceRequestSubSerialiser(
            serviceDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.UPDATE_SERVICE, new UpdateServiceRequestSubSerialiser(
            serviceDetailSerialiser));
        theSubSerialisers.put(GatewayRequestType.REMOVE_SERVICE, new RemoveServiceRequestSubSerialiser(
            serviceIdSerialiser));
        theSubSerialisers.put(GatewayRequestType.GET_SERVICES, new GetServicesRequestSubSerialiser());
        theSubSerialisers.put(GatewayRequestType.GET_SERVICE_TYPES, new GetServiceTypesRequestSubSerialiser());
        theSubSerialisers.put(
            GatewayRequestType.GET_SERVICE_CONFIGURATION, new GetServiceConfigurationRequestSubSerialiser(
                serviceIdSerialiser));
        theSubSerialisers.put(
            GatewayRequestType.GET_SERVICE_STATUS, new GetServiceStatusRequestSubSerialiser(serviceIdSerialiser));
        theSubSerialisers.put(
            GatewayRequestType.GET_SERVICE_OPERATIONS, new GetServiceOperationsRequestSubSerialiser(
                serviceIdSerialiser));
        theSubSerialisers.put(
            GatewayRequestType.GET_SERVICE_OPERATION_DETAIL, new GetServiceOperationDetailRequestSubSerialiser(
                serviceIdSerialiser));
        theSubSerialisers.put(
            GatewayRequestType.INVOKE_SERVICE_OPERATION, new InvokeServiceOperationRequestSubSerialiser(
                serviceIdSerialiser));
    }

    @Override
    public void write(OutputStream out, GatewayRequest request) throws IOException {
        final GatewayRequestType type = request.getType();
        // The type byte must precede the body because the reader needs it to choose the sub
        // serialiser; for a GET_STATUS request this byte is 0x02.
        EncodedDataCodec.writeByte(out, type.toByte());
        theSubSerialisers.get(type).completeWrite(out, request);
    }

    @Override
    public GatewayRequest readUnchecked(InputStream in) throws IOException {
        // Example: a leading 0x0B maps to GET_SERVICE_CONFIGURATION, whose sub serialiser reads
        // the rest using the shared service ID serialiser.
        final GatewayRequestType type = GatewayRequestType.fromByte(EncodedDataCodec.readByte(in));
        return theSubSerialisers.get(type).completeRead(in);
    }
}
