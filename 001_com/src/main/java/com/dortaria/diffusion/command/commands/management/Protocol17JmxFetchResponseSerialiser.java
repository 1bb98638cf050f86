/*
 * Converts a JMX fetch response to and from a byte stream for the protocol 17 spec. The whole
 * payload is the attribute value map, written and read by the shared string map helpers, so the
 * wire form is exactly that helper's map encoding.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link JmxFetchResponse}. Writes values, in that order.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-jmx-fetch-response", valueType = JmxFetchResponse.class)
public final class Protocol17JmxFetchResponseSerialiser extends AbstractSerialiser<JmxFetchResponse> {


    /**
     * Constructor.
     */
    public Protocol17JmxFetchResponseSerialiser() {
    }

    @Override
    public void write(OutputStream out, JmxFetchResponse value) throws IOException {
        SerialisationUtils.writeStringMap(out, value.getValues());
    }

    @Override
    protected JmxFetchResponse readUnchecked(InputStream in) throws IOException {
        final Map<String, String> values = SerialisationUtils.readStringMap(in);
        // The map read from the stream goes to the response as is, and JmxFetchResponse keeps that
        // reference without copying.
        return new JmxFetchResponse(values);
    }
}
