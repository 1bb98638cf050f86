package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.JSON;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link JSON} over a range of a byte array holding CBOR.
 */
@Immutable
public final class JSONImpl extends AbstractBytes implements JSON {

    /**
     * Constructor. The array is not copied and must not be changed afterwards.
     *
     * @param bytes the backing array
     * @param offset the first byte of the CBOR value
     * @param length the number of bytes
     */
    public JSONImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toJsonString() {
        // The capacity is only a starting size, and the stream grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(length() * 2 + 8);
        try (JsonGenerator generator = JacksonContext.createJsonGenerator(out)) {
            // The generator is closed on leaving the block, before out is read.
            copyTo(generator);
        }
        catch (IOException e) {
            // toJsonString declares no IOException, so bad CBOR surfaces as an unchecked
            // InvalidDataException.
            throw new InvalidDataException("Invalid CBOR: " + e.getMessage(), e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copy the single CBOR value to a generator.
     */
    private void copyTo(JsonGenerator generator) throws IOException {
        try (JsonParser parser = JacksonContext.createCBORParser(bytes(), offset(), length())) {
            // An empty range has no current token to copy, so it is reported as an error rather
            // than giving empty text.
            if (parser.nextToken() == null) {
                throw new IOException("No value");
            }
            // Only the first value is copied; any bytes after it are not read.
            generator.copyCurrentStructure(parser);
        }
    }

    /**
     * Shows the value as JSON text with unquoted field names, or the raw bytes if it is not valid CBOR.
     */
    @Override
    public String toString() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(length() * 2 + 8);
        try (JsonGenerator generator = JacksonContext.createJsonGeneratorForToString(out)) {
            copyTo(generator);
        }
        catch (IOException e) {
            // toString must not throw, so content that is not valid CBOR falls back to the
            // superclass form.
            return super.toString();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
