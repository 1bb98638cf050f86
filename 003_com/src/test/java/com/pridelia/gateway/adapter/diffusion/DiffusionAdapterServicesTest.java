/*
 * Runs each service type of the adapter end to end, and checks what it publishes through client
 * sessions. Before each test, two in-process PubSubServers start with an admin/password principal,
 * and one session opens on each. Each test then writes a configuration naming the local server, a
 * DIFFUSION_SERVER shared configuration called remoteServer and a single service called svc, and
 * starts the adapter with Runner.main. Subscriptions deliver updates as strings such as
 * "remote/prices/a=1", and removals as strings such as "-remote/prices/a REMOVAL". After each
 * test, tearDown shuts the adapter down before it closes the sessions and the servers.
 */
package com.pridelia.gateway.adapter.diffusion;

import static com.pridelia.gateway.GatewayTestSupport.awaitValues;
import static com.pridelia.gateway.GatewayTestSupport.configuration;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.gatewaySession;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.serviceId;
import static com.pridelia.gateway.GatewayTestSupport.shutdown;
import static com.pridelia.gateway.GatewayTestSupport.url;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.GatewayTestSupport;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three service types and on-demand publication, each started with {@link Runner#main} and a
 * configuration file, between a local and a remote in-process stand-in server.
 */
class DiffusionAdapterServicesTest {

    /**
     * The configuration of a STREAM_FROM_REMOTE service that publishes the remote server's topics
     * under {@code prices} locally under {@code remote/prices}.
     */
    private static final String STREAM_FROM_REMOTE_PRICES = "{ \"sharedConfigName\": \"remoteServer\","
        + " \"application\": { \"diffusionTopicSelector\": \"?prices//\", \"topicMappingFunction\": \"remote/<path(0)>\" } }";

    /**
     * Each test gets a fresh directory, into which configure writes that test's configuration.
     */
    @TempDir
    Path dir;

    private PubSubServer localServer;
    private PubSubServer remoteServer;
    private Session local;
    private Session remote;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets each server take a free port. url(...) supplies the actual address for the
        // configuration.
        localServer = new PubSubServer(0, Map.of("admin", "password"));
        remoteServer = new PubSubServer(0, Map.of("admin", "password"));
        local = open(localServer);
        remote = open(remoteServer);
    }

    @AfterEach
    void tearDown() throws Exception {
        // The adapter is shut down first, while the servers its services connect to are still
        // running.
        shutdown();
        local.close();
        remote.close();
        localServer.close();
        remoteServer.close();
    }

    @Test
    void streamFromRemotePublishesRemoteValuesLocallyAndRemovesStaleTopics() throws Exception {
        set(remote, "prices/a", "1");
        // The remote topic exists before the service starts, so the first local value has to come
        // from the service's initial subscription, not from a later update.
        start("STREAM_FROM_REMOTE", STREAM_FROM_REMOTE_PRICES);

        final BlockingQueue<String> values = subscribe(local, "?remote//");
        // Under the mapping "remote/<path(0)>", the remote path prices/a becomes remote/prices/a
        // locally.
        awaitValues(values, 20, "remote/prices/a=1");
        set(remote, "prices/a", "2");
        awaitValues(values, 20, "remote/prices/a=2");

        // Removing the topic on the remote server must also remove its local copy, and that
        // removal appears in the queue as a removal entry.
        remote.feature(TopicControl.class).removeTopics("prices/a").get(10, TimeUnit.SECONDS);
        awaitValues(values, 20, "-remote/prices/a REMOVAL");
    }

    @Test
    void streamToRemoteUpdatesMappedTopicsOnTheRemoteServer() throws Exception {
        set(local, "orders/1", "new");
        // The selector is given under framework and the mapping under application. With them, the
        // local orders/1 is written to the remote server as fromLocal/orders/1.
        start("STREAM_TO_REMOTE", "{ \"sharedConfigName\": \"remoteServer\","
            + " \"framework\": { \"diffusionTopicSelector\": \"?orders//\" },"
            + " \"application\": { \"topicMappingFunction\": \"fromLocal/<path(0)>\" } }");

        // This subscription is made on the remote session, because that is where the mapped topics
        // appear.
        final BlockingQueue<String> values = subscribe(remote, "?fromLocal//");
        awaitValues(values, 20, "fromLocal/orders/1=new");
        set(local, "orders/1", "filled");
        awaitValues(values, 20, "fromLocal/orders/1=filled");
    }

    @Test
    void localToLocalRepublishesLocalTopicsAtMappedPathsAndKeepsTheOthersWhenOneIsRemoved() throws Exception {
        set(local, "orders/1", "new");
        set(local, "orders/2", "new");
        // This service has no sharedConfigName, and its selector is given under framework.sink.
        // The local orders/1 is republished on the same server as mirror/orders/1.
        start("LOCAL_TO_LOCAL", "{ \"framework\": { \"sink\": { \"diffusionTopicSelector\": \"?orders//\" } },"
            + " \"application\": { \"topicMappingFunction\": \"mirror/<path(0)>\" } }");

        final BlockingQueue<String> values = subscribe(local, "?mirror//");
        awaitValues(values, 20, "mirror/orders/1=new", "mirror/orders/2=new");

        // Both topics have the same specification; removing one must not drop what the sink keeps
        // for the other.
        local.feature(TopicControl.class).removeTopics("orders/2").get(10, TimeUnit.SECONDS);
        awaitValues(values, 20, "-mirror/orders/2 REMOVAL");
        set(local, "orders/1", "filled");
        // This update of orders/1 must still reach mirror/orders/1 after its sibling orders/2 has
        // been removed.
        awaitValues(values, 20, "mirror/orders/1=filled");
    }

    @Test
    void aWrongRemotePasswordIsRetriedOncePerReconnectIntervalAndDoesNotDelayShutdown() throws Exception {
        final AtomicInteger opens = new AtomicInteger();
        // The handler counts every authentication attempt at the remote server and abstains, so
        // the wrong password configured below decides the outcome.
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
        // The clock starts before the service does, so the interval count below covers the whole
        // period of retries.
        final long startNanos = System.nanoTime();
        // The remote options give the shared configuration a wrong password and a reconnect
        // interval of 200 ms.
        start("STREAM_FROM_REMOTE", STREAM_FROM_REMOTE_PRICES, "\"password\": \"wrong\", \"reconnectIntervalMs\": 200");

        // Each retry is one refused open and one more at once with a rebuilt session factory; a
        // doubling of retries would pass 100 opens within the ten intervals.
        Thread.sleep(2000);
        final int count = opens.get();
        // The bound allows two opens per interval, plus two spare intervals. After about 2000 ms,
        // intervals is about 10, so count must lie between 5 and 2 * (10 + 2) = 24.
        final long intervals = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos) / 200;
        assertTrue(count >= 5 && count <= 2 * (intervals + 2), "refused opens: " + count);

        // A service that never had a session stops at once, not at the framework's 2-minute bound.
        final long stopNanos = System.nanoTime();
        // The 30-second limit only keeps the test from hanging. The assertion below requires the
        // shutdown to take less than 10 seconds.
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - stopNanos < TimeUnit.SECONDS.toNanos(10), "shutdown was slow");
    }

    @Test
    void onDemandPublicationStreamsARemoteTopicWhenALocalSessionAsksForIt() throws Exception {
        set(remote, "live/a", "1");
        // This service has no topic selector. It publishes only what local sessions ask for under
        // the trigger branch "live".
        start("STREAM_FROM_REMOTE", "{ \"sharedConfigName\": \"remoteServer\", \"application\": {"
            + " \"onDemandPublication\": { \"triggerTopicBranch\": \"live\" } } }");

        // Nothing is published locally until a session subscribes to the missing topic. The service
        // registers its handler once the framework has started, so until then the subscription is
        // made again.
        final BlockingQueue<String> values = subscribe(local, "live/a");
        final Topics topics = local.feature(Topics.class);
        // The loop tries for at most 40 rounds of 250 ms, about 10 seconds, and stops as soon as a
        // value arrives.
        for (int i = 0; i < 40 && values.isEmpty(); i++) {
            Thread.sleep(250);
            // Unsubscribing and then subscribing again makes each round a fresh subscription to
            // the missing topic.
            topics.unsubscribe("live/a").get(10, TimeUnit.SECONDS);
            topics.subscribe("live/a").get(10, TimeUnit.SECONDS);
        }
        awaitValues(values, 20, "live/a=1");
        set(remote, "live/a", "2");
        awaitValues(values, 20, "live/a=2");
    }

    @Test
    void aServiceRestartedByAnUpdateOfItsSharedConfigurationIsPausedAndResumedByItsOperations() throws Exception {
        set(remote, "prices/a", "1");
        // DYNAMIC mode is used here, unlike the STATIC mode the other tests get by default.
        start("DYNAMIC", "STREAM_FROM_REMOTE", STREAM_FROM_REMOTE_PRICES, "\"password\": \"password\"");
        final BlockingQueue<String> values = subscribe(local, "?remote//");
        awaitValues(values, 20, "remote/prices/a=1");

        final GatewayControl control = local.feature(GatewayControl.class);
        // "diffusion-adapter-test" is the gateway id that start passes to configuration, so this
        // finds the adapter's own gateway session.
        final SessionId gateway = gatewaySession(control, "DiffusionAdapter", "diffusion-adapter-test");
        // The update keeps the url, principal and password, and changes only reconnectIntervalMs.
        // svc is built on this shared configuration.
        control.updateService(gateway, serviceId(control, gateway, "remoteServer"), "", "{ \"application\": {"
            + " \"diffusion\": { \"url\": \"" + url(remoteServer) + "\", \"principal\": \"admin\","
            + " \"password\": \"password\", \"reconnectIntervalMs\": 1000 } } }").get(30, TimeUnit.SECONDS);
        final Gateway.ServiceId service = serviceId(control, gateway, "svc");
        control.invokeServiceOperation(gateway, service, "PAUSE", "").get(10, TimeUnit.SECONDS);
        set(remote, "prices/a", "2");
        // Two seconds gives a service that was not really paused time to publish the value 2,
        // which the next line would then catch.
        Thread.sleep(2000);
        assertFalse(values.contains("remote/prices/a=2"), "published while paused");

        // After RESUME, the update made while the service was paused must still arrive.
        control.invokeServiceOperation(gateway, service, "RESUME", "").get(10, TimeUnit.SECONDS);
        awaitValues(values, 20, "remote/prices/a=2");
    }

    /**
     * The default remote options hold the password that matches the servers' admin principal.
     */
    private void start(String serviceType, String serviceConfig) throws Exception {
        start(serviceType, serviceConfig, "\"password\": \"password\"");
    }

    /**
     * @param remoteOptions the password and any other options of the remote server's shared config
     */
    private void start(String serviceType, String serviceConfig, String remoteOptions) throws Exception {
        // Tests that do not name a mode run the adapter in STATIC mode.
        start("STATIC", serviceType, serviceConfig, remoteOptions);
    }

    private void start(String mode, String serviceType, String serviceConfig, String remoteOptions)
        throws Exception {
        // remoteOptions is placed into the JSON as is, right after the principal member. It must
        // therefore be one or more complete JSON members, such as "password": "password", without
        // a leading comma.
        configure(dir, configuration("diffusion-adapter-test", localServer, "\"mode\": \"" + mode + "\"",
            "{ \"sharedConfigName\": \"remoteServer\", \"sharedConfigType\": \"DIFFUSION_SERVER\","
                + " \"config\": { \"application\": { \"diffusion\": { \"url\": \"" + url(remoteServer) + "\","
                + " \"principal\": \"admin\", " + remoteOptions + " } } } }",
            "{ \"serviceName\": \"svc\", \"serviceType\": \"" + serviceType + "\", \"config\": " + serviceConfig + " }"));
        // Runner.main is given no arguments, so the adapter runs from what configure has just set
        // up.
        Runner.main(new String[0]);
    }

    private static void set(Session session, String path, String value) throws Exception {
        // addAndSet creates a STRING topic at the path if there is none, then sets the value. The
        // wait is bounded at 10 seconds.
        session.feature(TopicUpdate.class).addAndSet(path, Diffusion.newTopicSpecification(TopicType.STRING),
            String.class, value).get(10, TimeUnit.SECONDS);
    }

    private static BlockingQueue<String> subscribe(Session session, String selector) throws Exception {
        // The identity function leaves each received value as the string it already is.
        return GatewayTestSupport.subscribe(session, selector, String.class, Function.identity());
    }
}
