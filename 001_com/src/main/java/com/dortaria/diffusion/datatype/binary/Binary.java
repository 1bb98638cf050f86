package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * An immutable binary value, the value type of {@link BinaryDataType}.
 */
public interface Binary extends Bytes {
}
