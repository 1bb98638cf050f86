/*
 * Encodes a GetConfigurationResponse as a leading byte followed by the schema and configuration
 * strings, and decodes it back through an overridable factory. write and readUnchecked are final,
 * so subclasses can change which response object is built but not the byte layout.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetConfigurationResponse}.
 */
@Immutable
public class GetConfigurationResponseSubSerialiser extends GatewayResponseSubSerialiser<GetConfigurationResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final GetConfigurationResponse readUnchecked(final InputStream in) throws IOException {
        // Leading byte is not used on read
        EncodedDataCodec.readByte(in);

        // The schema is read before the configuration, matching the order write uses.
        String schema = EncodedDataCodec.readString(in);
        String configuration = EncodedDataCodec.readString(in);
        return createResponse(schema, configuration);
    }

    /**
     * Factory method for the response. Subclasses may override it.
     */
    protected GetConfigurationResponse createResponse(final String schema, final String configuration) {
        // Defaults the request type to GET_CONFIGURATION; the type is not part of the bytes this
        // class writes.
        return new GetConfigurationResponse(GatewayRequestType.GET_CONFIGURATION, schema, configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(final OutputStream out, final GetConfigurationResponse response) throws IOException {
        // Always writes 1 as the leading byte; readUnchecked consumes one byte at this position
        // without looking at its value.
        EncodedDataCodec.writeByte(out, (byte) 1);

        EncodedDataCodec.writeString(out, response.getSchema());
        EncodedDataCodec.writeString(out, response.getConfiguration());
    }
}
