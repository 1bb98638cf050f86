package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link ConnectionOption} values to and from their byte on the wire.
 */
@Immutable
final class RemoteServerConnectionOptionConverter {

    /**
     * These are the option bytes on the wire, starting at 1. A number must stay the same once
     * peers use it.
     */
    private static final EnumConverter<ConnectionOption> CONVERTER =
        new EnumConverter.Builder<>(ConnectionOption.class)
            .bimap(1, ConnectionOption.RECONNECTION_TIMEOUT)
            .bimap(2, ConnectionOption.RETRY_DELAY)
            .bimap(3, ConnectionOption.RECOVERY_BUFFER_SIZE)
            .bimap(4, ConnectionOption.INPUT_BUFFER_SIZE)
            .bimap(5, ConnectionOption.OUTPUT_BUFFER_SIZE)
            .bimap(6, ConnectionOption.MAXIMUM_QUEUE_SIZE)
            .bimap(7, ConnectionOption.CONNECTION_TIMEOUT)
            .bimap(8, ConnectionOption.WRITE_TIMEOUT)
            .build();

    /**
     * Only static methods are used, so instances are never created.
     */
    private RemoteServerConnectionOptionConverter() {
    }

    /**
     * @param option the option
     * @return its byte
     */
    static byte toByte(ConnectionOption option) {
        return CONVERTER.toByte(option);
    }

    /**
     * @param value the byte
     * @return the option
     */
    static ConnectionOption fromByte(byte value) {
        return CONVERTER.fromByte(value);
    }
}
