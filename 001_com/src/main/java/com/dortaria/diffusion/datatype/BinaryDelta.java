package com.dortaria.diffusion.datatype;

/**
 * A delta between two binary values, produced by the binary {@link DeltaType} of a {@link DataType}.
 */
public interface BinaryDelta {

    /**
     * Whether applying the delta changes a value.
     *
     * @return false if this delta leaves any value unchanged
     */
    boolean hasChanges();
}
