package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Converts Diffusion binary to byte array
 *
 */
@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
public final class BinaryToByteArrayConverter implements PayloadConverter<Binary, byte[]> {

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$BINARY_to_byte_array";
    }

    /**
     * Converts to byte array.
     *
     */
    @Override
    public byte[] convert(Binary value) throws PayloadConversionException {
        // The cast assumes every Binary passed in is a PartialArrayIBytes; any other
        // implementation throws ClassCastException, and null gives a NullPointerException.
        return ((PartialArrayIBytes) value).toByteArrayInternal();
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Binary, byte[]> getMetadata() {
        return new PayloadConverterMetadataBuilder<Binary, byte[]>()
            .name(getName())
            .description("Converts the Diffusion binary data into a byte array.")
            .inputType(Binary.class)
            .outputType(byte[].class)
            .build();
    }
}
