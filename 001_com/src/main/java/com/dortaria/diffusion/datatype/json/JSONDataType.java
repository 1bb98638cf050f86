package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * The data type of {@link JSON} values.
 */
public interface JSONDataType extends DataType<JSON> {

    /**
     * Parse JSON text into a value.
     *
     * @param json a single JSON value as text
     * @return the value
     * @throws InvalidDataException if the text is not a single JSON value
     */
    JSON fromJsonString(String json) throws InvalidDataException;
}
