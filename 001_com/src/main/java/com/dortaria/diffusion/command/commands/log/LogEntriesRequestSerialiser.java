/*
 * Encodes a LogEntriesRequest as its one maximum-entries count, a 32-bit integer, and decodes it
 * back into a new request.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link LogEntriesRequest}. Writes maximumEntries, in that order.
 */
@Immutable
@CommandSerialiser(spec = "log-entries-request", valueType = LogEntriesRequest.class)
public final class LogEntriesRequestSerialiser extends AbstractSerialiser<LogEntriesRequest> {


    /**
     * Constructor.
     */
    public LogEntriesRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, LogEntriesRequest value) throws IOException {
        // The count is written without a range check, so any int, including zero or a negative
        // value, passes through write and read unchanged.
        EncodedDataCodec.writeInt32(out, value.getMaximumEntries());
    }

    @Override
    protected LogEntriesRequest readUnchecked(InputStream in) throws IOException {
        final int maximumEntries = EncodedDataCodec.readInt32(in);
        return new LogEntriesRequest(maximumEntries);
    }
}
