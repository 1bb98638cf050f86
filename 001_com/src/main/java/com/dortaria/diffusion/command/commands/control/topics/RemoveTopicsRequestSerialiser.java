/*
 * Encodes a RemoveTopicsRequest as nothing but its selector string. Because there is a single
 * field, there is no order to keep in step, only the string encoding itself.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RemoveTopicsRequest}. Writes selector, in that order.
 */
@Immutable
@CommandSerialiser(spec = "remove-topics-request", valueType = RemoveTopicsRequest.class)
public final class RemoveTopicsRequestSerialiser extends AbstractSerialiser<RemoveTopicsRequest> {


    /**
     * Constructor.
     */
    public RemoveTopicsRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, RemoveTopicsRequest value) throws IOException {
        // The selector is the whole payload.
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected RemoveTopicsRequest readUnchecked(InputStream in) throws IOException {
        // Reads the one string write produced and wraps it in a new request.
        final String selector = EncodedDataCodec.readString(in);
        return new RemoveTopicsRequest(selector);
    }
}
