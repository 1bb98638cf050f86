/*
 * Encodes a licence replacement outcome as a boolean flag followed by a message string, and
 * decodes the two in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ReplaceLicenceResponse}. Writes accepted, message, in that order.
 */
@Immutable
@CommandSerialiser(spec = "replace-licence-response", valueType = ReplaceLicenceResponse.class)
public final class ReplaceLicenceResponseSerialiser extends AbstractSerialiser<ReplaceLicenceResponse> {


    /**
     * Constructor.
     */
    public ReplaceLicenceResponseSerialiser() {
    }

    @Override
    public void write(OutputStream out, ReplaceLicenceResponse value) throws IOException {
        // For an accepted licence with message "ok", the stream holds the boolean true and then
        // the string "ok".
        EncodedDataCodec.writeBoolean(out, value.isAccepted());
        EncodedDataCodec.writeString(out, value.getMessage());
    }

    @Override
    protected ReplaceLicenceResponse readUnchecked(InputStream in) throws IOException {
        // The flag must be read before the message, matching the write order; reversing either
        // side would read string data as the boolean.
        final boolean accepted = EncodedDataCodec.readBoolean(in);
        final String message = EncodedDataCodec.readString(in);
        return new ReplaceLicenceResponse(accepted, message);
    }
}
