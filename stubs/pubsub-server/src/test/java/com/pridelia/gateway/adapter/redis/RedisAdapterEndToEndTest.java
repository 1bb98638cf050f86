/*
 * The Redis adapter's jobs, started from its Runner, against the in-process stand-in server and a
 * Redis-compatible server on localhost:6379.
 */
package com.pridelia.gateway.adapter.redis;

import static com.pridelia.gateway.GatewayTestSupport.awaitLog;
import static com.pridelia.gateway.GatewayTestSupport.configuration;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.gatewaySession;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.shutdown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;

import org.apache.commons.io.output.TeeOutputStream;

import io.lettuce.core.KillArgs;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

/**
 * Each job of the Redis adapter, started with {@link Runner#main} and a configuration file, its topics
 * read by a second session of the stand-in server. Keys are {@code e2e10:*} in Redis database 11,
 * emptied before and after each test.
 */
class RedisAdapterEndToEndTest {

    private static final String REDIS = "redis://localhost:6379/11";

    @TempDir
    Path dir;

    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PubSubServer server;
    private RedisClient redisClient;
    private StatefulRedisConnection<String, String> connection;
    private RedisCommands<String, String> redis;
    private Session observer;
    private final Map<String, String> topics = new ConcurrentHashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        // The log goes on to stderr and is kept, to find the adapter's messages in it.
        System.setErr(new PrintStream(new TeeOutputStream(stderr, log), true, StandardCharsets.UTF_8));
        server = new PubSubServer(0, Map.of("admin", "password"));
        redisClient = RedisClient.create(REDIS);
        connection = redisClient.connect();
        redis = connection.sync();
        redis.flushdb();
        observer = open(server);
        subscribe("?e2e//");
    }

    @AfterEach
    void tearDown() throws Exception {
        shutdown();
        observer.close();
        redis.flushdb();
        connection.close();
        redisClient.shutdown();
        server.close();
        System.setErr(stderr);
    }

    @Test
    void theInitialScanPublishesEveryMatchingKeyOfEachType() throws Exception {
        redis.set("e2e10:s", "v");
        redis.rpush("e2e10:l", "a", "b");
        redis.sadd("e2e10:t", "x");
        redis.zadd("e2e10:z", 2.5, "m");
        redis.hset("e2e10:h", "f", "v");
        redis.set("e2e11:s", "not matched");

        start("\"mode\": \"STATIC\"", service("scan", "e2e/", null, 2));

        awaitTopics(Map.of(
            "e2e/e2e10:s", "v",
            "e2e/e2e10:l", "[\"a\",\"b\"]",
            "e2e/e2e10:t", "[\"x\"]",
            "e2e/e2e10:z", "[[\"m\",2.5]]",
            "e2e/e2e10:h", "{\"f\":\"v\"}"));
    }

    @Test
    void laterChangesUpdateOrRemoveTheTopics() throws Exception {
        redis.set("e2e10:s", "v");
        redis.rpush("e2e10:l", "a");
        redis.hset("e2e10:h", "f", "v");
        redis.set("e2e10:gone", "x");
        redis.hset("e2e10:h2", "f", "v");
        start("\"mode\": \"STATIC\"", service("changes", "e2e/", null, 1024));
        awaitTopics(Map.of("e2e/e2e10:s", "v", "e2e/e2e10:l", "[\"a\"]", "e2e/e2e10:h", "{\"f\":\"v\"}",
            "e2e/e2e10:gone", "x", "e2e/e2e10:h2", "{\"f\":\"v\"}"));

        redis.set("e2e10:s", "w");
        redis.lpush("e2e10:l", "z");
        redis.hset("e2e10:h", "g", "1");
        redis.del("e2e10:gone", "e2e10:h2");
        redis.set("e2e10:new", "n");
        redis.set("e2e11:s", "not matched");
        awaitTopics(Map.of("e2e/e2e10:s", "w", "e2e/e2e10:l", "[\"z\",\"a\"]", "e2e/e2e10:h",
            "{\"f\":\"v\",\"g\":\"1\"}", "e2e/e2e10:new", "n"));
    }

    @Test
    void theKeyDelimiterMapsToTopicPathSeparators() throws Exception {
        redis.set("e2e10:a:b", "1");
        start("\"mode\": \"STATIC\"", service("delimited", "e2e/", ":", 1024));
        awaitTopics(Map.of("e2e/e2e10/a/b", "1"));

        redis.set("e2e10:c", "2");
        awaitTopics(Map.of("e2e/e2e10/a/b", "1", "e2e/e2e10/c", "2"));
    }

    @Test
    void badParametersAreRefusedWithTheAdaptersMessage() throws Exception {
        redis.set("e2e10:s", "v");
        start("\"mode\": \"STATIC\"", service("bad", "e2e/", null, 0));

        // The framework pauses the service whose handler the adapter refused, and logs the reason
        awaitLog(log, "batchSize cannot be less than 1");
        final GatewayControl control = observer.feature(GatewayControl.class);
        final SessionId gateway = gatewaySession(control, "RedisAdapter", "e2e10");
        final Gateway.ServiceId bad = control.getServices(gateway).get(10, TimeUnit.SECONDS).getServices().get(0).getId();
        final String status = control.getServiceStatus(gateway, bad).get(10, TimeUnit.SECONDS).getStatusItems().toString();
        assertTrue(status.contains("'bad' service is in paused state because of [APPLICATION_ERROR]"), status);
        assertEquals(Map.of(), topics);
    }

    /**
     * A dropped command connection pauses the service; it resumes on the replacement connection.
     */
    @Test
    void aDroppedConnectionIsReplacedAndChangesGoOn() throws Exception {
        redis.set("e2e10:s", "v");
        start("\"mode\": \"STATIC\"", service("dropped", "e2e/", null, 1024));
        awaitTopics(Map.of("e2e/e2e10:s", "v"));

        // The adapter's command connection: a normal client on the test's database other than this one
        for (String client : redis.clientList().split("\n")) {
            if (client.contains(" db=11 ") && client.contains(" flags=N ")
                && !client.startsWith("id=" + redis.clientId() + " ")) {
                redis.clientKill(KillArgs.Builder.id(Long.parseLong(client.substring(3, client.indexOf(' ')))));
            }
        }
        awaitLog(log, "Detected disconnection");
        redis.set("e2e10:s", "w");
        awaitTopics(Map.of("e2e/e2e10:s", "w"));
    }

    /**
     * Each service's keyspace event loop holds a thread until the service stops; on the framework's
     * pool, here of one thread, the second service's scan or event loop never ran. A shutdown is
     * prompt and leaves none of the services' Redis client threads behind.
     */
    @Test
    void aServiceAddedWhileAnotherRunsScansItsKeysAndFollowsChanges() throws Exception {
        final Set<Thread> before = lettuceThreads();
        redis.set("e2e10:k", "1");
        start("\"mode\": \"DYNAMIC\", \"threadPoolSize\": 1", service("first", "e2e/first/", null, 1024));
        final GatewayControl control = observer.feature(GatewayControl.class);
        control.addService(gatewaySession(control, "RedisAdapter", "e2e10"), "RedisToDiffusion", "second", "",
            application("e2e/second/", null, 1024)).get(10, TimeUnit.SECONDS);
        awaitTopics(Map.of("e2e/first/e2e10:k", "1", "e2e/second/e2e10:k", "1"));

        redis.set("e2e10:k", "2");
        awaitTopics(Map.of("e2e/first/e2e10:k", "2", "e2e/second/e2e10:k", "2"));

        final long stopping = System.nanoTime();
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - stopping < TimeUnit.SECONDS.toNanos(2), "slow shutdown");
        for (int i = 0; i < 20 && !before.containsAll(lettuceThreads()); i++) {
            Thread.sleep(50);
        }
        assertTrue(before.containsAll(lettuceThreads()), lettuceThreads().toString());
    }

    /**
     * Starts the adapter with {@link Runner#main} and the given "framework" settings and service.
     */
    private void start(String framework, String service) throws Exception {
        configure(dir, configuration("e2e10", server, framework, "", service));
        Runner.main(new String[0]);
    }

    private static String service(String name, String prefix, String delimiter, int batchSize) {
        return "{ \"serviceName\": \"" + name + "\", \"serviceType\": \"RedisToDiffusion\", \"config\": "
            + application(prefix, delimiter, batchSize) + " }";
    }

    private static String application(String prefix, String delimiter, int batchSize) {
        return "{ \"application\": { \"redisURI\": \"" + REDIS + "\", \"keyFilter\": \"e2e10:*\","
            + " \"topicPathPrefix\": \"" + prefix + "\", \"batchSize\": " + batchSize
            + (delimiter == null ? "" : ", \"keyDelimiter\": \"" + delimiter + "\"") + " } }";
    }

    /**
     * Keeps each subscribed topic's latest value, JSON as its text, and forgets removed topics.
     */
    private void subscribe(String selector) throws Exception {
        final Topics feature = observer.feature(Topics.class);
        feature.addStream(selector, String.class, new Topics.ValueStream.Default<String>() {
            @Override
            public void onValue(String path, TopicSpecification specification, String oldValue, String newValue) {
                if (specification.getType() == TopicType.STRING) {
                    topics.put(path, newValue);
                }
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
                topics.remove(path);
            }
        });
        feature.addStream(selector, JSON.class, new Topics.ValueStream.Default<JSON>() {
            @Override
            public void onValue(String path, TopicSpecification specification, JSON oldValue, JSON newValue) {
                topics.put(path, newValue.toJsonString());
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
                topics.remove(path);
            }
        });
        feature.subscribe(selector).get(10, TimeUnit.SECONDS);
    }

    private void awaitTopics(Map<String, String> expected) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!topics.equals(expected) && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, topics);
    }

    private static Set<Thread> lettuceThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("lettuce-"))
            .collect(Collectors.toSet());
    }
}
