package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PingResponse}, which carries no data: nothing is written or read.
 */
@Immutable
@CommandSerialiser(spec = "ping-response", valueType = PingResponse.class)
public final class PingResponseSerialiser extends AbstractSerialiser<PingResponse> {

    /**
     * Writes no bytes, and readUnchecked consumes none, so the two stay in step.
     */
    @Override
    public void write(OutputStream out, PingResponse value) throws IOException {
        // Nothing to write
    }

    @Override
    protected PingResponse readUnchecked(InputStream in) throws IOException {
        // Returns the shared instance without reading anything from the stream.
        return PingResponse.PING_RESPONSE;
    }
}
