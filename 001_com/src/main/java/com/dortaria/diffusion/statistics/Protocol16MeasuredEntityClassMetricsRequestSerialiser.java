/*
 * Encodes a metrics request as the class name alone and decodes it back. Any server name in the
 * request is left out of the bytes, so every request this serialiser reads targets the connected
 * server.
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
 * Serialiser for {@link MeasuredEntityClassMetricsRequest} before protocol 21: the class name
 * only, so the request always goes to the connected server.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-measured-entity-class-metrics-request",
    valueType = MeasuredEntityClassMetricsRequest.class)
public final class Protocol16MeasuredEntityClassMetricsRequestSerialiser
    extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        // Example: a request naming server "s1" is written as just its class name, and reads back
        // with a null server name.
        EncodedDataCodec.writeString(out, value.getMeasuredEntityClassName());
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        // The one-argument constructor sets the server name to null.
        return new MeasuredEntityClassMetricsRequest(EncodedDataCodec.readString(in));
    }
}
