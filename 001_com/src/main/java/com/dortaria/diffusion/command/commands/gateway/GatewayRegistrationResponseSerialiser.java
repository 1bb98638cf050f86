/*
 * Encodes a GatewayRegistrationResponse as an option byte followed by either the registered
 * GatewayClient or an error code byte, and decodes the same layout. Option 0 means a client
 * follows and 1 means an error follows, the reverse of the null flags in the neighbouring
 * serialisers, so both sides must keep this pairing. The client itself is handled by the injected
 * GatewayClientSerialiser.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for a {@link GatewayRegistrationResponse} .
 *
 */
@Immutable
@CommandSerialiser(spec = "gateway-registration-response", valueType = GatewayRegistrationResponse.class)
public final class GatewayRegistrationResponseSerialiser extends AbstractSerialiser<GatewayRegistrationResponse> {

    /**
     * Maps error codes to wire bytes; DUPLICATE_CLIENT_REGISTRATION is the only code mapped, to
     * 0x01.
     */
    private static final EnumConverter<Gateway.GatewayRegistrationException.ErrorCode> CONVERTER =
        new EnumConverter.Builder<>(Gateway.GatewayRegistrationException.ErrorCode.class)
        .bimap(0x01, Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION)
        .build();

    private final GatewayClientSerialiser theClientSerialiser;

    /**
     * Constructor.
     *
     * @param clientSerialiser serialiser for the gateway client
     */
    public GatewayRegistrationResponseSerialiser(GatewayClientSerialiser clientSerialiser) {
        theClientSerialiser = clientSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayRegistrationResponse response) throws IOException {
        final GatewayClient client = response.getGatewayClient();
        // The branch depends only on whether a client is present, so a response built from an
        // error code takes the else path.
        if (client != null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            theClientSerialiser.write(out, response.getGatewayClient());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeByte(out, CONVERTER.toByte(response.getErrorCode()));
        }
    }

    @Override
    protected GatewayRegistrationResponse readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            return new GatewayRegistrationResponse(theClientSerialiser.read(in));
        } else if (option == 1) {
            return new GatewayRegistrationResponse(CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
        } else {
            // Options other than 0 and 1 cannot be decoded and end the read.
            throw new IOException("Invalid option " + option);
        }
    }
}
