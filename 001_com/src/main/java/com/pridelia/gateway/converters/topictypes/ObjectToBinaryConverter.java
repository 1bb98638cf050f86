/*
 * Produces a Diffusion Binary from either an existing Binary or a raw byte array, and rejects any
 * other input, null included, with a PayloadConversionException. The binary data type is taken
 * from the supplied DataTypes once, at construction, and reused by every convert call.
 */
package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Converts to Binary
 *
 */
@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
public final class ObjectToBinaryConverter implements PayloadConverter<Object, Binary> {
    /**
     * Set once in the constructor; used only to build a Binary from a byte array.
     */
    private final BinaryDataType binaryDataType;

    /**
     * Constructor {@link ObjectToBinaryConverter}.
     * @param dataTypes Diffusion server's data types.
     */
    public ObjectToBinaryConverter(final DataTypes dataTypes) {
        this.binaryDataType = dataTypes.binary();
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$Object_to_BINARY";
    }

    @Override
    public Binary convert(Object value) throws PayloadConversionException {
        // The same instance is returned, with no conversion.
        if (value instanceof Binary) {
            return (Binary)value;
        }

        if (value instanceof byte[]) {
            // The whole array is handed to the binary data type's readValue to build the Binary.
            return binaryDataType.readValue((byte[]) value);
        }

        // A null value fails both instanceof checks, so null also ends here.
        throw new PayloadConversionException("Value must be byte[] or Binary");
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, Binary> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Binary>()
            .name(getName())
            .description("Converts an Object value into a Diffusion BINARY data type. If the value is an instance of "
                + "the Diffusion Binary type, it is passed through unchanged. If the value is a byte[], it will be "
                + "converted to a Binary object. For other input types, a PayloadConversionException is thrown.")
            .inputType(Object.class)
            .outputType(Binary.class)
            .build();
    }
}
