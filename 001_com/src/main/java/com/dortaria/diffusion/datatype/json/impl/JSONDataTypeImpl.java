/*
 * Converts JSON text into CBOR-backed JSON values and checks that serialised values hold exactly
 * one complete CBOR data item. fromJsonString streams the tokens of a Jackson text parser into a
 * CBOR generator that writes to a byte buffer, then wraps the resulting bytes in a JSONImpl.
 * validate walks every token of a CBOR parser and tracks nesting depth so that only top-level
 * items are counted. Both methods turn any Jackson IOException into InvalidDataException.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link JSONDataType}. Values are held as CBOR.
 */
@Immutable
public final class JSONDataTypeImpl extends AbstractDataType<JSON, JSONImpl> implements JSONDataType {

    /**
     * Constructor.
     */
    public JSONDataTypeImpl() {
        super(
            "json",
            JSON.class,
            JSONImpl.class,
            JSONImpl::new,
            JSONImpl.class::cast,
            JSON.class::cast,
            Collections.emptyMap(),
            true);
    }

    @Override
    public JSON fromJsonString(String json) throws InvalidDataException {
        // The capacity is only a starting size; the buffer grows as the generator writes.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(json.length() + 8);
        try (JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json)) {
            // The parser has to be moved onto the first token before copyCurrentStructure, which
            // copies the value the parser is positioned on; empty or whitespace-only text gives
            // null here.
            if (parser.nextToken() == null) {
                throw new InvalidDataException("No JSON value");
            }
            // The inner try closes the generator, flushing its buffered CBOR into out, before the
            // bytes are taken below.
            try (CBORGenerator generator = JacksonContext.createCborGenerator(out)) {
                generator.copyCurrentStructure(parser);
            }
            // After the copy the parser sits on the last token of the value, so any further token
            // means extra input; for the text "1 2" the token 2 is found here.
            if (parser.nextToken() != null) {
                throw new InvalidDataException("More than one JSON value");
            }
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid JSON: " + e.getMessage(), e);
        }
        // toByteArray returns a new array, so the JSONImpl does not share storage with the stream.
        final byte[] bytes = out.toByteArray();
        return new JSONImpl(bytes, 0, bytes.length);
    }

    /**
     * Checks that the value holds exactly one well formed CBOR data item.
     */
    @Override
    public void validate(JSON value) throws InvalidDataException {
        final byte[] bytes = IBytes.toByteArray(value);
        try (JsonParser parser = JacksonContext.createCBORParser(bytes, 0, value.length())) {
            int values = 0;
            int depth = 0;
            JsonToken token;
            while ((token = parser.nextToken()) != null) {
                // A token is counted only at depth 0. For two items encoding [1] and 2:
                // START_ARRAY is counted as 1, the element and END_ARRAY are seen at depth 1, and
                // the token for 2 makes the count 2, which throws.
                if (depth == 0 && ++values > 1) {
                    throw new InvalidDataException("More than one CBOR value");
                }
                // Decodes the whole token, so truncated or malformed content is reported here.
                parser.finishToken();
                // Depth changes after the count check, so a struct start is counted at the depth
                // outside it and its matching end is never counted.
                if (token.isStructStart()) {
                    depth++;
                }
                else if (token.isStructEnd()) {
                    depth--;
                }
            }
            // Empty input produces no tokens, so the count stays 0.
            if (values == 0) {
                throw new InvalidDataException("No CBOR value");
            }
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid CBOR: " + e.getMessage(), e);
        }
    }
}
