/*
 * Encodes an AddTopicResult as one byte, using a two-way table between constants and numbers that
 * is built once. write maps a constant to its number, and readUnchecked maps the byte it reads
 * back to a constant.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AddTopicResult}: one byte, 0 for CREATED and 1 for EXISTS.
 */
@Immutable
@CommandSerialiser(spec = "add-topic-result", valueType = AddTopicResult.class)
public final class AddTopicResultSerialiser extends AbstractSerialiser<AddTopicResult> {

    /**
     * Explicit numbers rather than ordinals, so the wire values stay 0 for CREATED and 1 for
     * EXISTS even if AddTopicResult's constants are reordered or extended.
     */
    private static final EnumConverter<AddTopicResult> CONVERTER =
        new EnumConverter.Builder<>(AddTopicResult.class)
            .bimap(0, AddTopicResult.CREATED)
            .bimap(1, AddTopicResult.EXISTS)
            .build();

    @Override
    public void write(OutputStream out, AddTopicResult value) throws IOException {
        // For example, CREATED goes out as byte 0 and EXISTS as byte 1.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(value));
    }

    @Override
    protected AddTopicResult readUnchecked(InputStream in) throws IOException {
        // Reads exactly one byte, the same width write produces, and hands it to the table for the
        // reverse mapping.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
