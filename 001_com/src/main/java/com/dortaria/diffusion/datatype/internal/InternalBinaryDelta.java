package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * The operations of the {@link BinaryDelta} implementations of this package.
 */
public interface InternalBinaryDelta extends BinaryDelta {

    /**
     * @return the length of the serialised form
     */
    int length();

    /**
     * @return the serialised form
     */
    IBytes toIBytes();

    /**
     * Apply the delta to a value.
     *
     * @param oldValue the value
     * @return the new value
     * @throws InvalidDataException if the delta does not fit the value
     */
    IBytes apply(ArrayIBytes oldValue) throws InvalidDataException;

    /**
     * @return a parser over the edits of the delta
     */
    BinaryDeltaParser createParser();
}
