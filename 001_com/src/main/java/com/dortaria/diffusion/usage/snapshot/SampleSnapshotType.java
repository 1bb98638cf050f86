package com.dortaria.diffusion.usage.snapshot;

/**
 * Describes the type of usage snapshot.
 */
public enum SampleSnapshotType {

    /**
     * Start up.
     */
    SNAPSHOT_START_UP('U'),
    /**
     * Periodic.
     */
    SNAPSHOT_PERIODIC('P'),
    /**
     * Shut down.
     */
    SNAPSHOT_SHUTDOWN('D');

    /**
     * This character code is not the wire byte, which SampleSnapshotSerialiser assigns separately.
     */
    private final char code;

    SampleSnapshotType(char code) {
        this.code = code;
    }

    /**
     * @return the code mapping to snapshot type.
     */
    public char getCode() {
        return code;
    }
}
