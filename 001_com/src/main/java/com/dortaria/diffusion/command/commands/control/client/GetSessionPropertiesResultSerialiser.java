/*
 * Encodes a session properties result as one presence byte followed, only when properties exist,
 * by a string map, and decodes it by reading the byte first and then the map if one follows.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetSessionPropertiesResult}: a byte 0 for an unknown session, or a byte 1
 * followed by the properties.
 */
@Immutable
@CommandSerialiser(spec = "get-session-properties-result", valueType = GetSessionPropertiesResult.class)
public final class GetSessionPropertiesResultSerialiser extends AbstractSerialiser<GetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, GetSessionPropertiesResult value) throws IOException {
        // A result with null properties, such as NO_SUCH_SESSION, is encoded as the lone byte 0
        // with nothing after it.
        if (value.getProperties() == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            SerialisationUtils.writeStringMap(out, value.getProperties());
        }
    }

    @Override
    protected GetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {
        // Any byte other than 0 counts as present, so a string map must follow it.
        if (EncodedDataCodec.readByte(in) == 0) {
            // Returns the shared constant, which equals any other result whose properties are
            // null.
            return GetSessionPropertiesResult.NO_SUCH_SESSION;
        }
        return new GetSessionPropertiesResult(SerialisationUtils.readStringMap(in));
    }
}
