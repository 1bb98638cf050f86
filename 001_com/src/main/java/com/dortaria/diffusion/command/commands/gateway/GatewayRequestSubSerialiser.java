package com.dortaria.diffusion.command.commands.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for the body of one type of {@link GatewayRequest}. The type byte is handled by
 * {@link GatewayRequestSerialiser}.
 *
 * @param <R> the request type
 */
public interface GatewayRequestSubSerialiser<R extends GatewayRequest> {

    /**
     * Write the request body.
     *
     * @param out the output stream
     * @param request the request
     * @throws IOException if the write fails
     */
    void completeWrite(OutputStream out, R request) throws IOException;

    /**
     * Read the request body.
     *
     * @param in the input stream
     * @return the request
     * @throws IOException if the read fails
     */
    R completeRead(InputStream in) throws IOException;
}
