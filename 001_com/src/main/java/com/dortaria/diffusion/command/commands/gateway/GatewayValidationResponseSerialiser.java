/*
 * Writes a Gateway.GatewayValidationResponse as a single byte and reads it back, using a fixed
 * two-way table between byte codes and the three response values. The table is static state built
 * once when the class loads, and both write and readUnchecked consult it, so the two directions
 * always agree.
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
 * Serialiser for {@link com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse }.
 */
@Immutable
@CommandSerialiser(
        spec = "gateway-validation-response",
        valueType = Gateway.GatewayValidationResponse.class)
public final class GatewayValidationResponseSerialiser
        extends AbstractSerialiser<Gateway.GatewayValidationResponse> {

    /**
     * Gateway validation response bi-map.
     */
    private static final EnumConverter<Gateway.GatewayValidationResponse> RESPONSE_CONVERTER =
            new EnumConverter.Builder<>(Gateway.GatewayValidationResponse.class)
                    .bimap(0, Gateway.GatewayValidationResponse.VALID_ACTIVE)
                    .bimap(1, Gateway.GatewayValidationResponse.VALID_PASSIVE)
                    .bimap(2, Gateway.GatewayValidationResponse.VALIDATION_FAILED)
                    .build();

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final OutputStream out,
            final Gateway.GatewayValidationResponse response) throws IOException {
        // For example VALIDATION_FAILED is written as byte 2 and VALID_ACTIVE as byte 0; changing
        // a code in the table changes what the byte means to every peer that reads it.
        EncodedDataCodec.writeByte(
                out,
                RESPONSE_CONVERTER.toByte(response));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Gateway.GatewayValidationResponse readUnchecked(final InputStream in)
            throws IOException {
        // Reverses the table, so a byte of 1 reads back as VALID_PASSIVE.
        return RESPONSE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
