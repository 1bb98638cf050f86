/*
 * Encodes Integer values with EncodedDataCodec's 32-bit encoding and decodes them with the
 * matching read; it is stateless, so SerialisationContext can build one instance through the
 * implicit public constructor and share it.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for integers: a 32 bit varint.
 */
@Immutable
public final class IntegerSerialiser extends AbstractSerialiser<Integer> {

    @Override
    public void write(OutputStream out, Integer value) throws IOException {
        EncodedDataCodec.writeInt32(out, value);
    }

    /**
     * Must consume exactly the bytes that write produced, because in a collection the next element
     * starts right after them.
     */
    @Override
    protected Integer readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readInt32(in);
    }
}
