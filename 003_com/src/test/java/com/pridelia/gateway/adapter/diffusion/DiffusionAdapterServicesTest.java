package com.pridelia.gateway.adapter.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.client.OAuthTokenProviderImpl;
import com.pridelia.gateway.adapter.diffusion.client.SessionFactoryProvider;
import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three service types and on-demand publication, each started through the gateway framework
 * with a configuration file and {@link DiffusionAdapterApplication} built as {@code Runner} builds
 * it, between a local and a remote in-process stand-in server.
 */
class DiffusionAdapterServicesTest {

    @TempDir
    Path dir;

    private PubSubServer localServer;
    private PubSubServer remoteServer;
    private Session local;
    private Session remote;

    @BeforeEach
    void setUp() throws Exception {
        localServer = new PubSubServer(0, Map.of("admin", "password"));
        remoteServer = new PubSubServer(0, Map.of("admin", "password"));
        local = Diffusion.sessions().principal("admin").password("password").open(url(localServer));
        remote = Diffusion.sessions().principal("admin").password("password").open(url(remoteServer));
    }

    @AfterEach
    void tearDown() throws Exception {
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        System.clearProperty("gateway.config.file");
        local.close();
        remote.close();
        localServer.close();
        remoteServer.close();
    }

    @Test
    void streamFromRemotePublishesRemoteValuesLocallyAndRemovesStaleTopics() throws Exception {
        set(remote, "prices/a", "1");
        start("STREAM_FROM_REMOTE", "{ \"sharedConfigName\": \"remoteServer\", \"application\": {"
            + " \"diffusionTopicSelector\": \"?prices//\", \"topicMappingFunction\": \"remote/<path(0)>\" } }");

        final BlockingQueue<String> values = subscribe(local, "?remote//");
        awaitValue(values, "remote/prices/a=1");
        set(remote, "prices/a", "2");
        awaitValue(values, "remote/prices/a=2");

        remote.feature(TopicControl.class).removeTopics("prices/a").get(10, TimeUnit.SECONDS);
        awaitValue(values, "remote/prices/a removed");
    }

    @Test
    void streamToRemoteUpdatesMappedTopicsOnTheRemoteServer() throws Exception {
        set(local, "orders/1", "new");
        start("STREAM_TO_REMOTE", "{ \"sharedConfigName\": \"remoteServer\","
            + " \"framework\": { \"diffusionTopicSelector\": \"?orders//\" },"
            + " \"application\": { \"topicMappingFunction\": \"fromLocal/<path(0)>\" } }");

        final BlockingQueue<String> values = subscribe(remote, "?fromLocal//");
        awaitValue(values, "fromLocal/orders/1=new");
        set(local, "orders/1", "filled");
        awaitValue(values, "fromLocal/orders/1=filled");
    }

    @Test
    void localToLocalRepublishesLocalTopicsAtMappedPaths() throws Exception {
        set(local, "orders/1", "new");
        start("LOCAL_TO_LOCAL", "{ \"framework\": { \"sink\": { \"diffusionTopicSelector\": \"?orders//\" } },"
            + " \"application\": { \"topicMappingFunction\": \"mirror/<path(0)>\" } }");

        final BlockingQueue<String> values = subscribe(local, "?mirror//");
        awaitValue(values, "mirror/orders/1=new");
        set(local, "orders/1", "filled");
        awaitValue(values, "mirror/orders/1=filled");
    }

    @Test
    void sinkKeepsForwardingTheOtherTopicsWhenOneIsRemoved() throws Exception {
        set(local, "orders/1", "new");
        set(local, "orders/2", "new");
        start("LOCAL_TO_LOCAL", "{ \"framework\": { \"sink\": { \"diffusionTopicSelector\": \"?orders//\" } },"
            + " \"application\": { \"topicMappingFunction\": \"mirror/<path(0)>\" } }");

        // Both topics have the same specification; removing one must not drop what the sink keeps
        // for the other.
        final BlockingQueue<String> values = subscribe(local, "?mirror//");
        awaitValue(values, "mirror/orders/2=new");
        local.feature(TopicControl.class).removeTopics("orders/2").get(10, TimeUnit.SECONDS);
        awaitValue(values, "mirror/orders/2 removed");
        set(local, "orders/1", "filled");
        awaitValue(values, "mirror/orders/1=filled");
    }

