package com.dortaria.diffusion.datatype.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A helper for the Jackson context. The aim of this class is to house all
 * contextual Jackson initialisation logic in a single loading unit.
 */
@Immutable
public final class JacksonContext {

    private JacksonContext() {
        // Use only statically
    }

    /**
     * Field names are not interned because they come from data and may vary without limit.
     * Including the source in locations makes parse error messages show the input.
     */
    public static final CBORFactory CBOR_FACTORY = CBORFactory.builder()
        .disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
        .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .build();

    public static final JsonFactory JSON_FACTORY = JsonFactory.builder()
        .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
        .build();

    private static final JsonFactory JSON_TO_STRING_FACTORY = JsonFactory.builder()
        .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
        .disable(JsonWriteFeature.QUOTE_FIELD_NAMES)
        .disable(StreamWriteFeature.AUTO_CLOSE_CONTENT)
        .build();

    /** Wraps {@link CBORFactory#createParser(byte[], int, int)}. */
    public static CBORParser createCBORParser(byte[] bytes, int offset, int length) {
        try {
            return CBOR_FACTORY.createParser(bytes, offset, length);
        } catch (IOException e) {
            // Parsing an in-memory array is assumed never to raise IOException, so one is treated
            // as a programming error.
            throw new AssertionError(e);
        }
    }

    /** Wraps {@link CBORFactory#createParser(InputStream)}. */
    public static CBORParser createCBORParser(InputStream stream) throws IOException {
        return CBOR_FACTORY.createParser(stream);
    }

    /**
     * Creates a Jackson {@link JsonGenerator} which does not close the underlying
     * output stream when it is closed.
     *
     * @param out
     *            the output stream to wrap.
     * @return the {@link JsonGenerator}.
     */
    public static JsonGenerator createJsonGenerator(OutputStream out) {
        return createGenerator(JSON_FACTORY, out);
    }

    /**
     * Creates a Jackson {@link JsonGenerator} which does not close the underlying
     * output stream when it is closed, write quoted field names or
     * auto-close its contents when it is closed.
     *
     * @param out
     *            the output stream to wrap.
     * @return the {@link JsonGenerator}.
     */
    public static JsonGenerator createJsonGeneratorForToString(OutputStream out) {
        return createGenerator(JSON_TO_STRING_FACTORY, out);
    }

    /**
     * Create a Jackson {@link CBORGenerator} which does not close the underlying
     * output stream when it is closed.
     *
     * @param out
     *            the output stream to wrap.
     * @return the {@link CBORGenerator}.
     */
    public static CBORGenerator createCborGenerator(OutputStream out) {
        return (CBORGenerator) createGenerator(CBOR_FACTORY, out);
    }

    private static JsonGenerator createGenerator(JsonFactory factory, OutputStream out) {
        try {
            return factory
                .createGenerator(out)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        } catch (IOException e) {
            // A generator over an existing stream is assumed to be created without I/O, so a
            // failure here is unexpected.
            throw new AssertionError(e);
        }
    }
}
