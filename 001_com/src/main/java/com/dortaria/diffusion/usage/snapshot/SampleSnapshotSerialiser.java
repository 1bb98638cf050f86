/*
 * Writes a SampleSnapshot as its snapshot number, time and type byte, then its string-valued
 * details and long-valued details as two separate maps. readUnchecked reads them back in the same
 * order to rebuild the snapshot. The two detail maps come from the snapshot's package-private
 * getters rather than from the merged details map, so each value keeps its own wire type.
 * UsageSnapshotSerialiser embeds this format inside its own.
 */
package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for sample snapshot objects.
 */
@Immutable
@CommandSerialiser(spec = "protocol28-sample-snapshot", valueType = SampleSnapshot.class)
public final class SampleSnapshotSerialiser extends AbstractSerialiser<SampleSnapshot> {

    /**
     * These wire numbers are separate from the enum's char codes; for example, SNAPSHOT_PERIODIC
     * is written as 1, not 'P'. Changing them would make existing encoded data decode as a
     * different type.
     */
    private static final EnumConverter<SampleSnapshotType> CONVERTER = new EnumConverter.Builder<>(
        SampleSnapshotType.class)
            .bimap(0, SampleSnapshotType.SNAPSHOT_START_UP)
            .bimap(1, SampleSnapshotType.SNAPSHOT_PERIODIC)
            .bimap(2, SampleSnapshotType.SNAPSHOT_SHUTDOWN)
            .build();

    @Override
    public void write(OutputStream out, SampleSnapshot sampleSnapshot) throws IOException {
        EncodedDataCodec.writeInt32(out, sampleSnapshot.getSnapshotNumber());
        EncodedDataCodec.writeInt64(out, sampleSnapshot.getSnapshotTime());
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(sampleSnapshot.getSampleSnapshotType()));
        writeStringMap(out, sampleSnapshot.getStringDetails());
        // Long details use writeMap with a string key writer and a 64-bit value writer, which
        // matches the readMap call in readUnchecked.
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeInt64, sampleSnapshot.getLongDetails());
    }

    @Override
    protected SampleSnapshot readUnchecked(InputStream in) throws IOException {
        int snapshotNumber = EncodedDataCodec.readInt32(in);
        long snapshotTime = EncodedDataCodec.readInt64(in);
        SampleSnapshotType sampleSnapshotType = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        Map<String, String> stringDetails = readStringMap(in);
        // The constructor merges both maps into details. A key present in both ends up with its
        // long value there, because longDetails is added second.
        Map<String, Long> longDetails = readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readInt64);

        return new SampleSnapshot(
            snapshotNumber,
            snapshotTime,
            sampleSnapshotType,
            stringDetails,
            longDetails);
    }
}
