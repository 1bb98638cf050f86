package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.usage.UsageType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Usage snapshot.
 */
@Immutable
public final class UsageSnapshot {

    /**
     * The sample snapshot is held by reference and not copied, so this object is only as
     * unchanging as that snapshot.
     */
    private final String licenceUuid;
    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final String serverName;
    private final UsageType usageType;
    private final SampleSnapshot sampleSnapshot;
    /**
     * The version is a single byte and is encoded last on the wire.
     */
    private final byte version;

    /**
     * Create an instance.
     *
     * @param licenceUuid the licence UUID of the licence in use.
     * @param instanceIdentifier the instance identifier of the server generating the snapshot.
     * @param instanceStartTime the start time of the server generating the snapshot.
     * @param serverName the server name.
     * @param usageType the type of usage.
     * @param sampleSnapshot the snapshot.
     * @param version the version of the snapshot.
     */
    public UsageSnapshot(String licenceUuid,
        String instanceIdentifier,
        long instanceStartTime,
        String serverName,
        UsageType usageType,
        SampleSnapshot sampleSnapshot,
        byte version) {
        // No argument is checked, and nulls are stored as given.
        this.licenceUuid = licenceUuid;
        this.instanceIdentifier = instanceIdentifier;
        this.instanceStartTime = instanceStartTime;
        this.serverName = serverName;
        this.usageType = usageType;
        this.sampleSnapshot = sampleSnapshot;
        this.version = version;
    }

    /**
     * Provides the licence UUID.
     * @return the licence UUID.
     */
    public String getLicenceUuid() {
        return licenceUuid;
    }

    /**
     * Provides the instance identifier of the server taking the snapshot.
     * @return the instance identifier.
     */
    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    /**
     * Provides the start time of the server taking the snapshot.
     * @return the start time.
     */
    public long getInstanceStartTime() {
        return instanceStartTime;
    }

    /**
     * Provides the server name.
     * @return the server name.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Provides the type of usage.
     * @return the type of usage.
     */
    public UsageType getUsageType() {
        return usageType;
    }

    /**
     * Provides the snapshot.
     * @return the snapshot.
     */
    public SampleSnapshot getSampleSnapshot() {
        return sampleSnapshot;
    }

    /**
     * Flag indicating if this is a shut down snapshot.
     * @return {@code true} if shutting down, {@code false} otherwise.
     */
    public boolean isShutDown() {
        // This throws NullPointerException if the sample snapshot is null. Start-up and periodic
        // snapshots both give false.
        return sampleSnapshot.getSampleSnapshotType() == SampleSnapshotType.SNAPSHOT_SHUTDOWN;
    }

    /**
     * Provides the version of the snapshot.
     * @return the version.
     */
    public byte getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "UsageSnapshot{" +
            "licenceUuid='" + licenceUuid + '\'' +
            ", instanceIdentifier='" + instanceIdentifier + '\'' +
            ", instanceStartTime=" + instanceStartTime +
            ", serverName='" + serverName + '\'' +
            ", usageType='" + usageType + '\'' +
            ", sampleSnapshot=" + sampleSnapshot +
            ", version=" + version +
            '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsageSnapshot)) {
            return false;
        }
        UsageSnapshot otherUsageSnapshot = (UsageSnapshot) other;
        // All seven fields take part. String fields may be null because they compare through
        // Objects.equals, and the sample snapshot compares down to its merged details.
        return instanceStartTime == otherUsageSnapshot.instanceStartTime &&
            Objects.equals(licenceUuid, otherUsageSnapshot.licenceUuid) &&
            Objects.equals(instanceIdentifier, otherUsageSnapshot.instanceIdentifier) &&
            Objects.equals(serverName, otherUsageSnapshot.serverName) &&
            usageType == otherUsageSnapshot.usageType &&
            Objects.equals(sampleSnapshot, otherUsageSnapshot.sampleSnapshot) &&
            version == otherUsageSnapshot.version;
    }

    @Override
    public int hashCode() {
        // This hashes the same fields that equals compares, which keeps the two consistent.
        return Objects
            .hash(licenceUuid, instanceIdentifier, instanceStartTime, serverName, usageType, sampleSnapshot, version);
    }

}
