/*
 * Starts the gateway framework for real, with the Redis adapter, against the in-process stand-in
 * server.
 */
package com.pridelia.gateway.framework;

import static com.pridelia.gateway.GatewayTestSupport.awaitValues;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.gatewaySession;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.serviceId;
import static com.pridelia.gateway.GatewayTestSupport.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.GatewayTestSupport;
import com.pridelia.gateway.adapter.redis.Runner;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

/**
 * One framework start per mode, with the Redis adapter (a Redis-compatible server must listen on
 * localhost:6379), its configuration file and the stand-in server, which pings every second.
 */
class GatewayFrameworkStartTest {

    private static final String KEY = "gw8test:greeting";
    private static final String TOPIC = "gw8/gw8test:greeting";
    private static final String[] PROPERTIES = { "gateway.config.file", "gateway.config.auto-save" };

    @TempDir
    Path dir;

    private PubSubServer server;
    private RedisClient redisClient;
    private StatefulRedisConnection<String, String> redis;
    private Session observer;

    @BeforeEach
    void setUp() throws Exception {
        server = new PubSubServer(0, Map.of("admin", "password"), 1000);
        redisClient = RedisClient.create("redis://localhost:6379");
        redis = redisClient.connect();
        redis.sync().set(KEY, "hello");
        observer = open(server);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Called apart, so that a shutdown that hangs fails the test instead of stopping the build
        CompletableFuture.supplyAsync(DiffusionGatewayFramework::shutdown).get(30, TimeUnit.SECONDS)
            .get(30, TimeUnit.SECONDS);
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        observer.close();
        redis.sync().del(KEY);
        redis.close();
        redisClient.shutdown();
        server.close();
    }

    @Test
    void staticConfigurationStartsTheServiceAndControlRequestsAreAnswered() throws Exception {
        start("STATIC", "redis-1");

        final BlockingQueue<String> values = subscribe(observer, "?gw8//", String.class, Function.identity());
        awaitValues(values, 20, TOPIC + "=hello");

        final GatewayControl control = observer.feature(GatewayControl.class);
        final SessionId gateway = gatewaySession(control, "RedisAdapter", "gw8");

        final GatewayControl.ClientConfiguration configuration =
            control.getConfiguration(gateway).get(10, TimeUnit.SECONDS);
        assertTrue(configuration.getConfiguration().contains("redis-1"), configuration.getConfiguration());
        assertTrue(configuration.getSchema().contains("\"services\""), configuration.getSchema());

        final GatewayControl.ClientStatus status = control.getStatus(gateway).get(10, TimeUnit.SECONDS);
        assertNotNull(status.getStatusItems());

        final List<Gateway.ServiceDetail> services =
            control.getServices(gateway).get(10, TimeUnit.SECONDS).getServices();
        assertEquals(List.of("redis-1"), names(services));
        final Gateway.ServiceId serviceId = services.get(0).getId();
        assertNotNull(control.getServiceStatus(gateway, serviceId).get(10, TimeUnit.SECONDS));

        // STATIC mode refuses operations and service changes, and says so
        assertEquals(List.of(), operations(control.getOperations(gateway)));
        assertRefused("does not exist", control.invokeServiceOperation(gateway, serviceId, "PAUSE", ""));
        assertRefused("not supported in 'STATIC'", control.invokeOperation(gateway, "PAUSE", ""));
        assertRefused("not supported in 'STATIC'",
            control.addService(gateway, "RedisToDiffusion", "redis-2", "", serviceConfig("other/")));

        redis.sync().set(KEY, "again");
        awaitValues(values, 20, TOPIC + "=again");

        // Pinged, the idle gateway session outlives the client's inactivity timeout of two periods
        Thread.sleep(3000);
        assertEquals(gateway, gatewaySession(control, "RedisAdapter", "gw8"));
    }

