package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The client operations response message serialiser.
 */
@Immutable
public class GetOperationsResponseSubSerialiser
    extends GatewayResponseSubSerialiser<GetOperationsResponse> {

    private final GatewayOperationSerialiser theOperationSerialiser;

    /**
     * Construct a operation response sub serialiser.
     *
     * @param operationSerialiser the operation serialiser
     */
    public GetOperationsResponseSubSerialiser(GatewayOperationSerialiser operationSerialiser) {
        theOperationSerialiser = operationSerialiser;
    }

    @Override
    protected final GetOperationsResponse readUnchecked(InputStream in) throws IOException {
        // Delegates to createResponse so a subclass can build a response for a different protocol
        // version while keeping the same list decoding.
        return createResponse(readList(in, theOperationSerialiser));
    }

    /**
     * Create the response type for a particular protocol version.
     *
     * @param operations the operations
     * @return the created response
     */
    protected GetOperationsResponse createResponse(List<Gateway.Operation> operations) {
        // Always tags the response with GET_OPERATIONS; subclasses override this to change the
        // type.
        return new GetOperationsResponse(GatewayRequestType.GET_OPERATIONS, operations);
    }

    @Override
    public final void write(OutputStream out, GetOperationsResponse model) throws IOException {
        // Write and read must stay symmetric: the list is encoded with the same operation
        // serialiser that readUnchecked decodes with.
        writeCollection(out, theOperationSerialiser, model.getOperations());
    }
}
