/*
 * Defines the single data type for raw byte values by handing AbstractDataType its name, value and
 * internal classes and the conversions between them; since any byte sequence is acceptable, both
 * validate overloads do nothing.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;

/**
 * A {@link DataType} implementation for
 * {@link com.dortaria.diffusion.datatype.Bytes} and
 * {@link com.dortaria.diffusion.io.bytes.IBytes}.
 */
public final class BytesDataType extends AbstractDataType<IBytes, ArrayIBytes> {

    /**
     * The only instance, because the constructor is private.
     */
    public static final BytesDataType INSTANCE = new BytesDataType();

    private BytesDataType() {
        // Values become the internal array form through toArrayIBytes and come back by plain
        // casts.
        super(
            "bytes",
            IBytes.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            ArrayIBytes.class::cast,
            IBytes.class::cast,
            Collections.emptyMap(),
            true);
    }

    /**
     * No byte content is rejected, so this never throws.
     */
    @Override
    public void validate(IBytes value) {
        // Nothing to do
    }

    @Override
    public void validate(Bytes value) {
        // Nothing to do
    }

}
