/*
 * Checks that the deserializer reads a record value's UTF-8 bytes as a JSON tree whose fields can
 * then be read, and that bytes which are not valid JSON come back as null instead of throwing.
 */
package com.pridelia.gateway.adapter.kafka.deserializer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExceptionHandlingJsonDeserializerTest {

    private final ExceptionHandlingJsonDeserializer deserializer = new ExceptionHandlingJsonDeserializer();

    @Test
    void recordValueIsReadAsJsonAndBadJsonIsSkipped() {
        assertEquals(42, deserializer.deserialize("t", "{\"a\":42}".getBytes(UTF_8)).get("a").asInt());
        assertNull(deserializer.deserialize("t", "{not json".getBytes(UTF_8)));
    }
}