    @Test
    void dynamicConfigurationSavedOnTheServerIsUsedOnTheNextStart() throws Exception {
        start("DYNAMIC", "redis-1");
        final GatewayControl control = observer.feature(GatewayControl.class);
        SessionId gateway = gatewaySession(control, "RedisAdapter", "gw8");

        final BlockingQueue<String> values = subscribe(observer, "?gw8//", String.class, Function.identity());
        awaitValues(values, 20, TOPIC + "=hello");

        final Gateway.ServiceDetail added = control.addService(gateway, "RedisToDiffusion", "redis-2", "added",
            serviceConfig("other/")).get(10, TimeUnit.SECONDS);
        assertEquals("redis-2", added.getId().getName());
        assertEquals(List.of("PAUSE", "RESUME", "SHUTDOWN"), operations(control.getOperations(gateway)));
        assertEquals("", control.invokeOperation(gateway, "PAUSE", "").get(10, TimeUnit.SECONDS).getOutput());
        assertEquals("", control.invokeOperation(gateway, "RESUME", "").get(10, TimeUnit.SECONDS).getOutput());

        final Gateway.ServiceId first = serviceId(control, gateway, "redis-1");
        assertEquals(List.of("PAUSE", "RESUME"), operations(control.getServiceOperations(gateway, first)));
        assertEquals("", control.invokeServiceOperation(gateway, first, "PAUSE", "").get(10, TimeUnit.SECONDS)
            .getOutput());
        assertEquals("", control.invokeServiceOperation(gateway, first, "RESUME", "").get(10, TimeUnit.SECONDS)
            .getOutput());
        redis.sync().set(KEY, "again");
        awaitValues(values, 20, TOPIC + "=again");
        control.removeService(gateway, first).get(10, TimeUnit.SECONDS);
        assertEquals(List.of("redis-2"), names(control.getServices(gateway).get(10, TimeUnit.SECONDS).getServices()));

        // DYNAMIC mode with auto-save writes the changes back to the file
        final String saved = Files.readString(dir.resolve("configuration.json"), StandardCharsets.UTF_8);
        assertTrue(saved.contains("redis-2") && !saved.contains("redis-1"), saved);
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);

        // The file still names redis-1 and publishes to gw8/; the server's saved configuration wins
        System.setProperty("gateway.config.auto-save", "false");
        start("DYNAMIC", "redis-1");
        gateway = gatewaySession(control, "RedisAdapter", "gw8");
        assertEquals(List.of("redis-2"), names(control.getServices(gateway).get(10, TimeUnit.SECONDS).getServices()));
        final BlockingQueue<String> others = subscribe(observer, "?other//", String.class, Function.identity());
        awaitValues(others, 20, "other/gw8test:greeting=again");
    }

    @Test
    void anInvalidConfigurationFileStopsTheStart() throws Exception {
        configure(dir, configuration("STATIC", "redis-1").replace("\"mode\"", "\"threadPoolSize\": 0, \"mode\""));
        final ApplicationInitializationException failure =
            assertThrows(ApplicationInitializationException.class, () -> Runner.main(new String[0]));
        assertTrue(String.valueOf(failure.getCause()).contains("threadPoolSize"), String.valueOf(failure.getCause()));
    }

    @Test
    void aStartAfterAFailedStartRunsTheCorrectedConfiguration() throws Exception {
        configure(dir, configuration("STATIC", "redis-1").replace("\"mode\"", "\"threadPoolSize\": 0, \"mode\""));
        assertThrows(ApplicationInitializationException.class, () -> Runner.main(new String[0]));

        configure(Files.createDirectory(dir.resolve("corrected")), configuration("STATIC", "redis-1"));
        Runner.main(new String[0]);
        final BlockingQueue<String> values = subscribe(observer, "?gw8//", String.class, Function.identity());
        awaitValues(values, 20, TOPIC + "=hello");
    }

    @Test
    void aServiceConfigurationRefusedAtRegistrationEndsTheProgramFailed() throws Exception {
        final Path file = configure(dir, configuration("STATIC", "redis-1").replace("\"topicPathPrefix\"",
            "\"batchSize\": \"ten\", \"topicPathPrefix\""));
        final Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dgateway.config.file=" + file,
            "com.pridelia.gateway.adapter.redis.Runner").inheritIO().start();

        assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the program still runs");
        assertEquals(1, program.exitValue());
    }

    private void start(String mode, String serviceName) throws Exception {
        configure(dir, configuration(mode, serviceName));
        Runner.main(new String[0]);
    }

    private String configuration(String mode, String serviceName) {
        return GatewayTestSupport.configuration("gw8", server, "\"mode\": \"" + mode + "\"", "",
            "{ \"serviceName\": \"" + serviceName + "\", \"serviceType\": \"RedisToDiffusion\","
                + " \"config\": " + serviceConfig("gw8/") + " }");
    }

    private static String serviceConfig(String prefix) {
        return "{ \"application\": { \"redisURI\": \"redis://localhost:6379\", \"keyFilter\": \"gw8test:*\","
            + " \"topicPathPrefix\": \"" + prefix + "\" } }";
    }

    private static void assertRefused(String reason, CompletableFuture<?> request) {
        final ExecutionException refused =
            assertThrows(ExecutionException.class, () -> request.get(10, TimeUnit.SECONDS));
        assertTrue(refused.getCause().getMessage().contains(reason), refused.getCause().getMessage());
    }

    private static List<String> operations(CompletableFuture<GatewayControl.ClientOperations> operations)
        throws Exception {
        return operations.get(10, TimeUnit.SECONDS).getOperations().stream().map(Gateway.Operation::getName)
            .sorted().collect(Collectors.toList());
    }

    private static List<String> names(List<Gateway.ServiceDetail> services) {
        return services.stream().map(s -> s.getId().getName()).sorted().collect(Collectors.toList());
    }
}
