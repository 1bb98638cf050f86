/*
 * Holds one instance of each of six data types and resolves them by accessor, by type name or by
 * value class. It also maps type names to topic types. The accessors and lookups return these same
 * field instances, so getByName("json") and json() give the same object. getByName throws on an
 * unknown name, while toTopicType falls back to UNKNOWN_TOPIC_TYPE, so the two behave differently
 * on bad input.
 */
package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordV2DataTypeImpl;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An implementation of the {@link DataTypes} interface.
 *
 */
@Immutable
public final class DataTypesImpl implements DataTypes {

    // Value classes accepted by validateValueClass, together with their superclasses.
    private static final List<Class> VALID_DATA_TYPES = new ArrayList<>();

    static {
        // Order does not matter in this list. validateValueClass accepts a class that equals or is
        // a supertype of any entry, so Object.class passes via the first entry and Number.class
        // passes via Long.
        VALID_DATA_TYPES.add(JSON.class);
        VALID_DATA_TYPES.add(String.class);
        VALID_DATA_TYPES.add(Binary.class);
        VALID_DATA_TYPES.add(Long.class);
        VALID_DATA_TYPES.add(Double.class);
        VALID_DATA_TYPES.add(Bytes.class);
        VALID_DATA_TYPES.add(RecordV2.class);
    }

    /**
     * These are built once per DataTypesImpl and never reassigned, so every accessor call hands
     * out the same shared instance.
     */
    private final BinaryDataType binary = new BinaryDataTypeImpl();
    private final JSONDataType json = new JSONDataTypeImpl();
    private final RecordV2DataType recordV2 = new RecordV2DataTypeImpl();
    private final DataType<Double> doubleFloat = new DoubleDataTypeImpl();
    private final DataType<Long> int64 = new Int64DataTypeImpl();
    private final DataType<String> string = new StringDataTypeImpl();

    @Override
    public JSONDataType json() {
        return json;
    }

    @Override
    public BinaryDataType binary() {
        return binary;
    }

    @Override
    public RecordV2DataType recordV2() {
        return recordV2;
    }

    @Override
    public DataType<Double> doubleFloat() {
        return doubleFloat;
    }

    @Override
    public DataType<Long> int64() {
        return int64;
    }

    @Override
    public DataType<String> string() {
        return string;
    }

    @Override
    public DataType<?> getByName(String typeName) {
        // The match is exact and case-sensitive, so "JSON" or "Int64" fall to the default and
        // throw. A null name makes the String switch throw NullPointerException.
        switch (typeName) {
            case "json":
                return json;
            case "string":
                return string;
            case "binary":
                return binary;
            case "int64":
                return int64;
            case "double":
                return doubleFloat;
            case "record_v2":
                return recordV2;
            default:
                throw new IllegalArgumentException("Unknown data type: " + typeName);
        }
    }

    @Override
    public <V> DataType<V> getByClass(Class<V> valueType) {
        // The tests run in this order and the first match wins: JSON, String, Binary, Long,
        // Double, then RecordV2 or a subtype of one. A class implementing both JSON and Binary
        // therefore gets json. For example, getByClass(Long.class) fails the first three tests and
        // returns int64.
        if (JSON.class.isAssignableFrom(valueType)) {
            return (DataType<V>) json;
        }
        else if (String.class.isAssignableFrom(valueType)) {
            return (DataType<V>) string;
        }
        else if (Binary.class.isAssignableFrom(valueType)) {
            return (DataType<V>) binary;
        }
        else if (Long.class.isAssignableFrom(valueType)) {
            return (DataType<V>) int64;
        }
        else if (Double.class.isAssignableFrom(valueType)) {
            return (DataType<V>) doubleFloat;
        }
        else if (RecordV2.class.isAssignableFrom(valueType)) {
            return (DataType<V>) recordV2;
        }
        // Strict check for raw arbitrary type
        else if (valueType == Bytes.class) {
            return (DataType<V>) binary;
        }
        else {
            throw new IllegalArgumentException("No data type for " + valueType);
        }
    }

    @Override
    public void validateValueClass(Class<?> valueClass) {
        for (Class<?> validClass : VALID_DATA_TYPES) {
            // The test runs the other way from getByClass: valueClass must equal or be a supertype
            // of a listed class. Object.class passes, while Integer.class matches no entry and
            // reaches the throw.
            if (valueClass.isAssignableFrom(validClass)) {
                // The valueClass IS a superclass of a valid class it's OK
                return;
            }
        }
        throw new IllegalArgumentException(valueClass + " is not a valid Datatype or a superclass of one.");
    }

    /**
     * Dispatches on the data type's name alone, so any DataType whose getTypeName returns one of
     * the strings below maps the same way.
     */
    public static TopicType toTopicType(DataType<?> dataType) {
        return toTopicType(dataType.getTypeName());
    }

    /**
     * Unlike getByName, an unlisted name returns UNKNOWN_TOPIC_TYPE instead of throwing. A null
     * name still makes the switch throw NullPointerException.
     */
    public static TopicType toTopicType(String typeName) {
        switch (typeName) {
            case "binary":
                return TopicType.BINARY;
            case "double":
                return TopicType.DOUBLE;
            case "int64":
                return TopicType.INT64;
            case "json":
                return TopicType.JSON;
            case "record_v2":
                return TopicType.RECORD_V2;
            case "string":
                return TopicType.STRING;
            default:
                return TopicType.UNKNOWN_TOPIC_TYPE;
        }
    }

}
