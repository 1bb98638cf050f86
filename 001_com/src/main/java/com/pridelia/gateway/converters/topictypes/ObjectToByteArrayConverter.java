/*
 * Encodes any value as bytes, choosing the encoding by the value's runtime type in a fixed order.
 * Null passes through as null, JSON becomes its JSON text, a String its characters, a Binary its
 * content, and anything else its String.valueOf text. Text is encoded with Util.DEFAULT_CHARSET,
 * and no state is held.
 */
package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;

import net.jcip.annotations.ThreadSafe;

/**
 * Converts Object to byte[].
 *
 */
@ThreadSafe
public final class ObjectToByteArrayConverter implements PayloadConverter<Object, byte[]> {

    private static final String NAME = "$Object_to_byte_array";

    @Override
    public byte[] convert(Object input) throws PayloadConversionException {
        if (input == null) {
            return null;
        }

        // Checked before the final fallback, so a JSON value yields its JSON text rather than its
        // toString result.
        if (input instanceof JSON) {
            return ((JSON) input).toJsonString().getBytes(Util.DEFAULT_CHARSET);
        }

        if (input instanceof String) {
            return ((String) input).getBytes(Util.DEFAULT_CHARSET);
        }

        if (input instanceof Binary) {
            return ((Binary) input).toByteArray();
        }

        // Fallback for every other type. For example, Integer 42 gives "42", and the bytes are
        // those of the two characters.
        return String.valueOf(input).getBytes(Util.DEFAULT_CHARSET);
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return NAME;
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, byte[]> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, byte[]>()
            .name(getName())
            .description("Produces a byte[] representation of the supplied Object value. If the value is null, null "
                + "will be returned.")
            .inputType(Object.class)
            .outputType(byte[].class)
            .build();
    }
}
