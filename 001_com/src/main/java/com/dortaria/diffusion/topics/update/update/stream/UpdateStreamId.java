package com.dortaria.diffusion.topics.update.update.stream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies an update stream at the server.
 */
@Immutable
public final class UpdateStreamId {

    private final int partitionId;
    private final long instance;
    private final long generation;

    /**
     * Constructor.
     *
     * @param partitionId partition the stream belongs to
     * @param instance instance of the stream within its partition
     * @param generation generation of the topic the stream updates
     */
    public UpdateStreamId(int partitionId, long instance, long generation) {
        // No range checks are made. Any int partition and any long instance or generation is
        // accepted, negatives included.
        this.partitionId = partitionId;
        this.instance = instance;
        this.generation = generation;
    }

    /**
     * @return the partition the stream belongs to
     */
    public int getPartitionId() {
        return partitionId;
    }

    /**
     * @return the instance of the stream within its partition
     */
    public long getInstance() {
        return instance;
    }

    /**
     * @return the generation of the topic the stream updates
     */
    public long getGeneration() {
        return generation;
    }

    /**
     * All three fields take part, so the same instance and generation in different partitions are
     * different streams. Identifiers read in protocol 15 form always have partition 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UpdateStreamId that = (UpdateStreamId) o;
        return partitionId == that.partitionId
            && instance == that.instance
            && generation == that.generation;
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(partitionId, instance, generation);
    }

    @Override
    public String toString() {
        return "UpdateStreamId[" +
            "partitionId=" + partitionId +
            ", instance=" + instance +
            ", generation=" + generation +
            ']';
    }
}
