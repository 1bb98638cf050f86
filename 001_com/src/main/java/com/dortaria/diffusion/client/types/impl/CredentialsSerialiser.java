/*
 * Turns credentials into bytes and back: write emits a type code from a fixed table and then the
 * credential bytes, and readUnchecked reads them in the same order to rebuild the value. The code
 * table is a static constant and there are no instance fields, so one instance can serve many
 * streams.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The serialiser/deserialiser of {@link Credentials} values: a type byte
 * followed by the length-prefixed bytes.
 */
@Immutable
public final class CredentialsSerialiser extends AbstractSerialiser<Credentials> {

    /**
     * The wire codes of the credential types.
     */
    private static final EnumConverter<Credentials.Type> TYPE_CONVERTER =
        new EnumConverter.Builder<>(Credentials.Type.class)
            .bimap(0, Credentials.Type.NONE)
            .bimap(1, Credentials.Type.PLAIN_PASSWORD)
            .bimap(2, Credentials.Type.CUSTOM)
            .build();

    @Override
    public void write(OutputStream out, Credentials value) throws IOException {
        // The codes 0, 1 and 2 in TYPE_CONVERTER are the bytes written and read, so changing one
        // changes the format.
        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(value.getType()));
        EncodedDataCodec.writeByteArray(out, value.toBytes());
    }

    @Override
    protected Credentials readUnchecked(InputStream in) throws IOException {
        final Credentials.Type type = TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final byte[] bytes = EncodedDataCodec.readByteArray(in);
        // Empty NONE credentials resolve to the shared NO_CREDENTIALS instance instead of a new
        // object; NONE with, say, 3 bytes still gets its own instance.
        return type == Credentials.Type.NONE && bytes.length == 0 ?
            CredentialsImpl.NO_CREDENTIALS :
            new CredentialsImpl(type, bytes);
    }
}
