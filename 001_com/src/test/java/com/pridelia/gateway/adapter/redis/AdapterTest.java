/*
 * Builds the Redis adapter as it is joined to the framework and checks its two guards on
 * configuration. The adapter is given a metrics handler, an application context running on a
 * four-thread scheduled pool, and an empty meter registry. One test checks that addStreamingSource
 * refuses each bad parameter with an InvalidConfigurationException carrying the adapter's own
 * message. The other checks that the bundled JSON schema accepts a full parameter set but refuses
 * misspelled keys and wrongly typed values. Each test gets a fresh adapter, which is stopped
 * before its pool is shut down.
 */
package com.pridelia.gateway.adapter.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pridelia.gateway.ApplicationContextImpl;
import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.adapter.redis.source.Common;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.schema.SchemaValidationException;
import com.pridelia.gateway.util.schema.SchemaValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Redis adapter as the Runner joins it to the framework: its parameter rules and its schema
 * (its jobs are run end to end by the stand-in server's RedisAdapterEndToEndTest).
 */
class AdapterTest {

    /**
     * The pool is handed to the adapter through the application context in setUp, and each test
     * instance has its own pool.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private Adapter adapter;

    @BeforeEach
    void setUp() {
        adapter = new Adapter(MetricsHandler.INSTANCE);
        adapter.initialize(new ApplicationContextImpl("redis-test", false, Map.of(), executor));
        adapter.initializeGatewayMeterRegistry(Map.of());
    }

    @AfterEach
    void tearDown() {
        adapter.stop();
        // shutdownNow interrupts any tasks still on the pool, so its threads do not outlive the
        // test.
        executor.shutdownNow();
    }

    @Test
    void badParametersAreRefusedWithTheAdaptersMessage() {
        assertRefused("batchSize cannot be less than 1", "batchSize", 0);
        assertRefused("redisReconnectionIntervalSeconds cannot be less than 0.1",
            "redisReconnectionIntervalSeconds", 0.05);
        assertRefused("If present a keyDelimiter cannot be longer than 1 character", "keyDelimiter", "::");
        // An empty delimiter is refused with the same message as a two-character one, so the only
        // delimiter length accepted is exactly one.
        assertRefused("If present a keyDelimiter cannot be longer than 1 character", "keyDelimiter", "");
        // A number given as a string is refused by a type check and is not parsed: "10" is not a
        // java.lang.Integer.
        assertRefused("Configuration parameter `batchSize` must be a java.lang.Integer", "batchSize", "10");
        // A URI with the http scheme is refused, and the message quotes the value as it was given.
        assertRefused("Invalid Redis URI \"http://localhost\"", "redisURI", "http://localhost");
        // A credentials map with a username but no password fails on the password property.
        assertRefused("property `password` cannot be null or empty", "redisCredentials", Map.of("username", "u"));
    }

    @Test
    void schemaAcceptsTheParametersAndRefusesUnknownOnes() throws Exception {
        final String schema = Common.getResourceFileAsString(Adapter.class, "redis-to-diffusion.schema.json");
        SchemaValidator.validate("{\"redisURI\":\"redis://localhost:6379\",\"keyFilter\":\"user:*\","
            + "\"keyDelimiter\":\":\",\"topicPathPrefix\":\"redis/\",\"batchSize\":100,"
            + "\"batchTimeoutSeconds\":5,\"redisReconnectionIntervalSeconds\":0.5,"
            + "\"redisCredentials\":{\"username\":\"u\",\"password\":\"p\"}}", schema);
        // Property names match case-sensitively, so "batchsize" counts as an unknown key and the
        // schema refuses it.
        assertThrows(SchemaValidationException.class,
            () -> SchemaValidator.validate("{\"batchsize\":100}", schema));
        // The schema checks types as well as names: the string "100" is refused where a number is
        // expected.
        assertThrows(SchemaValidationException.class,
            () -> SchemaValidator.validate("{\"batchSize\":\"100\"}", schema));
    }

    /**
     * Builds a fresh mutable map holding only the one parameter under test, wraps it in a service
     * definition named redis with a new random id, and asserts the exact message of the refusal.
     */
    private void assertRefused(String message, String key, Object value) {
        final Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        // Every refusal comes before the publisher and state handler are used
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> adapter.addStreamingSource(
                new ServiceDefinitionImpl("redis", UUID.randomUUID(), null, null, params), null, null));
        assertEquals(message, ex.getMessage());
    }
}
