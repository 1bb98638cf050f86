/*
 * Converts IBytes values to and from a stream by handing their byte content to the encoded data
 * codec's byte array writer and reader.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link IBytes}, written as a length-prefixed byte array.
 */
@Immutable
@CommandSerialiser(spec = "ibytes", valueType = IBytes.class)
public final class IBytesSerialiser extends AbstractSerialiser<IBytes> {

    @Override
    public void write(OutputStream out, IBytes value) throws IOException {
        EncodedDataCodec.writeByteArray(out, value.toByteArrayInternal());
    }

    @Override
    protected IBytes readUnchecked(InputStream in) throws IOException {
        // This is the inverse of write: the array that the codec reads becomes the content of the
        // new IBytes value.
        return IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    }
}
