package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.DataType;

/**
 * The data type of {@link Binary} values, which may hold any bytes.
 */
public interface BinaryDataType extends DataType<Binary> {
}
