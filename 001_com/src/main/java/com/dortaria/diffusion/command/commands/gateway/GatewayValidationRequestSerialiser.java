/*
 * Encodes and decodes a GatewayValidationRequest as three consecutive fields. The client key goes
 * through the injected GatewayClientKeySerialiser, the configuration mode is one byte via
 * ConfigurationModeConvertor, and the hash is a byte array via EncodedDataCodec. write and
 * readUnchecked must take these fields in the same order, since reordering either side alone would
 * misread every later field.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayValidationRequest}.
 */
@Immutable
@CommandSerialiser(
        spec = "gateway-validation-request",
        valueType = GatewayValidationRequest.class)
public final class GatewayValidationRequestSerialiser
        extends AbstractSerialiser<GatewayValidationRequest> {

    /**
     * Client key serialiser.
     */
    private final GatewayClientKeySerialiser theClientKeySerialiser;

    /**
     * Constructor.
     *
     * @param clientKeySerialiser the {@link GatewayClientKey} serialiser.
     */
    public GatewayValidationRequestSerialiser(
            final GatewayClientKeySerialiser clientKeySerialiser) {
        // The same instance serves both directions, so keys are always read in the format they
        // were written.
        theClientKeySerialiser = clientKeySerialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final OutputStream out,
            final GatewayValidationRequest request) throws IOException {

        theClientKeySerialiser.write(out, request.getClientKey());
        EncodedDataCodec.writeByte(
                out,
                ConfigurationModeConvertor.toByte(request.getConfigurationMode()));
        EncodedDataCodec.writeByteArray(out, request.getHash());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GatewayValidationRequest readUnchecked(final InputStream in)
            throws IOException {
        // Java evaluates constructor arguments left to right, so the key, the mode byte and the
        // hash are read in the order write produced them.
        return new GatewayValidationRequest(
                theClientKeySerialiser.read(in),
                ConfigurationModeConvertor.fromByte(EncodedDataCodec.readByte(in)),
                EncodedDataCodec.readByteArray(in));
    }
}
