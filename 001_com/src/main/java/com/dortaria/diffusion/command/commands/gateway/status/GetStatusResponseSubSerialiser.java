package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A sub-serialiser for {@link GetStatusResponse} that does not handle the type
 * byte.
 */
@Immutable
public class GetStatusResponseSubSerialiser
        extends GatewayResponseSubSerialiser<GetStatusResponse> {
    private final GatewayStatusItemSerialiser statusItemSerialiser;

    /**
     * Constructor.
     *
     * @param statusItemSerialiser the serialiser for the status item
     * list.
     */
    public GetStatusResponseSubSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        this.statusItemSerialiser = statusItemSerialiser;
    }

    @Override
    protected final GetStatusResponse readUnchecked(InputStream in) throws IOException {
        // The request type is never read from the stream; createResponse supplies it, so
        // subclasses can override that to produce a different response.
        return createResponse(readList(in, statusItemSerialiser));
    }

    /**
     * Creates the response instance.
     *
     * @param statusItems the status items
     * @return the response instance.
     */
    protected GetStatusResponse createResponse(List<Gateway.StatusItem> statusItems) {
        // Always GET_STATUS regardless of what was on the wire.
        return new GetStatusResponse(GatewayRequestType.GET_STATUS, statusItems);
    }

    @Override
    public final void write(OutputStream out, GetStatusResponse resp) throws IOException {
        // Only the items are written, as a collection that readList reads back in order; the type
        // is left to the caller.
        writeCollection(out, statusItemSerialiser, resp.getStatusItems());
    }
}
