/*
 * Encodes a metrics request as two strings, the class name then the server name, and reads them
 * back in that order. A null server name is mapped to the empty string on write and back to null
 * on read, so writeString is never handed null.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MeasuredEntityClassMetricsRequest} from protocol 21: the class name, then
 * the server name, empty for the connected server.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol21-measured-entity-class-metrics-request",
    valueType = MeasuredEntityClassMetricsRequest.class)
public final class Protocol21MeasuredEntityClassMetricsRequestSerialiser
    extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMeasuredEntityClassName());
        final String serverName = value.getServerName();
        // Example: a null server name is written as "", and so is a server name of "" itself. Both
        // read back as null.
        EncodedDataCodec.writeString(out, serverName == null ? "" : serverName);
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        final String className = EncodedDataCodec.readString(in);
        final String serverName = EncodedDataCodec.readString(in);
        // An empty name means the connected server, so it is turned back into null. Any other
        // name, such as "s1", is kept as it is.
        return new MeasuredEntityClassMetricsRequest(className, serverName.isEmpty() ? null : serverName);
    }
}
