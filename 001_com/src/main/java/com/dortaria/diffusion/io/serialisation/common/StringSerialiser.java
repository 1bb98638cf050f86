/*
 * Encodes String values to a stream and decodes them back through EncodedDataCodec; it has no
 * fields, so the one instance that SerialisationContext creates can be shared.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for strings: a length-prefixed UTF-8 encoding.
 */
@Immutable
public final class StringSerialiser extends AbstractSerialiser<String> {

    /**
     * This is the same codec call that writeStrings and writeStringMap make for each element, so a
     * lone string and a string inside those collections are encoded the same way.
     */
    @Override
    public void write(OutputStream out, String value) throws IOException {
        EncodedDataCodec.writeString(out, value);
    }

    /**
     * Any runtime exception thrown here reaches callers as an IOException through
     * AbstractSerialiser.read.
     */
    @Override
    protected String readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readString(in);
    }
}
