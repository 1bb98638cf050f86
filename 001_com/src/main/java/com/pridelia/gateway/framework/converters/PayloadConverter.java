package com.pridelia.gateway.framework.converters;

import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;

/**
 * A payload converter that converts the payload type from one type to another.
 *
 * @param <I> The type of payload to convert from
 * @param <O> The type of payload to convert to
 */
public interface PayloadConverter<I, O> {

    /**
     * The Diffusion data types.
     */
    DataTypes DATA_TYPES = Diffusion.dataTypes();
    /**
     * JSON and binary data types are resolved once from the shared Diffusion data types, so every
     * converter uses the same instances.
     */
    JSONDataType JSON_DATA_TYPE = DATA_TYPES.json();
    BinaryDataType BINARY_DATA_TYPE = DATA_TYPES.binary();
    /**
     * A JSON value holding the literal null, parsed once so converters can return it without
     * parsing it again.
     */
    JSON JSON_NULL = JSON_DATA_TYPE.fromJsonString("null");
    /**
     * The converter that converts from any other to JSON.
     */
    String OBJECT_TO_JSON = "$Object_to_JSON";
    /**
     * The converter to convert from JSON to string.
     */
    String JSON_TO_STRING = "$JSON_to_String";
    /**
     * The converter that converts from any other type to string.
     */
    String OBJECT_TO_STRING = "$Object_to_String";
    /**
     * Converter names are plain identifiers, all starting with "$". Changing a value renames the
     * converter for anyone who refers to it by that string.
     */
    String OBJECT_TO_LONG = "$Object_to_Long";
    String OBJECT_TO_DOUBLE = "$Object_to_Double";
    /**
     * The converter that converts any other types to binary.
     */
    String OBJECT_TO_BINARY_TOPIC = "$Object_to_BINARY";
    /**
     * The converter that converts binary to byte arrays.
     */
    String BINARY_TOPIC_TO_BYTE_ARRAY = "$BINARY_to_byte_array";
    /**
     * The converter that converts binary Avro payloads to JSON payloads.
     */
    String AVRO_TO_JSON = "$Avro_to_JSON";
    /**
     * Avro converters differ only in their output: JSON values, JSON text or Avro-encoded bytes.
     */
    String AVRO_TO_JSON_STRING = "$Avro_to_JSON_String";
    String AVRO_TO_AVRO_BYTES = "$Avro_to_Avro_bytes";
    /**
     * The converter that converts bytes that are formatted for Avro data into Json
     */
    String AVRO_BYTES_TO_JSON = "$Avro_bytes_to_JSON";

    /**
     * Reverse of the Avro-to-JSON direction, from a JSON payload to Avro.
     */
    String JSON_TO_AVRO = "$JSON_to_Avro";

    /**
     * The converter that converts from comma-separated-value data to JSON.
     */
    String CSV_TO_JSON = "$CSV_to_JSON";
    /**
     * The converter that converts from JSON to comma-separated-value.
     */
    String JSON_TO_CSV = "$JSON_to_CSV_String";

    /**
     * @param input The input to be converted from.
     * @return The converted object.
     * @throws PayloadConversionException If converting failed and hence will prevent the use of
     * this converter.
     */
    O convert(I input) throws PayloadConversionException;

}
