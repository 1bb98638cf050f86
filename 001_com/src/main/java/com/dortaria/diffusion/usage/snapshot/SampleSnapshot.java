package com.dortaria.diffusion.usage.snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Snapshot of usage taken at a given moment in time.
 */
@Immutable
public final class SampleSnapshot {

    private final int snapshotNumber;
    private final long snapshotTime;
    private final SampleSnapshotType sampleSnapshotType;
    /**
     * The typed maps feed serialisation, and details merges both for callers. All three are
     * copies, so later changes to the caller's maps do not show here.
     */
    private final Map<String, String> stringDetails = new HashMap<>();
    private final Map<String, Long> longDetails = new HashMap<>();
    private final Map<String, Object> details = new HashMap<>();

    /**
     * Create an instance.
     *
     * @param snapshotNumber the number of the snapshot (which cycle).
     * @param snapshotTime the time at which the snapshot was taken.
     * @param sampleSnapshotType the type of the snapshot.
     * @param stringDetails strings of fields in the snapshot.
     * @param longDetails longs of fields in the snapshot.
     */
    public SampleSnapshot(int snapshotNumber,
        long snapshotTime,
        SampleSnapshotType sampleSnapshotType,
        Map<String, String> stringDetails,
        Map<String, Long> longDetails) {
        this.snapshotNumber = snapshotNumber;
        this.snapshotTime = snapshotTime;
        this.sampleSnapshotType = sampleSnapshotType;
        // A null map is not accepted, because putAll throws NullPointerException.
        this.stringDetails.putAll(stringDetails);
        this.longDetails.putAll(longDetails);
        // Long details are merged last, so a key present in both inputs keeps its long value in
        // details. Each typed map keeps its own entry.
        this.details.putAll(stringDetails);
        this.details.putAll(longDetails);
    }

    /**
     * Provide the snapshot number.
     * @return the snapshot number.
     */
    public int getSnapshotNumber() {
        return snapshotNumber;
    }

    /**
     * Provide the snapshot time.
     * @return the time the snapshot was taken.
     */
    public long getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * Provide the type of the snapshot.
     * @return the snapshot type.
     */
    public SampleSnapshotType getSampleSnapshotType() {
        return sampleSnapshotType;
    }

    /**
     * Provide the snapshot details.
     * @return the snapshot details.
     */
    public Map<String, Object> getDetails() {
        // Callers get the internal map, not a copy. Changing it would change this snapshot's
        // equality and hash code.
        return details;
    }

    @Override
    public String toString() {
        return "SampleSnapshot" +
            "{snapshotNumber=" + snapshotNumber +
            ", snapshotTime=" + snapshotTime +
            ", usageSnapshotType=" + sampleSnapshotType +
            ", detailsSize=" + details.size() +
            '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SampleSnapshot)) {
            return false;
        }
        SampleSnapshot otherSampleSnapshot = (SampleSnapshot) other;
        // Only the merged details are compared, so the typed maps matter only through it.
        return snapshotNumber == otherSampleSnapshot.snapshotNumber &&
            snapshotTime == otherSampleSnapshot.snapshotTime &&
            sampleSnapshotType == otherSampleSnapshot.sampleSnapshotType &&
            Objects.equals(details, otherSampleSnapshot.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotNumber, snapshotTime, sampleSnapshotType, details);
    }

    /**
     * This is package-private so that only the serialiser sees the split between strings and
     * longs.
     */
    Map<String, String> getStringDetails() {
        return stringDetails;
    }

    Map<String, Long> getLongDetails() {
        return longDetails;
    }

}
