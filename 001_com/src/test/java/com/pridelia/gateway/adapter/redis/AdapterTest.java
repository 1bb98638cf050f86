package com.pridelia.gateway.adapter.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.TopicPropertiesImpl;
import com.pridelia.gateway.adapter.redis.source.Common;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.schema.SchemaValidationException;
import com.pridelia.gateway.util.schema.SchemaValidator;
import com.dortaria.diffusion.datatype.json.JSON;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Redis adapter as the Runner joins it to the framework: its parameter rules, its schema, and
 * its jobs against a Redis-compatible server on localhost:6379 (database 15, emptied first), with a
 * publisher that records the topics.
 */
class AdapterTest {

    private static final String URI = "redis://localhost:6379/15";

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final Map<String, String> topics = new ConcurrentHashMap<>();
    private Adapter adapter;

    @BeforeEach
    void setUp() {
        adapter = new Adapter(MetricsHandler.INSTANCE);
        adapter.initialize(new ApplicationContext() {
            @Override
            public String getId() {
                return "redis-test";
            }

            @Override
            public boolean isMetricsEnabled() {
                return false;
            }

            @Override
            public Map<String, Object> getGlobalConfiguration() {
                return Map.of();
            }

            @Override
            public ScheduledExecutorService getExecutorService() {
                return executor;
            }
        });
        adapter.initializeGatewayMeterRegistry(Map.of());
    }

    @AfterEach
    void tearDown() {
        adapter.stop();
        executor.shutdownNow();
    }

    @Test
    void badParametersAreRefusedWithTheAdaptersMessage() {
        assertRefused("batchSize cannot be less than 1", "batchSize", 0);
        assertRefused("redisReconnectionIntervalSeconds cannot be less than 0.1",
            "redisReconnectionIntervalSeconds", 0.05);
        assertRefused("If present a keyDelimiter cannot be longer than 1 character", "keyDelimiter", "::");
        assertRefused("If present a keyDelimiter cannot be longer than 1 character", "keyDelimiter", "");
        assertRefused("Configuration parameter `batchSize` must be a java.lang.Integer", "batchSize", "10");
        assertRefused("Invalid Redis URI \"http://localhost\"", "redisURI", "http://localhost");
        assertRefused("property `password` cannot be null or empty", "redisCredentials", Map.of("username", "u"));
    }

    @Test
    void schemaAcceptsTheParametersAndRefusesUnknownOnes() throws Exception {
        final String schema = Common.getResourceFileAsString(Adapter.class, "redis-to-diffusion.schema.json");
        SchemaValidator.validate("{\"redisURI\":\"redis://localhost:6379\",\"keyFilter\":\"user:*\","
            + "\"keyDelimiter\":\":\",\"topicPathPrefix\":\"redis/\",\"batchSize\":100,"
            + "\"batchTimeoutSeconds\":5,\"redisReconnectionIntervalSeconds\":0.5,"
            + "\"redisCredentials\":{\"username\":\"u\",\"password\":\"p\"}}", schema);
        assertThrows(SchemaValidationException.class,
            () -> SchemaValidator.validate("{\"batchsize\":100}", schema));
        assertThrows(SchemaValidationException.class,
            () -> SchemaValidator.validate("{\"batchSize\":\"100\"}", schema));
    }

    @Test
    void reflectsMatchingKeysAndTheirChangesAsTopics() throws Exception {
        final RedisClient client = RedisClient.create(URI);
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            final RedisCommands<String, String> redis = connection.sync();
            redis.flushdb();
            redis.set("job:s", "v");
            redis.rpush("job:l", "a", "b");
            redis.sadd("job:t", "x");
            redis.zadd("job:z", 2.5, "m");
            redis.hset("job:h", "f", "v");
            redis.set("other", "not matched");

            adapter.start().get(10, TimeUnit.SECONDS);
            final StreamingSourceHandler handler = adapter.addStreamingSource(
                new ServiceDefinitionImpl("redis", UUID.randomUUID(), null, null, Map.of(
                    "redisURI", URI,
                    "keyFilter", "job:*",
                    "keyDelimiter", ":",
                    "topicPathPrefix", "test/",
                    "batchSize", 2)),
                new RecordingPublisher(),
                new NoStateHandler());
            handler.start().get(10, TimeUnit.SECONDS);
            try {
                awaitTopics(Map.of(
                    "test/job/s", "v",
                    "test/job/l", "[\"a\",\"b\"]",
                    "test/job/t", "[\"x\"]",
                    "test/job/z", "[[\"m\",2.5]]",
                    "test/job/h", "{\"f\":\"v\"}"));

                redis.set("job:s", "w");
                redis.lpush("job:l", "z");
                redis.hset("job:h", "g", "1");
                redis.del("job:t");
                redis.set("job:new:k", "n");
                redis.set("skip", "not matched");
                awaitTopics(Map.of(
                    "test/job/s", "w",
                    "test/job/l", "[\"z\",\"a\",\"b\"]",
                    "test/job/z", "[[\"m\",2.5]]",
                    "test/job/h", "{\"f\":\"v\",\"g\":\"1\"}",
                    "test/job/new/k", "n"));
            }
            finally {
                handler.stop().get(10, TimeUnit.SECONDS);
                redis.flushdb();
            }
        }
        finally {
            client.shutdown();
        }
    }

    private void assertRefused(String message, String key, Object value) {
        final Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> adapter.addStreamingSource(
                new ServiceDefinitionImpl("redis", UUID.randomUUID(), null, null, params),
                new RecordingPublisher(),
                new NoStateHandler()));
        assertEquals(message, ex.getMessage());
    }

    /**
     * Waits up to 10 seconds for the recorded topics to equal the expected ones (JSON values
     * compared as text).
     */
    private void awaitTopics(Map<String, String> expected) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!topics.equals(expected) && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, topics);
    }

    /**
     * Records each topic's latest value, JSON as its text.
     */
    private final class RecordingPublisher implements Publisher {
        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload) {
            return publish(topicPath, payload, getConfiguredTopicProperties());
        }

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload, TopicProperties topicProperties) {
            assertTrue(payload instanceof String || payload instanceof JSON, "payload " + payload);
            topics.put(topicPath, payload instanceof JSON ? ((JSON) payload).toJsonString() : (String) payload);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> applyJSONPatch(String topicPath, String patch) {
            throw new AssertionError("not used by the adapter");
        }

        @Override
        public CompletableFuture<?> remove(String topicPath) {
            topics.remove(topicPath);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void setInitialJSONValueForPatchUpdates(String topic, String jsonText) {
            throw new AssertionError("not used by the adapter");
        }

        @Override
        public CompletableFuture<?> addMissingTopicHandler(String topicSelector, MissingTopicNotificationHandler handler) {
            throw new AssertionError("not used by the adapter");
        }

        @Override
        public CompletableFuture<?> removeMissingTopicHandler(String topicSelector) {
            throw new AssertionError("not used by the adapter");
        }

        @Override
        public TopicProperties getConfiguredTopicProperties() {
            return new TopicPropertiesImpl();
        }
    }

    private static final class NoStateHandler implements StateHandler {
        @Override
        public CompletableFuture<ServiceState> reportStatus(Status status, String title, String description) {
            return CompletableFuture.completedFuture(ServiceState.ACTIVE);
        }

        @Override
        public ServiceState getState() {
            return ServiceState.ACTIVE;
        }
    }
}
