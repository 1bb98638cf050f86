/*
 * Writes a check result as one byte for the connection state followed by the failure message. It
 * reads them back in the same order to build a CheckRemoteServerResultImpl.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link CheckRemoteServerResult}: the state byte, then the failure message.
 */
@CommandSerialiser(spec = "check-remote-server-result", valueType = CheckRemoteServerResult.class)
public final class CheckRemoteServerResultSerialiser extends AbstractSerialiser<CheckRemoteServerResult> {

    /**
     * These byte values are part of the encoding, so changing one breaks agreement with any peer
     * still using the old number. For example, RETRYING is always written as 2 and 2 is read back
     * as RETRYING.
     */
    private static final EnumConverter<ConnectionState> STATES =
        new EnumConverter.Builder<>(ConnectionState.class)
            .bimap(0, ConnectionState.INACTIVE)
            .bimap(1, ConnectionState.CONNECTED)
            .bimap(2, ConnectionState.RETRYING)
            .bimap(3, ConnectionState.FAILED)
            .bimap(4, ConnectionState.MISSING)
            .build();

    @Override
    public void write(OutputStream out, CheckRemoteServerResult value) throws IOException {
        // The state byte must come before the message, because readUnchecked reads them in that
        // order.
        EncodedDataCodec.writeByte(out, STATES.toByte(value.getConnectionState()));
        EncodedDataCodec.writeString(out, value.getFailureMessage());
    }

    @Override
    protected CheckRemoteServerResult readUnchecked(InputStream in) throws IOException {
        final ConnectionState state = STATES.fromByte(EncodedDataCodec.readByte(in));
        // The state is decoded first, then the message, mirroring write.
        return new CheckRemoteServerResultImpl(state, EncodedDataCodec.readString(in));
    }
}