    @Test
    void aWrongRemotePasswordIsRetriedOncePerReconnectIntervalAndDoesNotDelayShutdown() throws Exception {
        final AtomicInteger opens = new AtomicInteger();
        remote.feature(AuthenticationControl.class).setAuthenticationHandler("counter",
            new AuthenticationControl.ControlAuthenticator() {
                @Override
                public void authenticate(String principal, Credentials credentials, Map<String, String> properties,
                    Map<String, String> proposed, Callback callback) {
                    opens.incrementAndGet();
                    callback.abstain();
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onError(ErrorReason errorReason) {
                }
            }).get(10, TimeUnit.SECONDS);
        final long startNanos = System.nanoTime();
        start("STREAM_FROM_REMOTE", "{ \"sharedConfigName\": \"remoteServer\", \"application\": {"
            + " \"diffusionTopicSelector\": \"?prices//\", \"topicMappingFunction\": \"remote/<path(0)>\" } }",
            "\"password\": \"wrong\", \"reconnectIntervalMs\": 200");

        // Each retry is one refused open and one more at once with a rebuilt session factory; a
        // doubling of retries would pass 100 opens within the ten intervals.
        Thread.sleep(2000);
        final int count = opens.get();
        final long intervals = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos) / 200;
        assertTrue(count >= 5 && count <= 2 * (intervals + 2), "refused opens: " + count);

        // A service that never had a session stops at once, not at the framework's 2-minute bound.
        final long stopNanos = System.nanoTime();
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - stopNanos < TimeUnit.SECONDS.toNanos(10), "shutdown was slow");
    }

    @Test
    void onDemandPublicationStreamsARemoteTopicWhenALocalSessionAsksForIt() throws Exception {
        set(remote, "live/a", "1");
        start("STREAM_FROM_REMOTE", "{ \"sharedConfigName\": \"remoteServer\", \"application\": {"
            + " \"onDemandPublication\": { \"triggerTopicBranch\": \"live\" } } }");

        // Nothing is published locally until a session subscribes to the missing topic. The service
        // registers its handler once the framework has started, so until then the subscription is
        // made again.
        final BlockingQueue<String> values = subscribe(local, "live/a");
        final Topics topics = local.feature(Topics.class);
        for (int i = 0; i < 40 && values.isEmpty(); i++) {
            Thread.sleep(250);
            topics.unsubscribe("live/a").get(10, TimeUnit.SECONDS);
            topics.subscribe("live/a").get(10, TimeUnit.SECONDS);
        }
        awaitValue(values, "live/a=1");
        set(remote, "live/a", "2");
        awaitValue(values, "live/a=2");
    }

    private void start(String serviceType, String serviceConfig) throws Exception {
        start(serviceType, serviceConfig, "\"password\": \"password\"");
    }

    /**
     * @param remoteOptions the password and any other options of the remote server's shared config
     */
    private void start(String serviceType, String serviceConfig, String remoteOptions) throws Exception {
        final Path file = dir.resolve("configuration.json");
        Files.writeString(file, "{\n"
            + "  \"framework-version\": 1,\n"
            + "  \"application-version\": 1,\n"
            + "  \"id\": \"diffusion-adapter-test\",\n"
            + "  \"diffusion\": { \"url\": \"" + url(localServer) + "\", \"principal\": \"admin\","
            + " \"password\": \"password\" },\n"
            + "  \"global\": { \"framework\": { \"mode\": \"STATIC\" } },\n"
            + "  \"sharedConfigs\": [ { \"sharedConfigName\": \"remoteServer\", \"sharedConfigType\": \"DIFFUSION_SERVER\",\n"
            + "    \"config\": { \"application\": { \"diffusion\": { \"url\": \"" + url(remoteServer) + "\","
            + " \"principal\": \"admin\", " + remoteOptions + " } } } } ],\n"
            + "  \"services\": [ { \"serviceName\": \"svc\", \"serviceType\": \"" + serviceType + "\",\n"
            + "    \"config\": " + serviceConfig + " } ]\n"
            + "}\n", StandardCharsets.UTF_8);
        System.setProperty("gateway.config.file", file.toString());
        assertNotNull(DiffusionGatewayFramework.start(application()));
    }

    /**
     * @return the application, wired as {@code Runner} wires it
     */
    private static DiffusionAdapterApplication application() throws Exception {
        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonFileReader reader = new JsonFileReader();
        return new DiffusionAdapterApplication(
            new DiffusionClientManager(),
            new SessionFactoryProvider(new OAuthTokenProviderImpl()),
            new DiffusionSubscriptionRegisterManager(),
            new StreamFromRemoteConfigProvider(objectMapper),
            new StreamToRemoteConfigProvider(objectMapper),
            new LocalToLocalConfigProvider(objectMapper),
            reader.readFile(objectMapper, Runner.STREAM_FROM_REMOTE_SERVICE_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.SHARED_DIFFUSION_CONFIG_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.STREAM_TO_REMOTE_SERVICE_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.LOCAL_TO_LOCAL_SERVICE_SCHEMA_FILE),
            MetricsHandler.INSTANCE);
    }

    private static String url(PubSubServer server) {
        return "ws://localhost:" + server.getPort();
    }

    private static void set(Session session, String path, String value) throws Exception {
        session.feature(TopicUpdate.class).addAndSet(path, Diffusion.newTopicSpecification(TopicType.STRING),
            String.class, value).get(10, TimeUnit.SECONDS);
    }

    private static BlockingQueue<String> subscribe(Session session, String selector) throws Exception {
        final BlockingQueue<String> values = new LinkedBlockingQueue<>();
        final Topics topics = session.feature(Topics.class);
        topics.addStream(selector, String.class, new Topics.ValueStream.Default<String>() {
            @Override
            public void onValue(String path, TopicSpecification specification, String oldValue, String newValue) {
                values.add(path + "=" + newValue);
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
                if (reason == Topics.UnsubscribeReason.REMOVAL) {
                    values.add(path + " removed");
                }
            }
        });
        topics.subscribe(selector).get(10, TimeUnit.SECONDS);
        return values;
    }

    private static void awaitValue(BlockingQueue<String> values, String expected) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        String value;
        do {
            value = values.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        }
        while (value != null && !value.equals(expected));
        assertEquals(expected, value);
    }
}
