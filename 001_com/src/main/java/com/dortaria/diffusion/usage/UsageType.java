package com.dortaria.diffusion.usage;

/**
 * Describes the type for a usage snapshot.
 */
public enum UsageType {

    /**
     * Usage collector.
     */
    USAGE_COLLECTOR('C'),
    /**
     * Usage provider.
     */
    USAGE_PROVIDER('P'),
    /**
     * None.
     */
    NONE('N');

    /**
     * This character code is separate from the byte that UsageSnapshotSerialiser puts on the wire.
     */
    private final char code;

    UsageType(char code) {
        this.code = code;
    }

    /**
     * @return the code mapping to the usage type.
     */
    public char getCode() {
        return code;
    }
}
