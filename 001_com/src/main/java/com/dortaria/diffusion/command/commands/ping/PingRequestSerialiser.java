package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PingRequest}, which carries no data: nothing is written or read.
 */
@Immutable
@CommandSerialiser(spec = "ping-request", valueType = PingRequest.class)
public final class PingRequestSerialiser extends AbstractSerialiser<PingRequest> {

    /**
     * Writes no bytes, and readUnchecked consumes none, so the two stay in step.
     */
    @Override
    public void write(OutputStream out, PingRequest value) throws IOException {
        // Nothing to write
    }

    @Override
    protected PingRequest readUnchecked(InputStream in) throws IOException {
        // Returns the shared instance without reading, so the value sent is never inspected.
        return PingRequest.PING_REQUEST;
    }
}
