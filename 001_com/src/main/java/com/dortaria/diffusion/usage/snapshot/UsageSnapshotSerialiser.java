/*
 * Encodes a UsageSnapshot as the licence UUID, instance identifier, start time, server name and a
 * usage-type byte. The nested sample snapshot follows through the injected
 * SampleSnapshotSerialiser, and the version byte comes last. readUnchecked mirrors write field by
 * field, so both must change together. Since the version follows the nested snapshot, it can only
 * be read once the sample snapshot has been fully consumed.
 */
package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.usage.UsageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for usage snapshot objects.
 */
@Immutable
@CommandSerialiser(spec = "protocol28-usage-snapshot", valueType = UsageSnapshot.class)
public final class UsageSnapshotSerialiser extends AbstractSerialiser<UsageSnapshot> {

    /**
     * These usage-type wire numbers are separate from the enum's char codes: USAGE_COLLECTOR is 0,
     * USAGE_PROVIDER is 1 and NONE is 2.
     */
    private static final EnumConverter<UsageType> TYPE_CONVERTER = new EnumConverter.Builder<>(UsageType.class)
            .bimap(0, UsageType.USAGE_COLLECTOR)
            .bimap(1, UsageType.USAGE_PROVIDER)
            .bimap(2, UsageType.NONE)
            .build();

    /**
     * Supplied by the constructor and used in both directions, so the nested snapshot is written
     * and read with the same format.
     */
    private final SampleSnapshotSerialiser sampleSnapshotSerialiser;

    /**
     * Create an instance.
     * @param sampleSnapshotSerialiser the serialiser for sample snapshots.
     */
    public UsageSnapshotSerialiser(SampleSnapshotSerialiser sampleSnapshotSerialiser) {
        this.sampleSnapshotSerialiser = sampleSnapshotSerialiser;
    }

    @Override
    public void write(OutputStream out, UsageSnapshot usageSnapshot) throws IOException {
        EncodedDataCodec.writeString(out, usageSnapshot.getLicenceUuid());
        EncodedDataCodec.writeString(out, usageSnapshot.getInstanceIdentifier());
        EncodedDataCodec.writeInt64(out, usageSnapshot.getInstanceStartTime());
        EncodedDataCodec.writeString(out, usageSnapshot.getServerName());
        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(usageSnapshot.getUsageType()));
        // The nested snapshot is written straight into the same stream with no length prefix added
        // here. Its reader must therefore consume exactly the bytes its writer produced.
        sampleSnapshotSerialiser.write(out, usageSnapshot.getSampleSnapshot());
        EncodedDataCodec.writeByte(out, usageSnapshot.getVersion());
    }

    @Override
    protected UsageSnapshot readUnchecked(InputStream in) throws IOException {
        String licenceUuid = EncodedDataCodec.readString(in);
        String instanceIdentifier = EncodedDataCodec.readString(in);
        long instanceStartTime = EncodedDataCodec.readInt64(in);
        String serverName = EncodedDataCodec.readString(in);
        UsageType usageType = TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        SampleSnapshot sampleSnapshot = sampleSnapshotSerialiser.read(in);
        // The version is read last, after the nested snapshot, which matches its position in
        // write.
        byte version = EncodedDataCodec.readByte(in);
        return new UsageSnapshot(
            licenceUuid,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            usageType,
            sampleSnapshot,
            version);
    }
}
