/*
 * Writes and reads update stream identifiers as a 32-bit partition followed by 64-bit instance and
 * generation values. It also offers static helpers for a shorter form that leaves out the
 * partition. Both forms put instance before generation, so the two differ only in the leading
 * partition field.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamId}: the partition, the instance, then the generation.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-id", valueType = UpdateStreamId.class)
public final class UpdateStreamIdSerialiser extends AbstractSerialiser<UpdateStreamId> {

    @Override
    public void write(OutputStream out, UpdateStreamId value) throws IOException {
        // Field order here must match readUnchecked exactly; swapping any two writes would hand
        // values to the wrong fields on read, with no error raised.
        EncodedDataCodec.writeInt32(out, value.getPartitionId());
        EncodedDataCodec.writeInt64(out, value.getInstance());
        EncodedDataCodec.writeInt64(out, value.getGeneration());
    }

    @Override
    protected UpdateStreamId readUnchecked(InputStream in) throws IOException {
        final int partitionId = EncodedDataCodec.readInt32(in);
        final long instance = EncodedDataCodec.readInt64(in);
        final long generation = EncodedDataCodec.readInt64(in);
        return new UpdateStreamId(partitionId, instance, generation);
    }

    /**
     * Writes an identifier in the protocol 15 form, which has no partition.
     */
    static void writeWithoutPartition(OutputStream out, UpdateStreamId value) throws IOException {
        // Writes the same two fields as the full form but without the leading partition, so the
        // partition value is lost.
        EncodedDataCodec.writeInt64(out, value.getInstance());
        EncodedDataCodec.writeInt64(out, value.getGeneration());
    }

    /**
     * Reads an identifier in the protocol 15 form; its partition is 0.
     */
    static UpdateStreamId readWithoutPartition(InputStream in) throws IOException {
        final long instance = EncodedDataCodec.readInt64(in);
        final long generation = EncodedDataCodec.readInt64(in);
        // The partition is fixed at 0; for example, instance 7 and generation 2 read back as
        // partition 0, instance 7, generation 2.
        return new UpdateStreamId(0, instance, generation);
    }
}
