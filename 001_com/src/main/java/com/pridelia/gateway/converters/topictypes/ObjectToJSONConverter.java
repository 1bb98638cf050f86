package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * {@link PayloadConverter} implementation to convert any object into a JSON type.
 * <p>
 * If the value passed is null, a JSON instance containing a null value will be returned. If the value passed in is
 * an instance of JSON, it will be returned as is. If the value is an instance of CharSequence, its toString method
 * will be used to create a JSON instance. If the CharSequence does not contain valid JSON, it is converted like any
 * other object. For all other object types, the value will first be CBOR encoded, and then used as input for
 * conversion.
 *
 */
public class ObjectToJSONConverter implements PayloadConverter<Object, JSON> {

    /**
     * CBOR factory and object-to-CBOR object mapper.
     */
    private static final CBORFactory CBOR_FACTORY = new CBORFactory();
    /**
     * The mapper wraps the same CBOR factory, so objects written through a generator from that
     * factory serialize with this mapper's rules.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(CBOR_FACTORY);

    @Override
    public JSON convert(Object source) throws PayloadConversionException {
        if (source == null) {
            // A null input maps to the JSON null value rather than to a Java null.
            return JSON_NULL;
        }
        else if (source instanceof JSON) {
            // Returned as the same instance, with no copy made.
            return (JSON) source;
        }
        else if (source instanceof CharSequence) {
            // If the value is a string, we'll try and create a JSON instance from it
            // in the case it's valid JSON, but if it isn't, we'll fall through and continue
            // to use Jackson to turn any object into CBOR and then into JSON
            try {
                // Succeeds only when the whole text is valid JSON, e.g. "42" gives the number 42
                // and "{\"a\":1}" gives an object; plain text like abc falls through and is
                // encoded as a CBOR string.
                return JSON_DATA_TYPE.fromJsonString(source.toString());
            }
            catch (InvalidDataException e) {
                // not valid JSON; continue
            }
        }

        // Convert any value into a JSON type using an intermediate CBOR conversion
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Try-with-resources closes the generator, but the bytes are read before the close; that
        // works because writeObject at the root level flushes to the byte stream.
        try (final CBORGenerator cborGenerator = CBOR_FACTORY.createGenerator(byteArrayOutputStream)) {
            // A generator built straight from the factory has no codec, and writeObject fails
            // without one; setting the mapper lets it serialize POJOs, maps and lists.
            cborGenerator.setCodec(OBJECT_MAPPER);
            cborGenerator.writeObject(source);
            // The CBOR bytes are decoded as Diffusion JSON, which is itself CBOR backed, so no
            // text JSON round trip is needed.
            return JSON_DATA_TYPE.readValue(byteArrayOutputStream.toByteArray());
        }
        catch (IOException | InvalidDataException ex) {
            // Both encoding failures and decoding failures surface as one conversion exception
            // carrying the cause.
            throw new PayloadConversionException("Unable to convert passed value to JSON", ex);
        }
    }

    /**
     * @return The name of the payload converter.
     */
    public static String getName() {
        // Must match the name given in the metadata below.
        return "$Object_to_JSON";
    }

    /**
     * @return The metadata for the {@link ObjectToJSONConverter}.
     */
    public static Metadata<Object, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, JSON>()
            .name("$Object_to_JSON")
            .description(
                "Converts an Object value into an instance of the Diffusion JSON data type. " +
                    "If the value is an instance of JSON, it is passed through as is. " +
                    "If the value is null, a JSON instance containing null will be returned. " +
                    "If the value is an instance of CharSequence, its toString method will be used to create " +
                    "a JSON instance to be returned. " +
                    "The supported types of input values for conversion include basic POJOs, primitives, " +
                    "and collections such as Map and List.")
            .inputType(Object.class)
            .outputType(JSON.class)
            .build();
    }
}
