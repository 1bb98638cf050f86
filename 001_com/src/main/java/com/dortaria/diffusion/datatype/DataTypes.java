package com.dortaria.diffusion.datatype;

import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;

/**
 * A set of {@link DataType} definitions, which can be accessed by class, value type, or name.
 *
 */
public interface DataTypes {

    /**
     * Built-in DataType names.
     *
     */
    String BINARY_DATATYPE_NAME = "binary";

    /**
     * Built-in DataType names.
     *
     */
    String DOUBLE_DATATYPE_NAME = "double";

    /**
     * Built-in DataType names.
     *
     */
    String INT64_DATATYPE_NAME = "int64";

    /**
     * Built-in DataType names.
     *
     */
    String JSON_DATATYPE_NAME = "json";

    /**
     * Built-in DataType names.
     *
     */
    String STRING_DATATYPE_NAME = "string";

    /**
     * Built-in DataType names.
     *
     */
    String RECORD_V2_DATATYPE_NAME = "record_v2";

    /**
     * Return the JSON DataType.
     *
     * @return the DataType
     */
    JSONDataType json();

    /**
     * Return the Binary DataType.
     *
     * @return the DataType
     */
    BinaryDataType binary();

    /**
     * Return the RecordV2 DataType.
     *
     * @return the DataType
     */
    RecordV2DataType recordV2();

    /**
     * Return the DataType to parse and write Java {@link Double} values as real numbers.
     *
     * @return the DataType
     */
    DataType<Double> doubleFloat();

    /**
     * Return the DataType to parse and write Java {@link Long} values as integers.
     *
     * @return the DataType
     */
    DataType<Long> int64();

    /**
     * Return the DataType to parse and write Java {@link String} values.
     *
     * @return the DataType
     */
    DataType<String> string();

    /**
     * Return the DataType that is registered for a specified name.
     *
     * @param name the name of the DataType
     * @return the DataType
     */
    DataType<?> getByName(String name);

    /**
     * Ensure that there is a DataType for a specified value class.
     *
     * @param clazz the class to be supported
     */
    void validateValueClass(Class<?> clazz);

    /**
     * Return the DataType for a specified value class.
     *
     * @param <V> the value type class
     * @param clazz the value class
     * @return the DataType
     */
    <V> DataType<V> getByClass(Class<V> clazz);
}
