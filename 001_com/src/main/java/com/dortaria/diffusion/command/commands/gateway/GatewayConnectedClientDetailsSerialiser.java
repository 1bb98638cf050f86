/*
 * Writes GatewayConnectedClientDetails as three sections in fixed order: an optional active
 * session ID, the passive session ID strings, then an optional configuration mode. Reading follows
 * that same order. Each optional value is preceded by a flag byte, 0 for null and 1 for a value
 * that follows. The configuration mode travels as one byte through ConfigurationModeConvertor.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link GatewayConnectedClientDetails}.
 *
 */
@Immutable
final class GatewayConnectedClientDetailsSerialiser extends AbstractSerialiser<GatewayConnectedClientDetails> {

    @Override
    public void write(OutputStream out, GatewayConnectedClientDetails connectedClientDetails) throws IOException {
        final String activeSessionId = connectedClientDetails.getActiveSessionId();
        // Example: active ID "s1" with a null mode gives byte 1, the string "s1", the passive ID
        // strings, then a lone 0 byte.
        if (activeSessionId == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, activeSessionId);
        }
        writeStrings(out, connectedClientDetails.getPassiveSessionIds());
        final Gateway.ConfigurationMode configurationMode = connectedClientDetails.getConfigurationMode();
        if (configurationMode == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeByte(out, ConfigurationModeConvertor.toByte(configurationMode));
        }
    }

    @Override
    protected GatewayConnectedClientDetails readUnchecked(InputStream in) throws IOException {
        final String activeSessionId;
        final int activeSessionIdOption = EncodedDataCodec.readByte(in);
        if (activeSessionIdOption == 0) {
            activeSessionId = null;
        } else if (activeSessionIdOption == 1) {
            activeSessionId = EncodedDataCodec.readString(in);
        } else {
            // Any flag other than 0 or 1 means the bytes do not follow this layout, so decoding
            // fails here rather than misreading later fields.
            throw new IOException("Invalid active sessionId option " + activeSessionIdOption);
        }
        // The strings are copied into a HashSet, so an ID repeated in the stream appears only once
        // in the result.
        final Set<String> passiveSessionIds = new HashSet<>(readStrings(in));
        final Gateway.ConfigurationMode configurationMode;
        final int modeOption = EncodedDataCodec.readByte(in);
        if (modeOption == 0) {
            configurationMode = null;
        } else if (modeOption == 1) {
            configurationMode = ConfigurationModeConvertor.fromByte(EncodedDataCodec.readByte(in));
        } else {
            throw new IOException("Invalid configuration mode option " + modeOption);
        }
        return new GatewayConnectedClientDetails(activeSessionId, passiveSessionIds, configurationMode);
    }
}
