package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.datatype.DataType;

/**
 * The value types that are supported when comparing the value of a topic with
 * a value supplied by the constraint.
 *
 */
public enum ConstraintValueType {
    /**
     * No value.
     */
    NULL,
    /**
     * UTF-8 string value.
     */
    STRING,
    /**
     * 64bit signed integer value. This is then converted to the size and
     * signedness supported by the data type at the appropriate index.
     */
    INT64,
    /**
     * 64bit floating point value. This is then converted into the size
     * supported by the data type at the appropriate index.
     */
    DOUBLE,
    /**
     * Binary data value.
     */
    BINARY,
    /**
     * The encoded bytes of a JSON value.
     */
    JSON,

    /**
     * RecordV2 data type.
     */
    RECORD_V2,

    /**
     * Boolean value.
     */
    BOOLEAN,

    /**
     * Byte codes come from the explicit mapping in CONVERTOR, not from declaration order.
     */
    ;

    /**
     * Each code maps both ways and is written into serialised conditions, so codes must stay
     * stable and unique.
     */
    private static final EnumConverter<ConstraintValueType> CONVERTOR =
            new EnumConverter.Builder<>(ConstraintValueType.class)
                    .bimap(0, NULL)
                    .bimap(1, STRING)
                    .bimap(2, INT64)
                    .bimap(3, DOUBLE)
                    .bimap(4, BINARY)
                    .bimap(5, JSON)
                    .bimap(6, RECORD_V2)
                    .bimap(7, BOOLEAN)
                    .build();

    static ConstraintValueType fromByte(final byte b) {
        return CONVERTOR.fromByte(b);
    }

    static byte toByte(final ConstraintValueType operator) {
        return CONVERTOR.toByte(operator);
    }

    /**
     * Takes a {@link DataType} and returns the associated {@link ConstraintValueType}.
     *
     * @param dataType the data type to convert
     * @return the converted value
     */
    public static ConstraintValueType fromDataType(final DataType<?> dataType) {
        // NULL and BOOLEAN are never returned here. Any type name not listed throws
        // IllegalStateException.
        switch (dataType.getTypeName()) {
            case "binary":
                return ConstraintValueType.BINARY;
            case "double":
                return ConstraintValueType.DOUBLE;
            case "int64":
                return ConstraintValueType.INT64;
            case "json":
                return ConstraintValueType.JSON;
            case "record_v2":
                return ConstraintValueType.RECORD_V2;
            case "string":
                return ConstraintValueType.STRING;
            default:
                throw new IllegalStateException(dataType.toString());
        }
    }
}
