/*
 * Checks the built-in data types against CBOR. JSON text converts to CBOR bytes that Jackson's
 * CBOR mapper reads, and back again, with bad input raising InvalidDataException. String, int64
 * and double values round trip and have fixed encodings. Binary deltas rebuild new values from old
 * ones, also in serialised form and on JSON, and types are looked up by topic type, name and
 * class.
 */
package com.dortaria.diffusion.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Round trips of values and binary deltas through the built-in data types.
 */
class DataTypesRoundTripTest {

    private final DataTypes dataTypes = new DataTypesImpl();

    @Test
    void jsonConvertsBetweenTextAndCbor() throws Exception {
        final JSONDataType json = dataTypes.json();
        // The text covers numbers of each sign and a fraction, a string, a boolean, null, a nested
        // object and a non-ASCII character. It is compact with keys in order, so toJsonString must
        // reproduce it exactly.
        final String text = "{\"a\":[1,-2,2.5,\"x\",true,null],\"b\":{\"c\":\"\u00e9\"}}";

        final JSON value = json.fromJsonString(text);
        assertEquals(text, value.toJsonString());

        // The bytes are CBOR, readable by any CBOR decoder.
        final JsonNode decoded = new CBORMapper().readTree(value.toByteArray());
        assertEquals(new ObjectMapper().readTree(text), decoded);

        // CBOR written by another encoder reads back as the same JSON.
        final byte[] cbor = new CBORMapper().writeValueAsBytes(decoded);
        assertEquals(text, json.readValue(cbor).toJsonString());

        // toBytes followed by readValue must give back an equal value that also passes validate.
        final JSON copy = json.readValue(json.toBytes(value));
        assertEquals(value, copy);
        json.validate(copy);
        assertEquals("null", json.fromJsonString("null").toJsonString());

        // A truncated document and a text with two top-level values are both rejected by
        // fromJsonString.
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("{\"a\":"));
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("1 2"));
        // An array header with no end.
        assertThrows(InvalidDataException.class, () -> json.validate(json.readValue(new byte[] {(byte) 0x82, 1})));
    }

    @Test
    void primitivesAreCborEncoded() {
        final DataType<String> string = dataTypes.string();
        final DataType<Long> int64 = dataTypes.int64();
        final DataType<Double> dbl = dataTypes.doubleFloat();

        // The 300-character string is long enough to need a length field after its header byte;
        // null also round trips to null.
        for (String s : new String[] {"", "hello", "h\u00e9llo \u263a", "x".repeat(300)}) {
            assertEquals(s, string.readValue(string.toBytes(s)));
        }
        final byte[] abc = string.toBytes("abc").toByteArray();
        // The exact bytes of "abc": one header byte followed by its UTF-8 bytes.
        assertArrayEquals(new byte[] {0x63, 'a', 'b', 'c'}, abc);
        assertNull(string.readValue(string.toBytes(null)));

        // Values on each side of the CBOR integer size steps (23 and 24, 255 and 256, 4294967295)
        // and their negative counterparts, plus the long extremes, must all read back unchanged.
        for (long l : new long[] {0, 23, 24, 255, 256, -1, -24, -25, 65536, -500, Long.MIN_VALUE, Long.MAX_VALUE,
            4294967295L, -4294967296L}) {
            assertEquals(l, int64.readValue(int64.toBytes(l)));
        }
        // Pins the exact encoding of -500, so any change to the integer wire format fails here.
        assertArrayEquals(new byte[] {0x39, 0x01, (byte) 0xf3}, int64.toBytes(-500L).toByteArray());
        // An unsigned value above Long.MAX_VALUE is not an int64.
        assertThrows(InvalidDataException.class, () -> int64.readValue(
            new byte[] {0x1b, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0}));

        // NaN passes because JUnit's double comparison treats NaN as equal to NaN.
        for (double d : new double[] {0.0, -1.5, Math.PI, Double.MAX_VALUE, Double.NaN}) {
            assertEquals(d, dbl.readValue(dbl.toBytes(d)));
        }
        // Nine bytes is one header byte plus an eight-byte IEEE double, so even 1.0, which would
        // fit a shorter float, is written in full.
        assertEquals(9, dbl.toBytes(1.0).length());
        // The bytes of a CBOR text string are not a double, even when the text looks like a
        // number.
        assertThrows(InvalidDataException.class, () -> dbl.readValue(string.toBytes("1.0")));
    }

    @Test
    void binaryDeltasTurnOldValuesIntoNew() {
        final DataType<Binary> binary = dataTypes.binary();
        final DeltaType<Binary, BinaryDelta> deltas = binary.binaryDeltaType();
        // The old value is a 45-character sentence repeated four times, 180 bytes in all, and each
        // new value is diffed against it.
        final Binary old = binary.readValue(bytes("The quick brown fox jumps over the lazy dog. ".repeat(4)));

        // The new values cover a one-word edit, a shorter similar text, unrelated text and the
        // empty value. Each must give a delta with changes that rebuilds the new value both
        // directly and after being serialised and read back.
        for (String s : new String[] {
            "The quick brown fox jumps over the lazy dog. ".repeat(4).replace("lazy", "sleepy"),
            "The quick red fox jumps over the lazy dog. ".repeat(3),
            "Something else entirely",
            ""}) {
            final Binary newValue = binary.readValue(bytes(s));
            final BinaryDelta delta = deltas.diff(old, newValue);
            assertTrue(delta.hasChanges());
            assertEquals(newValue, deltas.apply(old, delta));

            // The serialised delta reads back and applies the same way.
            final BinaryDelta read = deltas.readDelta(deltas.toBytes(delta));
            assertEquals(newValue, deltas.apply(old, read));
        }

        final BinaryDelta small = deltas.diff(old, binary.readValue(bytes(
            "The quick brown fox jumps over the lazy dog. ".repeat(4).replace("lazy", "sleepy"))));
        // For a one-word edit of 180 bytes, sending the whole value is not judged cheaper than
        // sending the delta.
        assertFalse(deltas.isValueCheaper(old, small));

        // Identical content in a new Binary gives a delta with no changes, and applying it returns
        // the old instance itself.
        final BinaryDelta none = deltas.diff(old, binary.readValue(old.toByteArray()));
        assertFalse(none.hasChanges());
        assertSame(old, deltas.apply(old, none));

        // Binary deltas of JSON work on its CBOR form.
        final JSONDataType json = dataTypes.json();
        final JSON a = json.fromJsonString("{\"name\":\"alpha\",\"values\":[1,2,3,4,5,6,7,8,9,10]}");
        final JSON b = json.fromJsonString("{\"name\":\"alpha\",\"values\":[1,2,3,4,50,6,7,8,9,10]}");
        assertEquals(b.toJsonString(),
            json.binaryDeltaType().apply(a, json.binaryDeltaType().diff(a, b)).toJsonString());

        // Malformed delta bytes must raise InvalidDataException by the time the delta is applied.
        assertThrows(InvalidDataException.class,
            () -> deltas.apply(old, deltas.readDelta(new byte[] {(byte) 0x60})));
    }

    @Test
    void typesAreFoundByNameClassAndTopicType() {
        final TopicTypeToDataType byTopicType = new TopicTypeToDataType(dataTypes);
        assertSame(dataTypes.json(), byTopicType.get(TopicType.JSON));
        assertSame(dataTypes.int64(), byTopicType.get(TopicType.INT64));
        assertSame(dataTypes.recordV2(), dataTypes.getByName("record_v2"));
        // TIME_SERIES maps to no data type, and the lookup returns null.
        assertNull(byTopicType.get(TopicType.TIME_SERIES));
        // Asking by the Bytes class returns the binary type.
        assertSame(dataTypes.binary(), dataTypes.getByClass(Bytes.class));
        assertEquals("some text", dataTypes.string().readAs(String.class, dataTypes.string().toBytes("some text")));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
