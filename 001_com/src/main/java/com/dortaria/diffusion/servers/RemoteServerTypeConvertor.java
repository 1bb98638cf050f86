package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import net.jcip.annotations.Immutable;

/**
 * Convertor for the {@link Type} enumeration.
 */
@Immutable
final class RemoteServerTypeConvertor {

    /**
     * Conversion table.
     */
    private static final EnumConverter<Type> TYPE_CONVERTOR =
        new EnumConverter.Builder<>(Type.class)
            .bimap((byte) 1, Type.SECONDARY_INITIATOR)
            .bimap((byte) 2, Type.PRIMARY_INITIATOR)
            .bimap((byte) 3, Type.SECONDARY_ACCEPTOR)
            .build();
    /**
     * Prevent instantiation.
     * */
    private RemoteServerTypeConvertor() {
    }

    /**
     * Get the type from the byte representation on the wire.
     *
     * @param byteValue - The byte value
     *
     * @return The type.
     */
    /*package*/ static Type fromByte(byte byteValue) {
        // Behaviour on an unmapped byte is whatever EnumConverter does.
        return TYPE_CONVERTOR.fromByte(byteValue);
    }

    /**
     * Get the byte representation on the wire from the type.
     *
     * @return The byte representation.
     */
    /* package */ static byte toByte(Type type) {
        return TYPE_CONVERTOR.toByte(type);
    }

}
