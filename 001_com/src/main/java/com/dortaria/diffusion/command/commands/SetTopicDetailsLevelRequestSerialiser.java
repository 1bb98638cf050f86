/*
 * Encodes a topic details level as one byte holding its enum position, and decodes that byte with
 * a range check.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetTopicDetailsLevelRequest}: one byte, the level's position.
 */
@Immutable
@CommandSerialiser(spec = "set-topic-details-level-request", valueType = SetTopicDetailsLevelRequest.class)
public final class SetTopicDetailsLevelRequestSerialiser extends AbstractSerialiser<SetTopicDetailsLevelRequest> {

    /**
     * Cached once because values() returns a new array on each call. Positions follow declaration
     * order (BASIC 0, SCHEMA 1, FULL 2), so reordering the constants changes the bytes.
     */
    private static final SetTopicDetailsLevelRequest[] LEVELS = SetTopicDetailsLevelRequest.values();

    @Override
    public void write(OutputStream out, SetTopicDetailsLevelRequest value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.ordinal());
    }

    @Override
    protected SetTopicDetailsLevelRequest readUnchecked(InputStream in) throws IOException {
        final byte level = EncodedDataCodec.readByte(in);
        // A byte is signed, so both ends are checked; 3 or -1 fails here rather than with an array
        // index error.
        if (level < 0 || level >= LEVELS.length) {
            throw new IOException("Invalid topic details level " + level);
        }
        return LEVELS[level];
    }
}
